/*
 * Opens URLs in the system browser, and files or folders in their default handler, through
 * java.awt.Desktop. Every outcome is reported as a Result instead of being thrown.
 */
package ru.zalsarel.dragonvpn.core.support

import java.awt.Desktop
import java.net.URI
import java.nio.file.Path
import ru.zalsarel.dragonvpn.core.SafeBrowsers

object ExternalNavigator {
    fun openUrl(url: String): Result<Unit> {
        return runCatching {
            require(url.isNotBlank()) { "URL is blank." }
            // Blank or disallowed URLs fail before Desktop is touched, and the failure message
            // shows only the host.
            require(SafeBrowsers.isUrlAllowed(url)) { "Непроверенный внешний URL: ${SafeBrowsers.getDisplayHost(url)}" }

            val desktop = Desktop.getDesktop()
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                throw IllegalArgumentException("Открытие ссылок не поддерживается на этом устройстве.")
            }

            // A malformed URL makes URI() throw, and runCatching turns that into a failure as
            // well.
            desktop.browse(URI(url))
        }
    }

    fun openPath(path: Path): Result<Unit> {
        return runCatching {
            val desktop = Desktop.getDesktop()
            if (!desktop.isSupported(Desktop.Action.OPEN)) {
                throw IllegalArgumentException("Открытие файлов и папок не поддерживается на этом устройстве.")
            }

            desktop.open(path.toFile())
        }
    }
}
