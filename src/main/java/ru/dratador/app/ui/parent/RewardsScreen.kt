/*
 * Shows a family's pending redemptions and its rewards in one lazy list, with dialogs on top of
 * it. Two nullable state holders open the dialogs: rejecting holds the redemption whose reason is
 * being asked for, and editing holds the reward being edited. Each dialog clears its holder when
 * it decides or is dismissed. RewardEditor turns its text fields into a RewardDraft for
 * onSaveReward. For a reward that already has an id, it also lets the parent pick a photo, which
 * goes to onUploadRewardPhoto with its type, its size and a way to open it.
 */
package ru.dratador.app.ui.parent

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.io.InputStream

import ru.dratador.app.auth.FamilyReward
import ru.dratador.app.auth.RewardDraft
import ru.dratador.app.auth.RewardRedemption
import ru.dratador.app.ui.design.GlassSurface
import ru.dratador.app.ui.design.QuestDialog
import ru.dratador.app.ui.design.QuestTokens

/**
 * Shorthand for the singleton holding this screen's labels, section titles and button contents.
 */
private val texts = RewardsScreenSingletons

/**
 * The family's rewards: redemptions waiting to be handed out (fulfil, or reject with a reason),
 * then the rewards children can exchange crystals for, each editable, and a new one. A blank id
 * in [onSaveReward] creates the reward. A photo is picked for a saved reward and handed to
 * [onUploadRewardPhoto] as (reward id, content type, size, stream opener).
 */
@Composable
fun RewardsScreen(
    model: RewardsModel,
    onBack: () -> Unit,
    onSaveReward: (String, RewardDraft) -> Unit,
    onDecideReward: (String, Boolean, String) -> Unit,
    modifier: Modifier = Modifier,
    onUploadRewardPhoto: (String, String, Long, () -> InputStream) -> Unit = { _, _, _, _ -> },
) {
    // The reward being edited: null when the editor is closed, a blank id for a new reward.
    var editing by remember { mutableStateOf<FamilyReward?>(null) }
    // The redemption whose rejection reason is being asked for; null closes the dialog.
    var rejecting by remember { mutableStateOf<RewardRedemption?>(null) }
    // Only redemptions with status REQUESTED are listed; any other status is hidden here.
    val pending = model.redemptions.filter { it.status == "REQUESTED" }
    LazyColumn(
        modifier.fillMaxSize().testTag("rewards"),
        contentPadding = PaddingValues(QuestTokens.space4),
        verticalArrangement = Arrangement.spacedBy(QuestTokens.space3),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space2)) {
                TextButton(onClick = onBack, Modifier.defaultMinSize(minHeight = 48.dp), content = texts.backLabel)
                // The model's error shows under the back button only when it is non-empty.
                if (model.error.isNotEmpty()) Text(model.error, color = MaterialTheme.colorScheme.error)
            }
        }
        // The pending heading appears only when something is pending, whereas the rewards heading
        // below always appears.
        if (pending.isNotEmpty()) item(content = texts.pendingTitle)
        items(pending, key = { it.id }) { redemption ->
            Entry(
                redemption.title,
                listOf(redemption.childName, "${redemption.priceCrystals} кристаллов"),
                "redemption:${redemption.id}",
            ) {
                // Fulfilling sends approved as true with an empty reason.
                Button(onClick = { onDecideReward(redemption.id, true, "") }, Modifier.defaultMinSize(minHeight = 48.dp),
                    content = texts.fulfilLabel)
                // Rejecting does not decide yet; it opens the reason dialog for this redemption.
                TextButton(onClick = { rejecting = redemption }, Modifier.defaultMinSize(minHeight = 48.dp),
                    content = texts.rejectLabel)
            }
        }
        item(content = texts.rewardsTitle)
        // A null stock gives an empty line that Entry drops, while a stock of 3 shows "Осталось:
        // 3".
        items(model.rewards, key = { it.id }) { reward ->
            Entry(
                reward.title,
                listOf(reward.description, "${reward.priceCrystals} кристаллов", reward.stock?.let { "Осталось: $it" }.orEmpty()),
                "reward:${reward.id}",
            ) {
                OutlinedButton(onClick = { editing = reward }, Modifier.defaultMinSize(minHeight = 48.dp),
                    content = texts.editLabel)
            }
        }
        // Opens the editor on an empty reward with a blank id, which marks it as new.
        item {
            Button(
                onClick = { editing = FamilyReward(id = "", title = "") },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
                content = texts.addRewardLabel,
            )
        }
    }
    // Rejection passes false with the trimmed reason, then clears rejecting to close the dialog.
    // Dismissing closes it without calling onDecideReward.
    rejecting?.let { redemption ->
        RejectDialog(
            onReject = { reason ->
                onDecideReward(redemption.id, false, reason)
                rejecting = null
            },
            onDismiss = { rejecting = null },
        )
    }
    // onSaveReward gets the edited reward's own id, which is blank for a new one, before the
    // editor closes.
    editing?.let { reward ->
        RewardEditor(
            reward,
            onSave = { draft ->
                onSaveReward(reward.id, draft)
                editing = null
            },
            onDismiss = { editing = null },
            onUploadRewardPhoto = onUploadRewardPhoto,
        )
    }
}

