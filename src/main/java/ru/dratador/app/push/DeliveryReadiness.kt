/*
 * Turns a DeliveryState snapshot into the user-facing push delivery checklist, where each item
 * carries a status, an explanation, an instruction and an optional settings shortcut.
 * deliveryChecks adds the items in a fixed order: four items about system permissions through the
 * private check helper, one item chosen by the push provider, then an optional vendor autostart
 * item. deliveryBlocks filters that list down to the items that currently stop delivery, and
 * deliveryFailureHint turns a push registration failure string into an extra sentence. Every
 * function is pure and builds a new list or item on each call, with no shared state.
 */
package ru.dratador.app.push

/** Пункт с текстом по статусу: при OK инструкция не показывается. */
private fun check(
    block: DeliveryBlock,
    title: String,
    status: DeliveryStatus,
    whenOk: String,
    whenNotOk: String,
    instruction: String = "",
    setting: DeliverySetting? = null,
): DeliveryCheck {
    // The explanation depends only on status, so an UNKNOWN status gets the whenNotOk text just as
    // BLOCKED does.
    val whatItDoes = if (status == DeliveryStatus.OK) whenOk else whenNotOk
    // Only OK hides the instruction; BLOCKED and UNKNOWN both keep it.
    val shownInstruction = if (status == DeliveryStatus.OK) "" else instruction
    // The arguments are passed by position, so they must stay in the order of the DeliveryCheck
    // constructor's parameters.
    return DeliveryCheck(block, title, whatItDoes, shownInstruction, status, setting)
}

