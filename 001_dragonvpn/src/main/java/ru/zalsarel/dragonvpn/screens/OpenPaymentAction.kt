package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

/** Returns an action that opens the last payment URL. */
internal fun openPaymentAction(
  lastPaymentUrl: MutableState<String?>,
  error: MutableState<String?>,
): () -> Unit = { openPayment(lastPaymentUrl, error) }
