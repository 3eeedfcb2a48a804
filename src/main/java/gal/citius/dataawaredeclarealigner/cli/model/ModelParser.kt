/*
 * Command "model-parser" builds the decl grammar inside a fresh KSMT context and passes its
 * Graphviz generation to graphvizCliCommon.
 */
package gal.citius.dataawaredeclarealigner.cli.model

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import gal.citius.dataawaredeclarealigner.cli.log.graphvizCliCommon
import gal.citius.dataawaredeclarealigner.model.readers.decl.DeclGrammar
import gal.citius.dataawaredeclarealigner.util.graphviz.toGraphvizGen
import io.ksmt.KContext

class ModelParser: SuspendingCliktCommand("model-parser") {
    override suspend fun run() {
        // use closes the context when the block returns, so the grammar built from it must not
        // outlive this block.
        KContext().use { ctx ->
            graphvizCliCommon {
                DeclGrammar(ctx).toGraphvizGen()
            }
        }
    }
}
