/*
 * Adapts a per-item span function to a lazy grid's index-based span callback by looking the item
 * up in items.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs span as an extension on the given scope, so it can read that scope's line spans.
     */
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        spanScope.span(items[index])
}
