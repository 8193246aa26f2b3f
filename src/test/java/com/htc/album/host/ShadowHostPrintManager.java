/*
 * Runs the app's PrintDocumentAdapter through start, layout, write and finish on the calling
 * thread, and records each call's outcome as a Job in JOBS. Tests then read a job's layout info,
 * its written PDF file and whether the write callback fired. The Resetter empties JOBS between
 * tests.
 */
package com.htc.album.host;

import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's print spooler: a job handed to PrintManager.print is laid out and written to a file at once,
 * as the print dialog does when the user prints. Robolectric has no print service.
 */
@Implements(PrintManager.class)
public class ShadowHostPrintManager {
    /** A job as the spooler saw it. */
    public static final class Job {
        public String name;
        public PrintDocumentInfo info;
        public File document;
        public boolean written;
    }

    /**
     * A plain list filled in call order; each job is added before layout, so the job stays
     * recorded even if its adapter throws.
     */
    public static final List<Job> JOBS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        Job job = new Job();
        job.name = printJobName;
        JOBS.add(job);
        // the print dialog completes the app's attributes with the chosen printer's paper (A4 for an unknown
        // size, in the asked orientation), resolution and margins
        PrintAttributes.MediaSize paper = attributes.getMediaSize();
        // Example: a null size becomes ISO A4 portrait, and an UNKNOWN size that is not portrait
        // becomes A4 landscape; any other size is kept.
        if (paper == null || paper.getId().startsWith("UNKNOWN")) {
            paper = paper != null && !paper.isPortrait() ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4;
        }
        // The colour mode is the app's own, while the 300 x 300 dpi resolution and zero margins
        // are fixed here for every job.
        PrintAttributes printer = new PrintAttributes.Builder().setMediaSize(paper)
                .setColorMode(attributes.getColorMode()).setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onStart();
        // No old attributes, cancellation signal or extras are passed; job.info is set only if the
        // adapter calls onLayoutFinished, and stays null otherwise.
        adapter.onLayout(null, printer, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.info = info;
            }
        }, null);
        try {
            // The output goes to a fresh temporary .pdf file, which is removed when the JVM exits.
            job.document = File.createTempFile("print", ".pdf");
            job.document.deleteOnExit();
            // The descriptor closes when onWrite returns, so the adapter's output must be written
            // by then; written turns true only through onWriteFinished.
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(job.document, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, null, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        job.written = true;
                    }

                });
            }
        } catch (java.io.IOException e) {
            // A failure to create or open the file surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        adapter.onFinish();
        // No PrintJob object is made, so the caller gets null.
        return null;
    }

    @Resetter
    public static void reset() {
        JOBS.clear();
    }
}
