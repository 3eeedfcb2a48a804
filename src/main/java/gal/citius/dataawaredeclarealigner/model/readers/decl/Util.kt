/*
 * Helpers for turning Decl text into a Model through DeclGrammar over a KSMT context. useResult
 * wraps a parser in MapResultCombinator so each parsed value can be checked or converted into a
 * new result. ensureSort, check and asSort build on it and throw MParsingFailureThrowable when a
 * value does not fit.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.use
import com.github.h0tk3y.betterParse.grammar.parseToEnd
import com.github.h0tk3y.betterParse.parser.ParseResult
import com.github.h0tk3y.betterParse.parser.Parser

import gal.citius.dataawaredeclarealigner.model.Model

import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KSort

import kotlin.reflect.KClass

/**
 * parseToEnd fails unless the whole input is consumed.
 */
fun Model.Companion.fromDecl(input: String, ctx: KContext): Model {
    return DeclGrammar(ctx).parseToEnd(input)
}


fun <A, T> Parser<A>.useResult(transform: A.() -> ParseResult<T>): Parser<T> =
    MapResultCombinator(this, transform)


fun <T : KSort> Parser<KExpr<*>>.ensureSort(sort: KClass<T>): Parser<KExpr<T>> {
    return this.useResult<KExpr<*>, KExpr<T>> {
        MParsed(this.ensureSort(sort))
    }
}

@JvmName("ensureSortSet")
fun <T : KSort> Parser<Set<KExpr<*>>>.ensureSort(sort: KClass<T>): Parser<Set<KExpr<T>>> {
    return this.useResult {
        // LinkedHashSet keeps the input set's iteration order.
        MParsed(this.mapTo(LinkedHashSet()) { e -> e.ensureSort(sort) })
    }
}

fun <T : KSort> KExpr<*>.ensureSort(sort: KClass<T>): KExpr<T> {
    // The test is on the sort's class, so any KBoolSort instance passes for KBoolSort::class.
    if (sort.isInstance(this.sort)) {
        @Suppress("UNCHECKED_CAST")
        return this as KExpr<T>
    }
    throw MParsingFailureThrowable("The provided expression is not of the expected sort (expected ${sort.simpleName}, but found ${this.sort}).")
}

fun <T> Parser<T>.check(predicate: (T) -> Boolean): Parser<T> {
    return this.useResult {
        if (predicate(this)) {
            MParsed(this)
        } else {
            throw MParsingFailureThrowable("The parsed element does not satisfy the predicate.")
        }
    }
}

fun Parser<String>.asSort(ctx: KContext): Parser<KSort> {
    return this.useResult {
        // Matching ignores case, so "INT" and "Int" both give intSort; "string", "long" and "text"
        // also give intSort.
        val sort = when (this.lowercase()) {
            "double" -> ctx.realSort
            "string" -> ctx.intSort
            "int" -> ctx.intSort
            "bool" -> ctx.boolSort
            "long" -> ctx.intSort
            "real" -> ctx.realSort
            "text" -> ctx.intSort
            "boolean" -> ctx.boolSort
            else -> throw MParsingFailureThrowable("Unknown domain sort $this")
        }
        MParsed(sort)
    }
}

fun Parser<Set<KExpr<*>>>.singleExprOrBooleanAnd(): Parser<KExpr<*>> {
    return this.use {
        // One expression is returned unchanged, whatever its sort; two or more must all be Boolean
        // and are joined with mkAnd. An empty set makes first() throw.
        if (this.size == 1) {
            this.first()
        } else {
            val ctx = this.first().ctx
            ctx.mkAnd(this.map { e -> e.ensureSort(KBoolSort::class) })
        }
    }
}
