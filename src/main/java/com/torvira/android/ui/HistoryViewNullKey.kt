package com.torvira.android.ui

/**
 * Always null. Lazy lists then key each item by its position.
 */
object HistoryViewNullKey : Function1<Any?, Nothing?> {
    override fun invoke(any: Any?): Nothing? {
        return null
    }
}
