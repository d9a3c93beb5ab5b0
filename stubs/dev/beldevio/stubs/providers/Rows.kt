/*
 * Stands in for the SQLite tables behind the phone's calendar and contacts providers: rows kept in
 * memory, filtered by the small selections the app writes ("a=1 AND b=?", "x<=? AND y>=?",
 * "c IN (?,?)", "name LIKE ?"), sorted by "col ASC|DESC", and returned as a cursor over the asked
 * columns.
 */
package dev.beldevio.stubs.providers

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor

/** One in-memory table; every row is a column → value map with a numeric "_id". */
class Rows {
    val all = ArrayList<MutableMap<String, Any?>>()
    private var nextId = 1L

    fun insert(values: ContentValues): Long {
        val id = nextId++
        val row = HashMap<String, Any?>()
        for (key in values.keySet()) row[key] = values.get(key)
        row["_id"] = id
        all += row
        return id
    }

    fun select(selection: String?, args: Array<String>?, rows: List<Map<String, Any?>> = all): List<Map<String, Any?>> {
        if (selection.isNullOrBlank()) return rows
        val clauses = selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE))
        val queue = ArrayDeque(args?.toList().orEmpty())
        // The placeholders are bound in clause order, once for the whole selection.
        val bound = clauses.map { parse(it.trim(), queue) }
        return rows.filter { row -> bound.all { it(row) } }
    }

    fun update(selection: String?, args: Array<String>?, values: ContentValues): Int {
        val hit = select(selection, args)
        for (row in hit) for (key in values.keySet()) (row as MutableMap<String, Any?>)[key] = values.get(key)
        return hit.size
    }

    fun delete(selection: String?, args: Array<String>?): Int {
        val hit = select(selection, args).toSet()
        all.removeAll { it in hit }
        return hit.size
    }

    private fun parse(clause: String, args: ArrayDeque<String>): (Map<String, Any?>) -> Boolean {
        Regex("^(\\w+)\\s+IN\\s*\\((.*)\\)$", RegexOption.IGNORE_CASE).find(clause)?.let { m ->
            val col = m.groupValues[1]
            val wanted = m.groupValues[2].split(',').map { v -> v.trim().let { if (it == "?") args.removeFirst() else it } }
            return { row -> wanted.any { same(row[col], it) } }
        }
        Regex("^(\\w+)\\s+LIKE\\s+(.+)$", RegexOption.IGNORE_CASE).find(clause)?.let { m ->
            val col = m.groupValues[1]
            val pattern = value(m.groupValues[2], args)
            val rx = Regex(pattern.split('%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
            return { row -> rx.matches(row[col]?.toString().orEmpty()) }
        }
        val m = Regex("^(\\w+)\\s*(<=|>=|=|<|>)\\s*(.+)$").find(clause) ?: error("selection not understood: $clause")
        val col = m.groupValues[1]
        val op = m.groupValues[2]
        val v = value(m.groupValues[3], args)
        return { row ->
            val c = compare(row[col], v)
            when (op) {
                "=" -> c == 0; "<=" -> c != null && c <= 0; ">=" -> c != null && c >= 0
                "<" -> c != null && c < 0; else -> c != null && c > 0
            }
        }
    }

    private fun value(raw: String, args: ArrayDeque<String>): String =
        raw.trim().let { if (it == "?") args.removeFirst() else it.trim('\'') }

    private fun same(a: Any?, b: String) = compare(a, b) == 0

    /** Numbers compare as numbers, everything else as text; a null cell matches nothing. */
    private fun compare(a: Any?, b: String): Int? {
        a ?: return null
        val x = a.toString().toDoubleOrNull()
        val y = b.toDoubleOrNull()
        if (x != null && y != null) return x.compareTo(y)
        return a.toString().compareTo(b)
    }

    companion object {
        /** Rows → cursor over [projection] (all columns of the first row when null), ordered by [order]. */
        fun cursor(rows: List<Map<String, Any?>>, projection: Array<String>?, order: String?): Cursor {
            val cols = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
            var sorted = rows
            order?.trim()?.takeIf { it.isNotEmpty() }?.let { o ->
                val col = o.substringBefore(' ')
                val desc = o.endsWith("DESC", ignoreCase = true)
                val cmp = Comparator<Map<String, Any?>> { p, q ->
                    val a = p[col]?.toString().orEmpty(); val b = q[col]?.toString().orEmpty()
                    val na = a.toDoubleOrNull(); val nb = b.toDoubleOrNull()
                    if (na != null && nb != null) na.compareTo(nb) else a.compareTo(b)
                }
                sorted = rows.sortedWith(if (desc) cmp.reversed() else cmp)
            }
            return MatrixCursor(cols).apply { sorted.forEach { r -> addRow(cols.map { r[it] }) } }
        }
    }
}
