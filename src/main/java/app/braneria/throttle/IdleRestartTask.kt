package app.braneria.throttle

import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Holds the idle loop while a read-ahead restart is pending, so the restart runs once per idle
 * period. The next request clears [ProxyServer.pendingRestart] and [IdleCheckTask] takes over again.
 */
class IdleRestartTask(private val owner: ProxyServer) : TimerTask() {
    override fun run() {
        if (!owner.stopped) {
            owner.timer.schedule(if (owner.pendingRestart) IdleRestartTask(owner) else IdleCheckTask(owner), TimeUnit.SECONDS.toMillis(2L))
        }
    }
}
