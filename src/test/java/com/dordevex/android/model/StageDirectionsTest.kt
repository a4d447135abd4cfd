/*
 * Expects stripStageDirections to drop full-width parenthesised asides, collapse spaces and tabs,
 * trim each line and keep at most one blank line.
 */
package com.dordevex.android.model

import org.junit.Assert.assertEquals
import org.junit.Test

class StageDirectionsTest {
    @Test
    fun removesDirectionsAndFoldsWhitespace() {
        val raw = "  你好（点头）  世界\t\t啊 \n  下一行\n\n\n\n结尾  "
        assertEquals("你好 世界 啊\n下一行\n\n结尾", stripStageDirections(raw))
    }
}
