/*
 * Packages server selection as a no-argument callback: each invocation starts a coroutine in the
 * given scope that passes the server, selection callback, selecting-id state and back action to
 * selectServerAndClose.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.domain.models.VpnServer

private class SelectServerAction(
    private val scope: CoroutineScope,
    private val server: VpnServer,
    private val onSelectServer: suspend (Long) -> Result<Unit>,
    private val selectingServerId: MutableState<Long?>,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        selectServer()
    }

    private fun selectServer() {
        // Each call launches its own coroutine, so repeated invocations run concurrently here;
        // cancelling the scope cancels them.
        scope.launch {
            selectServerAndClose(
                server = server,
                onSelectServer = onSelectServer,
                selectingServerId = selectingServerId,
                onBack = onBack,
            )
        }
    }
}
