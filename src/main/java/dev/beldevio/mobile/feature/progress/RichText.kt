/*
 * Classifies lines of free text, splits text into plain, bold and code runs, and picks a collapsed
 * preview. sayPreview keeps whole lines in order until the collapseAfter estimate is used up. It
 * cuts the first line with cutSentence only when even that line overflows.
 */
package dev.beldevio.mobile.feature.progress

// 把自由文字切成條、拆出行內粗體與程式碼，並依估算行數決定要收起多少。

internal const val CHARS_PER_LINE = 18

/** 總行數不超過這個值一律全展開。 */
internal const val SAY_COLLAPSE_MIN = 8

private val HEADING = Regex("""^#{1,6}\s+(.*)$""")
private val BULLET = Regex("""^[-*]\s+(.+)$""")
/**
 * Accepts a dot or a closing parenthesis, and sayLines rewrites both to a marker ending in a dot.
 */
private val ORDERED = Regex("""^(\d{1,2})[.)]\s+(.+)$""")
private val INLINE = Regex("""\*\*(.+?)\*\*|`([^`\n]+)`""")

/**
 * 把自由文字依換行與清單標記切成條。
 * 空行丟掉。
 */
internal fun sayLines(raw: String): List<SayLine> =
  raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.map { l ->
    HEADING.matchEntire(l)?.let { SayLine.Head(it.groupValues[1]) }
      ?: ORDERED.matchEntire(l)?.let { SayLine.Item("${it.groupValues[1]}.", it.groupValues[2]) }
      ?: BULLET.matchEntire(l)?.let { SayLine.Item("•", it.groupValues[1]) }
      ?: SayLine.Para(l)
  }

internal fun inlineRuns(text: String): List<Run> {
  val out = ArrayList<Run>()
  var i = 0
  for (m in INLINE.findAll(text)) {
    if (m.range.first > i) out.add(Run(text.substring(i, m.range.first)))
    // Group 1 is empty only when the code branch matched, because the bold branch needs at least
    // one character.
    val bold = m.groupValues[1]
    if (bold.isNotEmpty()) out.add(Run(bold, bold = true))
    else out.add(Run(m.groupValues[2], code = true))
    i = m.range.last + 1
  }
  if (i < text.length) out.add(Run(text.substring(i)))
  return out
}

/** 依每行字數估算這一條會佔幾行，至少一行。 */
internal fun sayLineHeight(line: SayLine, charsPerLine: Int = CHARS_PER_LINE): Int {
  val text = when (line) {
    is SayLine.Item -> line.text
    is SayLine.Head -> line.text
    is SayLine.Para -> line.text
  }
  // Ceiling division, e.g. 37 chars at 18 per line gives (37+17)/18 = 3.
  return ((text.length + charsPerLine - 1) / charsPerLine).coerceAtLeast(1)
}

private fun lineText(line: SayLine): String = when (line) {
  is SayLine.Item -> line.text
  is SayLine.Head -> line.text
  is SayLine.Para -> line.text
}

private fun cutLine(line: SayLine, text: String): SayLine = when (line) {
  is SayLine.Item -> SayLine.Item(line.marker, text)
  is SayLine.Head -> SayLine.Head(text)
  is SayLine.Para -> SayLine.Para(text)
}

/**
 * 把文字截到 chars 字以內。
 * 截下的前段裡若有夠靠後（不早於 chars / 4）的句尾標點，就截在那裡；
 * 只要有截斷，結尾一律補 …。
 */
internal fun cutSentence(text: String, chars: Int): String {
  if (text.length <= chars) return text
  var head = text.substring(0, chars)
  // lastIndexOf returns -1 for an absent mark, so when there is no mark the check below fails.
  val end = listOf('。', '！', '？', '；').maxOf { head.lastIndexOf(it) }
  // E.g. with chars 36, a mark at index 20 passes the threshold of 9 and leaves 21 chars before
  // the ellipsis.
  if (end >= chars / 4) head = head.substring(0, end + 1)
  return "$head…"
}

/**
 * 決定要露出哪些條、收起幾行。
 * 總行數不超過 SAY_COLLAPSE_MIN 或 collapseAfter 時全展開；
 * 否則依序放到 collapseAfter 行為止。
 */
internal fun sayPreview(lines: List<SayLine>, collapseAfter: Int): SayPreview {
  val heights = lines.map(::sayLineHeight)
  val total = heights.sum()
  // A collapseAfter of zero or less turns collapsing off.
  if (collapseAfter <= 0 || total <= SAY_COLLAPSE_MIN || total <= collapseAfter) {
    return SayPreview(lines, 0)
  }
  val out = ArrayList<SayLine>()
  var used = 0
  for ((i, line) in lines.withIndex()) {
    val h = heights[i]
    if (used + h <= collapseAfter) {
      out.add(line)
      used += h
      continue
    }
    // 放不下的那一條：若還沒放進任何一條，就截成剩餘行數內的片段，並用掉剩下的額度。
    val left = collapseAfter - used
    // Only a first line gets cut, and a later line that overflows is dropped whole.
    if (out.isEmpty() && left >= 1) {
      out.add(cutLine(line, cutSentence(lineText(line), left * CHARS_PER_LINE)))
      used = collapseAfter
    }
    break
  }
  // After a cut, used equals collapseAfter, so the hidden count is the estimate beyond the budget.
  return SayPreview(out, (total - used).coerceAtLeast(1))
}
