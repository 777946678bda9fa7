/*
 * Wraps a FileOutputStream as a plain OutputStream that forwards writes and flush but ignores
 * close. The wrapped stream therefore stays open after the adapter is closed. The offset write
 * rethrows any failure without declaring it, so an IOException still reaches the caller unchanged.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileOutputStreamAdapter extends OutputStream {
    public final FileOutputStream stream;

    public FileOutputStreamAdapter(FileOutputStream stream) {
        this.stream = stream;
    }

    /**
     * Closing the adapter leaves stream open; whoever holds stream must close it.
     */
    @Override
    public final void close() {
    }

    @Override
    public final void flush() throws IOException {
        stream.flush();
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        this.stream.write(buffer);
    }

    @Override
    public final void write(int b) throws IOException {
        this.stream.write(b);
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) {
        // Any Throwable from the write, including IOException, propagates as it is even though
        // this override declares no checked exception.
        try {
            this.stream.write(buffer, offset, length);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at runtime, so thrown is rethrown unchanged; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
