package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.optional
import com.github.h0tk3y.betterParse.combinators.times
import com.github.h0tk3y.betterParse.combinators.unaryMinus
import com.github.h0tk3y.betterParse.combinators.use
import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.lexer.Token
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.parser.Parser
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import gal.citius.dataawaredeclarealigner.util.collections.Either
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KArithSort
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KSort
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Only ctx and finalChecks count in equals, hashCode and copy; the parser state in lastAggregator
 * is ignored.
 */
data class DeclGrammar(val ctx: KContext, val finalChecks: Boolean = true) : Grammar<Model>() {

    sealed class AggregatorCmd {
        abstract fun Aggregator.applyCmd(): Aggregator

        fun toPrettyString(): String =
            toString().replace(Regex(", getLastAggregator=[^)]*"), "")
    }

    val logger: KLogger = KotlinLogging.logger("DECL parser")

    /**
     * Mutable parse state, replaced by aggregate and read by parsers such as the domain
     * definitions while parsing.
     */
    var lastAggregator = Aggregator(null)

    // applies the command to the internal state of the parser
    fun aggregate(cmd: AggregatorCmd) {
        with(cmd) {
            // The new state is computed before assignment, so if applyCmd throws, lastAggregator
            // keeps its previous value.
            val newAggregator = lastAggregator.applyCmd()
            logger.debug { "Modified the internal state by applying ${cmd.toPrettyString()}" }
            lastAggregator = newAggregator
        }
    }

    val constraintsGrammar = ConstraintsGrammar(ctx)

    val varLabel: Parser<String>
    val string: Parser<String>
    val boolean: Parser<Boolean>
    val integer: Parser<BigInteger>
    val real: Parser<BigDecimal>
    val wss: Parser<List<TokenMatch>>
    val wo: Parser<List<TokenMatch>>
    val ws: Token
    val nl: Token
    val colon: Token
    val comma: Token
    val lBracket: Token
    val rBracket: Token
    val gt: Token
    val lt: Token
    val simpleLabel: Parser<String>
    val sort: Parser<KSort>
    val traceLabel: Parser<String>
    val activityLabel: Parser<String>
    val costsLabel: Parser<String>
    val bindLabel: Parser<String>
    val booleanLabel: Parser<String>
    val integerLabel: Parser<String>
    val betweenLabel: Parser<String>
    val andLabel: Token
    val floatLabel: Parser<String>
    val constraintName: Parser<String>
    val constraintArg: Parser<Either<String, BigInteger>>
    val constraintArgsInner: Parser<List<Either<String, BigInteger>>>
    val constraintArgs: Parser<List<List<Either<String, BigInteger>>>>
    val pipe: Token
    val constraintData: Parser<List<Set<KExpr<*>>>>
    val trace: Parser<CmdTrace>
    val activity: Parser<CmdActivity>
    val binding: Parser<CmdBinding>
    val domainDefCustomConstraint: Parser<Set<KExpr<KBoolSort>>>
    val domainDefCustomCost: Parser<KExpr<KIntSort>>
    val domainDefCustomDefaultValue: Parser<KExpr<*>>
    val domainDefCustom: Parser<DataDomain<KSort>>
    val domainDefSota: Parser<DataDomain<out KSort>>
    val domainDefSotaLowPriority: Parser<DataDomain<KIntSort>>
    val domainDef: Parser<Pair<DataDomain<out KSort>, Boolean>>
    val domain: Parser<CmdDomain>
    val activityCosts: Parser<CmdActivityCosts>
    val endInNumberRegex: Regex
    val constraint: Parser<CmdConstraint>
    val line: Parser<AggregatorCmd>
    val modelBuilder: Parser<Aggregator>
    override val rootParser: Parser<Model>

    // the variable of the attribute being defined, in the single activity bound to it
    private fun domainDefSotaVar(domainAttributeId: String): VariableRef {
        val ref = lastAggregator.attributeActivities(domainAttributeId)
        val actName = singleActivityForDomainExpression(lastAggregator, ref).name
        return VariableRef(actName, domainAttributeId)
    }

    // parses `<label> [between <low> and <high>]`, bounding the pending attribute to the given range
    private inline fun <reified T : KArithSort, reified R> domainDefSotaParser(
        label: Parser<*>,
        sort: T,
        limits: Parser<R>,
        mkElem: (R) -> KExpr<T>,
    ): Parser<DataDomain<KSort>> =
        ((label use { DataDomain(sort) }) *
            optional(-wo * -betweenLabel * -wo * limits * -wo * -andLabel * -wo * limits)
        ) use {
            // Requires a pending attribute name from an earlier line; if none is set, the `!!`
            // throws and parsing fails here.
            val varExpr = domainDefSotaVar(lastAggregator.pAttrName!!).toExpr(sort)
            // Without a `between` clause t2 is null and the domain gets no constraints. Both
            // bounds are inclusive: `between 1 and 10` yields var >= 1 and var <= 10. Nothing
            // checks that low is at most high.
            val constraints = t2?.let { limits ->
                setOf(
                    ctx.mkArithGe(varExpr, mkElem(limits.t1)),
                    ctx.mkArithLe(varExpr, mkElem(limits.t2)),
                )
            } ?: emptySet()
            // Unchecked cast that widens the concrete arithmetic sort to KSort, as the return type
            // requires.
            t1.copy(constraints = constraints) as DataDomain<KSort>
        }
}
