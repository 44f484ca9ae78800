package app.braneria.throttle;

import java.io.IOException;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

/**
 * Reads from the pipe's upstream source and copies every chunk read into the shared buffer,
 * waking up readers waiting on it.
 */
public final class CopyingSource implements Source {
    public CopyingSource(SourcePipe sourcePipe) {
        pipe = sourcePipe;
    }

    @Override
    public final Timeout timeout() {
        return this.pipe.upstream.timeout();
    }

    @Override
    public final long read(Buffer sink, long byteCount) throws IOException {
        // Reused for the count actually read; the new bytes are the last byteCount bytes of sink.
        byteCount = this.pipe.upstream.read(sink, byteCount);
        if (byteCount > 0L) {
            synchronized (this.pipe.buffer) {
                // Copy rather than move so the caller still receives the bytes while the pipe
                // buffer gets its own copy.
                sink.copyTo(this.pipe.buffer, sink.size() - byteCount, byteCount);
                this.pipe.buffer.notifyAll();
            }
        } else {
            // On end of stream, finished is set before waiting readers are woken, so they observe
            // it and drain what remains.
            this.pipe.finished.set(true);
            synchronized (this.pipe.buffer) {
                this.pipe.buffer.notifyAll();
            }
        }
        return byteCount;
    }

    @Override
    public final void close() throws IOException {
        // Marks finished before notifying so a woken reader does not go back to waiting.
        this.pipe.upstream.close();
        this.pipe.finished.set(true);
        synchronized (this.pipe.buffer) {
            this.pipe.buffer.notifyAll();
        }
    }

    public final SourcePipe pipe;
}
