/*
 * Represents an alignment as an ordered list of moves and turns it into costs, text and a Graphviz
 * graph. The cost methods add up each move's own cost. toPrettyStringTable builds one log/model
 * pair per move, marking where the two sides differ, and toPrettyString pads and transposes those
 * pairs into two aligned lines. toGraphvizGen draws the same moves as a left-to-right chain of
 * boxes labelled with their data.
 */
package gal.citius.dataawaredeclarealigner.alignment

import gal.citius.dataawaredeclarealigner.log.Event
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.log.htmlAttributes
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.util.algorithms.FuzzyMatcher
import gal.citius.dataawaredeclarealigner.util.collections.MOVE_KIND_COLORS
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeAttrStmt
import gal.citius.dataawaredeclarealigner.util.graphviz.DotNodeShape
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRankDir
import gal.citius.dataawaredeclarealigner.util.graphviz.DotRootGraph
import gal.citius.dataawaredeclarealigner.util.graphviz.GraphvizGen
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv

data class Alignment(
    val moves: List<AlignmentMove>
) {
    /**
     * On an empty move list the sum is zero.
     */
    fun cost() = moves.sumOf { it.cost() }

    /**
     * Same sum, but each move is priced against the given model and trace.
     */
    internal fun cost(model: Model, trace: RawTrace<Event, EventAttribute<*, *>>) =
        moves.sumOf { it.cost(model, trace) }

    /**
     * Generates a pretty string representation of the alignment.
     * @param header Include a header
     * @param includeAllData Include all data in the output
     * @see AlignmentMove.toPrettyString
     * @return Pretty string representation of the alignment */
    fun toPrettyString(
        header: Boolean = true, includeAllData: Boolean = false, ansiColors: Boolean = true,
    ): String {
        val trTable = toPrettyStringTable(header, includeAllData, ansiColors)
        // Each entry of trTable is one column, either the header or one move, so its width is the
        // longer of its log and model strings.
        val colWidths = trTable.map { col -> col.maxOf { it.length } }
        // Every entry holds exactly two cells, so size is 2 whenever there is at least one entry.
        val size = trTable.firstOrNull()?.size ?: 0
        // Transposes the per-move rows into two lines, log then model, so each move becomes one
        // column. With no header and no moves, there are no lines.
        val table = (0..<size).map { i -> trTable.map { it[i] } }

        // The header column is right-aligned so "LOG:" and "MODEL:" end at the separator; every
        // other cell is left-aligned.
        return table.joinToString("\n") { row ->
            row.mapIndexed { i, cell ->
                if (i == 0 && header) cell.padStart(colWidths[i])
                else cell.padEnd(colWidths[i])
            }.joinToString(" | ")
        }
    }

    private fun toPrettyStringTable(
        header: Boolean, includeAllData: Boolean, ansiColors: Boolean,
    ): List<List<String>> {
        val trTable = mutableListOf<List<String>>()
        // The header pair becomes the leftmost column once transposed.
        if (header) trTable.add(mutableListOf("LOG:", "MODEL:"))

        for (move in moves) {
            // The third argument picks the side: true renders the log view of the move and false
            // the model view.
            var logPart = move.toPrettyString(true, includeAllData, true)
            var modelPart = move.toPrettyString(true, includeAllData, false)
            // Identical sides are kept as they are; only differing pairs are diffed and marked.
            if (logPart != modelPart) {
                val diff = FuzzyMatcher.diff(logPart, modelPart)
                val logPartDiff = StringBuilder()
                val modelPartDiff = StringBuilder()
                // A null flag means the chunk is shared and goes to both sides, true goes only to
                // the model side, and false goes only to the log side. For example, diff chunks
                // ("a=", null), ("1", false), ("2", true) without colours give log "a=!1" and
                // model "a=!2".
                for ((chunk, addedOrDeleted) in diff) when (addedOrDeleted) {
                    null -> {
                        logPartDiff.append(chunk)
                        modelPartDiff.append(chunk)
                    }

                    true -> {
                        if (ansiColors) {
                            modelPartDiff.append("\u001b[31m${chunk}\u001b[0m")
                        } else modelPartDiff.append("!$chunk")
                    }

                    false -> {
                        if (ansiColors) {
                            logPartDiff.append("\u001b[31m${chunk}\u001b[0m")
                        } else logPartDiff.append("!$chunk")
                    }
                }

                logPart = logPartDiff.toString()
                modelPart = modelPartDiff.toString()
            }
            trTable.add(mutableListOf(logPart, modelPart))
        }
        return trTable
    }

    /**
     * Generates a pretty string representation of the alignment in one line.
     * @param includeModifiedData Include modified data in the output
     * @param includeAllData Include all data in the output
     * @see toPrettyString
     * @return Pretty string representation of the alignment in one line */
    fun toPrettyStringOneLine(
        includeModifiedData: Boolean = true, includeAllData: Boolean = true,
    ) = moves.joinToString(", ") {
        it.toPrettyString(includeModifiedData, includeAllData, null)
    }

    /**
     * Each node pairs a move with its index, so equal moves stay distinct nodes. Each node's only
     * child is the move at the next index, and the last move has none, which yields a single
     * chain.
     */
    fun toGraphvizGen() = GraphvizGen<Pair<AlignmentMove, Int>, Unit>(
        { moves.mapIndexed { i, move -> move to i } },
        children = { (_, i), _ ->
            if (i < moves.size - 1) listOf((moves[i + 1] to i + 1) to Unit)
            else emptyList()
        },
        decorateNode = { (move, _), _ ->
            this as DotNodeAttrStmt
            shape = DotNodeShape.BOX
            val mKindColor = move.kind.fontColorHtmlFor(MOVE_KIND_COLORS)
            val actColor = move.activity.fontColorHtmlFor()
            val content = when (move.kind) {
                // SYNC and LOG moves show their log attributes and MODEL moves show their model
                // attributes; the `!!` throws if that data is absent.
                AlignmentMoveKind.SYNC, AlignmentMoveKind.LOG -> htmlAttributes(move.logData!!.attributes.entries)
                AlignmentMoveKind.MODEL -> htmlAttributes(move.modelData!!.attributes.entries)
                // EDIT moves list each modified key as "log → model", with a missing value shown
                // as italic null. The move's remaining log attributes follow, minus any key
                // already listed.
                AlignmentMoveKind.EDIT -> with(move.getModifiedData()) {
                    this.map { (k, logValue, modelValue) ->
                        val logHtml = logValue?.toHtmlString() ?: "<i>null</i>"
                        val modelHtml = modelValue?.toHtmlString() ?: "<i>null</i>"
                        "<tr><td align=\"right\">${Gv.escapeHtml(k)}:</td>" +
                                "<td align=\"left\">${logHtml} \u2192 ${modelHtml}</td></tr>"
                    }.joinToString("") + htmlAttributes(move.logData!!.attributes.entries.filter { (k) ->
                        k !in this.map { it.first }
                    })
                }
            }
            label = Gv.safeLabel(
                "<table border=\"0\" cellborder=\"0\"><tr><td align=\"center\" colspan=\"2\">" +
                        "<u>${mKindColor} MOVE ON ${actColor}</u></td></tr><hr/>${content}</table>", true
            )
        },
        decorateGraph = { meta ->
            (this as? DotRootGraph)?.apply {
                // Only a root graph gets the title and layout; any other graph is returned
                // unchanged. The LR rank direction lays the chain out horizontally.
                attrs["label"] =
                    Gv.safeLabel("<font point-size=\"20\"><b>Alignment</b></font>", true)
                labelloc = "top"
                labeljust = "c"
                rankdir = DotRankDir.LR
                nodesep = 0.5
                ranksep = 0.25
            } ?: this
        }
    )
}
