/*
 * Adapts an element-based contentType function to index form by reading items[i] on every call.
 */
package com.dordevex.android.ui.chat

/**
 * items() 的 contentType：按下标取出元素，交给 contentType 函数算出该行的类型。
 */
internal class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(i: Int) = contentType(items[i])
}
