package app.braneria.throttle;

import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Shares one upstream source between a copying reader and a reader that consumes
 * the copied bytes from a common buffer.
 */
public final class SourcePipe {
    public SourcePipe(BufferedSource bufferedSource) {
        upstream = bufferedSource;
    }

    public final PipeSource source() {
        return new PipeSource(this);
    }

    public final CopyingSource upstreamSource() {
        return new CopyingSource(this);
    }

    public final BufferedSource upstream;
    /**
     * Guarded by its own monitor; both sources lock it for reads, writes and notifications.
     */
    public final Buffer        buffer   = new Buffer();
    /**
     * Set once upstream reports end of stream or is closed; never reset.
     */
    public final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Written only by PipeSource.close; volatile so the copying side sees it.
     */
    public volatile boolean    closed   = false;
}
