package com.ralneria.android

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.account.AppSettingsRepository
import com.ralneria.android.account.AppSettingsState
import com.ralneria.android.account.LocalThemeMode
import com.ralneria.android.account.MyOrdersViewModel
import com.ralneria.android.account.ServerAccountState
import com.ralneria.android.discovery.DiscoveryViewModel
import com.ralneria.android.discovery.FavoriteAddress
import com.ralneria.android.discovery.LiveInputParser
import com.ralneria.android.discovery.LivePlatform
import com.ralneria.android.discovery.RecentPlayback
import com.ralneria.android.playback.BackgroundPlayHelper
import com.ralneria.android.playback.BackgroundPlayStatus
import com.ralneria.android.playback.Media3PlaybackService
import com.ralneria.android.playback.PlaybackControlBus
import com.ralneria.android.promotion.LicenseSummary
import com.ralneria.android.promotion.PromotionViewModel
import kotlinx.coroutines.delay

private const val DISCOVER_TAB = 0
private const val PLAYER_TAB = 1
internal const val MY_TAB = 2

/**
 * The app's start: makes its view models and shows the root in the chosen theme. It tells the
 * playback service whether the app is on screen, and stops playback on leaving unless background
 * playback is on.
 */
class MainActivity : ComponentActivity() {
    private val ralneRiaViewModel: RalneRiaViewModel by viewModels()
    private val accountViewModel: AccountViewModel by viewModels()
    private val discoveryViewModel: DiscoveryViewModel by viewModels()
    private val promotionViewModel: PromotionViewModel by viewModels()
    private val myOrdersViewModel: MyOrdersViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val settings by accountViewModel.state.collectAsState()
            val darkTheme = when (settings.theme) {
                LocalThemeMode.SYSTEM -> isSystemInDarkTheme()
                LocalThemeMode.LIGHT -> false
                LocalThemeMode.DARK -> true
            }
            RalneRiaTheme(darkTheme = darkTheme) {
                RalneRiaRoot(ralneRiaViewModel, accountViewModel, discoveryViewModel, promotionViewModel, myOrdersViewModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Media3PlaybackService.setRalneRiaInForeground(true)
    }

    override fun onStop() {
        super.onStop()
        Media3PlaybackService.setRalneRiaInForeground(false)
        ralneRiaViewModel.onActivityStopped()
    }
}

@Composable
internal fun RalneRiaRoot(
    viewModel: RalneRiaViewModel,
    accountViewModel: AccountViewModel,
    discoveryViewModel: DiscoveryViewModel,
    promotionViewModel: PromotionViewModel,
    ordersViewModel: MyOrdersViewModel,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val selectedTab = rememberSaveable { mutableStateOf(DISCOVER_TAB) }
    val myRoute = rememberSaveable { mutableStateOf("") }
    val initialStatus = remember { BackgroundPlayStatus() }
    val backgroundPlayStatus = remember { mutableStateOf(initialStatus) }
    val showBackgroundGuide = remember { mutableStateOf(false) }
    val state by viewModel.state.collectAsState()
    val settings by accountViewModel.state.collectAsState()
    val serverState by accountViewModel.serverState.collectAsState()
    val announcement by accountViewModel.announcementState.collectAsState()
    val activityReward by accountViewModel.activityReward.collectAsState()
    val webViewFallback by viewModel.webViewFallbackEnabled.collectAsState()
    val isPlaying = state is RalneRiaState.Playing

    DisposableEffect(lifecycleOwner, serverState.isAuthenticated, settings.compactOverlayEnabled) {
        RalneRiaRootLifecycleEffectLambda(
            lifecycleOwner, accountViewModel, promotionViewModel, discoveryViewModel, serverState, context, settings, selectedTab, myRoute,
        ).invoke(this) as DisposableEffectResult
    }
    LaunchedEffect(viewModel, accountViewModel) {
        accountViewModel.refreshAnnouncement()
        PlaybackControlBus.commands.collect(RalneRiaRootPlaybackCollector(viewModel, accountViewModel))
    }
    // A started playback is recorded once per session among the recent plays.
    val playingSession = (state as? RalneRiaState.Playing)?.sessionId
    LaunchedEffect(playingSession) {
        if (playingSession != null) {
            discoveryViewModel.recordPlayback(viewModel.lastInput.value, viewModel.resolvedPageTitle.value.orEmpty())
        }
    }
    LaunchedEffect(backgroundPlayStatus.value) {
        if (backgroundPlayStatus.value !== initialStatus) showBackgroundGuide.value = accountViewModel.shouldShowBackgroundGuide()
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = selectedTab.value == DISCOVER_TAB,
                    onClick = { selectedTab.value = DISCOVER_TAB },
                    icon = { Icon(Icons.Filled.Explore, contentDescription = null) },
                    label = { Text("发现") },
                )
                NavigationBarItem(
                    selected = selectedTab.value == PLAYER_TAB,
                    // On the player tab the icon is a pause button while a stream plays.
                    onClick = { if (isPlaying && selectedTab.value == PLAYER_TAB) viewModel.pause() else selectedTab.value = PLAYER_TAB },
                    icon = { RalneRiaNavigationBarIcon(isPlaying)() },
                    label = { Text("播放") },
                )
                NavigationBarItem(
                    selected = selectedTab.value == MY_TAB,
                    onClick = { selectedTab.value = MY_TAB },
                    icon = { Icon(Icons.Filled.Person, contentDescription = null) },
                    label = { Text("我的") },
                )
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            val discovering = state as? RalneRiaState.Discovering
            if (webViewFallback && discovering != null) {
                DiscoveryWebView(
                    sessionId = discovering.sessionId,
                    pageUrl = discovering.pageUrl,
                    platform = discovering.platform,
                    onFlvRequest = remember(viewModel) { RalneRiaRootFlvRequest(viewModel) },
                    onPageHtml = remember(viewModel) { { id, url, html, headers -> viewModel.onPageHtml(id, html, headers, url) } },
                    onLog = remember(viewModel) { RalneRiaRootDiscoveryLog(viewModel) },
                    onError = remember(viewModel) { RalneRiaRootDiscoveryError(viewModel) },
                )
            }
            if (showBackgroundGuide.value) {
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    RalneRiaRootBackgroundGuide(
                        settings, selectedTab, myRoute, accountViewModel, backgroundPlayStatus, showBackgroundGuide,
                    )()
                }
            }
            if (selectedTab.value == DISCOVER_TAB) {
                announcement.announcement?.text?.takeIf { it.isNotBlank() }?.let { text ->
                    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("公告", fontWeight = FontWeight.SemiBold)
                            Text(text, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                if (serverState.account?.canClaimFreeTrial == true) {
                    val claimFreeTrial = remember(accountViewModel) { ClaimFreeTrialFunction(accountViewModel) }
                    val claimBusy by accountViewModel.freeTrialClaimBusy.collectAsState()
                    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("可领取 30 分钟免费体验", modifier = Modifier.weight(1f))
                            Button(onClick = { claimFreeTrial() }, enabled = !claimBusy) { Text("领取") }
                        }
                    }
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                when (selectedTab.value) {
                    DISCOVER_TAB -> DiscoverTabContent(viewModel, accountViewModel, discoveryViewModel, selectedTab, myRoute, backgroundPlayStatus, serverState, state)
                    PLAYER_TAB -> PlayerTabContent(viewModel, accountViewModel, serverState, state)
                    MY_TAB -> MyTabContent(
                        myRoute.value, settings, serverState, accountViewModel, promotionViewModel, ordersViewModel, isPlaying,
                    ) { myRoute.value = it }
                }
            }
        }
    }

    activityReward?.let { reward ->
        val dismiss = remember(accountViewModel) { RalneRiaRootDismissActivityReward(accountViewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(reward.title) },
            text = { Text(reward.body) },
            confirmButton = { TextButton(onClick = dismiss) { Text("知道了") } },
        )
    }
}

