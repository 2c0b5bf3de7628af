/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

public class EMImageMessageBody extends EMFileMessageBody {
    final boolean sendOriginal;
    String thumbnailUrl = "";
    int width;
    int height;

    EMImageMessageBody(String localPath, boolean sendOriginal) {
        super(localPath);
        this.sendOriginal = sendOriginal;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getFileSize() {
        return fileLength;
    }
}
