package ru.zalsarel.dragonvpn.core.vpn

internal object StartupOutboundSelector {
    /**
     * Keeps [selectedTag] if it is reachable, otherwise picks the first reachable candidate.
     */
    fun choose(
        candidateTags: List<String>,
        selectedTag: String?,
        reachableTags: Set<String>,
    ): String? =
        if (selectedTag != null && selectedTag in reachableTags) {
            // Kept even when absent from candidateTags; only reachability is checked.
            selectedTag
        } else {
            // Null when no candidate is reachable.
            candidateTags.firstOrNull { it in reachableTags }
        }
}
