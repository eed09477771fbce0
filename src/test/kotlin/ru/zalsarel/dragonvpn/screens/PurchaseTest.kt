/*
 * Runs the Plans screen's handlers loadPlansAction, startPurchaseAction, refreshPurchaseAction and
 * paymentHistoryLoad against the StandIns backend, whose control endpoints settle, cancel or
 * refund payments. Purchase holds one screen's state holders and routes buy and check through the
 * shared repository, PendingPurchaseStorage and PurchaseRefreshCoordinator, so check reads the
 * payment that buy stored. The storage keys the pending payment id by account id, so two Purchase
 * objects on different accounts can share one storage.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.SafeBrowsers
import ru.zalsarel.dragonvpn.core.network.PaymentDetail
import ru.zalsarel.dragonvpn.core.storage.PendingPurchaseStorage
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.data.SubscriptionRepositoryImpl
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshCoordinator
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshStatus
import ru.zalsarel.dragonvpn.desktop.createDragonApi
import ru.zalsarel.dragonvpn.domain.models.Plan

/** Purchase, payment check and history through the screens' handlers, against the backend stand-in. */
class PurchaseTest {
    private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }
    private val repository by lazy { SubscriptionRepositoryImpl(api) }
    /**
     * One storage for all Purchase objects; entries are kept apart by account id.
     */
    private val storage = PendingPurchaseStorage()
    private val coordinator by lazy {
        // The coordinator reads a payment through the repository and refreshes the dashboard
        // through me.
        PurchaseRefreshCoordinator(refreshDashboard = AuthRepositoryImpl(api, TokenStorage())::me, readPayment = repository::payment)
    }

    /** The states the Plans screen holds for one purchase. */
    private inner class Purchase(val accountId: Long) {
        val promo = mutableStateOf("")
        val pendingId = mutableStateOf<String?>(null)
        val status = mutableStateOf(PurchaseRefreshStatus.Ready)
        val error = mutableStateOf<String?>(null)
        val lastPaymentUrl = mutableStateOf<String?>(null)
        val selectedPlan = mutableStateOf<Plan?>(null)
        val notice = mutableStateOf<String?>(null)
        /**
         * Starts true so the tests see the handlers clear it.
         */
        val busy = mutableStateOf(true)

        suspend fun buy(plan: Plan, provider: String = "yookassa") = startPurchaseAction(
            repository, plan, provider, promo, pendingId, status, storage, accountId, error, lastPaymentUrl,
            selectedPlan, notice, busy,
        )

        suspend fun check() = refreshPurchaseAction(
            coordinator, pendingId, busy, storage, accountId, error, status, lastPaymentUrl, notice,
        )
    }

    /** Signs up a new account and keeps its token as the program does; returns the account id. */
    private suspend fun signUp(): Long {
        TokenStorage().saveTokens(checkNotNull(api.register(null, "plans-${System.nanoTime()}", "stand-in-password").token))
        // me runs after the token is saved, and its user id becomes the storage key.
        return api.me().user.id
    }

    private suspend fun plans(): List<Plan> {
        val plans = mutableStateOf<List<Plan>>(emptyList())
        val error = mutableStateOf<String?>(null)
        loadPlansAction(repository, mutableStateOf(false), plans, error)
        // A failed catalogue load fails here rather than in the test using the plans.
        assertNull(error.value)
        return plans.value
    }

    @Test
    fun `buying a plan creates a pending payment and stores its id`() = runBlocking {
        val purchase = Purchase(signUp())
        val plan = plans().first { it.badge == "popular" }
        // The popular plan offers both channels, so heleket can be chosen.
        assertEquals(listOf("yookassa", "heleket"), planPaymentChannels(plan).map { it.provider })
        purchase.buy(plan, "heleket")
        val paymentId = assertNotNull(purchase.pendingId.value)
        assertEquals(paymentId, storage.load(purchase.accountId))
        assertEquals(PurchaseRefreshStatus.PendingPayment, purchase.status.value)
        assertEquals("Платёж №$paymentId создан. Ожидаем подтверждения оплаты.", purchase.notice.value)
        assertTrue(SafeBrowsers.isUrlAllowed(assertNotNull(purchase.lastPaymentUrl.value)))
        val payment = api.paymentHistory().payments.single()
        // A heleket payment takes the plan's crypto amount, 1899 in USDT, rather than the rouble
        // price.
        assertEquals(listOf(paymentId, "pending", "heleket", "1899", "USDT"),
            listOf(payment.id, payment.status, payment.provider, payment.amountCents.toString(), payment.currency))
        assertEquals(false, purchase.busy.value)
    }

    @Test
    fun `a pending payment stays pending, a paid one ends Ready once me shows the subscription`() = runBlocking {
        val purchase = Purchase(signUp())
        purchase.buy(plans().first())
        val paymentId = assertNotNull(purchase.pendingId.value)
        // A check on a still-pending payment keeps both the status and the stored id.
        purchase.check()
        assertEquals(PurchaseRefreshStatus.PendingPayment, purchase.status.value)
        assertEquals(paymentId, storage.load(purchase.accountId))
        assertNull(purchase.error.value)

        // Marked paid through the control endpoint, the next check ends Ready once me shows an
        // active subscription, and clears pendingId and storage.
        StandIns.control("payments/$paymentId/succeed")
        purchase.check()
        assertEquals(PurchaseRefreshStatus.Ready, purchase.status.value)
        assertTrue(api.me().subscription?.status == "active")
        assertNull(purchase.pendingId.value)
        assertNull(storage.load(purchase.accountId))
    }

    @Test
    fun `refused purchases and checks leave the stored payment alone`() = runBlocking {
        val purchase = Purchase(signUp())
        val plan = plans().first()
        // An invalid promo, spaces included, is refused; nothing is stored and busy ends false.
        purchase.promo.value = " SPRING "
        purchase.buy(plan)
        assertNull(purchase.pendingId.value)
        assertNull(storage.load(purchase.accountId))
        assertTrue("promo_code_invalid" in purchase.error.value.orEmpty())
        assertEquals(false, purchase.busy.value)

        purchase.promo.value = ""
        // The card provider is refused for this plan.
        purchase.buy(plan, "card")
        assertNull(purchase.pendingId.value)
        assertTrue("provider_not_available" in purchase.error.value.orEmpty())

        purchase.buy(plan)
        // A cancelled payment ends Cancelled and its stored id is removed.
        StandIns.control("payments/${purchase.pendingId.value}/cancel")
        purchase.check()
        assertEquals(PurchaseRefreshStatus.Cancelled, purchase.status.value)
        assertNull(storage.load(purchase.accountId))

        purchase.buy(plan)
        val mine = assertNotNull(purchase.pendingId.value)
        // A second account checking the first account's payment gets this message, and its
        // pendingId is kept.
        val other = Purchase(signUp())
        other.pendingId.value = mine
        other.check()
        assertEquals("Ресурс не найден.", other.error.value)
        assertEquals(mine, other.pendingId.value)
    }

    @Test
    fun `the history labels each payment's status`() = runBlocking {
        val purchase = Purchase(signUp())
        val plan = plans().first()
        // Four pending payments; the loop collects their ids, and ids[3] stays pending.
        val ids = (1..4).map { purchase.buy(plan); assertNotNull(purchase.pendingId.value) }
        StandIns.control("payments/${ids[0]}/succeed")
        StandIns.control("payments/${ids[1]}/cancel")
        StandIns.control("payments/${ids[2]}/succeed")
        // Succeeded and then refunded, ids[2] is labelled as refunded, not as paid.
        StandIns.control("payments/${ids[2]}/refund")
        val payments = mutableStateOf<List<PaymentDetail>>(emptyList())
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(false)
        paymentHistoryLoad(loading, api, payments, error)
        assertNull(error.value)
        assertEquals(
            mapOf(ids[0] to "Оплачен", ids[1] to "Отменён", ids[2] to "Возвращён", ids[3] to "Ожидает оплаты"),
            payments.value.associate { it.id to paymentStatusLabel(it.status) },
        )
        // " PAID " matches after trimming and case folding, "failure" gets its own label, and any
        // other status gets the fallback label.
        assertEquals(listOf(" PAID ", "failure", "chargeback").map(::paymentStatusLabel), listOf("Оплачен", "Ошибка оплаты", "Неизвестен"))
    }
}
