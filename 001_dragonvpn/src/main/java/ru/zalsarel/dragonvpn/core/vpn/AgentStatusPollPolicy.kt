/*
 * Turns a run of status-poll results into a warning flag that rises after enough consecutive
 * failures and clears only after enough consecutive successes.
 */
package ru.zalsarel.dragonvpn.core.vpn

class AgentStatusPollPolicy(
    private val warningAfterFailures: Int = 5,
    private val successesToRecover: Int = 2,
) {
    private var consecutiveFailures = 0
    private var consecutiveSuccesses = 0

    var warningActive: Boolean = false
        private set

    init {
        require(warningAfterFailures > 0) { "warningAfterFailures must be positive" }
        require(successesToRecover > 0) { "successesToRecover must be positive" }
    }

    /**
     * With the default of 5, the fifth failure in a row sets the warning; returns the current
     * flag.
     */
    fun recordFailure(): Boolean {
        consecutiveFailures += 1
        consecutiveSuccesses = 0
        if (consecutiveFailures >= warningAfterFailures) {
            warningActive = true
        }
        return warningActive
    }

    /**
     * Returns true only on the call that clears the warning.
     */
    fun recordSuccess(): Boolean {
        consecutiveFailures = 0
        if (!warningActive) return false

        consecutiveSuccesses += 1
        if (consecutiveSuccesses < successesToRecover) return false

        warningActive = false
        consecutiveSuccesses = 0
        return true
    }
}
