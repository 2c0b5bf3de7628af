/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

public class EMVideoMessageBody extends EMFileMessageBody {
    final String thumbLocalPath;
    final int duration;
    String thumbnailUrl = "";
    int thumbnailWidth;
    int thumbnailHeight;

    EMVideoMessageBody(String localPath, String thumbLocalPath, int duration) {
        super(localPath);
        this.thumbLocalPath = thumbLocalPath;
        this.duration = duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public long getVideoFileLength() {
        return fileLength;
    }
}
