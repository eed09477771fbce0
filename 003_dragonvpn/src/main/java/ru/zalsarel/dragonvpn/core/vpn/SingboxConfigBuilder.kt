/*
 * Rewrites a sing-box JSON config from a remote source into a desktop runtime config, and reads or
 * adjusts outbound facts in configs that were already built. buildDesktopRuntimeConfig parses the
 * input once and patches the inbounds, DNS and outbounds sections from the original root. It
 * patches the route section last, because the route rules depend on the legacy options taken out
 * of the inbounds and on the patched DNS block. The other public functions each parse a runtime
 * config string again and either pull out vless endpoints and the selector default, or reorder
 * selector and urltest members around a preferred tag. The only shared state is the immutable Json
 * instance, and the kotlinx accessors such as jsonObject throw when an element has the wrong kind.
 */
package ru.zalsarel.dragonvpn.core.vpn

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

object SingboxConfigBuilder {
    /**
     * One vless outbound with a non-blank trimmed tag and server and a port that parsed as an
     * integer.
     */
    data class OutboundCandidate(
        val tag: String,
        val server: String,
        val port: Int
    )

    /**
     * With prettyPrint off, every encoded config comes out as a single compact line.
     */
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    /**
     * Each section is replaced only when its patcher returns non-null, so a section missing from
     * the input stays missing. Log and route are always written, so an input of {} comes out with
     * a log object and a route of {"rules":[]}.
     */
    fun buildDesktopRuntimeConfig(
        remoteConfig: String,
        logFilePath: String,
        featureSettings: VpnFeatureSettings = VpnFeatureSettings()
    ): String {
        // Throws if remoteConfig is not valid JSON or its top level is not an object.
        val root = json.parseToJsonElement(remoteConfig).jsonObject
        val updated = root.toMutableMap()
        // All three patchers read the original sections of root, not the partly updated map.
        val patchedInbounds = patchInbounds(root["inbounds"]?.jsonArray)
        val patchedDns = patchDns(root["dns"]?.jsonObject)
        val patchedOutbounds = patchOutbounds(root["outbounds"]?.jsonArray)

        // The output path is always overwritten, but an existing level is kept. For example,
        // {"level":"warn"} becomes {"level":"warn","output":logFilePath}, and a missing log
        // becomes level "info".
        val log = (root["log"]?.jsonObject ?: JsonObject(emptyMap())).toMutableMap()
        log["output"] = JsonPrimitive(logFilePath)
        if (log["level"] == null) {
            log["level"] = JsonPrimitive("info")
        }
        updated["log"] = JsonObject(log)

        if (patchedDns != null) {
            updated["dns"] = patchedDns
        }
        if (patchedInbounds != null) {
            updated["inbounds"] = patchedInbounds.inbounds
        }
        if (patchedOutbounds != null) {
            updated["outbounds"] = patchedOutbounds
        }

        // The route is built after the DNS patch so that resolver inference sees the servers list
        // as rewritten by patchDns.
        val route = root["route"]?.jsonObject
        val dns = patchedDns ?: root["dns"]?.jsonObject
        val inboundMigrations = patchedInbounds?.migrations.orEmpty()
        updated["route"] = patchRoute(route, dns, featureSettings, inboundMigrations)

        return json.encodeToString(JsonObject.serializer(), JsonObject(updated))
    }

    /**
     * Delegates with the default VpnFeatureSettings, so no split-tunnel rule is added.
     */
    @Deprecated("Use buildDesktopRuntimeConfig for direct desktop TUN configs.")
    fun buildProxyConfig(
        remoteConfig: String,
        proxyPort: Int,
        logFilePath: String
    ): String {
        return buildDesktopRuntimeConfig(
            remoteConfig = remoteConfig,
            logFilePath = logFilePath
        )
    }

