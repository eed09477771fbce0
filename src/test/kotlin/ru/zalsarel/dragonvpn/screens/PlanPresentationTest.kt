/*
 * Pins the pure functions that turn a Plan's price and string metadata into payment channels,
 * price labels, a monthly price, badge and traffic labels. plan builds a Plan from a code, a price
 * in minor units and metadata pairs. Its defaults give a month_6 plan at 100000, which is 1 000
 * roubles.
 */
package ru.zalsarel.dragonvpn.screens

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import ru.zalsarel.dragonvpn.domain.models.Plan

/** The channel and price rules the plan cards are drawn from. */
class PlanPresentationTest {
    private fun plan(code: String = "month_6", priceCents: Long = 100000, vararg metadata: Pair<String, String>) =
        Plan(code = code, name = code, priceCents = priceCents, metadata = metadata.toMap())

    @Test
    fun `channels follow the enabled flags and amounts of the metadata`() {
        // With no metadata, a priced plan offers the single yookassa channel.
        assertEquals(listOf("yookassa"), planPaymentChannels(plan()).map { it.provider })
        // A zero price offers no channel at all.
        assertEquals(emptyList(), planPaymentChannels(plan(priceCents = 0)))
        val flagged = plan(
            "month_6", 100000,
            "rub_enabled" to "false",
            "crypto_enabled" to "TRUE", "crypto_amount_minor" to "1899", "crypto_title_ru" to "USDT",
            "card_enabled" to "true", "card_amount_minor" to "abc",
        )
        // rub is off through "false", crypto is on through "TRUE" (case does not matter) with a
        // numeric amount, and card is left out even though enabled, because its amount "abc" is
        // not a number.
        assertEquals(listOf(PlanPaymentChannel("crypto", "heleket", "USDT")), planPaymentChannels(flagged))
    }

    @Test
    fun `prices come from the channel amount, the rub price or the label override`() {
        val p = plan(
            "month_6", 100000,
            "crypto_amount_minor" to "1899", "crypto_currency" to "USDT", "card_price_label" to "от 12 €",
        )
        // The rouble label groups digits with a non-breaking space, which is replaced before
        // comparing.
        assertEquals("1 000 ₽", planPriceLabel(p, "rub").replace('\u00a0', ' '))
        // 1899 minor units are shown as 18,99, with a comma decimal and the channel's currency.
        assertEquals("18,99 USDT", planPriceLabel(p, "crypto"))
        assertEquals("от 12 €", planPriceLabel(p, "card"))
        // A crypto label with no crypto amount falls back to this text.
        assertEquals("Цена уточняется", planPriceLabel(plan(), "crypto"))
    }

    @Test
    fun `the monthly price is shown for rouble plans of known length only`() {
        // 100000 minor units are 1000 roubles; 1000 / 6 = 166.666…, rounded to 166,67 for the six
        // months read from month_6.
        assertEquals("≈ 166,67 ₽ / мес.", monthlyPlanPrice(plan(), "rub"))
        assertNull(monthlyPlanPrice(plan(), "crypto"))
        // week_1 is not a length in months, so no monthly price is given.
        assertNull(monthlyPlanPrice(plan(code = "week_1"), "rub"))
        // A rub channel whose currency is not roubles also gets no monthly price.
        assertNull(monthlyPlanPrice(plan("month_6", 100000, "rub_currency" to "USD"), "rub"))
    }

    @Test
    fun `badges and traffic labels`() {
        assertEquals("ПОПУЛЯРНЫЙ", planBadgeLabel(Plan(badge = "best")))
        assertEquals("ВЫГОДНО", planBadgeLabel(Plan(badge = "value")))
        // The literal string "null" counts as no badge.
        assertNull(planBadgeLabel(Plan(badge = "null")))
        assertEquals("Безлимитный трафик", planTrafficLabel(Plan(trafficLimitGb = 0)))
        assertEquals("50 ГБ трафика", planTrafficLabel(Plan(trafficLimitGb = 50)))
    }
}
