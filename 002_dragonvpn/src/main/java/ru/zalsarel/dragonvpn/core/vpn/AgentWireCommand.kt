/*
 * Maps each agent command to the snake_case name written into a request's command field.
 */
package ru.zalsarel.dragonvpn.core.vpn

enum class AgentWireCommand(val wireName: String) {
    Status("status"),
    Connect("connect"),
    SwitchServer("switch_server"),
    Disconnect("disconnect"),
    SafeReset("safe_reset"),
}
