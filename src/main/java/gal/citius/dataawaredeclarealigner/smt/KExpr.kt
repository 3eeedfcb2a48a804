/*
 * Helpers over KSMT expressions for traversal, constant lookup and renaming, conjunction
 * splitting, evaluation and printing. walk underlies the constant-based helpers, which read each
 * constant's declaration name. Printing borrows the native context of a shared Z3 solver and falls
 * back to toString when Z3 is unavailable.
 */
package gal.citius.dataawaredeclarealigner.smt

import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.readers.decl.VariableRef
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ksmt.KContext
import io.ksmt.decl.KDecl
import io.ksmt.expr.KAndExpr
import io.ksmt.expr.KApp
import io.ksmt.expr.KConst
import io.ksmt.expr.KExpr
import io.ksmt.expr.rewrite.KExprSubstitutor
import io.ksmt.solver.model.KFuncInterp
import io.ksmt.solver.model.KModelImpl
import io.ksmt.solver.z3.KZ3Context
import io.ksmt.solver.z3.KZ3ExprInternalizer
import io.ksmt.solver.z3.KZ3Solver
import io.ksmt.sort.KSort

// Shared solver, closed when the JVM shuts down
private val cachedZ3Solver: KZ3Solver by lazySingle {
    KZ3Solver(KContext()).also { Runtime.getRuntime().addShutdownHook(Thread { it.close() }) }
}

/**
 * Parses each constant's name as a canonical VariableRef and pairs it with its sort; the set
 * merges repeats.
 */
val KExpr<*>.referencesWithSort: Set<Pair<VariableRef, KSort>>
    get() = walk().filterIsInstance<KConst<*>>().map { VariableRef.fromCanonicalString(it.decl.name) to it.sort }.toSet()

val KExpr<*>.references: Set<VariableRef>
    get() = referencesWithSort.map { it.first }.toSet()

/**
 * Replaces each constant whose name is a key of [map] by the constant of the mapped reference and
 * sort; other constants stay.
 */
@Suppress("UNCHECKED_CAST")
fun <T : KSort> KExpr<T>.renameConsts(map: Map<String, Pair<VariableRef, KSort>>): KExpr<T> {
    val substitutor = KExprSubstitutor(ctx)
    // Each distinct constant is registered once, and all substitutions then apply in one pass.
    walk().filterIsInstance<KConst<*>>().toSet().forEach { c ->
        map[c.decl.name]?.let { (ref, sort) -> substitutor.substitute(c as KExpr<KSort>, ref.toExpr(sort) as KExpr<KSort>) }
    }
    return substitutor.apply(this)
}

/**
 * Breadth-first via a FIFO list; a shared subexpression is yielded once for each occurrence.
 */
fun KExpr<*>.walk(): Sequence<KExpr<*>> = sequence {
    yield(this@walk)
    mutableListOf(this@walk).apply {
        while (isNotEmpty()) {
            val item = removeAt(0)
            if (item is KApp<*, *>) {
                addAll(item.args)
            }
            yield(item)
        }
    }
}

fun KExpr<*>.checkReferencesValid(available: Set<VariableRef>, allowAnyTraceReference: Boolean) {
    references.forEach {
        val isTraceRef = it.namespace?.startsWith(Activity.TRACE_NAME_PREFIX) ?: false
        // Throws IllegalArgumentException at the first reference that is neither available nor an
        // allowed trace reference; a null namespace never counts as a trace reference.
        require((isTraceRef && allowAnyTraceReference) || available.contains(it)) { "Data constraint mentions $it but it is not available" }
    }
}

/**
 * Flattens nested conjunctions into their leaves, so and(a, and(b, c)) gives {a, b, c}; an input
 * that is not a conjunction gives a set holding only itself.
 */
fun KExpr<*>.splitAnds(): Set<KExpr<*>> {
    val maybeAnds = mutableListOf(this)
    val finalAnds = mutableSetOf<KExpr<*>>()

    while (maybeAnds.isNotEmpty()) {
        val expr = maybeAnds.removeAt(0)

        if (expr is KAndExpr) {
            maybeAnds.addAll(expr.args)
        } else {
            finalAnds.add(expr)
        }
    }

    return finalAnds
}

fun KExpr<*>.eval(values: Map<KDecl<*>, KFuncInterp<*>>): KExpr<*> = KModelImpl(ctx, values, mapOf()).eval(this, true)

fun KExpr<*>.toSmtLib2(): String? = run {
    // The solver's Z3 context is private, so it is read through reflection
    val field = cachedZ3Solver.javaClass.getDeclaredField("z3Ctx")
    field.isAccessible = true
    val z3Ctx = (field.get(cachedZ3Solver) as KZ3Context)
    // Z3 renders the S-expression after the expression is internalized into that context, so the
    // native Z3 library is required.
    val internalizer = KZ3ExprInternalizer(ctx, z3Ctx)
    val internalized = with(internalizer) { this@toSmtLib2.internalizeExpr() }
    z3Ctx.nativeContext.wrapAST(internalized).sExpr
}

/**
 * Falls back to toString when the SMT-LIB text is null or Z3 cannot be linked.
 */
fun KExpr<*>.toPrettyString(): String = try {
    this.toSmtLib2() ?: this.toString()
} catch (e: UnsatisfiedLinkError) {
    KotlinLogging.logger("KExpr").warn(e) { "Check your Z3 installation! " + e }
    this.toString()
}
