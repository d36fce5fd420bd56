/*
 * Wraps a response body so that reads through source() report the running byte count, against the
 * wrapped body's declared length, to a progress callback. Type and length pass straight through.
 * The counting source is built on the first source() call and reused, so the total keeps growing
 * across calls.
 */
package com.garnelin.request.response;

import com.garnelin.request.interfaces.IDownloadProgressCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 包装ResponseBody, 读取时回调已读字节数和总字节数
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final IDownloadProgressCallback progressCallback;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, IDownloadProgressCallback progressCallback) {
        this.responseBody = responseBody;
        this.progressCallback = progressCallback;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the stream; skipping it keeps the count from dropping by
                    // one and sends no extra progress call.
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                        // total is -1 when the wrapped body does not know its length.
                        progressCallback.onProgress(totalBytesRead, contentLength());
                    }
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