@Composable
private fun DiscoverTabContent(
    viewModel: RalneRiaViewModel,
    accountViewModel: AccountViewModel,
    discoveryViewModel: DiscoveryViewModel,
    selectedTab: MutableState<Int>,
    myRoute: MutableState<String>,
    backgroundPlayStatus: MutableState<BackgroundPlayStatus>,
    serverState: ServerAccountState,
    state: RalneRiaState,
) {
    val authorizationBusy by accountViewModel.playbackAuthorizationBusy.collectAsState()
    val playbackNotice by accountViewModel.playbackNotice.collectAsState()
    val favorites by discoveryViewModel.favorites.collectAsState()
    val recents by discoveryViewModel.recent.collectAsState()
    val syncNotice by discoveryViewModel.syncNotice.collectAsState()
    val syncBusy by discoveryViewModel.syncBusy.collectAsState()
    val webViewFallback by viewModel.webViewFallbackEnabled.collectAsState()
    val lastInput by viewModel.lastInput.collectAsState()
    val onStartPlayback = remember(accountViewModel, viewModel, discoveryViewModel) {
        AuthorizeAndStartPlaybackLambda(accountViewModel, viewModel, discoveryViewModel, selectedTab, myRoute, backgroundPlayStatus)
    }
    val content = RalneRiaContentLambda(
        state, serverState, authorizationBusy, playbackNotice.orEmpty(), favorites, recents, syncNotice.orEmpty(), syncBusy,
        { selectedTab.value = MY_TAB; myRoute.value = "MEMBERSHIP" },
        discoveryViewModel::clearHistory,
        { url, save, title -> onStartPlayback(url!!, save!!, title) },
        { discoveryViewModel.syncWithServer(serverState.isAuthenticated) },
        webViewFallback,
        state is RalneRiaState.Playing,
        viewModel::stop,
        { url -> discoveryViewModel.removeFavorite(url as String) },
        { url, title -> discoveryViewModel.saveFavorite(url as String, title as String) },
        { url, title -> discoveryViewModel.updateFavoriteTitle(url as String, title as String) },
        { selectedTab.value = PLAYER_TAB },
        lastInput,
        0,
        0,
    )
    @Suppress("UNCHECKED_CAST")
    (content as @Composable () -> Unit)()
}

