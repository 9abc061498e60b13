package com.torvira.android.ui

/**
 * Maps an index to its item's key. The index must be within items.
 */
class HistoryViewKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
