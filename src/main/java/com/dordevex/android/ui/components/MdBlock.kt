/*
 * Only paragraphs keep inline spans; headings and bullets hold plain text, and headings add a
 * level.
 */
package com.dordevex.android.ui.components

/** 解析后的 Markdown 块：标题、无序列表项、段落。 */
internal sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Bullet(val text: String) : MdBlock
    data class Paragraph(val spans: List<MdSpan>) : MdBlock
}
