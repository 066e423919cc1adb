/*
 * Hosts the signed-in app. PrototypeWorkspace shows the foreground notification line and any
 * workspace error, then passes the callbacks to ParentWorkspace or ChildWorkspace according to the
 * identity's role. Each side keeps its current screen in remembered state. That screen is first
 * taken from the push route, moves again whenever the route changes, and picks what a when
 * renders. Dialogs and sheets open when a nullable id, flag or dialog key is set, and close when
 * it is reset. Server work leaves only through the callbacks; answers come back as a new workspace
 * or through Result callbacks.
 */
package ru.dratador.app.ui.prototype

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import ru.dratador.app.AuthActions
import ru.dratador.app.MediaQueueActions
import ru.dratador.app.auth.Chest
import ru.dratador.app.auth.FamilySettings
import ru.dratador.app.auth.Identity
import ru.dratador.app.auth.Invite
import ru.dratador.app.auth.LibraryQuest
import ru.dratador.app.auth.NotificationPage
import ru.dratador.app.auth.RemoteLook
import ru.dratador.app.auth.RemoteMedia
import ru.dratador.app.auth.RewardDraft
import ru.dratador.app.auth.TaskDraftRequest
import ru.dratador.app.auth.WorkspaceData
import ru.dratador.app.push.NotificationRouting
import ru.dratador.app.push.PushRoute
import ru.dratador.app.push.notificationRoute
import ru.dratador.app.ui.avatar.WardrobeScreen
import ru.dratador.app.ui.avatar.handleWardrobeAction
import ru.dratador.app.ui.avatar.wardrobeState
import ru.dratador.app.ui.child.ChestPrizeReveal
import ru.dratador.app.ui.child.ChildAction
import ru.dratador.app.ui.child.ChildHomeScreen
import ru.dratador.app.ui.child.ChildTopBar
import ru.dratador.app.ui.child.CollectionScreen
import ru.dratador.app.ui.child.HistoryScreen
import ru.dratador.app.ui.child.InfoSheet
import ru.dratador.app.ui.child.NotificationCenterScreen
import ru.dratador.app.ui.child.NotificationRoutingScreen
import ru.dratador.app.ui.child.ProfileScreen
import ru.dratador.app.ui.child.ShopScreen
import ru.dratador.app.ui.child.childHomeModel
import ru.dratador.app.ui.child.childProfileModel
import ru.dratador.app.ui.child.collectionModel
import ru.dratador.app.ui.child.equipChestPrize
import ru.dratador.app.ui.child.handleChildAction
import ru.dratador.app.ui.child.historyModel
import ru.dratador.app.ui.child.infoSheetModel
import ru.dratador.app.ui.child.roubles
import ru.dratador.app.ui.child.shopModel
import ru.dratador.app.ui.child.submitQuest
import ru.dratador.app.ui.design.FloatingNavigation
import ru.dratador.app.ui.design.NavigationItem
import ru.dratador.app.ui.design.QuestIcons
import ru.dratador.app.ui.parent.ChildPicker
import ru.dratador.app.ui.parent.FamilyManagementScreen
import ru.dratador.app.ui.parent.NotificationSettingsScreen
import ru.dratador.app.ui.parent.ParentDashboardScreen
import ru.dratador.app.ui.parent.ParentTasksScreen
import ru.dratador.app.ui.parent.ReviewDialog
import ru.dratador.app.ui.parent.RewardsModel
import ru.dratador.app.ui.parent.RewardsScreen
import ru.dratador.app.ui.parent.SubmitTaskDialog
import ru.dratador.app.ui.parent.TaskWizard
import ru.dratador.app.ui.parent.dashboardModel
import ru.dratador.app.ui.parent.manageableChildren
import ru.dratador.app.ui.prototype.PrototypeWorkspaceSingletons as Texts

/** The parent's bottom navigation. */
private val parentNavigation = listOf(
    NavigationItem(ParentScreen.DASHBOARD.name, "Главная", QuestIcons.home),
    NavigationItem(ParentScreen.TASKS.name, "Задания", QuestIcons.quests),
    NavigationItem(ParentScreen.REWARDS.name, "Награды", QuestIcons.reward),
    NavigationItem(ParentScreen.SETTINGS.name, "Настройки", QuestIcons.settings),
)

