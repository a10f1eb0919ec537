/*
 * Serializable record of a media file on disk: its location, kind byte, byte size, pixel size and
 * duration. extensionFor maps a file type code to an extension, and isGif tests the extension of
 * fileName.
 */
package com.solbetec.media2;

import java.io.Serializable;

public class MediaFile implements Serializable {
    public String path;
    public String fileName;
    public String extension;
    public String directory;
    public byte kind;
    public long size;
    public int width;
    public int height;
    public int duration;
    /**
     * Types 1, 2 and 3 give .jpg, .mp4 and .mp3; any other value gives an empty string.
     */
    public static String extensionFor(int fileType) {
        String extension = "";
        switch (fileType) {
            case 1:
                extension = ".jpg";
                break;
            case 2:
                extension = ".mp4";
                break;
            case 3:
                extension = ".mp3";
                break;
        }
        return extension;
    }

    public MediaFile() {
        this(null, null, null, null, (byte)0, 0, 0, 0, 0);
    }

    public MediaFile(String path, String fileName, String extension, String directory, byte kind, long size, int width, int height, int duration) {
        this.path = path;
        this.fileName = fileName;
        this.extension = extension;
        this.directory = directory;
        this.kind = kind;
        this.size = size;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public boolean isGif() {
        // Takes the text after the last dot and compares it case-insensitively, so "a.GIF" counts
        // as a gif; a name without a dot is compared whole. fileName must not be null.
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (ext == null) {
            return false;
        } else if (ext.toLowerCase().equals("gif")) {
            return true;
        } else {
            return false;
        }
    }
}
