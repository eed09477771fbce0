/*
 * Maps each agent command to the string sent in a request's command field.
 */
package ru.zalsarel.dragonvpn.core.vpn

enum class AgentWireCommand(val wireName: String) {
    Status("status"),
    Connect("connect"),
    SwitchServer("switch_server"),
    Disconnect("disconnect"),
    SafeReset("safe_reset"),
    GatewayStatus("gateway_status"),
    GatewayEnable("gateway_enable"),
    GatewayDisable("gateway_disable"),
}
