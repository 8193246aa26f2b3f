/*
 * Keeps the folder navigation history for a DLNA server as a list of DLNADirectoryInfo entries
 * with a current position, like a back/forward stack. addLastestAccess moves forward and drops the
 * forward entries when a different folder is opened. getCurrent reads the position, and
 * removeChildrenFolder cuts the list at a folder. exportDirectories flattens the history into a
 * list of strings and page lists, which importDirectories rebuilds and
 * exportDirectoriesToStringURI turns into a slash path. The same history can also travel as a
 * Parcel.
 */
package com.htc.album.TabPluginDLNA;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.Iterator;

public class DLNAServiceDirectory implements Parcelable {

    private static final String LOG_TAG = DLNAServiceDirectory.class.getName();

    /**
     * importDirectories takes this value from its input without a range check, so getCurrent
     * clamps it before use.
     */
    private int mIndexFolder;
    private ArrayList<DLNADirectoryInfo> mListFolder;

    public DLNAServiceDirectory() {
        mIndexFolder = 0;
        mListFolder = new ArrayList<DLNADirectoryInfo>();
    }

    /**
     * readList appends into an existing list, so the list is allocated before readFromParcel runs.
     */
    protected DLNAServiceDirectory(Parcel in) {
        mListFolder = new ArrayList<DLNADirectoryInfo>();
        readFromParcel(in);
    }

    public static String exportDirectoriesToStringURI(ArrayList<Object> objList) {
        String szLocation = "/";
        // Fewer than three entries means no folder name is present, giving "/". Example: ["1",
        // "r", "Root", "0", pages, "m", "Music", "0", pages] yields "/Root/Music/".
        if (null != objList && objList.size() > 2) {
            // Entries repeat in groups of four (id, name, page index, pages); collect the names
            for (int nIndex = 2; nIndex < objList.size(); nIndex += 4) {
                szLocation = szLocation + (String) objList.get(nIndex) + "/";
            }
        }

        return szLocation;
    }

    public static DLNADirectoryInfo createEmtpyDirectory(String szID, String szName) {
        DLNADirectoryInfo dirInfo = new DLNADirectoryInfo();
        dirInfo.setID(szID);
        dirInfo.setName(szName);

        return dirInfo;
    }

    /**
     * Expects the layout exportDirectories writes: entry 0 is the current index as a string, then
     * four entries per folder. A null or empty list leaves the history untouched; otherwise the
     * history is replaced. A non-numeric index makes Integer.parseInt throw NumberFormatException.
     * A length that is not 1 plus a multiple of four makes get throw IndexOutOfBoundsException.
     */
    public void importDirectories(ArrayList importInfo) {
        if (null != importInfo) {
            int nDirSize = importInfo.size();

            if (0 != nDirSize) {
                mListFolder.clear();

                for (int nIndex = 0; nDirSize > nIndex; ++nIndex) {
                    if (0 == nIndex) {
                        mIndexFolder = Integer.parseInt((String) importInfo.get(nIndex));
                    }
                    else {
                        DLNADirectoryInfo dirInfo = new DLNADirectoryInfo();

                        dirInfo.setID((String) importInfo.get(nIndex));

                        ++nIndex;
                        dirInfo.setName((String) importInfo.get(nIndex));

                        ++nIndex;
                        int currentIndex = Integer.parseInt((String) importInfo.get(nIndex));

                        ++nIndex;
                        dirInfo.importPages((ArrayList)importInfo.get(nIndex));
                        dirInfo.setCurrentPageIndex(currentIndex);

                        mListFolder.add(dirInfo);
                    }
                }
            }
        }
    }

    /**
     * Returns null, not an empty list, when there is no history. The first entry written is the
     * size minus one, so after importDirectories the last folder is current. Null folders are
     * skipped without adjusting that count.
     */
    public ArrayList exportDirectories() {
        ArrayList<Object> exportInfo = null;

        int nDirSize = mListFolder.size();
        if (0 != nDirSize) {
            exportInfo = new ArrayList<Object>();
            exportInfo.add(String.valueOf(nDirSize - 1));

            for (int nIndex = 0; nDirSize > nIndex; ++nIndex) {
                DLNADirectoryInfo dirInfo = mListFolder.get(nIndex);

                if (null != dirInfo) {
                    exportInfo.add(dirInfo.getID());
                    exportInfo.add(dirInfo.getName());
                    exportInfo.add(String.valueOf(dirInfo.getCurrentPageIndex()));
                    exportInfo.add(dirInfo.exportPages());
                }
            }
        }

        return exportInfo;
    }

    public void printCurrentDirLog() {
    }

    public int getCurrentIndex() {
        return mIndexFolder;
    }

