/*
 * Every create call returns a new TransferLogUploaderImpl with its own single-thread executor.
 */
package com.brivanix.sdk.file.transferlog;

import android.content.Context;

import com.brivanix.api.DmZapyaApiProxy;

public class TransferLogUploaderFactory {

    
    public static TransferLogUploader create(DmZapyaApiProxy apiProxy, Context context){
        return new TransferLogUploaderImpl(apiProxy, context);
    }
    
}
