package com.priveren.app.console.pages

/** No-op：始终返回 null。 */
object NoItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null key.
     */
    override fun invoke(it: Any?): Any? = null
}
