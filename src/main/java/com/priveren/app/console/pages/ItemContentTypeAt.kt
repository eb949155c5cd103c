package com.priveren.app.console.pages

/** 绑定 typeOf 的 contentType 索引（Compose 按 type 分组复用 slot）。 */
class ItemContentTypeAt(
    private val typeOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if i is outside items; indices must match this list.
     */
    override fun invoke(i: Int): Any? = typeOf(items[i])
}
