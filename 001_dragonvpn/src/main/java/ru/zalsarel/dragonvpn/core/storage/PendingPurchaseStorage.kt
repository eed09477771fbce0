/*
 * Keeps one pending payment ID per account in a properties file, under keys shaped like
 * payment.<accountId>, so account 42 uses payment.42. Each save and clear reloads the whole file,
 * changes one key and rewrites the file, which keeps other accounts' entries.
 */
package ru.zalsarel.dragonvpn.core.storage

import java.io.File
import java.util.Properties

class PendingPurchaseStorage(
    private val directory: File = File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "DraconVPN"),
) {
    private val file = File(directory, "pending-purchase.properties")

    /**
     * Returns null when the file or key is missing, when the value is blank, or when reading
     * fails.
     */
    fun load(accountId: Long): String? = runCatching {
        val properties = Properties()
        if (file.exists()) file.inputStream().use(properties::load)
        properties.getProperty("payment.$accountId")?.takeIf(String::isNotBlank)
    }.getOrNull()

    fun save(accountId: Long, paymentId: String) {
        // A non-positive account ID or a blank payment ID throws IllegalArgumentException before
        // the file is touched.
        require(accountId > 0 && paymentId.isNotBlank())
        val properties = Properties()
        if (file.exists()) file.inputStream().use(properties::load)
        properties.setProperty("payment.$accountId", paymentId)
        directory.mkdirs()
        file.outputStream().use { properties.store(it, "Pending Dracon payment IDs") }
    }

    fun clear(accountId: Long) {
        if (!file.exists()) return
        val properties = Properties()
        file.inputStream().use(properties::load)
        properties.remove("payment.$accountId")
        file.outputStream().use { properties.store(it, "Pending Dracon payment IDs") }
    }
}
