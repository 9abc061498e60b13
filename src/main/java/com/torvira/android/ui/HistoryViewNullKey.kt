package com.torvira.android.ui

/**
 * Always null, so every item of a lazy list has the same content type.
 */
object HistoryViewNullKey : (Any?) -> Nothing? {
    override fun invoke(any: Any?): Nothing? {
        return null
    }
}
