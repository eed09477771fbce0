/*
 * Checks the parsing rules of VpnFeatureSettingsCodec and the checks VpnFeatureSettingsStorage
 * applies on save.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class VpnFeatureSettingsCodecTest {
    @Test
    fun dnsAddressesAreNormalizedAndABadOneIsRefused() {
        assertEquals(
            listOf("1.1.1.1", "2606:4700:4700::1111"),
            VpnFeatureSettingsCodec.parseCustomDnsServers("001.1.01.1; 2606:4700:4700::1111,\n1.1.1.1"),
        )
        // A host name is refused, and the message names it.
        val hostName = assertFailsWith<IllegalArgumentException> { VpnFeatureSettingsCodec.parseCustomDnsServers("1.1.1.1, dns.google") }
        assertEquals("Укажите DNS как IPv4 или IPv6: dns.google", hostName.message)
        // An octet above 255 is refused.
        assertFailsWith<IllegalArgumentException> { VpnFeatureSettingsCodec.parseCustomDnsServers("10.0.0.256") }
    }

    @Test
    fun processPathsDropDuplicatesAndQuotesAndFormatBack() {
        // The quoted c:\a\A.EXE equals the first path when case is ignored, so only the first
        // spelling stays. Blank lines and outer spaces vanish.
        val paths = VpnFeatureSettingsCodec.parseDirectProcessPaths("C:\\A\\a.exe;\"c:\\a\\A.EXE\"\r\n\n  C:\\B\\b.exe ")
        assertEquals(listOf("C:\\A\\a.exe", "C:\\B\\b.exe"), paths)
        assertEquals(paths, VpnFeatureSettingsCodec.parseDirectProcessPaths(VpnFeatureSettingsCodec.formatDirectProcessPaths(paths)))
    }

    @Test
    fun storageRefusesIncludeOnlyWithoutProgramsAndDropsPathsWhenSplitIsOff() {
        val storage = VpnFeatureSettingsStorage(createTempDirectory().toFile())
        // A path list holding only blanks counts as empty for include-only split tunneling.
        val empty = assertFailsWith<IllegalArgumentException> {
            storage.save(VpnFeatureSettings(splitTunnelEnabled = true, splitTunnelIncludeOnly = true, directProcessPaths = listOf(" ")))
        }
        assertEquals("Для режима «Только выбранные приложения» добавьте хотя бы один .exe.", empty.message)
        // With split tunneling off, the process paths are dropped on save while the other fields
        // persist.
        storage.save(VpnFeatureSettings(killSwitchEnabled = true, directProcessPaths = listOf("C:\\a.exe"), customDnsServers = listOf("8.8.8.8")))
        assertEquals(VpnFeatureSettings(killSwitchEnabled = true, customDnsServers = listOf("8.8.8.8")), storage.load())
    }
}