@Composable
private fun PlayerTabContent(
    viewModel: RalneRiaViewModel,
    accountViewModel: AccountViewModel,
    serverState: ServerAccountState,
    state: RalneRiaState,
) {
    val authorizationBusy by accountViewModel.playbackAuthorizationBusy.collectAsState()
    val playbackNotice by accountViewModel.playbackNotice.collectAsState()
    val freeTrialExpiresAt by accountViewModel.freeTrialExpiresAt.collectAsState()
    val activitySession by accountViewModel.playbackSessionIsActivity.collectAsState()
    val volume = viewModel.volume.collectAsState()
    val muted = viewModel.muted.collectAsState()
    val playbackMode = viewModel.playbackMode.collectAsState()
    val channelMode = viewModel.audioChannelMode.collectAsState()
    val acquisitionMode = viewModel.acquisitionMode.collectAsState()
    val meter = viewModel.audioMeter.collectAsState()
    val lastInput by viewModel.lastInput.collectAsState()
    val resolvedTitle by viewModel.resolvedPageTitle.collectAsState()
    val showDiagnostics = remember { mutableStateOf(false) }
    val track = remember { mutableStateOf<TrackSummary?>(null) }
    val elapsed = remember { mutableLongStateOf(0L) }
    LaunchedEffect(lastInput, resolvedTitle) {
        track.value = LiveInputParser.firstUrl(lastInput)?.let { url ->
            TrackSummary(resolvedTitle ?: "直播音频", url, LiveInputParser.platformForUrl(url))
        }
    }
    val playingSession = (state as? RalneRiaState.Playing)?.sessionId
    LaunchedEffect(playingSession) {
        elapsed.longValue = 0L
        while (playingSession != null) {
            delay(1_000)
            elapsed.longValue += 1
        }
    }
    val header: @Composable () -> Unit = {
        playbackNotice?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    val onResume = remember(viewModel, accountViewModel) { { accountViewModel.authorizePlayback { viewModel.resume() } } }
    val content = RalneRiaListItemsLambda(
        header as (Any?, Any?) -> Unit, state, state is RalneRiaState.Playing, authorizationBusy, volume, muted,
        serverState.isAuthenticated, playbackMode, serverState.license ?: LicenseSummary(), freeTrialExpiresAt, activitySession,
        channelMode, viewModel, acquisitionMode, onResume, elapsed, meter, showDiagnostics, track,
    )
    @Suppress("UNCHECKED_CAST")
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content as LazyListScope.() -> Unit,
    )
}

