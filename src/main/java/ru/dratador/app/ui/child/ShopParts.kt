package ru.dratador.app.ui.child

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import ru.dratador.app.ui.design.QuestIcons

/** Значок сундука без цвета редкости; [name] читается вслух. */
@Composable
fun NeutralChestMark(name: String, modifier: Modifier = Modifier) {
    // The neutral tint keeps the mark from revealing rarity, while contentDescription still lets
    // screen readers announce the name.
    Icon(
        painterResource(QuestIcons.chest),
        contentDescription = name,
        modifier = modifier,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Значок вида награды — тот, что выбрал родитель; без него строка пуста. */
fun typeMark(icon: String): String = icon

/** Цена обмена: «40 кристаллов». */
fun redemptionCost(crystals: Int): String = "$crystals кристаллов"
