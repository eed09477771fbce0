/*
 * Checks that only real two-letter country codes yield a PNG flag, after trimming and ignoring
 * case.
 */
package ru.zalsarel.dragonvpn.core.servers

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class FlagAssetRendererTest {
    @Test
    fun twoLetterCodesRenderAndOthersGiveNull() {
        val png = assertNotNull(FlagAssetRenderer.loadPng(" De "))
        // The first four bytes are the start of the PNG signature.
        assertContentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        assertNull(FlagAssetRenderer.loadPng("DEU"))
        assertNull(FlagAssetRenderer.loadPng("AUTO"))
        // zz has the right length but still gives null.
        assertNull(FlagAssetRenderer.loadPng("zz"))
    }
}