/**
 * The start-playback handler: playback starts only once the server authorizes it; a link that
 * parses is then saved to the favourites when asked, the background-play status is refreshed and
 * the player tab opens.
 */
internal fun authorizeAndStartPlayback(
    accountModel: AccountViewModel,
    audioModel: RalneRiaViewModel,
    discoveryModel: DiscoveryViewModel,
    selectedTab: MutableState<Int>,
    myRoute: MutableState<String>,
    backgroundStatus: MutableState<BackgroundPlayStatus>,
    url: String,
    saveToFavorites: Boolean,
    title: String?,
): Any {
    accountModel.authorizePlayback {
        audioModel.start(url, title)
        if (audioModel.state.value is RalneRiaState.Error) return@authorizePlayback
        if (saveToFavorites) discoveryModel.saveFavorite(url, title.orEmpty())
        val context = accountModel.getApplication<Application>()
        backgroundStatus.value = BackgroundPlayStatus(
            backgroundPlaybackEnabled = AppSettingsRepository(context).isBackgroundPlaybackEnabled(),
            overlayPermissionGranted = BackgroundPlayHelper.canDrawOverlay(context),
        )
        selectedTab.value = PLAYER_TAB
    }
    return Unit
}

/**
 * The root's lifecycle body: on each resume the account, the favourites and the page on screen
 * are brought up to date, and the compact overlay is re-checked once its permission is granted.
 */
internal fun ralneRiaRootLifecycleEffect(
    owner: LifecycleOwner,
    accountModel: AccountViewModel,
    promotionModel: PromotionViewModel,
    discoveryModel: DiscoveryViewModel,
    serverAccount: ServerAccountState,
    context: Context,
    appSettings: AppSettingsState,
    selectedTab: MutableState<Int>,
    myRoute: MutableState<String>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
        accountModel.refreshServerIfStale()
        discoveryModel.syncWithServer(serverAccount.isAuthenticated)
        if (selectedTab.value == MY_TAB && myRoute.value == "PROMOTION") promotionModel.refreshIfStale()
        if (appSettings.compactOverlayEnabled && BackgroundPlayHelper.canDrawOverlay(context)) Media3PlaybackService.refreshOverlay()
    }
    owner.lifecycle.addObserver(observer)
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

