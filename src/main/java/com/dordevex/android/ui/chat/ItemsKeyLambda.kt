package com.dordevex.android.ui.chat

/**
 * items() 的 key：按下标取出元素，交给 key 函数算出该行的 key。
 */
internal class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * i must be a valid index into items, or List.get throws.
     */
    override operator fun invoke(i: Int) = key(items[i])
}
