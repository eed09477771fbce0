package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.mutableStateOf
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnConfigProvider
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.core.vpn.isConnectedState
import ru.zalsarel.dragonvpn.desktop.applyFeatureSettings
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** The Settings and Tunnel saves over the service's own settings file, applied as the shell applies them. */
class SettingsSaveTest {
    companion object {
        private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }

        /** A new account whose payment the stand-in's control route marks paid, so it may connect. */
        private val paidAccount: String by lazy {
            runBlocking {
                TokenStorage().saveTokens(checkNotNull(api.register(null, "settings-${System.nanoTime()}", "stand-in-password").token))
                StandIns.control("payments/${api.createPayment(api.plans().plans.first().code).paymentId}/succeed")
                checkNotNull(TokenStorage().getSessionToken())
            }
        }
    }

    private val appDir = createTempDirectory()
    private val service = VpnService(VpnConfigProvider(api), appDirOverride = appDir)
    private val saving = mutableStateOf(false)
    private val message = mutableStateOf<String?>(null)
    private val error = mutableStateOf<String?>(null)
    private val saved = mutableStateOf(VpnFeatureSettings())
    private var applied = 0
    private val apply: suspend (VpnFeatureSettings) -> Result<Boolean> = {
        applied++
        applyFeatureSettings(Ref.ObjectRef<VpnService>().apply { element = service }, it)
    }

    @Test
    fun settingsSavedWhileDisconnectedAreWhatTheServiceLoads() = runBlocking {
        saveSettingsFromScreen(
            saving, message, error, saved, mutableStateOf(true), mutableStateOf(true),
            mutableStateOf("C:\\Games\\game.exe"), mutableStateOf("8.8.8.8, 2606:4700:4700::1111"), service.featureSettingsStorage, apply,
        )
        assertNull(error.value)
        assertEquals("Настройки сохранены.", message.value)
        val expected = VpnFeatureSettings(true, true, listOf("C:\\Games\\game.exe"), false, listOf("8.8.8.8", "2606:4700:4700::1111"))
        assertEquals(expected, service.featureSettings.value)
        assertEquals(expected, loadVpnFeatureSettings(VpnFeatureSettingsStorage(appDir.toFile())))
    }

    @Test
    fun tunnelSavedWhileConnectedReconnectsWithOnlyTheListedPrograms() = runBlocking {
        TokenStorage().saveTokens(paidAccount)
        assertTrue(service.connect().isSuccess, "connect: ${service.lastError}")
        try {
            saveTunnelSettings(
                saving, message, error, saved, mutableStateOf(false), mutableStateOf(true),
                mutableStateOf("C:\\Apps\\browser.exe"), mutableStateOf(true), service.featureSettingsStorage, apply,
            )
            assertNull(error.value)
            assertEquals("Настройки сохранены. Защищённое соединение обновлено.", message.value)
            assertTrue(service.status.value.isConnectedState(), "status ${service.status.value}")
            val config = checkNotNull(service.activeConfigPath).readText()
            assertTrue("browser.exe" in config && "\"invert\":true" in config.replace(" ", ""), config)
        } finally {
            service.disconnect()
        }
    }

    @Test
    fun refusedSettingsAreNeitherStoredNorApplied() = runBlocking {
        saveSettingsFromScreen(
            saving, message, error, saved, mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(""), mutableStateOf("8.8.8.8 dns.example"), service.featureSettingsStorage, apply,
        )
        assertEquals("Укажите DNS как IPv4 или IPv6: dns.example", error.value)
        saveTunnelSettings(
            saving, message, error, saved, mutableStateOf(false), mutableStateOf(true),
            mutableStateOf("\n"), mutableStateOf(true), service.featureSettingsStorage, apply,
        )
        assertEquals("Для режима «Только выбранные приложения» добавьте хотя бы один .exe.", error.value)
        assertNull(message.value)
        assertFalse(saving.value)
        assertEquals(0, applied)
        assertFalse(appDir.resolve("vpn-features.json").toFile().exists())
        assertEquals(
            SettingsSaveFeedback(errorMessage = "Не удалось применить новые настройки VPN."),
            SettingsSaveFeedbackFactory.fromApplyResult(Result.failure(IllegalStateException())),
        )
    }
}
