package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.network.InstructionsResponse
import ru.zalsarel.dragonvpn.core.network.LinkResponse
import ru.zalsarel.dragonvpn.core.network.VpnDto
import ru.zalsarel.dragonvpn.core.network.VpnEgressDiagnosticsResponse
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.data.toDomain
import ru.zalsarel.dragonvpn.desktop.createDragonApi
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.models.UserProfile

/** The VPN access screen's refresh against the backend stand-in, for an account with and without access. */
class VpnAccessTest {
    private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }
    private val loading = mutableStateOf(true)
    private val account = mutableStateOf<VpnDto?>(null)
    private val error = mutableStateOf<String?>(null)
    private val link = mutableStateOf<LinkResponse?>(null)
    private val instructions = mutableStateOf<InstructionsResponse?>(null)
    private val egress = mutableStateOf<VpnEgressDiagnosticsResponse?>(null)

    private suspend fun refreshAndOpenUrl(): String {
        refreshVpnAccess(loading, api, account, error, link, instructions, egress)
        assertFalse(loading.value)
        assertTrue(instructions.value!!.instructions.isNotEmpty())
        assertNotNull(egress.value!!.observedIp)
        return SupportCenter.resolveSubscriptionUrl(DashboardSnapshot(UserProfile(), vpn = account.value?.toDomain()))
    }

    @Test
    fun showsActiveAccessWithItsLink() = runBlocking {
        StandIns.signUp(paid = true)
        val openUrl = refreshAndOpenUrl()
        assertNull(error.value)
        assertEquals("Доступ активен", vpnAccessStatusLabel(account.value!!.status))
        val url = link.value!!.subscriptionUrl!!
        assertEquals(url, account.value!!.subscriptionUrl)
        assertEquals(url, openUrl)
    }

    @Test
    fun withoutSubscriptionAccessIsNotIssuedAndTheLinkFallsBackToThePortal() = runBlocking {
        StandIns.signUp()
        val openUrl = refreshAndOpenUrl()
        assertEquals("Доступ не выдан", vpnAccessStatusLabel(account.value!!.status))
        assertNull(link.value)
        assertEquals("Для подключения нужна активная подписка.", error.value)
        assertEquals("no_subscription", egress.value!!.validationResult)
        assertEquals(SupportCenter.ACCOUNT_PORTAL_URL, openUrl)
    }

    @Test
    fun statusLabels() {
        assertEquals("Доступ активен", vpnAccessStatusLabel(" Ready "))
        assertEquals("Доступ недоступен", vpnAccessStatusLabel("expired"))
        assertEquals("Доступ не выдан", vpnAccessStatusLabel("missing"))
        assertEquals("Состояние не определено", vpnAccessStatusLabel(""))
    }
}
