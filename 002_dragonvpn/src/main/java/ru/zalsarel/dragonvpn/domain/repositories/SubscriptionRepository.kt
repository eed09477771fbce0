/*
 * Lists subscription plans and starts a payment for a plan code, yielding a String.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import ru.zalsarel.dragonvpn.domain.models.Plan

interface SubscriptionRepository {
    suspend fun plans(): Result<List<Plan>>

    suspend fun createPayment(planCode: String): Result<String>
}
