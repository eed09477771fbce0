/*
 * Loads the payment history by handing the same loading, payments and error holders to
 * paymentHistoryScreenRefresh.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.PaymentDetail

suspend fun paymentHistoryLoad(loading: MutableState<Boolean>, api: DragonApi, payments: MutableState<List<PaymentDetail>>, error: MutableState<String?>) =
    paymentHistoryScreenRefresh(loading, api, payments, error)
