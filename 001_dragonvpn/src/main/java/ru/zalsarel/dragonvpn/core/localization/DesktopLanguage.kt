/*
 * Lists the two interface languages and maps any tag to one of them, choosing English only for
 * tags starting with "en".
 */
package ru.zalsarel.dragonvpn.core.localization

enum class DesktopLanguage(
    val tag: String,
    val label: String,
) {
    Russian(tag = "ru", label = "Русский"),
    English(tag = "en", label = "English");

    companion object {
        /**
         * Matching ignores case, so "EN-us" gives "en"; null, empty or other tags such as "de"
         * give "ru".
         */
        fun normalize(tag: String?): String =
            if (tag?.lowercase()?.startsWith("en") == true) English.tag else Russian.tag

        fun fromTag(tag: String?): DesktopLanguage = if (normalize(tag) == English.tag) English else Russian
    }
}
