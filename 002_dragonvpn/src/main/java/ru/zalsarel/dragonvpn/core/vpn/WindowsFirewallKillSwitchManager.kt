/*
 * Turns a kill-switch session into Windows Firewall rules. enable gets the active physical
 * interfaces from the provider and resolves the session targets to IP addresses. It then removes
 * any earlier rules of the group through disable and runs the generated script through the
 * PowerShell runner. enable and disable both return failures inside Result, and a nonzero exit
 * code becomes a failure carrying the trimmed script output. Rules are found and removed only by
 * group name, so the group name is the state that links the two calls.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.net.InetAddress

/**
 * Реальный Windows Kill Switch через Windows Firewall.
 *
 * Логика:
 * 1. Определить физические активные интерфейсы.
 * 2. Определить актуальные server endpoints.
 * 3. Создать block-правило для всего остального outbound на физических интерфейсах.
 * 4. Создать allow-правила для программы сессии и resolved endpoints.
 */
class WindowsFirewallKillSwitchManager(
    private val groupName: String = "DraconVPN",
    private val powerShellRunner: PowerShellRunner = DefaultPowerShellRunner,
    private val interfaceProvider: NetworkInterfaceProvider = DefaultNetworkInterfaceProvider
) : KillSwitchManager {

    /**
     * Both checks run before any firewall change, so an empty interface list or unresolvable
     * targets fail without touching existing rules.
     */
    override fun enable(session: KillSwitchSession): Result<Unit> = runCatching {
        val physicalInterfaces = interfaceProvider.physicalUpInterfaces()
        if (physicalInterfaces.isEmpty()) {
            error("Не найдены активные сетевые адаптеры Windows для Kill Switch.")
        }

        val resolvedTargets = resolveTargets(session.targets)
        if (resolvedTargets.isEmpty()) {
            error("Не удалось определить адрес сервера для Kill Switch.")
        }

        // getOrThrow turns a disable failure into an exception that aborts enable, and the
        // surrounding runCatching returns it as a failed Result. The enable script also removes
        // the group's rules itself.
        disable().getOrThrow()
        val script = WindowsFirewallScriptBuilder.buildEnableScript(
            groupName = groupName,
            interfaceAliases = physicalInterfaces,
            programPath = session.programPath.toString(),
            targets = resolvedTargets
        )
        val result = powerShellRunner.run(script)
        if (result.exitCode != 0) {
            error("Не удалось включить Kill Switch Windows Firewall: ${result.output.trim()}")
        }
    }

    override fun disable(): Result<Unit> = runCatching {
        val result = powerShellRunner.run(WindowsFirewallScriptBuilder.buildDisableScript(groupName))
        if (result.exitCode != 0) {
            error("Не удалось отключить Kill Switch Windows Firewall: ${result.output.trim()}")
        }
    }

    /**
     * Blank addresses are dropped, dotted-quad strings pass through unchanged, and each hostname
     * becomes one target per resolved address, keeping the original port. A failed lookup gives no
     * targets rather than an error. distinct merges repeats, e.g. two entries with the same host
     * and port become one.
     */
    private fun resolveTargets(targets: List<FirewallTarget>): List<FirewallTarget> {
        return targets
            .flatMap { target ->
                val trimmedAddress = target.address.trim()
                when {
                    trimmedAddress.isBlank() -> emptyList()
                    trimmedAddress.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) -> listOf(target)
                    else -> runCatching {
                        // Results may include both IPv4 and IPv6 addresses, and each one gets its
                        // own allow rule.
                        InetAddress.getAllByName(trimmedAddress)
                            .map { address ->
                                FirewallTarget(
                                    address = address.hostAddress,
                                    port = target.port
                                )
                            }
                    }.getOrElse { emptyList() }
                }
            }
            .distinct()
    }
}