/** Все пункты проверки доставки в порядке показа. */
internal fun deliveryChecks(state: DeliveryState): List<DeliveryCheck> {
    // The order of appends is the display order, and deliveryBlocks keeps the same order after
    // filtering.
    val items = mutableListOf<DeliveryCheck>()

    // BLOCKED exactly when app notifications are disabled.
    items += check(
        block = DeliveryBlock.NOTIFICATIONS_OFF,
        title = "Уведомления приложения",
        status = if (state.notificationsEnabled) DeliveryStatus.OK else DeliveryStatus.BLOCKED,
        whenOk = "Разрешены. Телефон покажет и новое задание, и проверку, и напоминание о сроке.",
        whenNotOk = "Выключены — Android гасит всё молча: ни новых заданий, ни проверок, ни " +
            "напоминаний о сроке телефон не покажет.",
        instruction = "Настройки → Приложения → КвестКарта → Уведомления → включить.",
        setting = DeliverySetting.APP_NOTIFICATIONS,
    )

    // The channel counts as OK only when app notifications are also on. For example,
    // notificationsEnabled=false with channelEnabled=true still gives BLOCKED here, so turning off
    // app notifications produces two BLOCKED items.
    items += check(
        block = DeliveryBlock.CHANNEL_OFF,
        title = "Канал «Напоминания о заданиях»",
        status = if (state.notificationsEnabled && state.channelEnabled) DeliveryStatus.OK
        else DeliveryStatus.BLOCKED,
        whenOk = "Включён. Именно по нему приходят задания и сроки.",
        whenNotOk = when {
            // The text points back to the app-level item instead of blaming the channel, which may
            // itself be enabled.
            !state.notificationsEnabled ->
                "Работать не может, пока выключены уведомления приложения — пункт выше."
            else -> "Выключен отдельно от приложения. Такое случается, когда одно уведомление " +
                "смахнули с «не показывать»: остальные разрешены, а наши — нет."
        },
        instruction =
        "Настройки → Приложения → КвестКарта → Уведомления → «Напоминания о заданиях».",
        setting = DeliverySetting.CHANNEL,
    )

    // The logic is inverted compared with the other items: a true flag here means BLOCKED.
    items += check(
        block = DeliveryBlock.BACKGROUND_RESTRICTED,
        title = "Работа в фоне",
        status = if (state.backgroundRestricted) DeliveryStatus.BLOCKED else DeliveryStatus.OK,
        whenOk = "Разрешена. Свёрнутое приложение продолжает проверять, не появилось ли новое.",
        whenNotOk = "Ограничена. Свёрнутое приложение не получит ни секунды процессора, и " +
            "проверка новых заданий не запустится вообще.",
        instruction = "Настройки → Приложения → КвестКарта → Батарея → снять «Ограничено».",
        setting = DeliverySetting.APP_DETAILS,
    )

    // BLOCKED whenever the app is not exempt from battery optimisation.
    items += check(
        block = DeliveryBlock.BATTERY_OPTIMISED,
        title = "Оптимизация батареи",
        status = if (state.ignoringBatteryOptimisations) DeliveryStatus.OK else DeliveryStatus.BLOCKED,
        whenOk = "Снята. Проверка идёт по расписанию, а не когда система найдёт время.",
        whenNotOk = "Включена. Android копит фоновую работу и отдаёт её пачкой раз в час-другой: " +
            "новое задание придёт, но с опозданием, а не когда его дали.",
        instruction =
        "Настройки → Приложения → КвестКарта → Батарея → «Без ограничений».",
        setting = DeliverySetting.BATTERY,
    )

    // Exactly one provider item is always added. NONE is built directly with status UNKNOWN, so
    // its instruction stays visible even though the user has nothing to fix.
    items += when (state.pushProvider) {
        // Ни сервисов Google, ни Huawei: мгновенной доставки нет, остаётся опрос сервера.
        PushProvider.NONE -> DeliveryCheck(
            block = DeliveryBlock.NO_PUSH_PROVIDER,
            title = "Мгновенная доставка",
            status = DeliveryStatus.UNKNOWN,
            consequence =
                "Недоступна: на телефоне нет ни сервисов Google, ни Huawei. Приложение спрашивает " +
                    "сервер само, но не чаще раза в четверть часа — поэтому два пункта выше здесь " +
                    "важнее обычного.",
            instruction = "Исправить нечем, и это не поломка. Оставьте фон и батарею без ограничений.",
            setting = null,
        )

        else -> {
            // A successful token means OK here, whatever pushTokenFailure contains.
            val ok = state.pushTokenObtained
            // Only HMS is labelled Huawei; any other non-NONE provider is labelled Google.
            val vendor = if (state.pushProvider == PushProvider.HMS) "Huawei" else "Google"
            // A blank failure adds nothing. Otherwise the raw failure string is quoted with a
            // trailing space, so the next sentence joins cleanly.
            val reason = if (state.pushTokenFailure.isBlank()) "" else
                "Ответ доставщика: «${state.pushTokenFailure}». "
            // An unknown or blank failure gives an empty hint, which the message below skips.
            val hint = deliveryFailureHint(state.pushTokenFailure)
            // The whenNotOk text is built even when ok is true, and check then discards it.
            check(
                block = DeliveryBlock.NO_PUSH_TOKEN,
                title = "Мгновенная доставка",
                status = if (ok) DeliveryStatus.OK else DeliveryStatus.BLOCKED,
                whenOk = "Работает: телефон зарегистрирован и получает события сразу.",
                whenNotOk =
                    "Телефон не получил адрес доставки, и сервер не знает, куда слать мгновенно. " +
                        "Регистрация уходит на серверы $vendor, и часть сетей их не пропускает. " +
                        reason + (if (hint.isNotBlank()) "$hint " else "") +
                        "Задания и проверки при этом доходят — их приносит проверка раз в четверть часа.",
                instruction = "Помогает перезаход в приложение при живом интернете. Если строка не " +
                    "меняется — мгновенной доставки на этой сети не будет, и держать надо два пункта " +
                    "выше: фон и батарею без ограничений.",
                setting = null,
            )
        }
    }

    // Автозапуск в оболочке производителя, если она известна.
    vendorAutostart(state.manufacturer)?.let { items += it }

    // The list always has five items, plus a sixth when the manufacturer is recognised.
    return items
}

