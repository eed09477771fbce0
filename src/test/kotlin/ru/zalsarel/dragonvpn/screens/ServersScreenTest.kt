package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.servers.ServerCardPresentation
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl
import ru.zalsarel.dragonvpn.desktop.createDragonApi
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/** The server list's search and filter chips over the backend stand-in's servers. */
@OptIn(ExperimentalTestApi::class)
class ServersScreenTest {
    private val servers: List<VpnServer> by lazy {
        StandIns.signUp()
        runBlocking { ServersRepositoryImpl(createDragonApi(TokenStorage())).refreshServers().getOrThrow() }
    }

    private fun server(countryCode: String) = servers.first { it.countryCode == countryCode }

    private fun ComposeUiTest.shows(count: Int, vararg present: VpnServer) {
        onNodeWithText("$count доступно").assertExists()
        present.forEach { onNodeWithText(ServerCardPresentation.title(it)).assertExists() }
    }

    private fun ComposeUiTest.search(query: String) = onNode(hasSetTextAction()).performTextReplacement(query)

    @Test
    fun searchAndChipsNarrowTheList() = runComposeUiTest {
        val (us, fi, jp, de) = listOf("US", "FI", "JP", "DE").map(::server)
        setContent {
            ServersScreen(
                servers, false, null, CoroutineScope(Dispatchers.IO), setOf(us.id), listOf(fi.id, jp.id),
                onToggleFavorite = {}, onRefresh = {}, onSelectServer = { Result.success(Unit) }, onBack = {},
            )
        }
        shows(servers.size)
        // Case does not matter; the city, the raw name and the Russian country name all match.
        search("TOKYO"); shows(1, jp)
        search("de-1"); shows(1, de)
        search("Герман"); shows(1, de)
        search("Атлантида"); onNodeWithText("Ничего не найдено. Попробуйте другой запрос.").assertExists()
        search("")
        onNodeWithText("Избранные").performClick(); shows(1, us)
        onNodeWithText("Недавние").performClick(); shows(2, fi, jp)
        // The chip and the query narrow together.
        search("helsinki"); shows(1, fi)
        search("")
        onNodeWithText("Рекомендуем").performClick(); shows(1, servers.single { it.recommended })
        onNodeWithText("Все").performClick(); shows(servers.size)
    }

    @Test
    fun aFailedFirstLoadShowsTheRepositoryError() = runComposeUiTest {
        StandIns.backendUrl
        // No session in this storage: the backend refuses the list.
        val repository = ServersRepositoryImpl(createDragonApi(TokenStorage(Files.createTempDirectory("no-session").toFile())))
        assertTrue(runBlocking { repository.refreshServers() }.isFailure)
        val error = assertNotNull(repository.error.value)
        setContent {
            val list by repository.cachedServers.collectAsState()
            val loading by repository.loading.collectAsState()
            val failure by repository.error.collectAsState()
            ServersScreen(list, loading, failure, CoroutineScope(Dispatchers.IO), emptySet(), emptyList(), {}, {}, { Result.success(Unit) }, {})
        }
        onNodeWithText(error).assertExists()
        onNodeWithText("Ничего не найдено. Попробуйте другой запрос.").assertExists()
    }
}
