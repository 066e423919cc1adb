package ru.dratador.app.push

/**
 * Log tag shared by the push code in this package; keep it stable so log filters on it keep
 * matching.
 */
private const val TAG = "QuestCardsPush"
