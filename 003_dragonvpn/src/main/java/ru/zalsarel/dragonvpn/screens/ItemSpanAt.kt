/*
 * Turns a per-item grid span function into an index-based one, passing the span scope through
 * unchanged.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun itemSpanAt(
    span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    items: List<Any>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index -> span(scope, items[index]) }
