/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

import java.io.File;

/** A body with an attachment: the sender's local file, uploaded to the server on send. */
public class EMFileMessageBody extends EMMessageBody {
    String localUri;
    String remoteUrl = "";
    String fileName;
    long fileLength;

    EMFileMessageBody(String localPath) {
        localUri = localPath;
        fileName = new File(localPath).getName();
    }

    public String getFileName() {
        return fileName;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalUri() {
        return localUri;
    }
}
