/*
 * Turns a message body into Compose text, either as one raw Text or as a column of styled lines.
 * MessageContent picks the mode, parseMarkdownBlocks sorts the body into heading, bullet and
 * paragraph blocks line by line, and parseInlineSpans splits each paragraph line into plain and
 * bold spans. Paragraph spans are merged into one AnnotatedString so bold runs render inline.
 * Parsing is not cached and runs on every recomposition of MessageContent.
 */
package com.dordevex.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordevex.android.ui.theme.Ink

// Message bodies may be plain text or a light Markdown subset: "# " / "## " heading
// lines, "- " / "* " bullet lines, "**bold**" inline, and plain paragraphs. We render
// that subset as native Compose text instead of raw asterisks/hashes.

internal sealed class MdSpan {
    data class Text(val value: String) : MdSpan()
    data class Bold(val value: String) : MdSpan()
}

/**
 * Each line is classified on its own; headings and bullets keep their text as-is, so "**" inside
 * them shows literally, and only unmarked lines are inline-parsed.
 */
internal fun parseMarkdownBlocks(source: String): List<MdBlock> {
    if (source.isEmpty()) return emptyList()
    val blocks = mutableListOf<MdBlock>()
    source.lineSequence().forEach { rawLine ->
        val line = rawLine.trimEnd()
        when {
            // A "## " line never matches "# " because its second character is '#', so these two
            // branches cannot shadow each other.
            line.startsWith("# ") -> blocks += MdBlock.Heading(1, line.removePrefix("# ").trim())
            line.startsWith("## ") -> blocks += MdBlock.Heading(2, line.removePrefix("## ").trim())
            line.startsWith("- ") -> blocks += MdBlock.Bullet(line.removePrefix("- ").trim())
            line.startsWith("* ") -> blocks += MdBlock.Bullet(line.removePrefix("* ").trim())
            // Blank lines produce no block; vertical spacing comes only from each Text's padding.
            line.isBlank() -> Unit
            else -> blocks += MdBlock.Paragraph(parseInlineSpans(line))
        }
    }
    return blocks
}

/**
 * Example: "a **b** c" gives Text("a "), Bold("b"), Text(" c"), and "****" gives a single empty
 * Bold span.
 */
internal fun parseInlineSpans(line: String): List<MdSpan> {
    val out = mutableListOf<MdSpan>()
    var index = 0
    while (index < line.length) {
        val start = line.indexOf("**", startIndex = index)
        if (start < 0) {
            out += MdSpan.Text(line.substring(index))
            break
        }
        if (start > index) {
            out += MdSpan.Text(line.substring(index, start))
        }
        // Searching from start + 2 keeps the opening marker from being taken as its own closer.
        val end = line.indexOf("**", startIndex = start + 2)
        if (end < 0) {
            // Unclosed "**": drop the text span just added and keep the rest as one plain span.
            if (start > index && out.isNotEmpty()) {
                // For "x **y", Text("x ") was just added; it is replaced below by Text("x **y"),
                // so the stray marker stays visible.
                out.removeAt(out.lastIndex)
            }
            out += MdSpan.Text(line.substring(index))
            break
        }
        out += MdSpan.Bold(line.substring(start + 2, end))
        // When bold ends the line, index reaches the length and the loop exits without adding an
        // empty trailing span.
        index = end + 2
    }
    // Only an empty line leaves out empty, and it then yields one empty Text span.
    return out.ifEmpty { listOf(MdSpan.Text(line)) }
}

@Composable
fun MessageContent(
    content: String,
    plainText: Boolean,
    modifier: Modifier = Modifier,
) {
    // Empty or plain content skips parsing and is shown exactly as given.
    if (plainText || content.isEmpty()) {
        Text(text = content, modifier = modifier, color = Ink)
        return
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        parseMarkdownBlocks(content).forEach { block ->
            when (block) {
                is MdBlock.Heading -> Text(
                    text = block.text,
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = Ink,
                    fontSize = if (block.level <= 1) 18.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                is MdBlock.Bullet -> Text(
                    text = "• ${block.text}",
                    modifier = Modifier.padding(vertical = 2.dp),
                    color = Ink,
                )
                is MdBlock.Paragraph -> Text(
                    text = block.spans.toAnnotatedString(),
                    modifier = Modifier.padding(vertical = 2.dp),
                    color = Ink,
                )
            }
        }
    }
}

private fun List<MdSpan>.toAnnotatedString(): AnnotatedString = buildAnnotatedString {
    for (span in this@toAnnotatedString) {
        when (span) {
            is MdSpan.Text -> append(span.value)
            is MdSpan.Bold -> {
                // length is the builder's length before the append, so the range from start to the
                // new length covers exactly the bold text.
                val start = length
                append(span.value)
                addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, length)
            }
        }
    }
}
