/*
 * Maps archived record ids to the sub-folders that hold their description files, grouping the ids
 * in fixed-size blocks.
 */
package com.adventnet.servicedesk.archive.util;

/** Where the archive keeps its files. */
public class SDArchiveUtil {

    private static final int FILES_PER_FOLDER = 1000;
    private static final SDArchiveUtil INSTANCE = new SDArchiveUtil();

    public static SDArchiveUtil getInstance() {
        return INSTANCE;
    }

    /** The sub-folder holding the description file of an archived record: its id's block of FILES_PER_FOLDER ids. */
    public String getDescFolder(Long id) {
        // Integer division buckets the ids: 12345 / 1000 gives folder "12", and ids 0 to 999 share
        // folder "0". A null id fails on unboxing.
        return String.valueOf(id / FILES_PER_FOLDER);
    }
}
