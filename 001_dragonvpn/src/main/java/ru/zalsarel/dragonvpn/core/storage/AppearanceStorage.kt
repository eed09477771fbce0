/*
 * Saves and loads desktop appearance choices as JSON in appearance.json, inside a DraconVPN folder
 * under the user's local data directory. load and save use the same layout: colors are a Gson
 * object tree under "colors", mandala settings are one string from MandalaSettingsCodec, and the
 * motion flag is a boolean. The file path is rebuilt from the directory on each access.
 */
package ru.zalsarel.dragonvpn.core.storage

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import ru.zalsarel.dragonvpn.designsystem.DragonAppearance
import ru.zalsarel.dragonvpn.designsystem.MandalaSettings
import ru.zalsarel.dragonvpn.designsystem.MandalaSettingsCodec

class AppearanceStorage(
    private val directory: File = File(
        System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}/AppData/Local",
        "DraconVPN",
    ),
) {
    private val gson = Gson()
    private val file: File get() = File(directory, "appearance.json")

    /**
     * Any failure, such as a missing file, invalid JSON or a failing mandala decode, returns an
     * all-default DesktopAppearance. A key that is only absent falls back just for that field.
     */
    fun load(): DesktopAppearance = runCatching {
        val root = JsonParser.parseString(file.readText()).asJsonObject
        DesktopAppearance(
            colors = root.getAsJsonObject("colors")
                ?.let { gson.fromJson(it, DragonAppearance::class.java) }
                ?: DragonAppearance(),
            mandala = root.get("mandala")?.asString?.let(MandalaSettingsCodec::decode) ?: MandalaSettings(),
            motionEnabled = root.get("motionEnabled")?.asBoolean ?: true,
        )
    }.getOrDefault(DesktopAppearance())

    fun save(value: DesktopAppearance) {
        directory.mkdirs()
        val root = JsonObject().apply {
            add("colors", gson.toJsonTree(value.colors))
            addProperty("mandala", MandalaSettingsCodec.encode(value.mandala))
            addProperty("motionEnabled", value.motionEnabled)
        }
        // Write to a temporary file first, then move it over the real one.
        val temporary = File(directory, "appearance.json.tmp")
        temporary.writeText(gson.toJson(root))
        // REPLACE_EXISTING lets the move overwrite an earlier save. If writing the temporary file
        // throws, appearance.json keeps its previous contents.
        Files.move(
            temporary.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
