/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package com.torvira.android.ui

class HistoryViewKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