/** The parent screen a notification asks for. */
internal fun parentScreenOf(route: PushRoute): ParentScreen = when (route) {
    // Only TASKS and REWARDS have parent screens of their own. Every other route, for example
    // CHESTS or NOTIFICATIONS, falls through to the dashboard.
    PushRoute.TASKS -> ParentScreen.TASKS
    PushRoute.REWARDS -> ParentScreen.REWARDS
    else -> ParentScreen.DASHBOARD
}

/** The child screen a notification asks for. */
internal fun childScreenOf(route: PushRoute): ChildScreen = when (route) {
    // The when has no else branch, so a new PushRoute value will not compile until it is mapped to
    // a child screen here.
    PushRoute.CHESTS, PushRoute.REWARDS -> ChildScreen.SHOP
    PushRoute.COLLECTION, PushRoute.ACHIEVEMENTS -> ChildScreen.COLLECTION
    PushRoute.PROGRESS -> ChildScreen.PROFILE
    PushRoute.NOTIFICATIONS -> ChildScreen.NOTIFICATIONS
    // Task and withdrawal notifications have no child screen of their own and land on home.
    PushRoute.HOME, PushRoute.TASKS, PushRoute.WITHDRAWALS -> ChildScreen.HOME
}

/** The child screen behind a navigation id ("shop-rewards" is the shop, and so on). */
private fun childScreenOf(id: String): ChildScreen? =
    ChildScreen.entries.firstOrNull { it.name.equals(id.substringBefore('-'), ignoreCase = true) }

/**
 * The signed-in workspace: the parent's screens or the child's, by the session's role, opened on
 * the screen [pushRoute] asks for. Server actions go through the callbacks (the child's through
 * [actions] and the child screens' handlers); each reloads the workspace after success.
 */
