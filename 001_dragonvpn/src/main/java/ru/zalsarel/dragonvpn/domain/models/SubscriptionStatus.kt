/*
 * Serializable subscription states; kotlinx serialization encodes each by its enum name.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionStatus { Active, Expired, Cancelled, Unknown }
