/*
 * Builds the desktop window's UI: DesktopServices creates the API client, repositories, agent
 * client, gateway controller and VPN service once, and DragonVpnApp keeps the navigation state and
 * shows one screen at a time. Control starts on Splash, where loadAccount gets the screen and
 * dashboard holders. A successful Auth seeds the dashboard and opens Home, and signed-in screens
 * sit beside a navigation rail under a top bar. open records return screens for Profile, Tunnel,
 * Support and LiveOps, and back and the key handler read those same states. Effects tie the tray,
 * latency, gateway sync and lease, server refresh, pending payments and notifications to VPN
 * status, gateway phase and sign-in.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import ru.zalsarel.dragonvpn.core.Config
import ru.zalsarel.dragonvpn.core.localization.DesktopLanguage
import ru.zalsarel.dragonvpn.core.network.DragonApiImpl
import ru.zalsarel.dragonvpn.core.network.NetworkClient
import ru.zalsarel.dragonvpn.core.storage.AppThemeMode
import ru.zalsarel.dragonvpn.core.storage.DesktopAppearance
import ru.zalsarel.dragonvpn.core.storage.FavoriteServersStorage
import ru.zalsarel.dragonvpn.core.storage.PendingPurchaseStorage
import ru.zalsarel.dragonvpn.core.storage.RecentServersStorage
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.GatewayController
import ru.zalsarel.dragonvpn.core.vpn.GatewaySettingsStorage
import ru.zalsarel.dragonvpn.core.vpn.HomeGatewayLeaseCoordinator
import ru.zalsarel.dragonvpn.core.vpn.VpnConfigProvider
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.core.vpn.WindowsAgentClient
import ru.zalsarel.dragonvpn.core.vpn.WindowsGatewayCallbacks
import ru.zalsarel.dragonvpn.core.vpn.WindowsNamedPipeTransport
import ru.zalsarel.dragonvpn.core.vpn.isConnectedState
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl
import ru.zalsarel.dragonvpn.data.SubscriptionRepositoryImpl
import ru.zalsarel.dragonvpn.data.UserRepositoryImpl
import ru.zalsarel.dragonvpn.designsystem.dragonBackground
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.screens.AppearanceScreen
import ru.zalsarel.dragonvpn.screens.AuthScreen
import ru.zalsarel.dragonvpn.screens.ClubScreen
import ru.zalsarel.dragonvpn.screens.DesktopOnboardingScreen
import ru.zalsarel.dragonvpn.screens.DragonPetScreen
import ru.zalsarel.dragonvpn.screens.HomeGatewayPrimaryAction
import ru.zalsarel.dragonvpn.screens.HomeGatewayScreen
import ru.zalsarel.dragonvpn.screens.HomeScreen
import ru.zalsarel.dragonvpn.screens.LiveOpsScreen
import ru.zalsarel.dragonvpn.screens.PaymentHistoryScreen
import ru.zalsarel.dragonvpn.screens.PlansScreen
import ru.zalsarel.dragonvpn.screens.ProfileScreen
import ru.zalsarel.dragonvpn.screens.ServersScreen
import ru.zalsarel.dragonvpn.screens.SettingsScreen
import ru.zalsarel.dragonvpn.screens.SupportScreen
import ru.zalsarel.dragonvpn.screens.TunnelScreen
import ru.zalsarel.dragonvpn.screens.VpnAccessScreen

/** The API client on the backend URL setting, reading the session token from [tokenStorage]. */
internal fun createDragonApi(tokenStorage: TokenStorage): DragonApiImpl = DragonApiImpl(
    client = NetworkClient.client,
    baseUrl = System.getProperty("dragonvpn.backend.url") ?: Config.BACKEND_URL,
    tokenProvider = { runBlocking { tokenStorage.getSessionToken() } },
    tokenUpdater = { tokenStorage.saveTokens(it) },
    authInvalidator = { tokenStorage.clearTokens() },
)

