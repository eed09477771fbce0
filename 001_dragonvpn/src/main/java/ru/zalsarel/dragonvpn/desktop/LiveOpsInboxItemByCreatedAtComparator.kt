/*
 * Orders inbox item snapshots by createdAt, earliest first, as a Java Comparator usable with
 * standard sorting.
 */
package ru.zalsarel.dragonvpn.desktop

import java.util.Comparator
import kotlin.comparisons.compareValues
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot

class LiveOpsInboxItemByCreatedAtComparator : Comparator<LiveOpsInboxItemSnapshot> {
    override fun compare(a: LiveOpsInboxItemSnapshot, b: LiveOpsInboxItemSnapshot): Int {
        // compareValues treats null as smallest, so an item with no createdAt sorts before dated
        // ones.
        return compareValues(a.createdAt, b.createdAt)
    }
}
