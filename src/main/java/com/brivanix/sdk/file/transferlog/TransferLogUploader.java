/*
 * Contract for sending stored transfer logs through an SDK, inline or in the background, and for
 * releasing the worker.
 */
package com.brivanix.sdk.file.transferlog;

import com.brivanix.api.IDmSdk;

public interface TransferLogUploader {
    public void setSdk(IDmSdk sdk);

    public void uploadLogs(boolean async);

    public void shutdown();
}