@Composable
fun PrototypeWorkspace(
    pushRoute: PushRoute,
    onLogout: () -> Unit,
    inbox: NotificationPage,
    loadInbox: (String) -> Unit,
    onMarkNotificationRead: (String) -> Unit,
    onMarkAllNotificationsRead: () -> Unit,
    foregroundNotification: String,
    routingCard: NotificationRouting,
    onRoutingChange: (NotificationRouting) -> Unit,
    identity: Identity,
    workspace: WorkspaceData?,
    workspaceError: String?,
    onCreateInvite: (String) -> Unit,
    generatedInvite: Invite?,
    onResumeGeneratedInvite: () -> Unit,
    onDismissGeneratedInvite: () -> Unit,
    onCreateTask: (TaskDraftRequest) -> Unit,
    onAcceptTask: (String) -> Unit,
    onSubmitTask: (String) -> Unit,
    onApproveTask: (String) -> Unit,
    onReviseTask: (String, String) -> Unit,
    onDeclineTask: (String) -> Unit,
    onCancelTask: (String) -> Unit,
    onExtendTask: (String) -> Unit,
    onRequestWithdrawal: (Long) -> Unit,
    onRepairStreak: (String) -> Unit,
    onSetLook: (RemoteLook) -> Unit,
    onOpenChest: (String, (Chest) -> Unit) -> Unit,
    onBuyChest: () -> Unit,
    onClaimReward: (String) -> Unit,
    onBuyCosmetic: (String) -> Unit,
    onSaveReward: (String, RewardDraft) -> Unit,
    onDecideReward: (String, Boolean, String) -> Unit,
    onSetLibraryEnabled: (Boolean) -> Unit,
    onUploadRewardPhoto: (String, String, Long, () -> InputStream) -> Unit,
    onRequestLibraryQuest: (String) -> Unit,
    onCompleteWithdrawal: (String) -> Unit,
    onRejectWithdrawal: (String, String) -> Unit,
    loadFamilySettings: ((Result<FamilySettings>) -> Unit) -> Unit,
    updateFamilySettings: (FamilySettings, (Result<FamilySettings>) -> Unit) -> Unit,
    onSendGift: (String, String, String) -> Unit,
    loadStarterPack: ((Result<List<LibraryQuest>>) -> Unit) -> Unit,
    onEnableStarterPack: (List<String>, String) -> Unit,
    mediaQueue: MediaQueueActions,
    onSubmitTaskWithMedia: (String, String, List<String>) -> Unit,
    loadTaskMedia: (String, (Result<List<RemoteMedia>>) -> Unit) -> Unit,
    onDeleteChild: (String, (Result<Unit>) -> Unit) -> Unit,
    onDeleteFamily: (String, (Result<Unit>) -> Unit) -> Unit,
    actions: AuthActions = AuthActions(),
    onWorkspace: (WorkspaceData) -> Unit = {},
    onError: (String) -> Unit = {},
) {
    // The Column holds the notification line, the error line and a weighted Box. The Box takes
    // whatever height the two optional lines leave.
    Column(Modifier.fillMaxSize().testTag("workspace")) {
        // The island line of the notification shown right now, over either side's screens.
        if (foregroundNotification.isNotBlank()) {
            Text(foregroundNotification, Modifier.padding(8.dp).testTag("island"), style = MaterialTheme.typography.labelLarge)
        }
        if (workspaceError != null) {
            Text(workspaceError, Modifier.padding(8.dp).testTag("workspace-error"), color = MaterialTheme.colorScheme.error)
        }
        Box(Modifier.weight(1f)) {
            // The role is compared as a plain string. Any role other than "parent" takes the child
            // path.
            if (identity.role == "parent") {
                // The parent side opens even while workspace is null. Its screens read the lists
                // with orEmpty.
                ParentWorkspace(
                    pushRoute, onLogout, identity, workspace, workspaceError, onCreateInvite, generatedInvite,
                    onResumeGeneratedInvite, onDismissGeneratedInvite, onCreateTask, onApproveTask, onReviseTask,
                    onCancelTask, onExtendTask, onCompleteWithdrawal, onRejectWithdrawal, onSaveReward, onDecideReward,
                    onUploadRewardPhoto, onSetLibraryEnabled, loadFamilySettings, updateFamilySettings, onSendGift,
                    loadStarterPack, onEnableStarterPack, loadTaskMedia, onDeleteChild, onDeleteFamily, routingCard,
                    onRoutingChange,
                )
            } else if (workspace == null) {
                // A child has nothing to show without a workspace. This line shows the error when
                // there is one, otherwise the loading text.
                Text(workspaceError ?: "Загружаем…", Modifier.padding(24.dp).testTag("workspace-loading"))
            } else {
                ChildWorkspace(
                    pushRoute, identity, workspace, inbox, loadInbox, onMarkNotificationRead, onMarkAllNotificationsRead,
                    routingCard, onRoutingChange, onRequestWithdrawal, mediaQueue, actions, onWorkspace, onError,
                    onLogout, onSubmitTaskWithMedia, foregroundNotification,
                )
            }
        }
    }
}

