package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.mutableStateOf
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.SupportRepairResponse
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnConfigProvider
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** The support screen's handlers against the backend stand-in, with the states the screen holds. */
class SupportScreenTest {
    private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }
    private val selected = mutableStateOf<SupportTicketSnapshot?>(null)
    private val loading = mutableStateOf(false)
    private val busy = mutableStateOf(false)
    private val tickets = mutableStateOf<List<SupportTicketSnapshot>>(emptyList())
    private val error = mutableStateOf<String?>(null)

    private val secret = "Bearer eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2lnbmF0dXJl vless://2f1c7a9e-1b2c-4d3e-8f90-0a1b2c3d4e5f@127.0.0.11:443"

    private fun vpnServiceWithSecretError() = VpnService(VpnConfigProvider(api)).apply { lastError = "engine failed: $secret" }

    private suspend fun openTicket(subject: String): SupportTicketSnapshot =
        api.createSupportTicket(SupportTicketCreate(subject = subject, message = "Не подключается"))

    private fun assertMasked(text: String) {
        assertTrue("Bearer <hidden>" in text && "vless://<hidden>" in text, text)
        assertFalse("eyJhbGciOiJIUzI1NiJ9" in text || "2f1c7a9e-1b2c" in text, text)
    }

    @Test
    fun createsTicketWithMaskedDiagnostics() = runBlocking {
        StandIns.signUp()
        var sent: SupportTicketCreate? = null
        val recording = object : DragonApi by api {
            override suspend fun createSupportTicket(payload: SupportTicketCreate) = api.createSupportTicket(payload).also { sent = payload }
        }
        val subject = mutableStateOf("Не подключается")
        val message = mutableStateOf("После обновления туннель не поднимается.")
        val creating = mutableStateOf(true)
        createSupportTicket(null, vpnServiceWithSecretError(), busy, recording, subject, message, creating, selected, loading, tickets, error)

        val ticket = assertNotNull(selected.value, error.value)
        assertEquals("Не подключается", ticket.subject)
        assertEquals("После обновления туннель не поднимается.", ticket.messages.single().text)
        assertEquals(listOf(ticket.id), tickets.value.map { it.id })
        assertEquals("" to "", subject.value to message.value)
        assertFalse(creating.value || busy.value)
        val payload = assertNotNull(sent)
        assertEquals("1.0.35", payload.appVersionName)
        assertTrue(payload.diagnostics.startsWith("Dracon VPN diagnostics") && "VPN status: Disconnected" in payload.diagnostics)
        assertMasked(payload.diagnostics)
    }

    @Test
    fun staffReplyShowsThenUserReplyAndCloseChangeTheTicket() = runBlocking {
        StandIns.signUp()
        val id = openTicket("Медленно").id
        StandIns.control("support/$id/reply", """{"text": "Выберите другой сервер."}""")
        refresh(selected, loading, api, tickets, error, id)
        assertEquals("answered", selected.value?.status)
        assertTrue(selected.value!!.messages.last().isSupport)
        assertEquals("Выберите другой сервер.", tickets.value.single().lastMessageText)

        val reply = mutableStateOf("Помогло, спасибо.")
        replySupportTicket(busy, api, selected.value!!, reply, selected, loading, tickets, error)
        assertEquals("Помогло, спасибо.", selected.value!!.messages.last().text)
        assertEquals("open" to "", selected.value!!.status to reply.value)

        closeSupportTicket(busy, api, selected.value!!, selected, loading, tickets, error)
        assertEquals("closed", selected.value?.status)
        assertEquals("closed", tickets.value.single().status)
        assertFalse(busy.value)
    }

    @Test
    fun exportWritesTheDiagnosticsFileAndShowsItsPath() {
        val notice = mutableStateOf("")
        val exportError = mutableStateOf("")
        exportDiagnostics(vpnServiceWithSecretError(), mutableStateOf(null), notice, exportError)

        assertEquals("", exportError.value)
        val path = Paths.get(notice.value.substringAfter("Диагностика сохранена: "))
        assertEquals(Paths.get(System.getenv("LOCALAPPDATA"), "DraconVPN", "support"), path.parent)
        assertTrue(path.fileName.toString().matches(Regex("dracon-diagnostics-\\d{8}-\\d{6}\\.txt")), notice.value)
        assertMasked(Files.readString(path))
    }

    @Test
    fun listPutsTheNewestSupportReplyFirstAndKeepsTheOpenConversation() = runBlocking {
        StandIns.signUp()
        val answered = openTicket("Первое").id
        val later = openTicket("Второе").id
        StandIns.control("support/$answered/reply", """{"text": "Ответ"}""")
        api.replySupportTicket(later, "Дополнение")
        selected.value = SupportTicketSnapshot(id = later)
        refresh(selected, loading, api, tickets, error)
        assertEquals(listOf(answered, later), tickets.value.map { it.id })
        assertEquals("Дополнение", selected.value!!.messages.last().text)
        assertFalse(loading.value)
    }

    @Test
    fun failuresKeepTheDraftsAndTheListEntry() = runBlocking {
        StandIns.signUp()
        val subject = mutableStateOf("Без текста")
        val message = mutableStateOf("")
        val creating = mutableStateOf(true)
        createSupportTicket(null, VpnService(VpnConfigProvider(api)), busy, api, subject, message, creating, selected, loading, tickets, error)
        assertTrue(error.value!!.isNotBlank())
        assertEquals("Без текста", subject.value)
        assertTrue(creating.value && !busy.value)

        val ticket = openTicket("Закрытое")
        api.closeSupportTicket(ticket.id)
        val reply = mutableStateOf("Ещё вопрос")
        error.value = null
        replySupportTicket(busy, api, ticket, reply, selected, loading, tickets, error)
        assertTrue(error.value!!.isNotBlank())
        assertEquals("Ещё вопрос", reply.value)

        val unknown = SupportTicketSnapshot(id = ticket.id + 100_000, subject = "Из списка")
        supportTicketLoad(creating, api, unknown, selected)
        assertEquals(unknown, selected.value)
        assertFalse(creating.value)
    }

    @Test
    fun accountCheckReportsTheBackendChecksAndTheLocalStatus() = runBlocking {
        StandIns.signUp()
        val report = mutableStateOf<String?>(null)
        val checking = mutableStateOf(true)
        supportAccountCheck(api, VpnService(VpnConfigProvider(api)), report, error, checking)
        val text = assertNotNull(report.value, error.value)
        assertTrue(text.startsWith("Проверка доступа аккаунта") && "subscription: error · Нет активной подписки." in text, text)
        assertTrue("Windows: Disconnected" in text && !checking.value, text)

        val repair = mutableStateOf<SupportRepairResponse?>(null)
        val notice = mutableStateOf<String?>(null)
        runSupportRepair(mutableStateOf(false), api, repair, notice, error)
        assertEquals("Проверка завершена с предупреждениями.", notice.value)
        assertEquals(false, repair.value?.configReady)
    }
}
