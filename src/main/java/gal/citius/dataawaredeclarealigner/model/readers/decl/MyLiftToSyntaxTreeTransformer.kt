package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.use
import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.parser.ErrorResult
import com.github.h0tk3y.betterParse.parser.Parsed
import com.github.h0tk3y.betterParse.parser.Parser
import com.github.h0tk3y.betterParse.st.LiftToSyntaxTreeTransformer
import com.github.h0tk3y.betterParse.st.SyntaxTree

/**
 * Only grammars and MapResultCombinator parsers are lifted here; any other parser type reaches the
 * error branch, so new custom combinators must be added to this when.
 */
class MyLiftToSyntaxTreeTransformer : LiftToSyntaxTreeTransformer {
    override fun <T> liftToSyntaxTree(
        parser: Parser<T>,
        default: LiftToSyntaxTreeTransformer.DefaultTransformerReference
    ): Parser<SyntaxTree<T>> {

        return when (parser) {
            is Grammar<*> -> {
                // Gramáticas (como la de Decl) pueden ser asimiladas al tipo de su parser raíz
                // Al hacer default.transform(), se eleva el rootParser con la transformación por defecto.
                val liftedRootParser = default.transform(parser.rootParser)

                // The grammar node keeps the lifted root tree as its only child and reuses that
                // tree's item and range, adding a level without changing the parsed value.
                liftedRootParser.use {
                    SyntaxTree<T>(item as T, listOf(this), parser, range)
                } as Parser<SyntaxTree<T>>
            }
            is MapResultCombinator<*, *> -> {
                // Combinadores propios: se extrae su parser interno, se pide que se procese,
                // y luego se les aplica su transformación.
                val liftedInnerParser =
                    default.transform(parser.innerParser as Parser<Any>) as Parser<SyntaxTree<Any>>

                // useResult permite transformar el ParseResult directamente sin romper el flujo
                liftedInnerParser.useResult {
                    // The transform runs on the inner tree's item, not the tree; a failed result
                    // passes through unchanged, while success keeps the inner tree as the single
                    // child with its range.
                    when (val res = (parser as MapResultCombinator<Any?, *>).transform(item)) {
                        is Parsed -> MParsed(
                            SyntaxTree(
                                res.value as T,
                                listOf(this),
                                parser as Parser<T>,
                                range
                            )
                        )

                        is ErrorResult -> res
                    }
                } as Parser<SyntaxTree<T>>
            }

            else -> {
                // Si llega un combinador no contemplado, se lanza un error explícito indicando cuál es.
                error("Unsupported parser type: $parser")
            }
        }
    }
}
