/*
 * Immutable task record for a child, with reward, requirements, status and submission details as
 * plain values.
 */
package ru.dratador.app.auth

data class RemoteTask(
    val id: String,
    val childId: String,
    val title: String,
    val description: String,
    val rewardKopecks: Long,
    val xp: Int,
    val difficulty: String,
    val category: String = "HOME",
    val origin: String = "PARENT",
    val deadlineAt: String?,
    val status: String,
    val statusComment: String,
    val requireComment: Boolean = false,
    val requirePhoto: Boolean = false,
    val requireVideo: Boolean = false,
    val submissionComment: String = "",
    val approvedAt: String = "",
    val childName: String = "",
    val submittedAt: String = ""
)
