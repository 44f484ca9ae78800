/*
 * Stops parsing by flagging the parser as shutting down, cancelling the scope, then closing its
 * segment buffer.
 */
package braneria.manifest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class CancelParsingAction(val parser: ManifestParsingManager) {

    suspend fun run(scope: CoroutineScope) {
        parser.shuttingDown = true
        scope.cancel()
        parser.segmentBuffer.close()
    }
}
