/*
 * A MediaFile extended with video and upload details: frame, remote file id, URL, screenshot,
 * offset and the file an upload reads.
 */
package com.solbetec.media2;

import java.io.Serializable;

public class VideoFile extends MediaFile implements Serializable {
    public byte mediaType;
    public int frame;
    public int fileId;
    public int videoType;
    public String url;
    public String screenShot;
    public long offset;
    /**
     * The file an upload reads: the processed copy (extension) when there is one, else fileName.
     * totalSize is that file's length.
     */
    public String filePath;
    public long totalSize;
    public VideoFile() {
        super();
        mediaType = 0;
        frame = -1;
        fileId = 0;
        videoType = 0;
        url = null;
        screenShot = null;
        offset = 0;
    }

    /**
     * Copies every MediaFile field, then resolves filePath and reads its length from disk;
     * File.length gives 0 when the file does not exist. The no-argument constructor leaves
     * filePath null and totalSize at 0.
     */
    public VideoFile(MediaFile mediaFile) {
        super(mediaFile.path, mediaFile.fileName, mediaFile.extension, mediaFile.directory, mediaFile.kind, mediaFile.size, mediaFile.width, mediaFile.height, mediaFile.duration);
        mediaType = 0;
        frame = -1;
        fileId = 0;
        videoType = 0;
        url = null;
        screenShot = null;
        offset = 0;
        filePath = mediaFile.extension != null ? mediaFile.extension : mediaFile.fileName;
        totalSize = new java.io.File(filePath).length();
    }
}
