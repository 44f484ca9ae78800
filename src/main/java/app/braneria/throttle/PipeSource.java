/*
 * Reads bytes that the pipe's copying side puts into the shared buffer. It blocks until the
 * requested count is buffered or the upstream has finished, and after that it drains whatever
 * remains.
 */
package app.braneria.throttle;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

public final class PipeSource implements Source {
    public PipeSource(SourcePipe sourcePipe) {
        pipe = sourcePipe;
    }

    @Override
    public final Timeout timeout() {
        return new Timeout();
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        if (this.pipe.closed) {
            throw new IllegalStateException("reading closed source");
        }
        // Wait in 200 ms steps until enough bytes are buffered or the upstream has ended
        while (!this.pipe.finished.get()) {
            synchronized (this.pipe.buffer) {
                // request needs all byteCount bytes, so a partly filled buffer keeps waiting;
                // short reads happen only after finished is set.
                if (this.pipe.buffer.request(byteCount)) {
                    byteCount = this.pipe.buffer.read(sink, byteCount);
                } else {
                    try {
                        this.pipe.buffer.wait(200L);
                    } catch (InterruptedException interrupted) {
                        // An interruption is reported to the caller as end of stream.
                        return -1L;
                    }
                    continue;
                }
            }
            return byteCount;
        }
        // Once finished, this reads without waiting and returns -1 when nothing is left.
        return this.pipe.buffer.read(sink, byteCount);
    }

    @Override
    public final void close() {
        synchronized (this.pipe.buffer) {
            this.pipe.buffer.clear();
        }
        this.pipe.closed = true;
    }

    public final SourcePipe pipe;
}