/** What the Discover tab shows; ralneRiaContent hands it to the composable body. */
internal class DiscoverContent(
    val state: RalneRiaState,
    val account: ServerAccountState,
    val authorizationBusy: Boolean,
    val authorizationMessage: String,
    val favorites: List<FavoriteAddress>,
    val recents: List<RecentPlayback>,
    val syncNotice: String,
    val syncBusy: Boolean,
    val onOpenMembership: () -> Unit,
    val onClearRecent: () -> Unit,
    val onStartPlayback: (String, Boolean, String?) -> Unit,
    val onSyncFavorites: () -> Unit,
    val webViewFallback: Boolean,
    val isPlaying: Boolean,
    val onStop: () -> Unit,
    val onRemoveFavorite: (String) -> Unit,
    val onSaveFavorite: (String, String) -> Unit,
    val onRenameFavorite: (String, String) -> Unit,
    val onOpenPlayer: () -> Unit,
    val lastInput: String,
)

/**
 * The Discover tab in compiled form: the twenty values the root hands over, the two changed
 * masks captured with them, and the composer. The values go to the composable body as one
 * DiscoverContent.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun ralneRiaContent(
    state: RalneRiaState,
    account: ServerAccountState,
    authorizationBusy: Boolean,
    authorizationMessage: String,
    favorites: List<*>,
    recents: List<*>,
    syncNotice: String,
    syncBusy: Boolean,
    onOpenMembership: () -> Unit,
    onClearRecent: () -> Unit,
    onStartPlayback: (Any?, Any?, Any?) -> Unit,
    onSyncFavorites: () -> Unit,
    webViewFallback: Boolean,
    isPlaying: Boolean,
    onStop: () -> Unit,
    onRemoveFavorite: (Any?) -> Unit,
    onSaveFavorite: (Any?, Any?) -> Unit,
    onRenameFavorite: (Any?, Any?) -> Unit,
    onOpenPlayer: () -> Unit,
    lastInput: String,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
    val content = DiscoverContent(
        state, account, authorizationBusy, authorizationMessage, favorites as List<FavoriteAddress>, recents as List<RecentPlayback>,
        syncNotice, syncBusy, onOpenMembership, onClearRecent, { url, save, title -> onStartPlayback(url, save, title) },
        onSyncFavorites, webViewFallback, isPlaying, onStop, onRemoveFavorite, onSaveFavorite, onRenameFavorite, onOpenPlayer, lastInput,
    )
    (discoverContent as ComposableLambda).invoke(content, composer, force)
}

private val discoverContent: @Composable (DiscoverContent) -> Unit = { content -> DiscoverTab(content) }

@Composable
private fun DiscoverTab(c: DiscoverContent) {
    val clipboard = LocalClipboardManager.current
    val selectedPlatformTip = remember { mutableStateOf(LivePlatform.DOUYIN) }
    val input = rememberSaveable { mutableStateOf(c.lastInput) }
    val saveToFavorites = remember { mutableStateOf(false) }
    val showFavorites = remember { mutableStateOf(false) }
    val showAddFavorite = remember { mutableStateOf(false) }
    val newFavoriteTitle = remember { mutableStateOf("") }
    val newFavoriteUrl = remember { mutableStateOf("") }
    val editingFavorite = remember { mutableStateOf<FavoriteAddress?>(null) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            DiscoverPageContent(
                selectedPlatformTip, input, c.state, c.authorizationBusy, c.onStartPlayback, saveToFavorites,
                c.authorizationMessage.ifEmpty { null }, showFavorites, clipboard, c.onOpenMembership,
            )
        }
        if (c.webViewFallback) {
            item { Text("HTTP 解析未成功，正在用 WebView 采集直播页…", style = MaterialTheme.typography.bodySmall) }
        }
        if (c.isPlaying) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = c.onOpenPlayer) { Text("前往播放页") }
                    TextButton(onClick = c.onStop) { Text("停止播放") }
                }
            }
        }
        if (c.recents.isNotEmpty()) {
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("最近播放", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = c.onClearRecent) { Text("清空") }
                }
            }
            items(c.recents, key = { it.url }) { recent ->
                Card(modifier = Modifier.fillMaxWidth(), onClick = { c.onStartPlayback(recent.url, false, recent.title) }) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        RecentCardBadge(LiveInputParser.platformForUrl(recent.url))
                        RecentCardTitle(recent)
                        RecentCardSubtitle(recent)
                    }
                }
            }
        }
    }
    if (showFavorites.value) {
        AlertDialog(
            onDismissRequest = { showFavorites.value = false },
            title = { Text("常用地址") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (c.syncNotice.isNotEmpty()) Text(c.syncNotice, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    if (c.syncBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    if (c.favorites.isEmpty()) Text("还没有常用地址", style = MaterialTheme.typography.bodySmall)
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            count = c.favorites.size,
                            key = ItemKeyLambda({ (it as FavoriteAddress).url }, c.favorites),
                            contentType = ItemContentTypeLambda(DefaultContentType(), c.favorites),
                        ) { index ->
                            DiscoverFavoriteItem(c.favorites, input, showFavorites, c.onStartPlayback, c.onRemoveFavorite, clipboard, editingFavorite)(this, index)
                        }
                    }
                }
            },
            confirmButton = { DiscoverPageButtons(newFavoriteTitle, newFavoriteUrl, showAddFavorite, showFavorites)() },
            dismissButton = {
                if (c.account.isAuthenticated) TextButton(onClick = c.onSyncFavorites, enabled = !c.syncBusy) { Text("同步") }
            },
        )
    }
    if (showAddFavorite.value) {
        AlertDialog(
            onDismissRequest = { showAddFavorite.value = false },
            title = { Text("添加常用地址") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = newFavoriteTitle.value, onValueChange = { newFavoriteTitle.value = it }, label = { Text("名称") })
                    OutlinedTextField(value = newFavoriteUrl.value, onValueChange = { newFavoriteUrl.value = it }, label = { Text("直播链接") })
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        c.onSaveFavorite(newFavoriteUrl.value, newFavoriteTitle.value)
                        showAddFavorite.value = false
                    },
                    enabled = newFavoriteUrl.value.isNotBlank(),
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showAddFavorite.value = false }) { Text("取消") } },
        )
    }
    editingFavorite.value?.let { favorite ->
        val title = remember(favorite) { mutableStateOf(favorite.title) }
        AlertDialog(
            onDismissRequest = { editingFavorite.value = null },
            title = { Text("重命名常用地址") },
            text = { OutlinedTextField(value = title.value, onValueChange = { title.value = it }, label = { Text("名称") }) },
            confirmButton = {
                TextButton(
                    onClick = {
                        c.onRenameFavorite(favorite.url, title.value)
                        editingFavorite.value = null
                    },
                    enabled = title.value.isNotBlank(),
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editingFavorite.value = null }) { Text("取消") } },
        )
    }
}

/**
 * The player tab's list: the notice slot the root hands over, the stream and its state, the
 * controls, the modes, the meter and the diagnostics. The State values are read when the list is
 * built.
 */
