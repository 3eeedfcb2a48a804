/*
 * Minimizes an arithmetic expression in one step with Z3's native Optimize engine. At
 * construction, reflection pulls the native context and the expression internalizer out of the
 * KSMT Z3 solver. Each call copies that solver's assertions into a fresh optimizer and converts
 * the KSMT expression into a native Z3 Expr. The optimum is then wrapped back into a KZ3Model.
 * maxIterations is ignored, and all other solver calls are delegated to impl.
 */
package gal.citius.dataawaredeclarealigner.smt

import com.microsoft.z3.Context
import com.microsoft.z3.Expr
import com.microsoft.z3.Optimize
import com.microsoft.z3.Params
import com.microsoft.z3.Status
import io.ksmt.expr.KExpr
import io.ksmt.solver.KModel
import io.ksmt.solver.KSolver
import io.ksmt.solver.KSolverStatus
import io.ksmt.solver.z3.KZ3Context
import io.ksmt.solver.z3.KZ3ExprInternalizer
import io.ksmt.solver.z3.KZ3Model
import io.ksmt.solver.z3.KZ3Solver
import io.ksmt.solver.z3.KZ3SolverConfiguration
import io.ksmt.sort.KArithSort
import io.ksmt.sort.KBoolSort
import java.lang.reflect.Method
import kotlin.time.Duration
import kotlin.time.DurationUnit

data class MinimizingSolverZ3(val impl: KZ3Solver)
    : MinimizingSolver<KZ3SolverConfiguration>, KSolver<KZ3SolverConfiguration> by impl {

    val z3Ctx: KZ3Context
    val exprInternalizer: KZ3ExprInternalizer
    /**
     * Handle on Expr.create(Context, long), which wraps a native expression pointer in a Java
     * Expr.
     */
    val exprCreate: Method

    // Internal members of the solver and of Z3's Expr are reached through reflection
    init {
        // getDeclaredField only sees fields declared on impl's exact runtime class.
        val field = impl::class.java.getDeclaredField("z3Ctx")
        field.isAccessible = true
        z3Ctx = field.get(impl) as KZ3Context

        val declaredMethod = impl::class.java.getDeclaredMethod("getExprInternalizer")
        declaredMethod.isAccessible = true
        exprInternalizer = declaredMethod.invoke(impl) as KZ3ExprInternalizer

        val createMethod = Expr::class.java.getDeclaredMethod(
            "create", Context::class.java, Long::class.java
        )!!
        createMethod.isAccessible = true
        exprCreate = createMethod
    }

    override fun <K : KArithSort> modelMinimizing(expr: KExpr<K>, maxIterations: Int, timeout: Duration): KModel {
        // A new optimizer per call keeps the objective and the copied assertions away from impl's
        // own solver state.
        val opt = z3Ctx.nativeContext.mkOptimize()

        applyTimeout(opt, timeout)

        for (c in impl.nativeSolver().assertions) {
            opt.Assert(c)
        }

        // The internalizer returns the native pointer of the expression as a Long.
        val exprId = with(exprInternalizer) { expr.internalizeExpr() }
        // The null receiver works because create is static.
        val convertedExpr: Expr<*> = exprCreate(null, z3Ctx.nativeContext, exprId) as Expr<*>

        opt.MkMinimize(convertedExpr)
        val status = opt.Check()
        // UNSAT and UNKNOWN, including a timeout, both throw an IllegalStateException.
        check(status == Status.SATISFIABLE) { "Unexpected optimizer status: $status (reason unknown: ${opt.reasonUnknown})" }

        return KZ3Model(opt.model, expr.ctx, z3Ctx, exprInternalizer)
    }

    private fun applyTimeout(opt: Optimize, timeout: Duration) {
        // Z3 takes -1 as no limit; otherwise the value is in milliseconds, for example 2.5 seconds
        // becomes 2500.
        val z3Timeout = if (timeout == Duration.INFINITE) -1
            else timeout.toInt(DurationUnit.MILLISECONDS)
        val params: Params = z3Ctx.nativeContext.mkParams()
        params.add("timeout", z3Timeout)
        opt.setParameters(params)
    }

}
