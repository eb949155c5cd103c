package com.priveren.app.console.pages

/** 绑定 keyOf 的 item key 索引。 */
class ItemKeyAt(
    private val keyOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if i is outside items; indices must match this list.
     */
    override fun invoke(i: Int): Any? = keyOf(items[i])
}
