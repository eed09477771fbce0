package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Чек клейма LiveOps: ссылается на grant и receipt, указывает тип награды
 * и, если есть, её количество. Все поля опциональны в ответе.
 */
@Serializable
data class LiveOpsClaimReceipt(
    @SerialName("grant_id") val grantId: String = "",
    @SerialName("receipt_id") val receiptId: String = "",
    @SerialName("reward_type") val rewardType: String = "",
    val amount: Int? = null,
)
