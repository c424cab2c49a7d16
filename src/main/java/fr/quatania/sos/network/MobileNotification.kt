package fr.quatania.sos.network

/**
 * A message from the centre shown in the notification centre; readAt is null while unread.
 */
data class MobileNotification(
    val id: String,
    val title: String,
    val message: String,
    val level: String,
    val createdBy: String?,
    val createdAt: String,
    val readAt: String?,
)
