/*
 * Rewrites a remote sing-box JSON configuration into a desktop runtime configuration and reads
 * selected outbound details back out of such a configuration. buildDesktopRuntimeConfig parses the
 * remote text once and patches inbounds, DNS, outbounds, log and route as separate JSON trees. The
 * inbound step returns legacy sniff and domain-strategy settings that the route step turns into
 * rule actions. The route step also takes server address CIDRs from the patched outbounds and a
 * resolver from the patched DNS, so the route must be built last. The extract and apply functions
 * work on an already built runtime string and re-encode the whole tree when they change it.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.net.Inet6Address
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object SingboxConfigBuilder {

    /**
     * One VLESS outbound as listed by extractOutboundCandidates; tag and server are trimmed and
     * non-blank.
     */
    data class OutboundCandidate(
        val tag: String,
        val server: String,
        val port: Int,
    )

    /**
     * The proxy port is ignored and the feature settings fall back to their defaults, so this
     * yields the same output as buildDesktopRuntimeConfig with only the config and log path.
     */
    @Deprecated("Use buildDesktopRuntimeConfig for direct desktop TUN configs.")
    fun buildProxyConfig(
        remoteConfig: String,
        @Suppress("UNUSED_PARAMETER") proxyPort: Int,
        logFilePath: String,
    ): String {
        return buildDesktopRuntimeConfig(
            remoteConfig = remoteConfig,
            logFilePath = logFilePath,
        )
    }

    fun buildDesktopRuntimeConfig(
        remoteConfig: String,
        logFilePath: String,
        featureSettings: VpnFeatureSettings = VpnFeatureSettings(),
    ): String {
        // Validation runs before any parsing, so invalid settings stop the build before the remote
        // text is read.
        VpnFeatureSettingsCodec.validate(featureSettings)
        // The root must be a JSON object; malformed text or a non-object root throws from here
        // rather than returning a partial config.
        val root = json.parseToJsonElement(remoteConfig).jsonObject
        val config = root.toMutableMap()

        val patchedInbounds = patchInbounds(root["inbounds"]?.jsonArray)
        // Built-in DNS servers are rewritten first, then the custom servers are appended, so the
        // custom servers never pass through the local-server replacement.
        val patchedDns = patchCustomDns(patchDns(root["dns"]?.jsonObject), featureSettings.customDnsServers)
        val patchedOutbounds = patchOutbounds(root["outbounds"]?.jsonArray)

        // An existing log level is kept, but the output path is always replaced with the local log
        // file.
        val log = (root["log"]?.jsonObject ?: JsonObject(emptyMap())).toMutableMap()
        log["output"] = JsonPrimitive(logFilePath)
        if (log["level"] == null) {
            log["level"] = JsonPrimitive("info")
        }
        config["log"] = JsonObject(log)

        // A null here means the remote config had no dns object and no custom servers were given,
        // so the key is left absent.
        if (patchedDns != null) {
            config["dns"] = patchedDns
        }

        if (patchedInbounds != null) {
            config["inbounds"] = patchedInbounds.inbounds
        }
        if (patchedOutbounds != null) {
            config["outbounds"] = patchedOutbounds
        }

        // The route is always written, even when the remote config had none, because the
        // server-bypass and split-tunnel rules live there.
        config["route"] = patchRoute(
            route = root["route"]?.jsonObject,
            dns = patchedDns ?: root["dns"]?.jsonObject,
            featureSettings = featureSettings,
            inboundMigrations = patchedInbounds?.migrations ?: emptyList(),
            serverIpCidrs = extractServerIpCidrs(patchedOutbounds ?: root["outbounds"]?.jsonArray),
        )

        // The output is compact JSON, since the shared Json instance disables pretty printing.
        return json.encodeToString(JsonObject.serializer(), JsonObject(config))
    }

    /**
     * Lists each VLESS server and port once; entries with a blank server or a non-numeric port are
     * skipped.
     */
    fun extractFirewallTargets(runtimeConfig: String): List<FirewallTarget> {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        return root["outbounds"]
            ?.jsonArray
            .orEmpty()
            .mapNotNull { item ->
                val obj = item.jsonObject
                if (obj["type"]?.jsonPrimitive?.content != "vless") return@mapNotNull null
                val server = obj["server"]?.jsonPrimitive?.content?.trim().orEmpty()
                val port = obj["server_port"]?.jsonPrimitive?.content?.toIntOrNull()
                    ?: return@mapNotNull null
                if (server.isBlank()) return@mapNotNull null
                FirewallTarget(server, port)
            }
            .distinct()
    }

    /**
     * Unlike the firewall targets, duplicates are kept here and the outbound order is preserved,
     * and a blank tag also excludes an entry.
     */
    fun extractOutboundCandidates(runtimeConfig: String): List<OutboundCandidate> {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        return root["outbounds"]
            ?.jsonArray
            .orEmpty()
            .mapNotNull { item ->
                val obj = item.jsonObject
                if (obj["type"]?.jsonPrimitive?.contentOrNull != "vless") return@mapNotNull null
                val tag = obj["tag"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                val server = obj["server"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                val port = obj["server_port"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                    ?: return@mapNotNull null
                if (tag.isBlank() || server.isBlank()) return@mapNotNull null
                OutboundCandidate(tag = tag, server = server, port = port)
            }
    }

    /**
     * Returns the trimmed default of the first selector tagged "proxy", or null when that
     * selector, its default or a non-blank value is missing.
     */
    fun extractSelectedOutboundTag(runtimeConfig: String): String? {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        return root["outbounds"]
            ?.jsonArray
            .orEmpty()
            .map { it.jsonObject }
            .firstOrNull { obj ->
                obj["type"]?.jsonPrimitive?.contentOrNull == "selector" &&
                    obj["tag"]?.jsonPrimitive?.contentOrNull == "proxy"
            }
            ?.get("default")
            ?.let { it.jsonPrimitive.contentOrNull?.trim() }
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Puts preferredTag first in the "proxy" selector and the "auto" urltest group and makes it
     * the selector default; a config without an outbounds array is returned as the same string,
     * unparsed changes and all.
     */
    fun applyStartupPreferredOutbound(
        runtimeConfig: String,
        preferredTag: String,
    ): String {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        val outbounds = root["outbounds"]?.jsonArray ?: return runtimeConfig
        val patchedOutbounds = outbounds.map { item ->
            val obj = item.jsonObject
            val type = obj["type"]?.jsonPrimitive?.contentOrNull
            // The tag is only read for selector and urltest outbounds.
            val tag by lazy { obj["tag"]?.jsonPrimitive?.contentOrNull }
            when {
                // Example: outbounds ["a", "auto", "b"] with preferredTag "b" become ["auto", "b",
                // "a"] and default "b".
                type == "selector" && tag == "proxy" -> {
                    val patched = obj.toMutableMap()
                    patched["default"] = JsonPrimitive(preferredTag)
                    patched["outbounds"] = JsonArray(
                        reorderTags(
                            tags = obj["outbounds"]
                                ?.jsonArray
                                .orEmpty()
                                .mapNotNull { it.jsonPrimitive.contentOrNull },
                            preferredTag = preferredTag,
                            keepAutoFirst = true,
                        ).map(::JsonPrimitive),
                    )
                    JsonObject(patched)
                }

                // Here "auto" is dropped from the group's own list, so ["auto", "a", "b"] with
                // preferredTag "b" becomes ["b", "a"].
                type == "urltest" && tag == "auto" -> {
                    val patched = obj.toMutableMap()
                    patched["outbounds"] = JsonArray(
                        reorderTags(
                            tags = obj["outbounds"]
                                ?.jsonArray
                                .orEmpty()
                                .mapNotNull { it.jsonPrimitive.contentOrNull },
                            preferredTag = preferredTag,
                            keepAutoFirst = false,
                        ).map(::JsonPrimitive),
                    )
                    JsonObject(patched)
                }

                else -> item
            }
        }
        // Every other top-level key is copied as parsed, and only the outbounds array is replaced.
        val patchedRoot = root.toMutableMap()
        patchedRoot["outbounds"] = JsonArray(patchedOutbounds)
        return json.encodeToString(JsonObject.serializer(), JsonObject(patchedRoot))
    }

    private fun patchRoute(
        route: JsonObject?,
        dns: JsonObject?,
        featureSettings: VpnFeatureSettings,
        inboundMigrations: List<LegacyInboundMigration>,
        serverIpCidrs: List<String>,
    ): JsonObject {
        // Rules built here are placed ahead of the existing ones when the rules array is written
        // at the end.
        val patched = (route ?: JsonObject(emptyMap())).toMutableMap()
        val existingRules = route?.get("rules")?.jsonArray?.toMutableList() ?: mutableListOf()
        val newRules = mutableListOf<JsonElement>()

        // Server addresses must bypass the tunnel; add a direct rule for those not yet covered.
        val missingServerIpCidrs = serverIpCidrs.filter { cidr ->
            existingRules.none { rawRule ->
                val rule = rawRule.jsonObject
                // A server counts as covered only by a direct rule whose ip_cidr holds the exact
                // same string, either as an array member or as a single value.
                rule["outbound"]?.jsonPrimitive?.contentOrNull == "direct" &&
                    ((rule["ip_cidr"] as? JsonArray)?.any { item ->
                        item.jsonPrimitive.contentOrNull == cidr
                    } == true || (rule["ip_cidr"] as? JsonPrimitive)?.contentOrNull == cidr)
            }
        }
        if (missingServerIpCidrs.isNotEmpty()) {
            newRules += buildJsonObject {
                put(
                    "ip_cidr",
                    buildJsonArray {
                        missingServerIpCidrs.forEach { cidr ->
                            add(JsonPrimitive(cidr))
                        }
                    },
                )
                put("outbound", "direct")
            }
        }

        // Drop previously generated split-tunnel rules; they are rebuilt from the settings below.
        existingRules.removeAll { rawRule ->
            val rule = rawRule.jsonObject
            // Only rules with exactly these keys are removed, so a process_path rule carrying any
            // other condition survives.
            rule["process_path"]?.jsonArray != null &&
                rule["outbound"]?.jsonPrimitive?.contentOrNull == "direct" &&
                rule.keys.all { it in setOf("process_path", "outbound", "invert") }
        }

        // find_process is dropped when no remaining rule matches by process path; the split-tunnel
        // block below sets it again when it adds its own rule.
        if (existingRules.none { it.jsonObject["process_path"]?.jsonArray != null }) {
            patched.remove("find_process")
        }

        // Existing rules are checked first, so a remote resolve or sniff rule for the same
        // inbound, or one with no inbound field at all, prevents a duplicate.
        inboundMigrations.forEach { migration ->
            if (!migration.domainStrategy.isNullOrBlank() &&
                !hasResolveRule(existingRules, migration.inboundTag)
            ) {
                newRules += buildJsonObject {
                    migration.inboundTag?.let { put("inbound", it) }
                    put("action", "resolve")
                    put("strategy", migration.domainStrategy)
                }
            }
            // A migration that carried only a sniff timeout produces no sniff rule, because
            // sniffEnabled must be true.
            if (migration.sniffEnabled && !hasSniffRule(existingRules, migration.inboundTag)) {
                newRules += buildJsonObject {
                    migration.inboundTag?.let { put("inbound", it) }
                    put("action", "sniff")
                    migration.sniffTimeout?.let { put("timeout", it) }
                }
            }
        }

        // Paths are trimmed, blank entries are dropped and duplicates removed before any rule is
        // built.
        val splitTunnelPaths = featureSettings.directProcessPaths.map(String::trim).filter(String::isNotBlank).distinct()
        if (featureSettings.splitTunnelEnabled && splitTunnelPaths.isNotEmpty()) {
            patched["find_process"] = JsonPrimitive(true)
            newRules += buildJsonObject {
                put(
                    "process_path",
                    buildJsonArray {
                        splitTunnelPaths.forEach { add(JsonPrimitive(it)) }
                    },
                )
                put("outbound", "direct")
                // With include-only mode the rule is inverted, so processes outside the list go
                // direct instead of the listed ones.
                if (featureSettings.splitTunnelIncludeOnly) {
                    put("invert", JsonPrimitive(true))
                }
            }
        }

        // The resolver is inferred only when the route has none. The fallbacks are dns.final, then
        // the tag of the first DNS server, skipping the custom servers in both.
        if (patched["default_domain_resolver"] == null) {
            inferDefaultDomainResolver(route, dns)?.let { patched["default_domain_resolver"] = JsonPrimitive(it) }
        }

        // Final order: server bypass, migrated resolve and sniff actions, split tunnel, then the
        // remaining remote rules.
        patched["rules"] = JsonArray(newRules + existingRules)
        return JsonObject(patched)
    }

    /**
     * Only VLESS outbounds whose server is a literal IP contribute; host names yield null and are
     * dropped, and repeated addresses appear once.
     */
    private fun extractServerIpCidrs(outbounds: JsonArray?): List<String> {
        return outbounds.orEmpty()
            .mapNotNull { item ->
                val obj = item.jsonObject
                if (obj["type"]?.jsonPrimitive?.contentOrNull != "vless") return@mapNotNull null
                // Brackets are stripped so "[2001:db8::1]" becomes "2001:db8::1" before the
                // literal check.
                val server = obj["server"]?.jsonPrimitive?.contentOrNull?.trim()
                    ?.removePrefix("[")
                    ?.removeSuffix("]")
                    ?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                literalServerCidr(server)
            }
            .distinct()
    }

    // Returns a host CIDR for literal IPv4/IPv6 addresses, null for host names.
    private fun literalServerCidr(server: String): String? {
        val parts = server.split('.')
        if (parts.size == 4 && parts.all { part ->
                part.isNotEmpty() &&
                    part.all(Char::isDigit) &&
                    part.toIntOrNull()?.let { it in 0..255 } == true
            }
        ) {
            return "$server/32"
        }
        // The colon check and character filter admit only IPv6-literal text, so getByName parses
        // rather than looks up a name, and any parse failure becomes null through runCatching.
        if (server.contains(':') && server.matches(Regex("^[0-9A-Fa-f:.]+$"))) {
            val address = runCatching { InetAddress.getByName(server) }.getOrNull()
            if (address is Inet6Address) {
                return "$server/128"
            }
        }
        return null
    }

    /**
     * Nothing changes unless some outbound is tagged "auto"; then the "auto" urltest is removed
     * and every selector stops referencing it.
     */
    private fun patchOutbounds(outbounds: JsonArray?): JsonArray? {
        if (outbounds == null) return null
        val hasAuto = outbounds.any { item ->
            item.jsonObject["tag"]?.jsonPrimitive?.contentOrNull == "auto"
        }
        if (!hasAuto) return outbounds

        val patched = outbounds.mapNotNull { item ->
            val obj = item.jsonObject
            val type = obj["type"]?.jsonPrimitive?.contentOrNull
            // The tag is only read for urltest outbounds.
            val tag by lazy { obj["tag"]?.jsonPrimitive?.contentOrNull }
            if (type == "urltest" && tag == "auto") {
                return@mapNotNull null
            }
            if (type != "selector") {
                return@mapNotNull item
            }
            // Example: ["auto", " a", "a", "b"] becomes ["a", "b"].
            val outboundsList = obj["outbounds"]
                ?.jsonArray
                .orEmpty()
                .mapNotNull { it.jsonPrimitive.contentOrNull }
                .map(String::trim)
                .filter { it.isNotBlank() && it != "auto" }
                .distinct()
            // A selector whose list becomes empty once "auto" and blanks are removed is returned
            // unchanged.
            if (outboundsList.isEmpty()) {
                return@mapNotNull item
            }
            val currentDefault = obj["default"]?.jsonPrimitive?.contentOrNull?.trim()
            // A default that pointed at "auto" or at a missing tag falls back to the first
            // remaining entry.
            val updatedDefault = if (currentDefault != null && currentDefault in outboundsList) {
                currentDefault
            } else {
                outboundsList.first()
            }
            val patchedSelector = obj.toMutableMap()
            patchedSelector["outbounds"] = JsonArray(outboundsList.map { outboundTag -> JsonPrimitive(outboundTag) })
            patchedSelector["default"] = JsonPrimitive(updatedDefault)
            patchedSelector["interrupt_exist_connections"] = JsonPrimitive(false)
            JsonObject(patchedSelector)
        }
        return JsonArray(patched)
    }

    private fun reorderTags(
        tags: List<String>,
        preferredTag: String,
        keepAutoFirst: Boolean,
    ): List<String> {
        // Tags are trimmed, deduplicated and cleared of blanks before reordering; an empty input
        // returns an empty list even though preferredTag would otherwise be added.
        val cleaned = tags.map(String::trim).filter(String::isNotBlank).distinct().toMutableList()
        if (cleaned.isEmpty()) return emptyList()
        // autoTag is non-null only when "auto" is present and keepAutoFirst is set; otherwise
        // "auto" is left out of the result entirely.
        val autoTag = cleaned.firstOrNull { it == "auto" }.takeIf { keepAutoFirst }
        cleaned.remove("auto")
        cleaned.remove(preferredTag)
        return buildList {
            if (autoTag != null) add(autoTag)
            // preferredTag is added even if it was not among the input tags.
            add(preferredTag)
            addAll(cleaned)
        }.distinct()
    }

    /**
     * Checks an explicit route resolver first, then dns.final, then the first server tag; blank
     * values and tags with the custom prefix fall through to the next source.
     */
    private fun inferDefaultDomainResolver(route: JsonObject?, dns: JsonObject?): String? {
        return route?.get("default_domain_resolver")
            ?.let { it.jsonPrimitive.contentOrNull }
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: dns?.get("final")
                ?.let { it.jsonPrimitive.contentOrNull }
                ?.trim()
                ?.takeIf { it.isNotBlank() && !it.startsWith("dracon-custom-") }
            ?: dns?.get("servers")
                ?.jsonArray
                ?.firstOrNull {
                    // A server entry with no tag also passes this filter, so it can be picked and
                    // end the chain with null.
                    it.jsonObject["tag"]?.jsonPrimitive?.contentOrNull?.trim()?.startsWith("dracon-custom-") != true
                }
                ?.jsonObject
                ?.get("tag")
                ?.let { it.jsonPrimitive.contentOrNull }
                ?.trim()
                ?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the dns object unchanged when it has no servers array; otherwise rebuilds only the
     * servers list, keeping all other keys.
     */
    private fun patchDns(dns: JsonObject?): JsonObject? {
        if (dns == null) return null
        val servers = dns["servers"]?.jsonArray ?: return dns
        val patchedServers = servers.map { serverElement ->
            val server = serverElement.jsonObject
            val type = server["type"]?.jsonPrimitive?.contentOrNull
                ?.trim()
                ?.lowercase()
            val detour = server["detour"]?.jsonPrimitive?.contentOrNull?.trim()
            val tag = server["tag"]?.jsonPrimitive?.contentOrNull?.trim()

            if (!shouldReplaceDirectDetourDnsServerWithLocal(
                    type = type,
                    detour = detour,
                    tag = tag,
                )
            ) {
                return@map serverElement
            }

            // The replacement keeps only the tag, so address, detour and any other server fields
            // are dropped.
            buildJsonObject {
                if (!tag.isNullOrBlank()) {
                    put("tag", tag)
                }
                put("type", "local")
            }
        }
        return JsonObject(
            dns.toMutableMap().apply {
                put("servers", JsonArray(patchedServers))
            },
        )
    }

    /**
     * With no addresses the dns object passes through unchanged, including a null one.
     */
    private fun patchCustomDns(dns: JsonObject?, addresses: List<String>): JsonObject? {
        if (addresses.isEmpty()) return dns
        // Addresses are joined with commas and passed to the codec, which returns the list of
        // servers that are actually added.
        val normalized = VpnFeatureSettingsCodec.parseCustomDnsServers(addresses.joinToString(","))
        val result = dns?.toMutableMap() ?: linkedMapOf()
        // Servers from an earlier custom-DNS pass are removed first, so rebuilding never stacks
        // duplicate custom entries.
        val oldServers = dns?.get("servers")?.jsonArray.orEmpty()
            .filterNot { it.jsonObject["tag"]?.jsonPrimitive?.contentOrNull?.startsWith("dracon-custom-") == true }
        // The old final tag is read before it is overwritten so the DNS rules below can be
        // redirected.
        val oldFinal = dns?.get("final")?.jsonPrimitive?.contentOrNull
        val customServers = normalized.mapIndexed { index, address ->
            buildJsonObject {
                // Tags are numbered from zero in input order, and every custom server goes through
                // the "proxy" detour.
                put("tag", "dracon-custom-$index")
                put("type", "udp")
                put("server", address)
                put("detour", "proxy")
            }
        }
        result["servers"] = JsonArray(oldServers + customServers)
        // The first custom server always becomes the final resolver, replacing any remote final.
        result["final"] = JsonPrimitive("dracon-custom-0")
        // Rules that pointed at the old final server now use the first custom server.
        val rules = dns?.get("rules")?.jsonArray
        if (rules != null) {
            result["rules"] = JsonArray(
                rules.map { element ->
                    val rule = element.jsonObject
                    // Example: with old final "remote" a rule {"server": "remote"} becomes
                    // {"server": "dracon-custom-0"}, and rules naming other servers stay as they
                    // are.
                    if (oldFinal != null && rule["server"]?.jsonPrimitive?.contentOrNull == oldFinal) {
                        JsonObject(rule.toMutableMap().apply { put("server", JsonPrimitive("dracon-custom-0")) })
                    } else {
                        element
                    }
                },
            )
        }
        return JsonObject(result)
    }

    /**
     * True only for an encrypted or HTTP-based server with a "direct" detour whose tag is blank or
     * mentions local or direct, ignoring case.
     */
    private fun shouldReplaceDirectDetourDnsServerWithLocal(
        type: String?,
        detour: String?,
        tag: String?,
    ): Boolean {
        if (!detour.equals("direct", ignoreCase = true)) {
            return false
        }
        // A null type is not in the set, so servers without a type are never replaced.
        if (type !in setOf("http", "https", "http3", "h3", "tls", "quic")) {
            return false
        }
        return tag.isNullOrBlank() ||
            tag.contains("local", ignoreCase = true) ||
            tag.contains("direct", ignoreCase = true)
    }

    // Moves legacy inbound sniff/domain_strategy fields into route rule actions.
    private fun patchInbounds(inbounds: JsonArray?): PatchedInbounds? {
        if (inbounds == null) return null
        val migrations = mutableListOf<LegacyInboundMigration>()
        val patchedInbounds = inbounds.map { inboundElement ->
            val inbound = inboundElement.jsonObject
            val patchedInbound = inbound.toMutableMap()

            // Only the exact string "true" or a JSON true enables sniffing; "True" or "yes" counts
            // as off.
            val sniffEnabled = patchedInbound.remove("sniff")?.jsonPrimitive?.content?.toBooleanStrictOrNull() == true
            val sniffTimeout = patchedInbound.remove("sniff_timeout")?.jsonPrimitive?.content
            val domainStrategy = patchedInbound.remove("domain_strategy")?.jsonPrimitive?.content
            // A tun inbound without an interface name gets a fixed one, and a name already set is
            // kept.
            if (patchedInbound["type"]?.jsonPrimitive?.contentOrNull == "tun" &&
                patchedInbound["interface_name"] == null
            ) {
                patchedInbound["interface_name"] = JsonPrimitive("DraconVPN")
            }
            // A migration is recorded when any of the three legacy fields was present, keyed by
            // the original inbound tag, which may be null.
            if (sniffEnabled || !sniffTimeout.isNullOrBlank() || !domainStrategy.isNullOrBlank()) {
                migrations += LegacyInboundMigration(
                    inboundTag = inbound["tag"]?.jsonPrimitive?.content,
                    sniffEnabled = sniffEnabled,
                    sniffTimeout = sniffTimeout,
                    domainStrategy = domainStrategy,
                )
            }
            JsonObject(patchedInbound)
        }
        return PatchedInbounds(
            inbounds = JsonArray(patchedInbounds),
            migrations = migrations,
        )
    }

    private fun hasSniffRule(rules: List<JsonElement>, inboundTag: String?): Boolean {
        return rules.any { element ->
            val rule = element.jsonObject
            rule["action"]?.jsonPrimitive?.content == "sniff" &&
                ruleCoversInbound(rule["inbound"], inboundTag)
        }
    }

    private fun hasResolveRule(rules: List<JsonElement>, inboundTag: String?): Boolean {
        return rules.any { element ->
            val rule = element.jsonObject
            rule["action"]?.jsonPrimitive?.content == "resolve" &&
                ruleCoversInbound(rule["inbound"], inboundTag)
        }
    }

    /**
     * A rule with no inbound field applies to all inbounds, so it covers any tag, null included.
     */
    private fun ruleCoversInbound(inbound: JsonElement?, inboundTag: String?): Boolean =
        when (inbound) {
            null -> true
            is JsonArray -> inbound.any { (it as? JsonPrimitive)?.content == inboundTag }
            else -> inbound.jsonPrimitive.content == inboundTag
        }

    /**
     * The patched inbound array together with the migrations collected from it.
     */
    private data class PatchedInbounds(
        val inbounds: JsonArray,
        val migrations: List<LegacyInboundMigration>,
    )

    /**
     * Legacy settings removed from one inbound; patchRoute turns them into resolve and sniff rule
     * actions.
     */
    private data class LegacyInboundMigration(
        val inboundTag: String?,
        val sniffEnabled: Boolean,
        val sniffTimeout: String?,
        val domainStrategy: String?,
    )

    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }
}