    /**
     * Returns the server and port of each vless outbound. Entries with a blank server or a missing
     * or non-integer server_port are skipped, and duplicates are removed with distinct, which
     * relies on the equals of FirewallTarget.
     */
    fun extractFirewallTargets(
        runtimeConfig: String
    ): List<FirewallTarget> {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        return (root["outbounds"]?.jsonArray ?: JsonArray(emptyList()))
            .mapNotNull { element ->
                val outbound = element.jsonObject
                if (outbound["type"]?.jsonPrimitive?.content != "vless") return@mapNotNull null
                val server = outbound["server"]?.jsonPrimitive?.content?.trim().orEmpty()
                val port = outbound["server_port"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
                if (server.isBlank()) return@mapNotNull null
                FirewallTarget(server, port)
            }
            .distinct()
    }

    /**
     * Applies the same vless filter but also requires a non-blank tag. Duplicates are not removed,
     * so results follow the order of the outbounds array.
     */
    fun extractOutboundCandidates(runtimeConfig: String): List<OutboundCandidate> {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        return (root["outbounds"]?.jsonArray ?: JsonArray(emptyList()))
            .mapNotNull { element ->
                val outbound = element.jsonObject
                if (outbound["type"]?.jsonPrimitive?.contentOrNull != "vless") return@mapNotNull null
                val tag = outbound["tag"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                val server = outbound["server"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                val port = outbound["server_port"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return@mapNotNull null
                if (tag.isBlank() || server.isBlank()) return@mapNotNull null
                OutboundCandidate(tag = tag, server = server, port = port)
            }
    }

    /**
     * Only the first selector tagged "proxy" is consulted. A missing, non-text or blank default
     * gives null.
     */
    fun extractSelectedOutboundTag(runtimeConfig: String): String? {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        return (root["outbounds"]?.jsonArray ?: JsonArray(emptyList()))
            .map { it.jsonObject }
            .firstOrNull { outbound ->
                outbound["type"]?.jsonPrimitive?.contentOrNull == "selector" &&
                    outbound["tag"]?.jsonPrimitive?.contentOrNull == "proxy"
            }
            ?.get("default")
            ?.jsonPrimitive
            ?.contentOrNull
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Returns the input string untouched when there is no outbounds array; otherwise the config is
     * re-encoded compactly. Only the selector tagged "proxy" and the urltest tagged "auto" are
     * changed, and every other outbound is passed through as is.
     */
    fun applyStartupPreferredOutbound(runtimeConfig: String, preferredTag: String): String {
        val root = json.parseToJsonElement(runtimeConfig).jsonObject
        val outbounds = root["outbounds"]?.jsonArray ?: return runtimeConfig
        val patchedOutbounds = outbounds.map { outboundElement ->
            val outbound = outboundElement.jsonObject
            when {
                outbound["type"]?.jsonPrimitive?.contentOrNull == "selector" &&
                    outbound["tag"]?.jsonPrimitive?.contentOrNull == "proxy" -> {
                    val objectValue = outbound.toMutableMap()
                    // The default is set to preferredTag even if that tag was not listed among the
                    // selector's members.
                    objectValue["default"] = JsonPrimitive(preferredTag)
                    val existing = outbound["outbounds"]
                        ?.jsonArray
                        ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                        .orEmpty()
                    // For example, ["auto","a","b"] with preferred "b" becomes ["auto","b","a"],
                    // and ["a"] with preferred "z" becomes ["z","a"]. An empty member list stays
                    // empty.
                    objectValue["outbounds"] = JsonArray(reorderTags(existing, preferredTag, keepAutoFirst = true).map(::JsonPrimitive))
                    JsonObject(objectValue)
                }

                outbound["type"]?.jsonPrimitive?.contentOrNull == "urltest" &&
                    outbound["tag"]?.jsonPrimitive?.contentOrNull == "auto" -> {
                    val objectValue = outbound.toMutableMap()
                    val existing = outbound["outbounds"]
                        ?.jsonArray
                        ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                        .orEmpty()
                    // With keepAutoFirst false, any "auto" member is dropped. For example,
                    // ["auto","a","b"] with preferred "b" becomes ["b","a"].
                    objectValue["outbounds"] = JsonArray(reorderTags(existing, preferredTag, keepAutoFirst = false).map(::JsonPrimitive))
                    JsonObject(objectValue)
                }

                else -> outboundElement
            }
        }
        return json.encodeToString(
            JsonObject.serializer(),
            JsonObject(root.toMutableMap().apply {
                put("outbounds", JsonArray(patchedOutbounds))
            })
        )
    }

    /**
     * Collects new rules in prefixRules and places them ahead of the existing rules. For each
     * migration, the resolve rule is added before the sniff rule.
     */
    private fun patchRoute(
        route: JsonObject?,
        dns: JsonObject?,
        featureSettings: VpnFeatureSettings,
        inboundMigrations: List<LegacyInboundMigration>
    ): JsonObject {
        val current = route?.toMutableMap() ?: mutableMapOf()
        val existingRules = route?.get("rules")?.jsonArray?.toMutableList() ?: mutableListOf()
        val prefixRules = mutableListOf<JsonElement>()

        // Legacy inbound sniff/resolve options become route rule actions, unless an equivalent rule exists.
        inboundMigrations.forEach { migration ->
            val inboundTag = migration.inboundTag
            // Only rules already in the input are checked, not the prefix rules built for earlier
            // migrations.
            if (!migration.domainStrategy.isNullOrBlank() && !hasResolveRule(existingRules, inboundTag)) {
                prefixRules += buildJsonObject {
                    // An inbound with no tag produces a rule with no inbound key, which
                    // ruleCoversInbound treats as covering every inbound.
                    inboundTag?.let { put("inbound", JsonPrimitive(it)) }
                    put("action", JsonPrimitive("resolve"))
                    put("strategy", JsonPrimitive(migration.domainStrategy))
                }
            }
            if (migration.sniffEnabled && !hasSniffRule(existingRules, inboundTag)) {
                prefixRules += buildJsonObject {
                    inboundTag?.let { put("inbound", JsonPrimitive(it)) }
                    put("action", JsonPrimitive("sniff"))
                    // The timeout is copied as the raw string read from the inbound.
                    migration.sniffTimeout?.let { put("timeout", JsonPrimitive(it)) }
                }
            }
        }

        // For example, [" /a ", "", "/a"] normalizes to ["/a"].
        val directProcessPaths = featureSettings.directProcessPaths
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .toList()
        // find_process is switched on only when a process_path rule is actually added, and that
        // rule sends the listed processes to the outbound tagged "direct".
        if (featureSettings.splitTunnelEnabled && directProcessPaths.isNotEmpty()) {
            current["find_process"] = JsonPrimitive(true)
            prefixRules += buildJsonObject {
                put("process_path", buildJsonArray {
                    directProcessPaths.forEach { add(JsonPrimitive(it)) }
                })
                put("outbound", JsonPrimitive("direct"))
            }
        }

        // An existing default_domain_resolver in the input is never replaced.
        if (current["default_domain_resolver"] == null) {
            inferDefaultDomainResolver(route, dns)?.let { defaultDomainResolver ->
                current["default_domain_resolver"] = JsonPrimitive(defaultDomainResolver)
            }
        }

        // Prefix rules come first, so the migrated and split-tunnel rules are evaluated before the
        // remote config's own rules.
        current["rules"] = JsonArray(prefixRules + existingRules)
        return JsonObject(current)
    }

    /**
     * Returns the array unchanged unless some outbound is tagged "auto". An outbound tagged "auto"
     * that is not of type urltest is kept, but its tag is still removed from the selectors.
     */
    private fun patchOutbounds(outbounds: JsonArray?): JsonArray? {
        if (outbounds == null) return null

        val hasAuto = outbounds.any { element ->
            element.jsonObject["tag"]?.jsonPrimitive?.contentOrNull == "auto"
        }
        if (!hasAuto) return outbounds

        // Drops the "auto" urltest outbound and removes it from selectors.
        return JsonArray(
            outbounds.mapNotNull { element ->
                val outbound = element.jsonObject
                when {
                    outbound["type"]?.jsonPrimitive?.contentOrNull == "urltest" &&
                        outbound["tag"]?.jsonPrimitive?.contentOrNull == "auto" -> null

                    outbound["type"]?.jsonPrimitive?.contentOrNull == "selector" -> {
                        val members = outbound["outbounds"]
                            ?.jsonArray
                            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                            .orEmpty()
                            .map(String::trim)
                            .filter(String::isNotBlank)
                            .filterNot { it == "auto" }
                            .distinct()
                        // A selector whose members are all "auto" or blank is left exactly as it
                        // was.
                        if (members.isEmpty()) {
                            element
                        } else {
                            // The old default survives only if it is still a member. For example,
                            // members ["auto","a","a","b"] with default "auto" become ["a","b"]
                            // with default "a".
                            val currentDefault = outbound["default"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                                ?.trim()
                                ?.takeIf { it in members }
                            JsonObject(
                                outbound.toMutableMap().apply {
                                    put("outbounds", JsonArray(members.map(::JsonPrimitive)))
                                    put("default", JsonPrimitive(currentDefault ?: members.first()))
                                    put("interrupt_exist_connections", JsonPrimitive(false))
                                }
                            )
                        }
                    }

                    else -> element
                }
            }
        )
    }

    /**
     * Trims the tags, drops blanks and duplicates, then puts "auto" first (only when keepAutoFirst
     * is set and "auto" is present), then preferredTag, then the remaining tags in their original
     * order.
     */
    private fun reorderTags(
        existing: List<String>,
        preferredTag: String,
        keepAutoFirst: Boolean
    ): List<String> {
        val normalized = existing
            .map(String::trim)
            .filter { it.isNotBlank() }
            .distinct()
            .toMutableList()
        // An empty or all-blank list yields an empty list, so preferredTag is not inserted in that
        // case.
        if (normalized.isEmpty()) return emptyList()

        val auto = if (keepAutoFirst) {
            normalized.firstOrNull { it == "auto" }
        } else {
            null
        }
        normalized.remove("auto")
        normalized.remove(preferredTag)
        val ordered = buildList {
            auto?.let(::add)
            add(preferredTag)
            addAll(normalized)
        }
        return ordered.distinct()
    }

    /**
     * Picks the first non-blank value in order of precedence: the route's default_domain_resolver,
     * then dns.final, then the tag of the first DNS server. Later servers are never checked, so an
     * untagged first server gives null.
     */
    private fun inferDefaultDomainResolver(route: JsonObject?, dns: JsonObject?): String? {
        route?.get("default_domain_resolver")
            ?.jsonPrimitive
            ?.contentOrNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        dns?.get("final")
            ?.jsonPrimitive
            ?.contentOrNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        return dns
            ?.get("servers")
            ?.jsonArray
            ?.firstOrNull()
            ?.jsonObject
            ?.get("tag")
            ?.jsonPrimitive
            ?.contentOrNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the dns object unchanged when it has no servers array. A matching server is replaced
     * by a minimal local server that keeps only its tag, so all its other fields are dropped.
     */
    private fun patchDns(dns: JsonObject?): JsonObject? {
        if (dns == null) return null
        val servers = dns["servers"]?.jsonArray ?: return dns
        val patchedServers = JsonArray(
            servers.map { element ->
                val server = element.jsonObject
                val type = server["type"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase()
                val detour = server["detour"]?.jsonPrimitive?.contentOrNull?.trim()
                val tag = server["tag"]?.jsonPrimitive?.contentOrNull?.trim()

                if (shouldReplaceDirectDetourDnsServerWithLocal(type, detour, tag)) {
                    buildJsonObject {
                        tag?.takeIf(String::isNotBlank)?.let { put("tag", JsonPrimitive(it)) }
                        put("type", JsonPrimitive("local"))
                    }
                } else {
                    element
                }
            }
        )
        return JsonObject(dns.toMutableMap().apply { put("servers", patchedServers) })
    }

    /**
     * The detour is compared ignoring case, and the type arrives lowercased from patchDns. For
     * example, type "https" with detour "direct" and tag "dns-direct" gives true, tag "remote"
     * gives false, and type "udp" gives false.
     */
    private fun shouldReplaceDirectDetourDnsServerWithLocal(
        type: String?,
        detour: String?,
        tag: String?
    ): Boolean {
        if (!detour.equals("direct", ignoreCase = true)) return false
        if (type !in setOf("http", "https", "http3", "h3", "tls", "quic")) return false
        return tag.isNullOrBlank() ||
            tag.contains("local", ignoreCase = true) ||
            tag.contains("direct", ignoreCase = true)
    }

    /**
     * Removes sniff, sniff_timeout and domain_strategy from every inbound, whether or not a
     * migration is recorded for it. The order of the inbounds is preserved.
     */
    private fun patchInbounds(inbounds: JsonArray?): PatchedInbounds? {
        if (inbounds == null) return null

        val migrations = mutableListOf<LegacyInboundMigration>()
        // Strips legacy inbound fields and records them for conversion into route rules.
        val patched = inbounds.map { element ->
            val inbound = element.jsonObject
            val current = inbound.toMutableMap()
            // Only the exact text "true" enables sniffing, so a value such as "yes" is removed and
            // counts as false.
            val sniffEnabled = current.remove("sniff")?.jsonPrimitive?.content?.toBooleanStrictOrNull() == true
            val sniffTimeout = current.remove("sniff_timeout")?.jsonPrimitive?.content
            val domainStrategy = current.remove("domain_strategy")?.jsonPrimitive?.content

            // A migration is recorded if any of the three legacy options carries a value.
            if (sniffEnabled || !sniffTimeout.isNullOrBlank() || !domainStrategy.isNullOrBlank()) {
                migrations += LegacyInboundMigration(
                    inboundTag = inbound["tag"]?.jsonPrimitive?.content,
                    sniffEnabled = sniffEnabled,
                    sniffTimeout = sniffTimeout,
                    domainStrategy = domainStrategy
                )
            }
            JsonObject(current)
        }

        return PatchedInbounds(
            inbounds = JsonArray(patched),
            migrations = migrations
        )
    }

    private fun hasSniffRule(rules: List<JsonElement>, inboundTag: String?): Boolean =
        rules.any { element ->
            val rule = element.jsonObject
            rule["action"]?.jsonPrimitive?.content == "sniff" &&
                ruleCoversInbound(rule["inbound"], inboundTag)
        }

    private fun hasResolveRule(rules: List<JsonElement>, inboundTag: String?): Boolean =
        rules.any { element ->
            val rule = element.jsonObject
            rule["action"]?.jsonPrimitive?.content == "resolve" &&
                ruleCoversInbound(rule["inbound"], inboundTag)
        }

    /**
     * A rule with no inbound key covers every inbound. An array matches when any of its primitive
     * elements equals the tag, and a single value must equal the tag exactly. As a result, an
     * untagged inbound is covered only by a rule with no inbound key.
     */
    private fun ruleCoversInbound(inbound: JsonElement?, inboundTag: String?): Boolean =
        when (inbound) {
            null -> true
            is JsonArray -> inbound.any { (it as? JsonPrimitive)?.content == inboundTag }
            else -> inbound.jsonPrimitive.content == inboundTag
        }

    /**
     * Pairs the stripped inbounds array with the legacy options taken from it, for use by
     * patchRoute.
     */
    private data class PatchedInbounds(
        val inbounds: JsonArray,
        val migrations: List<LegacyInboundMigration>
    )

    /**
     * Legacy options removed from one inbound. inboundTag is null when that inbound has no tag.
     */
    private data class LegacyInboundMigration(
        val inboundTag: String?,
        val sniffEnabled: Boolean,
        val sniffTimeout: String?,
        val domainStrategy: String?
    )
}