/** The program's classes, created once for the window. */
internal class DesktopServices(scope: kotlinx.coroutines.CoroutineScope) {
    // One token store backs the API's token provider, updater and invalidator and the auth
    // repository, so a token saved by either is seen by both.
    val tokenStorage = TokenStorage()
    val api = createDragonApi(tokenStorage)
    val authRepository = AuthRepositoryImpl(api, tokenStorage)
    val userRepository = UserRepositoryImpl(api)
    val serversRepository = ServersRepositoryImpl(api)
    val subscriptionRepository = SubscriptionRepositoryImpl(api)
    // The same agent client goes to the gateway callbacks and to the VPN service, so both use one
    // named-pipe transport.
    val agentClient = WindowsAgentClient(WindowsNamedPipeTransport())
    // These holders let callbacks built before the controller reach it, and let capability results
    // read the VPN service created later; each is filled by the .also right after its object is
    // constructed.
    val gatewayControllerRef = Ref.ObjectRef<GatewayController>()
    val vpnServiceRef = Ref.ObjectRef<VpnService?>()
    // A null attempt id is passed on as 0L, and the connected flag is read from the VPN status at
    // the moment the result arrives; it is false while vpnServiceRef is still empty.
    val gatewayController = GatewayController(
        WindowsGatewayCallbacks(
            scope = scope,
            agentClient = agentClient,
            onCapabilityResult = { ready, reason, attemptId ->
                gatewayControllerRef.element.onCapabilityResult(
                    ready, reason, attemptId ?: 0L, vpnServiceRef.element?.status?.value?.isConnectedState() == true,
                )
            },
            onStartResult = { running, upstreamKind, downstreamKind, reason, attemptId ->
                gatewayControllerRef.element.onStartResult(running, upstreamKind, downstreamKind, reason, attemptId)
            },
            onStopResult = { stopped, reason, attemptId ->
                gatewayControllerRef.element.onStopResult(stopped, reason, attemptId)
            },
        ),
    ).also { gatewayControllerRef.element = it }
    // The VPN service shares the agent client and holds the gateway controller built just above.
    val vpnService = VpnService(
        configProvider = VpnConfigProvider(api),
        agentClient = agentClient,
        gatewayController = gatewayController,
    ).also { vpnServiceRef.element = it }
    // Claim, heartbeat and release are bound to the API through action objects, so the coordinator
    // never sees the client itself.
    val gatewayLeaseCoordinator = HomeGatewayLeaseCoordinator(
        claim = ClaimGatewayLeaseAction(api)::invoke,
        heartbeat = HeartbeatGatewayLeaseAction(api)::invoke,
        release = ReleaseGatewayLeaseAction(api)::invoke,
    )
    val favoriteServersStorage = FavoriteServersStorage()
    val recentServersStorage = RecentServersStorage()
    // Keeps the notification checkpoint used by the polling effect while signed in.
    val accountNotificationStorage = AccountNotificationCheckpointStorage()
    val pendingPurchaseStorage = PendingPurchaseStorage()
}

/**
 * Root composable of the window. Everything created in remember lives as long as this composition,
 * and the window callbacks and settings come from the caller.
 */
