/*
 * Pairs four growth stages with Russian labels and ascending hour thresholds.
 */
package ru.zalsarel.dragonvpn.game

enum class DragonGrowthStage(val displayName: String, val requiredHours: Double) {
    Hatchling("Малыш", 0.0),
    Young("Юный", 24.0),
    Adolescent("Подросток", 96.0),
    Adult("Взрослый", 240.0),
}