@Composable
private fun ChildWorkspace(
    pushRoute: PushRoute,
    identity: Identity,
    workspace: WorkspaceData,
    inbox: NotificationPage,
    loadInbox: (String) -> Unit,
    onMarkNotificationRead: (String) -> Unit,
    onMarkAllNotificationsRead: () -> Unit,
    routing: NotificationRouting,
    onRoutingChange: (NotificationRouting) -> Unit,
    onRequestWithdrawal: (Long) -> Unit,
    mediaQueue: MediaQueueActions,
    actions: AuthActions,
    onWorkspace: (WorkspaceData) -> Unit,
    onError: (String) -> Unit,
    onLogout: () -> Unit,
    onSubmitTaskWithMedia: (String, String, List<String>) -> Unit,
    highlight: String,
) {
    // The screen is seeded from the push route on the first composition. After that, the top bar,
    // navigation ids and notification taps move it.
    var screen by remember { mutableStateOf(childScreenOf(pushRoute)) }
    // A later notification tap moves the child to its screen.
    LaunchedEffect(pushRoute) { screen = childScreenOf(pushRoute) }
    // These hold which overlay is open: the info sheet's action, the chest just won, and whether
    // the withdrawal dialog shows.
    var info by remember { mutableStateOf<ChildAction.OpenInfo?>(null) }
    var chest by remember { mutableStateOf<Chest?>(null) }
    var withdrawal by remember { mutableStateOf(false) }
    // The state is keyed on workspace.collection, so a reloaded collection throws away local
    // wardrobe edits and rebuilds them from the server's data.
    var wardrobe by remember(workspace.collection) { mutableStateOf(wardrobeState(workspace.collection)) }
    // The tab a navigation id names after its screen ("shop-rewards": REWARDS); blank is the first.
    var tab by remember { mutableStateOf("") }
    // An id whose prefix names no ChildScreen changes nothing, not even the tab. "shop-rewards"
    // gives SHOP with tab "REWARDS". "history" gives HISTORY with tab "", because substringAfter
    // returns the "" fallback when there is no dash.
    val navigate: (String) -> Unit = { id -> childScreenOf(id)?.let { screen = it; tab = id.substringAfter('-', "").uppercase() } }
    // The id of the quest whose hand-in dialog is open. The dialog shows only while that task is
    // ACCEPTED or REVISION_REQUESTED.
    var quest by remember { mutableStateOf<String?>(null) }
    val name = identity.user.name
    // The home model is rebuilt from the workspace on every recomposition. The top bar and the
    // home screen both read it.
    val home = childHomeModel(workspace, name, identity.user.id)
    // Actions go to handleChildAction first. Its trailing lambda receives the UI-only actions it
    // passes back, and those only change local state here.
    val onAction: (ChildAction) -> Unit = { action ->
        // Signing out goes through the host, which also resets the sign-in flow.
        if (action == ChildAction.Logout) onLogout()
        else handleChildAction(action, actions, mediaQueue, workspace, onWorkspace, onError, onChest = { chest = it }) { shown ->
            when (shown) {
                // A chip in an info sheet closes the sheet as it routes.
                is ChildAction.Navigate -> { info = null; navigate(shown.id) }
                is ChildAction.OpenInfo -> info = shown
                ChildAction.CloseInfo -> info = null
                // The wardrobe has no navigation id. It opens only through this action, and its
                // handler's final callback sends the child back home.
                ChildAction.OpenWardrobe -> screen = ChildScreen.WARDROBE
                ChildAction.RequestWithdrawal -> withdrawal = true
                is ChildAction.OpenQuest -> quest = shown.id
                else -> Unit
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        ChildTopBar(
            home.coins, home.level, home.avatar, onProfile = { screen = ChildScreen.PROFILE }, unread = inbox.unread,
            onNotifications = { screen = ChildScreen.NOTIFICATIONS }, highlight = highlight,
            onInfo = { info = ChildAction.OpenInfo(it) },
        )
        // The Box is weighted, so the current screen fills the height left under the top bar.
        Box(Modifier.weight(1f)) {
            when (screen) {
                ChildScreen.HOME -> ChildHomeScreen(home, onAction)
                // The shop and the collection open on the tab the last navigate set. Moving to a
                // screen any other way leaves tab as it was.
                ChildScreen.SHOP -> ShopScreen(shopModel(workspace), onAction, initialTab = tab)
                ChildScreen.COLLECTION -> CollectionScreen(collectionModel(workspace), onAction, initialTab = tab)
                ChildScreen.HISTORY -> HistoryScreen(historyModel(workspace), onAction)
                ChildScreen.PROFILE -> ProfileScreen(childProfileModel(workspace, name), onAction)
                ChildScreen.WARDROBE -> WardrobeScreen(wardrobe, { action ->
                    handleWardrobeAction(action, wardrobe, actions, workspace.collection, { wardrobe = it }, onWorkspace, onError) {
                        screen = ChildScreen.HOME
                    }
                })
                // Each time this branch enters composition, the effect reloads the inbox's first
                // page with an empty cursor. Leaving the screen and coming back refreshes it.
                ChildScreen.NOTIFICATIONS -> {
                    LaunchedEffect(Unit) { loadInbox("") }
                    // Opening a row first marks it read, then routes through notificationRoute,
                    // the same mapping a push tap uses. Load-more passes nextBefore as the cursor,
                    // and a blank cursor hides it.
                    NotificationCenterScreen(
                        items = inbox.items,
                        unread = inbox.unread,
                        onOpen = { item ->
                            onMarkNotificationRead(item.id)
                            screen = childScreenOf(notificationRoute(item.kind, item.payload, item.taskId, item.withdrawalId))
                        },
                        onReadAll = onMarkAllNotificationsRead,
                        onLoadMore = { loadInbox(inbox.nextBefore) },
                        hasMore = inbox.nextBefore.isNotBlank(),
                        onNavigate = navigate,
                        onSettings = { screen = ChildScreen.NOTIFICATION_ROUTING },
                    )
                }
                // Back from routing settings returns to the notification center.
                ChildScreen.NOTIFICATION_ROUTING ->
                    NotificationRoutingScreen(routing, onRoutingChange, { screen = ChildScreen.NOTIFICATIONS }, onNavigate = navigate)
            }
        }
    }
    // A taken quest, or one sent back, is handed in from its card.
    workspace.tasks.firstOrNull { it.id == quest && (it.status == "ACCEPTED" || it.status == "REVISION_REQUESTED") }?.let { task ->
        SubmitTaskDialog(
            task, { id, comment -> quest = null; submitQuest(id, comment, actions, mediaQueue, onWorkspace, onError) }, { quest = null },
            mediaQueue, { id, comment, ids -> quest = null; onSubmitTaskWithMedia(id, comment, ids) },
        )
    }
    // The sheet's model is built from the open action and the current workspace. Both its close
    // button and a Navigate chip clear info.
    info?.let { open -> InfoSheet(infoSheetModel(open, workspace, name), onAction, { info = null }) }
    // Equipping the prize does not clear chest; only the reveal's close callback does.
    chest?.let { won ->
        ChestPrizeReveal(won, workspace.collection, { equipChestPrize(won, actions, workspace, onWorkspace, onError) }, { chest = null })
    }
    if (withdrawal) {
        // The amount is remembered inside the if, so it leaves composition when the dialog closes,
        // and every opening starts empty.
        var amount by remember { mutableStateOf("") }
        // "15" sends 1500. Text that is not a positive whole number, such as "0", "-2" or "12.5",
        // sends nothing, and the dialog still closes.
        AlertDialog(
            onDismissRequest = { withdrawal = false },
            confirmButton = {
                TextButton(onClick = {
                    // The amount is typed in roubles and sent in kopecks.
                    amount.trim().toLongOrNull()?.takeIf { it > 0 }?.let { onRequestWithdrawal(it * 100) }
                    withdrawal = false
                }, content = Texts.withdrawalConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { withdrawal = false }, content = Texts.withdrawalDismissLabel) },
            title = Texts.withdrawalTitle,
            text = { OutlinedTextField(amount, { amount = it }, label = Texts.withdrawalAmountLabel, singleLine = true) },
        )
    }
}

@Composable
private fun ParentWorkspace(
    pushRoute: PushRoute,
    onLogout: () -> Unit,
    identity: Identity,
    workspace: WorkspaceData?,
    workspaceError: String?,
    onCreateInvite: (String) -> Unit,
    generatedInvite: Invite?,
    onResumeGeneratedInvite: () -> Unit,
    onDismissGeneratedInvite: () -> Unit,
    onCreateTask: (TaskDraftRequest) -> Unit,
    onApproveTask: (String) -> Unit,
    onReviseTask: (String, String) -> Unit,
    onCancelTask: (String) -> Unit,
    onExtendTask: (String) -> Unit,
    onCompleteWithdrawal: (String) -> Unit,
    onRejectWithdrawal: (String, String) -> Unit,
    onSaveReward: (String, RewardDraft) -> Unit,
    onDecideReward: (String, Boolean, String) -> Unit,
    onUploadRewardPhoto: (String, String, Long, () -> InputStream) -> Unit,
    onSetLibraryEnabled: (Boolean) -> Unit,
    loadFamilySettings: ((Result<FamilySettings>) -> Unit) -> Unit,
    updateFamilySettings: (FamilySettings, (Result<FamilySettings>) -> Unit) -> Unit,
    onSendGift: (String, String, String) -> Unit,
    loadStarterPack: ((Result<List<LibraryQuest>>) -> Unit) -> Unit,
    onEnableStarterPack: (List<String>, String) -> Unit,
    loadTaskMedia: (String, (Result<List<RemoteMedia>>) -> Unit) -> Unit,
    onDeleteChild: (String, (Result<Unit>) -> Unit) -> Unit,
    onDeleteFamily: (String, (Result<Unit>) -> Unit) -> Unit,
    routing: NotificationRouting,
    onRoutingChange: (NotificationRouting) -> Unit,
) {
    // The same route seeding and route following as on the child side, mapped through
    // parentScreenOf.
    var screen by remember { mutableStateOf(parentScreenOf(pushRoute)) }
    LaunchedEffect(pushRoute) { screen = parentScreenOf(pushRoute) }
    // The ids behind the review dialog, the revise comment dialog and the withdrawal rejection
    // dialog. Each dialog shows while its id is set.
    var review by remember { mutableStateOf<String?>(null) }
    var revise by remember { mutableStateOf<String?>(null) }
    var reject by remember { mutableStateOf<String?>(null) }
    // Names the open header dialog: "invite", "starter" or "gift". "" means none, and the when
    // below matches nothing for it.
    var dialog by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    // Stays null until loadFamilySettings answers with success. Until then the settings screen
    // shows defaults built from the device's zone.
    var settings by remember { mutableStateOf<FamilySettings?>(null) }
    var settingsError by remember { mutableStateOf<String?>(null) }
    // Both lists fall back to empty while the workspace is null, so every screen can render before
    // the first load.
    val tasks = workspace?.tasks.orEmpty()
    val children = workspace?.children.orEmpty()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(identity.family.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { dialog = "invite" }, content = Texts.inviteButtonLabel)
            Box {
                IconButton(onClick = { menu = true }, content = Texts.menuIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each menu item collapses the menu before it acts, so the dropdown never
                    // stays open over a dialog or a new screen.
                    DropdownMenuItem(text = Texts.rewardsMenuItem, onClick = { menu = false; screen = ParentScreen.REWARDS })
                    DropdownMenuItem(text = Texts.starterPackMenuItem, onClick = { menu = false; dialog = "starter" })
                    DropdownMenuItem(text = Texts.giftMenuItem, onClick = { menu = false; dialog = "gift" })
                    DropdownMenuItem(text = Texts.logoutMenuItem, onClick = { menu = false; onLogout() })
                }
            }
        }
        Box(Modifier.weight(1f)) {
            when (screen) {
                // The dashboard model is rebuilt with the current Instant on every recomposition,
                // so any time-based figures follow the clock only as often as the screen
                // recomposes.
                ParentScreen.DASHBOARD -> ParentDashboardScreen(
                    dashboardModel(workspace, ::roubles, Instant.now()),
                    onCreateTask = { screen = ParentScreen.WIZARD },
                    onReview = { review = it },
                    onRevise = { revise = it },
                    onCompleteWithdrawal = onCompleteWithdrawal,
                    onRejectWithdrawal = { reject = it },
                )
                // The tasks screen's revise goes through the same comment dialog as the
                // dashboard's. Cancel, extend and approve go straight to the callbacks.
                ParentScreen.TASKS -> ParentTasksScreen(
                    tasks, { screen = ParentScreen.DASHBOARD }, { screen = ParentScreen.WIZARD },
                    onCancelTask, onExtendTask, { revise = it }, onApproveTask,
                )
                // Each opening starts a blank draft (for the only child, when there is one); a draft that
                // publishes clean is sent and closes the wizard, as Cancel does.
                ParentScreen.WIZARD -> TaskWizard(children, { onCreateTask(it); screen = ParentScreen.DASHBOARD }, {
                    screen = ParentScreen.DASHBOARD
                })
                // A failed load is ignored here and leaves the defaults. A failed save shows its
                // message through settingsError, and a successful save clears it and shows the
                // server's copy.
                ParentScreen.SETTINGS -> {
                    // The effect is keyed on Unit inside this branch, so settings reload every
                    // time the screen is entered.
                    LaunchedEffect(Unit) { loadFamilySettings { result -> result.onSuccess { settings = it } } }
                    NotificationSettingsScreen(
                        settings = settings ?: FamilySettings(ZoneId.systemDefault().id, 22 * 60, 7 * 60),
                        deviceTimezone = ZoneId.systemDefault().id,
                        onSave = { next ->
                            updateFamilySettings(next) { result ->
                                result.onSuccess { settings = it; settingsError = null }.onFailure { settingsError = it.message }
                            }
                        },
                        onBack = { screen = ParentScreen.DASHBOARD },
                        onManageFamily = { screen = ParentScreen.FAMILY },
                        error = settingsError,
                        deliverySection = Texts.deliveryReportSection,
                        routing = routing,
                        onRoutingChange = onRoutingChange,
                        libraryEnabled = workspace?.library.orEmpty().isNotEmpty(),
                        onLibraryEnabledChange = onSetLibraryEnabled,
                    )
                }
                // The workspace error doubles as the rewards screen's error text; a null error
                // becomes "".
                ParentScreen.REWARDS -> RewardsScreen(
                    RewardsModel(workspace?.rewards.orEmpty(), workspace?.redemptions.orEmpty(), workspaceError.orEmpty()),
                    { screen = ParentScreen.DASHBOARD }, onSaveReward, onDecideReward,
                    onUploadRewardPhoto = onUploadRewardPhoto,
                )
                // The results of both deletions are dropped. The screen shows only workspaceError.
                ParentScreen.FAMILY -> FamilyManagementScreen(
                    identity.family.name, manageableChildren(workspace),
                    onDeleteChild = { id -> onDeleteChild(id) { } },
                    onDeleteFamily = { confirmation -> onDeleteFamily(confirmation) { } },
                    onBack = { screen = ParentScreen.SETTINGS },
                    error = workspaceError,
                )
            }
        }
        // The wizard covers the navigation bar. Its publish and cancel both return to the
        // dashboard, which brings the bar back.
        if (screen != ParentScreen.WIZARD) {
            // Each id is an enum name taken from parentNavigation, so valueOf finds it. An id that
            // is not a ParentScreen name would throw.
            FloatingNavigation(parentNavigation, screen.name, { id -> screen = ParentScreen.valueOf(id) })
        }
    }
    // The dialog shows only while the id is still among the loaded tasks. Sending a task back
    // closes this dialog and opens the revise comment dialog.
    review?.let { id ->
        tasks.firstOrNull { it.id == id }?.let { task ->
            ReviewDialog(task, loadTaskMedia, { onApproveTask(it); review = null }, { revise = it; review = null }, { review = null })
        }
    }
    // CommentDialog calls onSend and then onClose, so revise and reject clear right after their
    // callback runs.
    revise?.let { id -> CommentDialog(Texts.reviseTitle, Texts.reviseCommentLabel, { onReviseTask(id, it) }, { revise = null }) }
    reject?.let { id -> CommentDialog(Texts.rejectWithdrawalTitle, Texts.rejectWithdrawalReasonLabel, { onRejectWithdrawal(id, it) }, { reject = null }) }
    // Whom a gift or the starter pack is for: the only child from the start, else the one picked in the dialog.
    var recipient by remember(dialog) {
        // The value is remembered per dialog key, so it resets whenever a dialog opens or closes.
        // With one child it is that child's id; with several it is "" until the picker chooses.
        // With no children it falls back to the first task's childId, or "".
        mutableStateOf(if (children.isEmpty()) tasks.firstOrNull()?.childId.orEmpty() else children.singleOrNull()?.id.orEmpty())
    }
    val picker: @Composable () -> Unit = { ChildPicker(children, recipient) { recipient = it } }
    // The gift and starter dialogs stay unready while recipient is empty.
    when (dialog) {
        "invite" -> if (generatedInvite == null) {
            // The dialog stays open after sending: the code replaces it once it arrives.
            TextDialog(Texts.inviteTitle, Texts.inviteChildNameLabel, { onCreateInvite(it) }, { dialog = "" }, closeOnSend = false)
        } else {
            // Once the invite code arrives, this dialog replaces the name dialog. Confirm resumes
            // the generated invite and dismiss drops it; both clear dialog.
            AlertDialog(
                onDismissRequest = { onDismissGeneratedInvite(); dialog = "" },
                confirmButton = { TextButton(onClick = { onResumeGeneratedInvite(); dialog = "" }, content = Texts.inviteCodeConfirmLabel) },
                dismissButton = { TextButton(onClick = { onDismissGeneratedInvite(); dialog = "" }, content = Texts.inviteCodeDismissLabel) },
                title = Texts.inviteCodeTitle,
                text = { Text(generatedInvite.code, Modifier.testTag("invite-code")) },
            )
        }
        // The surprise is a chest for the child; the text is the note that comes with it.
        "gift" -> TextDialog(
            Texts.giftTitle, Texts.giftNoteLabel, { onSendGift(recipient, "COMMON", it) }, { dialog = "" },
            ready = recipient.isNotEmpty(), picker = picker,
        )
        "starter" -> StarterPackDialog(loadStarterPack, { ids -> onEnableStarterPack(ids, recipient) }, { dialog = "" }, recipient.isNotEmpty(), picker)
    }
}

