/*
 * Writes a Graphviz rendering of the constraint grammar's structure, taking the grammar from a
 * standalone Constraint instance inside a KContext that closes afterwards.
 */
package gal.citius.dataawaredeclarealigner.cli.constraint

import com.github.ajalt.clikt.command.SuspendingCliktCommand

import gal.citius.dataawaredeclarealigner.cli.log.graphvizCliCommon
import gal.citius.dataawaredeclarealigner.util.graphviz.toGraphvizGen

import io.ksmt.KContext

class ConstraintParser : SuspendingCliktCommand("constraint-parser") {
    override suspend fun run() {
        KContext().use { ctx ->
            graphvizCliCommon {
                Constraint().grammar(ctx).toGraphvizGen()
            }
        }
    }
}