/**
 * Подсказка по коду отказа сервиса доставки (часть строки до двоеточия).
 *
 * Пусто, если код не знаком.
 */
fun deliveryFailureHint(failure: String): String {
    // Only the part before the first colon is matched. For example, "SERVICE_NOT_AVAILABLE:
    // timeout" becomes "SERVICE_NOT_AVAILABLE". A string with no colon is used whole after
    // trimming.
    val code = failure.substringBefore(':').trim()
    // Matching is exact and case-sensitive. "6003" and "907135702" map to the same text, and any
    // unlisted code falls through to an empty string.
    return when (code) {
        "SERVICE_NOT_AVAILABLE" ->
            "Сеть не пропустила регистрацию к серверам доставки. На другой сети может пройти."

        "MISSING_INSTANCEID_SERVICE" ->
            "На телефоне нет сервисов, через которые идёт мгновенная доставка."

        "6003" ->
            "Отпечаток сертификата подписи не задан в AppGallery Connect или не совпадает с тем, " +
                "которым подписано приложение. Настраивается в консоли, обновлением не лечится."

        "907135702" ->
            "Отпечаток сертификата подписи не задан в AppGallery Connect или не совпадает с тем, " +
                "которым подписано приложение. Настраивается в консоли, обновлением не лечится."

        "907135000", "907135003" ->
            "Серверы Huawei не ответили. Обычно сеть; если повторяется на разных сетях — сторона " +
                "Huawei."

        "907122045" ->
            "На телефоне устаревший HMS Core — помогает обновление «Сервисов Huawei»."

        else -> ""
    }
}

/**
 * Только пункты со статусом BLOCKED.
 */
internal fun deliveryBlocks(state: DeliveryState): List<DeliveryCheck> =
    deliveryChecks(state).filter { it.status == DeliveryStatus.BLOCKED }

/**
 * Автозапуск в оболочке производителя.
 *
 * Проверить его нельзя, поэтому статус всегда UNKNOWN; для незнакомых производителей пункта нет.
 */
private fun vendorAutostart(manufacturer: String): DeliveryCheck? {
    // Lowercasing lets "Xiaomi" or "SAMSUNG" match the keys. The else branch returns null from the
    // whole function, so where is always a non-null path.
    val where = when (manufacturer.lowercase()) {
        "xiaomi", "redmi", "poco" -> "Безопасность → Разрешения → Автозапуск → включить КвестКарту"

        "huawei", "honor" ->
            "Настройки → Батарея → Запуск приложений → КвестКарта → управлять вручную"

        "oppo", "realme" ->
            "Настройки → Батарея → Использование в фоне → «Не ограничивать»"

        "samsung" ->
            "Настройки → Обслуживание устройства → Батарея → Ограничения в фоне → убрать из спящих"

        "vivo", "iqoo" -> "iManager → Управление приложениями → Автозапуск → включить КвестКарту"

        "oneplus" -> "Настройки → Батарея → Использование в фоне → «Не ограничивать»"

        "meizu" -> "Настройки → Приложения → КвестКарта → Разрешения → Автозапуск"

        "tecno", "infinix", "itel" -> "Phone Master → Ускорение → Автозапуск → включить КвестКарту"

        else -> return null
    }
    // The item is built directly rather than through check, so the status stays UNKNOWN and the
    // instruction is always shown.
    return DeliveryCheck(
        block = DeliveryBlock.VENDOR_AUTOSTART,
        title = "Автозапуск в оболочке производителя",
        consequence =
            "Проверить из приложения нельзя — производитель прячет этот список от нас. Если он " +
                "выключен, оболочка выгружает приложение из памяти, и доставка прекращается " +
                "даже при всех разрешениях Android.",
        instruction = where,
        status = DeliveryStatus.UNKNOWN,
        setting = DeliverySetting.VENDOR_AUTOSTART,
    )
}
