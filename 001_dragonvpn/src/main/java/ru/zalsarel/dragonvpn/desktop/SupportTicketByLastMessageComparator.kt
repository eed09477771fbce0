/*
 * Orders support ticket snapshots by lastSupportMessageAt, earliest first.
 */
package ru.zalsarel.dragonvpn.desktop

import java.util.Comparator
import kotlin.comparisons.compareValues
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot

class SupportTicketByLastMessageComparator : Comparator<SupportTicketSnapshot> {
    override fun compare(a: SupportTicketSnapshot, b: SupportTicketSnapshot): Int {
        // compareValues treats null as smallest, so a ticket with no lastSupportMessageAt sorts
        // before any ticket with a value.
        return compareValues(a.lastSupportMessageAt, b.lastSupportMessageAt)
    }
}
