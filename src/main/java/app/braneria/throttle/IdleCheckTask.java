/*
 * Polls the owner proxy's idle state on a timer and, once it has been idle past a configured
 * threshold, starts processing and restarts requests for the last segments asked for. Each run
 * schedules a fresh instance two seconds later, so checks repeat until the owner stops, completes,
 * reports an unacceptable network, or defers to a restart task.
 */
package app.braneria.throttle;

import com.briridor.common.utility.Logger;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import braneria.manifest.SegmentItem;

public final class IdleCheckTask extends TimerTask {
    public IdleCheckTask(ProxyServer proxyServer) {
        owner = proxyServer;
    }

    @Override
    public final void run() {
        if (!this.owner.stopped && !this.owner.braneRia.getNetworkUnacceptable() && !this.owner.complete) {
            // Completion is latched here; this run still finishes, but every later run fails the
            // guard above and schedules nothing.
            if (owner.braneRia.getComplete())
                owner.complete = true;
            // An idleSince of -1 means not idle. The threshold is in seconds: with 10, an
            // idleSince 12000 ms ago passes (12000 > 10000), while 9000 ms ago does not.
            if (owner.idleSince != -1L && System.currentTimeMillis() - owner.idleSince > TimeUnit.SECONDS.toMillis(owner.braneRia.getInternalConfig$braneria_release().getMinimumWebServerIdleThreshold())) {
                if (owner.pendingRestart) {
                    // A restart from an earlier idle pass is still pending, so the restart task
                    // takes over and this chain returns without rescheduling itself.
                    owner.timer.schedule(new IdleRestartTask(owner), TimeUnit.SECONDS.toMillis(2L));
                    return;
                }
                // Allow processing
                owner.braneRia.startProcessing$braneria_release();
                if (owner.braneRia.getInternalConfig$braneria_release().getBraneRiaLoggingEnabled())
                    Logger.Forest.v("Reading-ahead processing idle start");
                // Restart requests for the last requested segment of each stream when we are idle
                SegmentItem lastSegment = owner.braneRia.getLastVideoSegmentRequested$braneria_release();
                if (lastSegment != null) {
                    // A segment that is not continuing is forgotten; a continuing one sets
                    // pendingRestart, so the next idle pass defers to the restart task. Audio and
                    // other segments below follow the same rule.
                    if (!lastSegment.isContinuing()) {
                        owner.braneRia.setLastVideoSegmentRequested$braneria_release(null);
                    } else {
                        owner.pendingRestart = true;
                        owner.braneRia.restartRequestsForItem$braneria_release(lastSegment);
                    }
                }
                lastSegment = owner.braneRia.getLastAudioSegmentRequested$braneria_release();
                if (lastSegment != null) {
                    if (!lastSegment.isContinuing()) {
                        owner.braneRia.setLastAudioSegmentRequested$braneria_release(null);
                    } else {
                        owner.pendingRestart = true;
                        owner.braneRia.restartRequestsForItem$braneria_release(lastSegment);
                    }
                }
                lastSegment = owner.braneRia.getLastOtherSegmentRequested$braneria_release();
                if (lastSegment != null) {
                    if (!lastSegment.isContinuing()) {
                        owner.braneRia.setLastOtherSegmentRequested$braneria_release(null);
                    } else {
                        owner.pendingRestart = true;
                        owner.braneRia.restartRequestsForItem$braneria_release(lastSegment);
                    }
                }

            }
            // Rechecked after the work above; if the network is now unacceptable, no further check
            // is scheduled.
            if (!owner.braneRia.getNetworkUnacceptable()) {
                owner.timer.schedule(new IdleCheckTask(owner), TimeUnit.SECONDS.toMillis(2L));
            }
        }
    }

    public final ProxyServer owner;
}
