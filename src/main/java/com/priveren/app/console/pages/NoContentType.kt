package com.priveren.app.console.pages

/** No-op：始终返回 null。 */
object NoContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