@Composable
private fun Entry(title: String, lines: List<String>, tag: String, actions: @Composable () -> Unit) {
    // Here actions is required, so every entry draws a button row.
    GlassSurface(Modifier.fillMaxWidth().testTag(tag)) {
        Column(verticalArrangement = Arrangement.spacedBy(QuestTokens.space1)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            lines.filter(String::isNotBlank).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(QuestTokens.space2)) { actions() }
        }
    }
}

@Composable
private fun RejectDialog(onReject: (String) -> Unit, onDismiss: () -> Unit) {
    // The reason lives only while the dialog is shown, so each opening starts with an empty
    // reason; an empty reason is still accepted.
    var reason by remember { mutableStateOf("") }
    QuestDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(onClick = { onReject(reason.trim()) }, content = texts.confirmRejectLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = texts.cancelRejectLabel)
        },
        title = texts.rejectDialogTitle,
        text = {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                modifier = Modifier.fillMaxWidth().testTag("reject-reason"),
                label = texts.reasonLabel,
            )
        },
    )
}

/**
 * Edits [reward], or a new one when its id is blank. An empty count means no limit: for a saved
 * reward the limit is then cleared.
 */
@Composable
private fun RewardEditor(
    reward: FamilyReward,
    onSave: (RewardDraft) -> Unit,
    onDismiss: () -> Unit,
    onUploadRewardPhoto: (String, String, Long, () -> InputStream) -> Unit,
) {
    var title by remember { mutableStateOf(reward.title) }
    var description by remember { mutableStateOf(reward.description) }
    // A new reward starts with an empty price field, whatever priceCrystals holds; a saved one
    // priced at 50 crystals shows "50".
    var price by remember { mutableStateOf(reward.priceCrystals.takeIf { reward.id.isNotBlank() }?.toString().orEmpty()) }
    // A null stock, meaning no limit, starts as an empty field.
    var stock by remember { mutableStateOf(reward.stock?.toString().orEmpty()) }
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            val resolver = context.contentResolver
            // The size is the descriptor's length, or -1 when no descriptor opens; the length
            // itself can also be -1 when it is unknown.
            val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            // A missing MIME type is sent as "image/jpeg". The opener reads the uri afresh on each
            // call and throws if the resolver gives no stream.
            onUploadRewardPhoto(reward.id, resolver.getType(uri) ?: "image/jpeg", size) {
                requireNotNull(resolver.openInputStream(uri)) { "no photo at $uri" }
            }
        }
    }
    // Only digits reach the price and stock fields, so a blank or too-long price becomes 0 and a
    // blank or too-long stock becomes null. clearStock is set only when the stock field is blank
    // and the reward had a stock. For example, erasing a stock of 5 gives stock null and
    // clearStock true, while a new reward left blank sends false.
    QuestDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        RewardDraft(
                            title = title.trim(),
                            description = description.trim(),
                            priceCrystals = price.toIntOrNull() ?: 0,
                            stock = stock.toIntOrNull(),
                            clearStock = stock.isBlank() && reward.stock != null,
                        ),
                    )
                },
                content = texts.saveLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = texts.cancelEditLabel)
        },
        title = { Text(reward.title.ifBlank { "Новая награда" }) },
        text = {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("reward-title"),
                label = texts.titleLabel, singleLine = true)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth().testTag("reward-description"),
                label = texts.descriptionLabel)
            OutlinedTextField(price, { price = it.filter(Char::isDigit) }, Modifier.fillMaxWidth().testTag("reward-price"),
                label = texts.priceLabel, singleLine = true)
            OutlinedTextField(stock, { stock = it.filter(Char::isDigit) }, Modifier.fillMaxWidth().testTag("reward-stock"),
                label = texts.stockLabel, singleLine = true)
            // A photo belongs to a saved reward, so a new one gets it after saving.
            if (reward.id.isNotBlank()) {
                // Any image type may be picked; a cancelled pick returns null and uploads nothing.
                TextButton(onClick = { picker.launch("image/*") }) {
                    // The label depends on whether the reward already has an image address.
                    Text(if (reward.imageUrl.isBlank()) "Добавить фото" else "Заменить фото")
                }
            }
        },
    )
}