/** A dialog asking for one required line of text; [onSend] gets it trimmed. */
@Composable
private fun CommentDialog(
    title: @Composable () -> Unit,
    label: @Composable () -> Unit,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The text is remembered in this dialog's own composition, so every opening starts blank.
    // Confirm is disabled while it is blank.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onSend(text.trim()); onClose() }, enabled = text.isNotBlank(), content = Texts.commentDialogConfirmLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = Texts.commentDialogDismissLabel) },
        title = title,
        text = { OutlinedTextField(text, { text = it }, label = label) },
    )
}

/** Like [CommentDialog], for a name or a short note; with a [picker], sent once [ready]. */
@Composable
private fun TextDialog(
    title: @Composable () -> Unit,
    label: @Composable () -> Unit,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
    closeOnSend: Boolean = true,
    ready: Boolean = true,
    picker: (@Composable () -> Unit)? = null,
) {
    // closeOnSend false leaves the dialog open after sending. Confirm also needs ready, for
    // example a chosen recipient.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onSend(text.trim()); if (closeOnSend) onClose() }, enabled = text.isNotBlank() && ready, content = Texts.textDialogConfirmLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = Texts.textDialogDismissLabel) },
        title = title,
        text = {
            Column {
                // The picker, when given, sits above the text field. Changing its selection
                // recomposes the caller, which updates ready.
                picker?.invoke()
                OutlinedTextField(text, { text = it }, label = label, singleLine = true)
            }
        },
    )
}

