package ru.dratador.app.ui.parent

/** A submitted quest waiting for the parent's review; childName is empty when there is one child. */
data class ReviewItem(
    val id: String,
    val title: String,
    val submittedAgo: String,
    val proof: String,
    val childName: String = "",
)