    public int getSize() {
        return mListFolder.size();
    }

    /**
     * An index at or past the end yields null, while a negative index reaches ArrayList.get and
     * throws IndexOutOfBoundsException.
     */
    public DLNADirectoryInfo getInfo(int nIndex) {
        DLNADirectoryInfo dirInfo = null;

        int nDirectorySize = mListFolder.size();
        if (0 != nDirectorySize && nDirectorySize > nIndex) {
            dirInfo = mListFolder.get(nIndex);
        }

        return dirInfo;
    }

    public DLNADirectoryInfo getCurrent() {
        DLNADirectoryInfo dirInfo = null;

        int nDirectorySize = mListFolder.size();
        if (0 != nDirectorySize) {
            // Clamps a stale position to the last folder and keeps the clamped value, so size 3
            // with position 5 becomes position 2. An empty list returns null and leaves the
            // position alone.
            if (nDirectorySize <= mIndexFolder) {
                mIndexFolder = nDirectorySize - 1;
            }

            dirInfo = mListFolder.get(mIndexFolder);
        }

        return dirInfo;
    }

    /**
     * Advances the position by one before deciding. Past the end, the folder is appended.
     * Otherwise the folder already at the new position is compared by ID. A match keeps the
     * history intact; a different ID discards that entry and everything after it, then appends.
     * Example: [A, B, C] at position 0, opening D moves to position 1, removes C then B, and
     * leaves [A, D]. The argument is returned in every case, even when the cached entry was kept.
     */
    public DLNADirectoryInfo addLastestAccess(DLNADirectoryInfo directory) {
        DLNADirectoryInfo dirInfoAccess = directory;
        DLNADirectoryInfo dirInfoCached = null;

        int nDirSize = mListFolder.size();
        ++mIndexFolder;

        if (nDirSize <= mIndexFolder) {
            Log.w(LOG_TAG, "[HTCAlbum][DLNAServiceDirectory][getNext]: new directory1: " + dirInfoAccess.getName());
            mListFolder.add(dirInfoAccess);
        }
        else if (0 != nDirSize) {
            dirInfoCached = mListFolder.get(mIndexFolder);
            if (dirInfoAccess.getID().equals(dirInfoCached.getID())) {
                if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG)
                    Log.d(LOG_TAG, "[HTCAlbum][DLNAServiceDirectory][getNext]: old directory: " + dirInfoAccess.getName());
            }
            else {
                Log.w(LOG_TAG, "[HTCAlbum][DLNAServiceDirectory][getNext]: new directory2: " + dirInfoAccess.getName());
                for (int nIndex = nDirSize - 1, nCountEnd = mIndexFolder - 1; nCountEnd < nIndex; --nIndex) {
                    Log.w(LOG_TAG, "[HTCAlbum][DLNAServiceDirectory][getNext]: remove: " + nIndex);
                    mListFolder.remove(nIndex);
                }
                mListFolder.add(directory);
            }
        }

        return dirInfoAccess;
    }

    /**
     * Removes the first folder whose ID equals id, together with every non-null folder after it,
     * then points at the last remaining folder. Example: [A, B, C, D] with B's ID leaves [A] at
     * position 0. With no match nothing is removed, but the position still moves to the last
     * folder, and the result is true either way.
     */
    public boolean removeChildrenFolder(String id) {
        int folderSize = 0;
        DLNADirectoryInfo dirInfo = null;
        boolean bDeleteChildren = false;

        Iterator<DLNADirectoryInfo> iter = mListFolder.iterator();
        while (iter.hasNext()) {
            dirInfo = iter.next();
            if (null != dirInfo) {
                if (!bDeleteChildren && dirInfo.getID().equals(id)) {
                    bDeleteChildren = true;
                }

                if (bDeleteChildren) {
                    iter.remove();
                }
            }
        }

        folderSize = mListFolder.size();
        if (0 < folderSize) {
            mIndexFolder = folderSize - 1;
        }
        else {
            mIndexFolder = 0;
        }

        return true;
    }

    /**
     * Read order must match writeToParcel: the int position, then the folder list. The folders are
     * appended to mListFolder without clearing it.
     */
    public void readFromParcel(Parcel in) {
        mIndexFolder = in.readInt();
        in.readList(mListFolder, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mIndexFolder);
        out.writeList(mListFolder);
    }

    public static final Parcelable.Creator<DLNAServiceDirectory> CREATOR = new Parcelable.Creator<DLNAServiceDirectory>() {
        @Override
        public DLNAServiceDirectory createFromParcel(Parcel in) {
            return new DLNAServiceDirectory(in);
        }

        @Override
        public DLNAServiceDirectory[] newArray(int size) {
            return new DLNAServiceDirectory[size];
        }
    };
}