/** The library's starter quests to switch on for the child [picker] chooses, once [ready]. */
@Composable
private fun StarterPackDialog(
    loadStarterPack: ((Result<List<LibraryQuest>>) -> Unit) -> Unit,
    onEnable: (List<String>) -> Unit,
    onClose: () -> Unit,
    ready: Boolean,
    picker: @Composable () -> Unit,
) {
    // Until the load succeeds, the list is empty and nothing is chosen, so confirm stays disabled.
    // A failed load leaves it that way.
    var quests by remember { mutableStateOf<List<LibraryQuest>>(emptyList()) }
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    // The effect is keyed on the loader, so it runs once per opening unless a different loader is
    // passed. On success, every quest starts checked.
    LaunchedEffect(loadStarterPack) {
        loadStarterPack { result -> result.onSuccess { quests = it; chosen = it.map(LibraryQuest::id).toSet() } }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onEnable(chosen.toList()); onClose() }, enabled = chosen.isNotEmpty() && ready, content = Texts.starterPackConfirmLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = Texts.starterPackDismissLabel) },
        title = Texts.starterPackTitle,
        text = {
            Column {
                picker()
                quests.forEach { quest ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking adds the quest id to the set and unticking removes it. Unticking
                        // every quest disables confirm.
                        Checkbox(quest.id in chosen, { on -> chosen = if (on) chosen + quest.id else chosen - quest.id })
                        Text(quest.title)
                    }
                }
            }
        },
    )
}
