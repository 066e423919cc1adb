@file:JvmName("NotificationRoutingKt")

package ru.dratador.app.push

/**
 * Maps a raw kind string to its channel, then reads that channel's delivery.
 */
fun deliveryOf(routing: NotificationRouting, kind: String): NotificationDelivery = routing.of(channelOf(kind))
