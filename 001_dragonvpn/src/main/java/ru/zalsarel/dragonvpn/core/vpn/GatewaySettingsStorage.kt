/*
 * Stores the home gateway settings as a "gateway" object inside a JSON file in the storage
 * directory, keeping the Wi-Fi password only in the form returned by the SecretProtector. load
 * falls back to defaults for a missing file, field or unknown value and on any parse error. save
 * rewrites only the "gateway" object and keeps the other top-level keys of a readable file.
 * diagnostics reuses load and serializes its redacted form.
 */
package ru.zalsarel.dragonvpn.core.vpn

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ru.zalsarel.dragonvpn.core.storage.SecretProtector
import ru.zalsarel.dragonvpn.core.storage.WindowsDpapiSecretProtector
import java.io.File

@StabilityInferred(parameters = 0)
class GatewaySettingsStorage(
    private val storageDir: File = defaultStorageDir(),
    private val secretProtector: SecretProtector = WindowsDpapiSecretProtector,
) {
    private val gson = Gson()
    private val settingsFile = File(storageDir, "ui-settings.json")

    /**
     * unprotect returns a Result, so a password that cannot be unprotected loads as null instead
     * of sending the whole load to the defaults.
     */
    fun load(): GatewaySettings = try {
        if (!settingsFile.exists()) return GatewaySettings()
        val document = JsonParser.parseString(settingsFile.readText()).asJsonObject
        val gateway = document.getAsJsonObject("gateway") ?: return GatewaySettings()
        GatewaySettings(
            ssid = gateway.get("ssid")?.asString ?: "Dracon Home",
            wifiPassword = gateway.get("protectedWifiPassword")?.asString
                ?.let(secretProtector::unprotect)?.getOrNull(),
            preferredUpstream = gateway.get("preferredUpstream")?.asString
                .enumValueOrDefault(GatewayUpstreamKind.Automatic),
            downstreamMode = gateway.get("downstreamMode")?.asString
                .enumValueOrDefault(GatewayDownstreamMode.MobileHotspot),
            failClosed = gateway.get("failClosed")?.asBoolean ?: true,
            // The former default subnet is replaced by the current one.
            subnet = gateway.get("subnet")?.asString?.takeIf { it != "192.168.50.0/24" } ?: "192.168.137.0/24",
        )
    } catch (_: Throwable) {
        GatewaySettings()
    }

    fun save(settings: GatewaySettings) {
        storageDir.mkdirs()
        val document = if (settingsFile.exists()) {
            // A file that cannot be parsed as a JSON object is replaced by a fresh object, which
            // drops every other key it held.
            runCatching { JsonParser.parseString(settingsFile.readText()).asJsonObject }.getOrDefault(JsonObject())
        } else JsonObject()
        // Read before the gateway object is rebuilt, so that saving settings with a null password
        // keeps the stored protected password instead of erasing it.
        val previousProtectedPassword = document.getAsJsonObject("gateway")?.get("protectedWifiPassword")?.asString

        val gateway = JsonObject().apply {
            // load never reads this key.
            addProperty("enabled", false)
            addProperty("ssid", settings.ssid)
            settings.wifiPassword?.let { password ->
                addProperty(
                    "protectedWifiPassword",
                    secretProtector.protect(password).getOrElse {
                        // Throwing here stops save before writeText, so the file on disk is left
                        // as it was.
                        throw IllegalStateException("Could not protect the home gateway Wi-Fi password.", it)
                    },
                )
            } ?: previousProtectedPassword?.let { addProperty("protectedWifiPassword", it) }
            addProperty("preferredUpstream", settings.preferredUpstream.name)
            addProperty("downstreamMode", settings.downstreamMode.name)
            addProperty("failClosed", settings.failClosed)
            addProperty("subnet", settings.subnet)
        }
        document.add("gateway", gateway)
        settingsFile.writeText(gson.toJson(document))
    }

    fun diagnostics(): String = gson.toJson(load().redacted())

    /**
     * A null, empty or unknown name gives the default; for example "Foo" with the Automatic
     * default yields Automatic.
     */
    private inline fun <reified T : Enum<T>> String?.enumValueOrDefault(default: T): T =
        runCatching { enumValueOf<T>(this ?: "") }.getOrDefault(default)

    companion object {
        // Unset or blank LOCALAPPDATA falls back to AppData\Local\DraconVPN under user.home.
        private fun defaultStorageDir(): File =
            System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?.let { File(it, "DraconVPN") }
                ?: File(System.getProperty("user.home"), "AppData\\Local\\DraconVPN")
    }
}
