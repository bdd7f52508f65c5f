/*
 * Streams a multipart HTTP body while reporting progress. writeTo wraps the destination in a
 * CountingOutputStream, which forwards every write and passes the running byte total to the
 * listener. A new counter is created on each writeTo, so each write of the entity counts from
 * zero.
 */
package com.lanravex.android.arc.locker.transfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * This is basically just a wrapper class around MultipartEntity that supports
 * a ProgressListener.
 */
public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public ProgressMultipartEntity(final HttpMultipartMode mode, final String boundary,
                                   final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        void onProgress(long progress);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long bytesWritten;

        /**
         * The listener is called on every write, so a null listener makes the first write throw
         * NullPointerException.
         */
        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.bytesWritten++;
            this.listener.onProgress(this.bytesWritten);
        }

        /**
         * Overrides the bulk form so each chunk reaches the underlying stream in one call and is
         * reported once. Chunks of 4096 and 100 bytes report 4096, then 4196.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.bytesWritten += len;
            this.listener.onProgress(this.bytesWritten);
        }
    }
}
