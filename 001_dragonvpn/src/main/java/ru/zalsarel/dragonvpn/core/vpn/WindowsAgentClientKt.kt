/*
 * Builds single-thread executors whose daemon worker thread is named by role plus a counter.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private fun newPipeExecutor(role: String): ExecutorService =
    Executors.newSingleThreadExecutor { task ->
        Thread(task, "acme-agent-$role-${WindowsAgentClientThreadIds.next()}").apply {
            isDaemon = true
        }
    }