@Composable
internal fun DragonVpnApp(
    onShowWindow: () -> Unit,
    onQuit: () -> Unit,
    themeMode: AppThemeMode,
    currentLanguageTag: String,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onLanguageChange: (DesktopLanguage) -> Unit,
    appearance: DesktopAppearance,
    onAppearanceChange: (DesktopAppearance) -> Unit,
    showOnboarding: Boolean,
    onOnboardingDismiss: () -> Unit,
    mainWindow: ComposeWindow,
) {
    // Coroutines started on this scope are cancelled when the composition leaves; the gateway
    // callbacks receive the same scope.
    val scope = rememberCoroutineScope()
    // remember builds the services once, so recomposition never creates a second token store,
    // agent client or VPN service.
    val services = remember { DesktopServices(scope) }
    val vpnService = services.vpnService
    // The tray is built and initialised once. Its disconnect action wraps the service in a fresh
    // holder each time it runs.
    val trayManager = remember {
        TrayManager(
            onShow = onShowWindow,
            onConnect = { scope.launch { vpnService.connect() } },
            onDisconnect = { scope.launch { DisconnectAction(Ref.ObjectRef<VpnService>().apply { element = vpnService })() } },
            onExit = onQuit,
        ).apply { init() }
    }
    // Splash is the first screen; loggedIn below is derived from this value.
    val currentScreen = remember { mutableStateOf<Screen>(Screen.Splash) }
    // Return targets used by back: Home for Profile and LiveOps, Settings for Tunnel and Support,
    // until open records a real source.
    val profileReturnScreen = remember { mutableStateOf<Screen>(Screen.Home) }
    val tunnelReturnScreen = remember { mutableStateOf<Screen>(Screen.Settings) }
    val supportReturnScreen = remember { mutableStateOf<Screen>(Screen.Settings) }
    val liveOpsReturnScreen = remember { mutableStateOf<Screen>(Screen.Home) }
    // Null until loadAccount or a successful Auth fills it; leaveAccount sets it back to null.
    val dashboard = remember { mutableStateOf<DashboardSnapshot?>(null) }
    val accountRefreshError = remember { mutableStateOf<String?>(null) }
    val splashError = remember { mutableStateOf<String?>(null) }
    // One counter is fed by LiveOps, Club and the notification poll, and read by the top-bar
    // badge.
    val liveOpsUnreadCount = remember { mutableIntStateOf(0) }
    // Favourites and recents are read from storage once, on first composition, and afterwards live
    // in these states.
    val favoriteServerIds = remember { mutableStateOf(services.favoriteServersStorage.load()) }
    val recentServerIds = remember { mutableStateOf(services.recentServersStorage.load()) }
    // collectAsState recomposes the window on each status, server list, loading or error change.
    val vpnStatus = vpnService.status.collectAsState()
    val servers = services.serversRepository.cachedServers.collectAsState()
    val serversLoading = services.serversRepository.loading.collectAsState()
    val serversError = services.serversRepository.error.collectAsState()
    // The coordinator reads the VPN status through a lambda, so it sees the current value at
    // selection time rather than the value at creation.
    val serverSelectionCoordinator = remember {
        ServerSelectionCoordinator(
            currentVpnStatus = { vpnService.status.value },
            selectServer = SelectServerAction(services.serversRepository)::invoke,
            switchVpn = SwitchServerAction(services.vpnServiceRef)::invoke,
        )
    }
    // Each selection goes through the coordinator and then updates the recent-server storage,
    // recentServerIds and the dashboard through the holders passed in.
    val selectServer: suspend (Long) -> Result<Unit> = { serverId ->
        selectServerAndRefresh(
            serverId, serverSelectionCoordinator, services.serversRepository, services.recentServersStorage,
            recentServerIds, dashboard, vpnStatus,
        )
    }
    // Its phase keys the lease effect below.
    val gatewaySnapshot = services.gatewayController.state.collectAsState()
    // True on every screen except Splash and Auth; it decides whether the signed-in effects
    // further down exist.
    val loggedIn = currentScreen.value != Screen.Splash && currentScreen.value != Screen.Auth
    val trayNotificationPolicy = remember { TrayNotificationPolicy() }
    // A payment check can reload the account: on success the new dashboard is stored and seeded
    // into the user repository, and a failure changes nothing.
    val purchaseRefreshCoordinator = remember {
        PurchaseRefreshCoordinator(
            refreshDashboard = { services.authRepository.me().onSuccess { dashboard.value = it; services.userRepository.seed(it) } },
            readPayment = services.subscriptionRepository::payment,
        )
    }

    // open records where back should lead before it switches screens. For example, opening Tunnel
    // from Settings stores Settings as the Tunnel return, while opening Tunnel from Tunnel keeps
    // the old return so back cannot lead to Tunnel itself. Profile, Support and LiveOps take their
    // return from the destination helpers, and every other target leaves the return states
    // unchanged.
    fun open(target: Screen) {
        val source = currentScreen.value
        when (target) {
            Screen.Profile -> profileReturnScreen.value = profileReturnDestination(source, profileReturnScreen.value)
            Screen.Tunnel -> if (source != Screen.Tunnel) tunnelReturnScreen.value = source
            Screen.Support -> supportReturnScreen.value = supportReturnDestination(source)
            Screen.LiveOps -> liveOpsReturnScreen.value = liveOpsReturnDestination(source)
            else -> Unit
        }
        currentScreen.value = target
    }

    // Adapts navigateBack to a lambda that returns Unit, so it fits the onBack parameters of the
    // screens.
    val back = {
        navigateBack(currentScreen, profileReturnScreen, tunnelReturnScreen, supportReturnScreen, liveOpsReturnScreen)
        Unit
    }

    /** Disconnects first, then [logout] ends the session; back to Auth. */
    fun leaveAccount(logout: suspend () -> Result<Unit>) {
        // The coordinator gets the current status, a disconnect and the given logout; its result
        // is ignored, and the dashboard is cleared and Auth shown once it returns.
        scope.launch {
            SessionCoordinator(
                currentVpnStatus = { vpnStatus.value },
                disconnectVpn = { vpnService.disconnect() },
                logout = logout,
            ).logoutAndDisconnectIfNeeded()
            dashboard.value = null
            currentScreen.value = Screen.Auth
        }
    }

    // The error is cleared first, so a retry shows the spinner again. Any exception from
    // loadAccount becomes the splash message, with a fixed text when the exception has no message.
    suspend fun startSplash() {
        splashError.value = null
        runCatching {
            loadAccount(
                scope, services.tokenStorage, services.authRepository, vpnService, services.userRepository,
                dashboard, currentScreen, accountRefreshError,
            )
        }.onFailure { splashError.value = it.message ?: "Не удалось загрузить аккаунт." }
    }

    // Runs once for the composition; the retry button calls startSplash again on the scope.
    LaunchedEffect(Unit) { startSplash() }
    // These disposables are released when DragonVpnApp leaves composition.
    DisposableEffect(Unit) { VpnServiceDisposable(services.vpnServiceRef) }
    DisposableEffect(Unit) { TrayManagerDisposable(trayManager) }
    // Keyed on the status, so each change restarts the tray update and latency refresh and cancels
    // a run that is still in progress.
    LaunchedEffect(vpnStatus.value) {
        updateTrayStatus(trayManager, trayNotificationPolicy, vpnStatus, vpnService)
        refreshLatencyIfConnected(services.serversRepository, vpnStatus)
    }
    // Keyed on Unit, so the gateway is synced with the agent once per composition.
    LaunchedEffect(Unit) { syncGatewayWithAgent(services.gatewayControllerRef, services.agentClient) }
    // Each gateway phase change cancels the running lease keeper and starts a new one with the
    // latest snapshot.
    LaunchedEffect(gatewaySnapshot.value.phase) {
        keepGatewayLeaseAlive(services.gatewayLeaseCoordinator, gatewaySnapshot)
    }
    // Effects inside this branch start when loggedIn turns true and are cancelled when it turns
    // false, for example when leaveAccount shows Auth; they start again on the next sign-in.
    if (loggedIn) {
        // Keeps refreshing the server list for as long as the user stays signed in.
        LaunchedEffect(Unit) { refreshServersLoop(services.serversRepository) }
        // A payment left pending by an earlier run is checked once per signed-in account.
        LaunchedEffect(dashboard.value?.user?.id) {
            // Before the dashboard arrives the id is null and the effect ends; the key change then
            // starts it again with the id.
            val accountId = dashboard.value?.user?.id ?: return@LaunchedEffect
            // Nothing stored for this account means there is nothing to check.
            val paymentId = services.pendingPurchaseStorage.load(accountId) ?: return@LaunchedEffect
            // The stored payment is kept while the status is PendingPayment or ProvisioningAccess,
            // or when the check fails, so it is checked again on the next sign-in or account
            // change; any other status clears it.
            purchaseRefreshCoordinator.verifyPayment(paymentId).onSuccess {
                if (it.status != PurchaseRefreshStatus.PendingPayment && it.status != PurchaseRefreshStatus.ProvisioningAccess) {
                    services.pendingPurchaseStorage.clear(accountId)
                }
            }
        }
        // Polls account notifications into the unread counter and the tray while signed in.
        LaunchedEffect(Unit) {
            pollAccountNotifications(services.accountNotificationStorage, services.api, liveOpsUnreadCount, trayManager)
        }
    }

    // The key handler gets the same five states as back, so keyboard and on-screen back lead to
    // the same place.
    val backHandler = remember {
        NavigateBackKeyHandler(currentScreen, profileReturnScreen, tunnelReturnScreen, supportReturnScreen, liveOpsReturnScreen)
    }
    // The root takes focus on each screen change, so the back keys reach the handler after the clicked button left.
    val rootFocus = remember { FocusRequester() }
    // Keyed on the current screen, so every navigation requests focus again.
    LaunchedEffect(currentScreen.value) { rootFocus.requestFocus() }
    // The box is focusable so it can hold focus itself, and onPreviewKeyEvent sees key events
    // before any focused child does.
    Box(Modifier.fillMaxSize().background(dragonBackground).onPreviewKeyEvent(backHandler).focusRequester(rootFocus).focusable()) {
        // Branches are checked in order: onboarding covers every screen, even Splash, then Splash,
        // then Auth, and only then the signed-in layout.
        when {
            showOnboarding -> DesktopOnboardingScreen(onContinue = onOnboardingDismiss)
            currentScreen.value == Screen.Splash -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val error = splashError.value
                // The spinner shows until startSplash records an error, and then the message and a
                // retry button replace it.
                if (error == null) {
                    CircularProgressIndicator()
                } else {
                    Text(error, color = dragonRose, modifier = Modifier.padding(16.dp))
                    Button(onClick = { scope.launch { startSplash() } }, content = ComposableSingletonsMain.retryButtonContent)
                }
            }
            // A successful sign-in stores the dashboard, seeds the user repository, clears an old
            // refresh error and opens Home.
            currentScreen.value == Screen.Auth -> AuthScreen(services.authRepository) {
                dashboard.value = it
                services.userRepository.seed(it)
                accountRefreshError.value = null
                currentScreen.value = Screen.Home
            }
            else -> Row(Modifier.fillMaxSize()) {
                NavigationRail(containerColor = dragonSurface) {
                    // Selection compares primaryDestination, so a secondary screen highlights the
                    // rail entry it belongs to.
                    desktopPrimaryDestinations.forEach { destination ->
                        NavigationRailItem(
                            selected = currentScreen.value.primaryDestination() == destination,
                            onClick = { open(destination) },
                            icon = { Icon(destination.icon, contentDescription = null) },
                            label = { Text(destination.label(currentLanguageTag), maxLines = 1) },
                        )
                    }
                }
                Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The title follows the current screen in the current language.
                        Text(currentScreen.value.label(currentLanguageTag), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = { open(Screen.Club) }) {
                            Icon(Screen.Club.icon, contentDescription = Screen.Club.label(currentLanguageTag), modifier = Modifier.size(20.dp), tint = dragonMuted)
                        }
                        // The badge shows the count only when it is above zero.
                        IconButton(onClick = { open(Screen.LiveOps) }) {
                            BadgedBox(badge = {
                                if (liveOpsUnreadCount.value > 0) Badge { Text(liveOpsUnreadCount.value.toString()) }
                            }, content = ComposableSingletonsMain.notificationsBadgeContent)
                        }
                        TextButton(onClick = { open(Screen.Profile) }, content = ComposableSingletonsMain.profileButtonContent)
                        // Exit logs out through leaveAccount, the same path as the logout on
                        // Profile.
                        TextButton(onClick = { leaveAccount { services.authRepository.logout() } }, content = ComposableSingletonsMain.exitButtonContent)
                    }
                    // A refresh error stays above every signed-in screen until something sets it
                    // back to null, such as a successful Auth.
                    accountRefreshError.value?.let { Text(it, color = dragonRose, modifier = Modifier.padding(horizontal = 16.dp)) }
                    Box(Modifier.fillMaxSize()) {
                        when (val screen = currentScreen.value) {
                            Screen.Appearance -> AppearanceScreen(appearance, onAppearanceChange)

                            // LiveOps and Club write the same unread counter that the badge and
                            // the poll use.
                            Screen.LiveOps -> LiveOpsScreen(services.api, onBack = back, onUnreadChanged = { liveOpsUnreadCount.value = it })

                            Screen.Club -> ClubScreen(services.api, onBack = back, onUnreadChanged = { liveOpsUnreadCount.value = it })

                            Screen.Home -> HomeScreen(
                                dashboard = dashboard.value,
                                vpnService = vpnService,
                                scope = scope,
                                servers = servers.value,
                                serversLoading = serversLoading.value,
                                recentServerIds = recentServerIds.value,
                                onRefresh = LoadDashboardAction(scope, services.authRepository, services.userRepository, dashboard, accountRefreshError),
                                onSelectServer = selectServer,
                                onOpenServers = { open(Screen.Servers) },
                                onOpenPlans = { open(Screen.Plans) },
                                onOpenProfile = { open(Screen.Profile) },
                                onOpenTunnel = { open(Screen.Tunnel) },
                            )

                            Screen.Servers -> ServersScreen(
                                servers = servers.value,
                                loading = serversLoading.value,
                                error = serversError.value,
                                scope = scope,
                                favoriteServerIds = favoriteServerIds.value,
                                recentServerIds = recentServerIds.value,
                                onToggleFavorite = ToggleFavoriteFunction(services.favoriteServersStorage, favoriteServerIds),
                                onRefresh = { scope.launch { forceRefreshServers(services.serversRepository) } },
                                onSelectServer = selectServer,
                                onBack = back,
                                languageTag = currentLanguageTag,
                            )

                            // Gets the dashboard value of this composition, not the state holder.
                            Screen.VpnAccess -> VpnAccessScreen(services.api, dashboard.value, back)

                            Screen.Profile -> ProfileScreen(
                                api = services.api,
                                userRepository = services.userRepository,
                                dashboard = dashboard.value,
                                saveSession = SaveTokensAction(services.tokenStorage)::invoke,
                                onLogout = { leaveAccount { services.authRepository.logout() } },
                                onDeleted = { leaveAccount { ClearTokensAction(services.tokenStorage)(); Result.success(Unit) } },
                                onBack = back,
                            )

                            Screen.Plans -> PlansScreen(
                                services.subscriptionRepository, services.api, purchaseRefreshCoordinator,
                                services.pendingPurchaseStorage, dashboard.value?.user?.id ?: 0L,
                                onOpenHistory = { open(Screen.PaymentHistory) },
                            )

                            Screen.PaymentHistory -> PaymentHistoryScreen(services.api, onBack = back)

                            Screen.DragonPet -> DragonPetScreen()

                            Screen.HomeGateway -> {
                                // These remember calls sit inside this branch, so the storage,
                                // settings and action error are created again, and the settings
                                // reloaded from disk, each time the screen is entered.
                                val gatewaySettingsStorage = remember { GatewaySettingsStorage() }
                                val gatewaySettings = remember { mutableStateOf(gatewaySettingsStorage.load()) }
                                val gatewayActionError = remember { mutableStateOf<String?>(null) }
                                // The lease reply's flag: the account's subscription and the feature switch.
                                val gatewayFeatureAvailable = produceState(false, dashboard.value) {
                                    // Refetched whenever the dashboard changes; any failure shows
                                    // the feature as unavailable.
                                    value = runCatching { services.api.homeGatewayStatus().homeGatewayEnabled }.getOrDefault(false)
                                }
                                HomeGatewayScreen(
                                    snapshot = gatewaySnapshot.value,
                                    settings = gatewaySettings.value,
                                    tunnelReady = vpnStatus.value.isConnectedState(),
                                    featureAvailable = gatewayFeatureAvailable.value,
                                    actionError = gatewayActionError.value,
                                    onPrimaryAction = { action, settings ->
                                        gatewayActionError.value = null
                                        scope.launch {
                                            when (action) {
                                                // Configure and Retry save the settings on the IO
                                                // dispatcher, then show them, then run setup with
                                                // the tunnel state at click time; a failure in any
                                                // step becomes the action error.
                                                HomeGatewayPrimaryAction.Configure, HomeGatewayPrimaryAction.Retry -> runCatching {
                                                    withContext(Dispatchers.IO) { gatewaySettingsStorage.save(settings) }
                                                    gatewaySettings.value = settings
                                                    // repairMissingHelper is true only for Retry.
                                                    services.gatewayController.setup(
                                                        settings, vpnStatus.value.isConnectedState(),
                                                        repairMissingHelper = action == HomeGatewayPrimaryAction.Retry,
                                                    )
                                                }.onFailure { gatewayActionError.value = it.message }
                                                // Cancelling a start and disabling both go to the
                                                // same disable action, outside the runCatching
                                                // above.
                                                HomeGatewayPrimaryAction.CancelStart, HomeGatewayPrimaryAction.Disable ->
                                                    DisableGatewayAction(services.gatewayController)()
                                                // None is a no-op.
                                                HomeGatewayPrimaryAction.None -> Unit
                                            }
                                        }
                                    },
                                )
                            }

                            // The settings screen shares the VPN service's feature storage with
                            // the Tunnel screen.
                            Screen.Settings -> SettingsScreen(
                                featureSettingsStorage = vpnService.featureSettingsStorage,
                                themeMode = themeMode,
                                onThemeModeChange = onThemeModeChange,
                                currentLanguageTag = currentLanguageTag,
                                onLanguageChange = onLanguageChange,
                                onOpen = { open(it) },
                                onSettingsSaved = { applyFeatureSettings(Ref.ObjectRef<VpnService>().apply { element = vpnService }, it) },
                                onBack = back,
                            )

                            // Tunnel settings are applied through the same helper as Settings.
                            Screen.Tunnel -> TunnelScreen(vpnService.featureSettingsStorage) {
                                applyFeatureSettings(Ref.ObjectRef<VpnService>().apply { element = vpnService }, it)
                            }

                            // Support gets the dashboard state holder itself, so it can read later
                            // values.
                            Screen.Support -> SupportScreen(services.api, vpnService, dashboard, back)

                            else -> Text(screen.label(currentLanguageTag), Modifier.padding(24.dp), color = dragonMuted)
                        }
                    }
                }
            }
        }
    }
}
