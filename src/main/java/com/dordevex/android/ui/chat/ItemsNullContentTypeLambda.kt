package com.dordevex.android.ui.chat

/**
 * items() 默认的 contentType：对任意元素都返回 null。
 */
internal object ItemsNullContentTypeLambda : (Any?) -> Nothing? {

    /**
     * A null contentType puts every row in one shared reuse type.
     */
    override operator fun invoke(any: Any?) = null
}
