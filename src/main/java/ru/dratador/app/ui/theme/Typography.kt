/*
 * Sets up the app's Material 3 type scale. Two font families each register four weights that all
 * point at one variable resource, and fifteen TextStyle slots draw on them. Display and headline
 * styles use Display, while title, body and label styles use Ui. DrataDorTheme passes
 * QuestTypography to MaterialTheme, so these styles reach composables through
 * MaterialTheme.typography.
 */
package ru.dratador.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.dratador.app.R

// Display: Unbounded. UI: Onest.
private val Display = FontFamily(
    Font(R.font.unbounded_variable, FontWeight.Normal),
    Font(R.font.unbounded_variable, FontWeight.Medium),
    Font(R.font.unbounded_variable, FontWeight.SemiBold),
    Font(R.font.unbounded_variable, FontWeight.Bold),
)

/**
 * Mirrors the Display weight list, so all styles in both families ask only for Normal, Medium,
 * SemiBold or Bold. A weight not listed here is resolved by Compose's font matching to one of
 * these four entries.
 */
private val Ui = FontFamily(
    Font(R.font.onest_variable, FontWeight.Normal),
    Font(R.font.onest_variable, FontWeight.Medium),
    Font(R.font.onest_variable, FontWeight.SemiBold),
    Font(R.font.onest_variable, FontWeight.Bold),
)

/**
 * Within each group, sizes step down from Large to Small, and every line height sits above its
 * font size, e.g. displayLarge is 42/48 (6sp of leading) and labelSmall is 11/15 (4sp). Each style
 * sets only family, weight, size and line height, so fields such as letter spacing keep the
 * Typography defaults.
 */
val QuestTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = Display, fontWeight = FontWeight.Bold,
        fontSize = 42.sp, lineHeight = 48.sp
    ),
    displayMedium = TextStyle(
        fontFamily = Display, fontWeight = FontWeight.Bold,
        fontSize = 34.sp, lineHeight = 40.sp
    ),
    displaySmall = TextStyle(
        fontFamily = Display, fontWeight = FontWeight.SemiBold,
        fontSize = 27.sp, lineHeight = 34.sp
    ),
    headlineLarge = TextStyle(
        fontFamily = Display, fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp, lineHeight = 30.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = Display, fontWeight = FontWeight.SemiBold,
        fontSize = 21.sp, lineHeight = 27.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = Display, fontWeight = FontWeight.Medium,
        fontSize = 18.sp, lineHeight = 24.sp
    ),
    titleLarge = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp, lineHeight = 23.sp
    ),
    titleMedium = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp, lineHeight = 21.sp
    ),
    titleSmall = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.Medium,
        fontSize = 13.sp, lineHeight = 19.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.Normal,
        fontSize = 14.sp, lineHeight = 20.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.Normal,
        fontSize = 13.sp, lineHeight = 18.sp
    ),
    bodySmall = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.Normal,
        fontSize = 12.sp, lineHeight = 17.sp
    ),
    labelLarge = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp, lineHeight = 18.sp
    ),
    labelMedium = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.Medium,
        fontSize = 12.sp, lineHeight = 16.sp
    ),
    labelSmall = TextStyle(
        fontFamily = Ui, fontWeight = FontWeight.Medium,
        fontSize = 11.sp, lineHeight = 15.sp
    ),
)
