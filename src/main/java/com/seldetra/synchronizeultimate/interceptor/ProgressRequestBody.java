/*
 * Wraps an OkHttp request body so that upload progress can be reported. writeTo routes the
 * delegate's output through a counting sink that tallies bytes written. At most once every two
 * seconds, the sink passes the bytes written and the total length through progressCallback to the
 * current progress listener.
 */
package com.seldetra.synchronizeultimate.interceptor;

import java.io.IOException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    protected RequestBody delegate;
    com.seldetra.synchronizeultimate.listener.ProgressListener progressListener;

    /**
     * For internal uses.
     */
    protected ProgressCallback progressCallback;

    /**
     * Wrapper for stream size and progress
     */
    protected CountingSink countingSink;

    public interface ProgressCallback {
        void onProgress(long progress, long total);
    }

    public ProgressRequestBody(RequestBody delegate, final com.seldetra.synchronizeultimate.listener.ProgressListener listener) {
        this.delegate = delegate;
        this.progressListener = listener;

        // Reads the field when each update fires, so calling setProgressListener after
        // construction redirects later updates.
        this.progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(final long progress, final long total) {
                progressListener.updateProgress(progress, total);
            }
        };
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    public void setProgressListener(com.seldetra.synchronizeultimate.listener.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink is made on each writeTo, so a body written a second time, such as on
        // a retry, counts from zero again.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink before writeTo
        // returns; without it they could stay in the local buffer.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;
        /**
         * Time of the last report in ms, starting at construction. The first report therefore
         * comes only after two seconds of writing, and a write that finishes sooner reports
         * nothing.
         */
        long last = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
            last = new Date().getTime();
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;

            // report at most every two seconds
            if (new Date().getTime() - 2000 > last) {
                // The total is the delegate's contentLength(), which OkHttp defines as -1 when the
                // length is unknown.
                progressCallback.onProgress(bytesWritten, contentLength());
                last = new Date().getTime();
            }
        }
    }
}
