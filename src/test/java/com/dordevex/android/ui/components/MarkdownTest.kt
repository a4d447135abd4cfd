/*
 * Checks parseMarkdownBlocks on one sample: # and ## headings, - and * bullets, whitespace-only
 * lines dropped, **bold** split into spans, and an unclosed ** kept as literal text.
 */
package com.dordevex.android.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTest {
    @Test
    fun parsesHeadingsBulletsBoldAndDropsBlankLines() {
        val blocks = parseMarkdownBlocks("# 标题\n## 小节\n\n- 一\n* 二\n  \n正文 **粗** 尾\n有 **未闭合")
        val expected = listOf(
            MdBlock.Heading(1, "标题"),
            MdBlock.Heading(2, "小节"),
            MdBlock.Bullet("一"),
            MdBlock.Bullet("二"),
            MdBlock.Paragraph(listOf(MdSpan.Text("正文 "), MdSpan.Bold("粗"), MdSpan.Text(" 尾"))),
            MdBlock.Paragraph(listOf(MdSpan.Text("有 **未闭合"))),
        )
        assertEquals(expected, blocks)
    }
}
