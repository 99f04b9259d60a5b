/*
 * Counts bytes as a multipart body is written. writeTo wraps the target stream in a
 * ProgressOutputStream, which forwards every write and then passes the running total to the
 * listener. Each writeTo gets a new wrapper, so writing the entity again restarts the count at 0.
 * The listener runs on the writing thread, once per write call.
 */
package com.seldenia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Lớp MultipartEntity tùy chỉnh hỗ trợ theo dõi tiến trình tải lên
 */
public final class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public interface ProgressListener {
        /**
         * Callback được gọi khi tiến trình tải lên thay đổi
         * @param num Số byte đã được gửi
         */
        void onProgress(long num);
    }

    /**
     * OutputStream tùy chỉnh để theo dõi tiến trình tải lên
     */
    public static final class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0;
        }

        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
            // The whole buffer goes straight to the wrapped stream, bypassing FilterOutputStream's
            // byte-by-byte default. The count is updated only after the write returns, so a write
            // that throws is not counted.
            out.write(buffer, offset, length);
            this.bytesWritten += length;
            this.listener.onProgress(this.bytesWritten);
        }

        @Override
        public final void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.bytesWritten++;
            this.listener.onProgress(this.bytesWritten);
        }
    }

    public ProgressMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        // A new wrapper on every call keeps each transfer's byte count separate.
        super.writeTo(new ProgressOutputStream(outstream, this.listener));
    }
}
