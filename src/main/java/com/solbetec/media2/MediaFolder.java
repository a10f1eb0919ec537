/*
 * Groups media files under the directory they sit in.
 */
package com.solbetec.media2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaFolder implements Serializable {
    public String name;
    public String path;
    public List<MediaFile> files = new ArrayList<MediaFile>();

    public MediaFolder() {
        this(null);
    }

    public MediaFolder(String name) {
        this(name, null);
    }

    public MediaFolder(String name, String path) {
        this.name = name;
        this.path = path;
        this.files = new ArrayList<MediaFile>();
    }

    /**
     * Matches a folder by the parent directory's name only, not its full path, so /a/DCIM and
     * /b/DCIM resolve to the same entry. When nothing matches, a new folder is appended to list
     * and returned. filePath must have a parent directory.
     */
    public static MediaFolder findOrCreate(String filePath, List<MediaFolder> list) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        for (MediaFolder folder : list) {
            if (folder.name.equals(parent.getName())) {
                return folder;
            }
        }

        MediaFolder folder = new MediaFolder(parent.getName(), parent.getAbsolutePath());
        list.add(folder);
        return folder;
    }
}
