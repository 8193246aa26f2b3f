// Stand-in for the vendor MP4 tool: writes the audio and video tracks of the source into a plain MP4
// through the platform's MediaExtractor and MediaMuxer (samples are copied, not re-encoded).
package com.htc.lib1.htcmp4parser.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ExtractVideo {
    public enum ERR_CODE { ERR_OK, ERR_IOEXEPTION, ERR_BAD_FORMAT, ERR_UNKNOWN }

    public interface ProgressListener {
    }

    public static ERR_CODE extractPureMP4(FileDescriptor src, FileDescriptor dst, ProgressListener listener)
            throws InterruptedException, IOException {
        return remux(src, dst);
    }

    public static ERR_CODE compressZOE(FileDescriptor src, FileDescriptor dst, ProgressListener listener)
            throws InterruptedException, IOException {
        return remux(src, dst);
    }

    private static ERR_CODE remux(FileDescriptor src, FileDescriptor dst) throws InterruptedException, IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            try {
                extractor.setDataSource(src);
            } catch (IOException e) {
                return ERR_CODE.ERR_BAD_FORMAT;
            }
            int count = extractor.getTrackCount();
            int[] tracks = new int[count];
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            boolean any = false;
            for (int i = 0; i < count; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    if (format.containsKey("rotation-degrees")) muxer.setOrientationHint(format.getInteger("rotation-degrees"));
                    tracks[i] = muxer.addTrack(format);
                    extractor.selectTrack(i);
                    any = true;
                }
            }
            if (!any) return ERR_CODE.ERR_BAD_FORMAT;
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(4 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance()) {
                if (Thread.interrupted()) throw new InterruptedException();
                boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                info.set(0, size, extractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
            }
            muxer.stop();
            return ERR_CODE.ERR_OK;
        } catch (IllegalStateException | IllegalArgumentException e) {
            return ERR_CODE.ERR_UNKNOWN;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}
