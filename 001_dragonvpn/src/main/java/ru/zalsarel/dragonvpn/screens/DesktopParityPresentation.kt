/*
 * Maps raw payment and access status strings to Russian display labels, ignoring case and
 * surrounding spaces, with a fallback label for unknown values.
 */
package ru.zalsarel.dragonvpn.screens

/**
 * Several synonyms share one label. For example, " Succeeded " becomes "succeeded" and gets the
 * paid label.
 */
fun paymentStatusLabel(status: String): String =
    when (status.trim().lowercase()) {
        "paid", "succeeded", "completed", "success" -> "Оплачен"
        "waiting", "pending", "created", "processing" -> "Ожидает оплаты"
        "canceled", "cancelled", "cancel" -> "Отменён"
        "failed", "error", "failure" -> "Ошибка оплаты"
        "refunded", "refund" -> "Возвращён"
        else -> "Неизвестен"
    }

/**
 * An empty or blank status falls through to the undetermined label.
 */
fun vpnAccessStatusLabel(status: String): String =
    when (status.trim().lowercase()) {
        "enabled", "active", "ready" -> "Доступ активен"
        "disabled", "expired", "revoked" -> "Доступ недоступен"
        "pending", "none", "missing" -> "Доступ не выдан"
        else -> "Состояние не определено"
    }
