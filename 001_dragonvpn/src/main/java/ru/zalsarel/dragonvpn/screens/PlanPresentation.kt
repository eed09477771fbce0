/*
 * Turns a Plan and its string metadata into purchase-screen text: which payment channels to offer,
 * price labels, a per-month estimate, and badge and traffic labels. Channel-specific values come
 * from metadata keys built as the channel code plus a suffix, and the rub channel falls back to
 * the plan's own priceCents.
 */
package ru.zalsarel.dragonvpn.screens

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

import ru.zalsarel.dragonvpn.domain.models.Plan

private val purchaseChannels = listOf(
    PlanPaymentChannel("rub", "yookassa", "Рубли · карта / СБП"),
    PlanPaymentChannel("crypto", "heleket", "Криптовалюта"),
    PlanPaymentChannel("card", "card", "Международная карта"),
)

internal fun planPaymentChannels(plan: Plan): List<PlanPaymentChannel> {
    return purchaseChannels
        .filter { channel ->
            val enabled = plan.metadata["${channel.code}_enabled"]
            // Without an explicit flag, only the rub channel is offered, and only when the plan
            // has a positive price.
            if (enabled == null) {
                channel.code == "rub" && plan.priceCents > 0L
            } else {
                // An explicit flag also needs a positive amount; a missing or unparseable amount
                // counts as zero and hides the channel.
                enabled.equals("true", ignoreCase = true) &&
                    (plan.metadata["${channel.code}_amount_minor"]?.toLongOrNull() ?: 0L) > 0L
            }
        }
        .map { channel ->
            channel.copy(title = plan.metadata["${channel.code}_title_ru"].orEmpty().ifBlank {
                channel.title
            })
        }
}

internal fun formatPlanMoney(amountMinor: Long, currency: String): String {
    val formatter = NumberFormat.getNumberInstance(Locale("ru", "RU")).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 2
    }
    // Amounts are in minor units, so 29900 with RUB becomes 299 ₽, and the Russian locale writes
    // any fraction with a comma.
    val amount = formatter.format(BigDecimal(amountMinor).movePointLeft(2))
    val symbol = if (currency == "RUB") "₽" else currency
    return "$amount $symbol"
}

internal fun planPriceLabel(plan: Plan, channel: String): String {
    val override = plan.metadata["${channel}_price_label"].orEmpty()
    if (override.isNotBlank()) return override
    val amount = plan.metadata["${channel}_amount_minor"]?.toLongOrNull()
        ?: if (channel == "rub") plan.priceCents else return "Цена уточняется"
    val currency = plan.metadata["${channel}_currency"]
        ?: if (channel == "rub") "RUB" else ""
    return formatPlanMoney(amount, currency)
}

internal fun monthlyPlanPrice(plan: Plan, channel: String): String? {
    if (channel != "rub") return null
    val months = when (plan.code) {
        "month_1", "club_m1" -> 1
        "month_6", "club_m6" -> 6
        "month_12", "club_m12" -> 12
        else -> return null
    }
    val currency = plan.metadata["${channel}_currency"] ?: "RUB"
    if (currency != "RUB") return null
    val amount = plan.metadata["${channel}_amount_minor"]?.toLongOrNull() ?: plan.priceCents
    if (amount <= 0) return null
    // The result is rounded half-up to whole minor units: 59900 over 6 months is 9983.33, which
    // shows as 99,83 ₽ per month.
    val perMonth = BigDecimal(amount)
        .divide(BigDecimal(months), 0, RoundingMode.HALF_UP)
        .toLong()
    return "≈ ${formatPlanMoney(perMonth, currency)} / мес."
}

internal fun planBadgeLabel(plan: Plan): String? {
    return when (plan.badge) {
        "value" -> "ВЫГОДНО"
        "popular", "best" -> "ПОПУЛЯРНЫЙ"
        else -> null
    }
}

internal fun planTrafficLabel(plan: Plan): String {
    // A zero or negative limit means unlimited traffic.
    return if (plan.trafficLimitGb <= 0) "Безлимитный трафик" else "${plan.trafficLimitGb} ГБ трафика"
}