@Suppress("UNCHECKED_CAST")
internal fun ralneRiaListItems(
    header: (Any?, Any?) -> Unit,
    state: RalneRiaState,
    isPlaying: Boolean,
    authorizationBusy: Boolean,
    volume: State<*>,
    muted: State<*>,
    signedIn: Boolean,
    playbackMode: State<*>,
    license: LicenseSummary,
    freeTrialExpiresAt: Long?,
    activitySession: Boolean,
    channelMode: State<*>,
    viewModel: RalneRiaViewModel,
    acquisitionMode: State<*>,
    onResume: () -> Unit,
    elapsed: MutableLongState,
    meter: State<*>,
    showDiagnostics: State<*>,
    track: MutableState<TrackSummary?>,
    scope: LazyListScope,
) {
    scope.item { (header as @Composable () -> Unit)() }
    scope.item {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val current = track.value
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    current?.let { PlatformMiniBadge(it.platform) }
                    Text(current?.title ?: "尚未选择直播", fontWeight = FontWeight.SemiBold)
                }
                DiscoveryStatus(state, authorizationBusy)
                if (isPlaying) Text("已播放 ${formatCountdown(elapsed.longValue)}", style = MaterialTheme.typography.bodySmall)
                if (signedIn) {
                    val remaining = when {
                        activitySession -> "活动时长计时中"
                        freeTrialExpiresAt != null -> "免费体验至 ${freeTrialExpiresAt.formatDate()}"
                        license.timedRemainingSeconds > 0 && license.expiresAt.isNullOrBlank() && !license.isPermanent ->
                            "剩余时长 ${formatTimedBalance(license.timedRemainingSeconds)}"
                        else -> null
                    }
                    remaining?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val active = isPlaying || state is RalneRiaState.Opening || state is RalneRiaState.Discovering || state is RalneRiaState.Reconnecting
                    if (active) {
                        Button(onClick = viewModel::pause) { Text("暂停") }
                    } else {
                        Button(onClick = onResume, enabled = !authorizationBusy && current != null) { Text("继续") }
                    }
                    OutlinedButton(onClick = viewModel::stop, enabled = state !is RalneRiaState.Idle) { Text("停止") }
                }
            }
        }
    }
    scope.item {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("音量 ${((volume.value as Float) * 100).toInt()}%", modifier = Modifier.weight(1f))
                    Text("静音")
                    Switch(checked = muted.value as Boolean, onCheckedChange = viewModel::setMuted)
                }
                Slider(value = volume.value as Float, onValueChange = viewModel::setVolume)
                Text("播放模式", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlaybackMode.entries.forEach { mode ->
                        FilterChip(selected = playbackMode.value == mode, onClick = { viewModel.setPlaybackMode(mode) }, label = { Text(mode.label) })
                    }
                }
                (playbackMode.value as PlaybackMode).hint?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                if (playbackMode.value == PlaybackMode.EXPERIMENTAL) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AudioChannelMode.entries.forEach { mode ->
                            FilterChip(selected = channelMode.value == mode, onClick = { viewModel.setAudioChannelMode(mode) }, label = { Text(mode.label) })
                        }
                    }
                }
                Text("获取方式", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FlvAcquisitionMode.entries.forEach { mode ->
                        FilterChip(
                            selected = acquisitionMode.value == mode,
                            onClick = { viewModel.setAcquisitionMode(mode) },
                            enabled = state is RalneRiaState.Idle || state is RalneRiaState.Error,
                            label = { Text(mode.label) },
                        )
                    }
                }
            }
        }
    }
    if (playbackMode.value == PlaybackMode.EXPERIMENTAL) {
        scope.item {
            val stage = when (state) {
                is RalneRiaState.Playing -> PlaybackEnhancementStage.ACTIVE
                is RalneRiaState.Opening, is RalneRiaState.Reconnecting -> PlaybackEnhancementStage.STARTING
                else -> PlaybackEnhancementStage.WAITING
            }
            val queue by viewModel.queueDiagnostics.collectAsState()
            PlaybackEnhancementCard(
                PlaybackEnhancementCardModel(
                    title = "实验模式",
                    statuses = listOfNotNull(PlaybackMode.EXPERIMENTAL.hint, "输出：${(channelMode.value as AudioChannelMode).label}"),
                    icon = Icons.Filled.GraphicEq,
                    accent = MaterialTheme.colorScheme.primary,
                    showLatencyMetrics = stage.isActive,
                ),
                stage,
                queue,
            )
        }
    }
    scope.item {
        val levels = meter.value as AudioMeter
        AudioMeterSvg(levels.leftPeak, levels.rightPeak, levels.leftRms, levels.rightRms, MaterialTheme.colorScheme.primary)
    }
    scope.item { PlayerPageDiagnosticsItem(showDiagnostics as MutableState<Boolean>) }
    if (showDiagnostics.value == true) {
        scope.item { PlayerPageDiagnosticsPanelItem(viewModel) }
    }
}
