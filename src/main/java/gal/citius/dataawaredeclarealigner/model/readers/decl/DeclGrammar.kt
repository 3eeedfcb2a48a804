package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.lexer.Token
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.parser.Parser
import gal.citius.dataawaredeclarealigner.model.Model
import io.github.oshai.kotlinlogging.KLogger
import io.ksmt.KContext
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Every parser, token and context field is lateinit, so reading any of them before it has been
 * assigned throws UninitializedPropertyAccessException.
 */
class DeclGrammar: Grammar<Model>() {


    class Aggregator {
        /**
         * Because this is a set, a field name added more than once is stored once.
         */
        val customFieldNames = mutableSetOf<String>()
        /**
         * Each pre-processing entry has two stages: it is first given the context and the trace,
         * and the function it returns is then applied to the model.
         */
        val preProcessingFunctions = mutableListOf<(ctx: KContext, trace: List<Event>) -> (model: Model) -> Unit>()
        fun addPreProcessingFunction(
            fn: (ctx: KContext, trace: List<Event>) -> (model: Model) -> Unit
        ) {
            // Functions are appended in call order, and the same function added twice is kept
            // twice.
            preProcessingFunctions += fn
        }

        val postProcessingFunctions = mutableListOf<(Model) -> Model>()

        /**
         * These three maps are keyed by String, so a second entry with the same key replaces the
         * earlier value.
         */
        val customActivityAttributeConstraints = mutableMapOf<String, String>()
        val customActivityAttributeCosts = mutableMapOf<String, String>()
        val customActivityAttributeDefaultValues = mutableMapOf<String, String>()
    }

    private lateinit var ctx: KContext
    /**
     * This stays false unless it is set elsewhere.
     */
    private var finalChecks: Boolean = false
    private lateinit var logger: KLogger
    private lateinit var lastAggregator : Aggregator

    private lateinit var constraintsGrammar: ConstraintsGrammar

    private lateinit var varLabel: Parser<String>
    private lateinit var string: Parser<String>
    private lateinit var boolean: Parser<Boolean>
    private lateinit var integer: Parser<BigInteger>
    private lateinit var real: Parser<BigDecimal>

    private lateinit var wss: Parser<List<TokenMatch>>
    private lateinit var wo: Parser<List<TokenMatch>>
    private lateinit var ws: Token
    private lateinit var nl: Token
    private lateinit var colon: Token
    private lateinit var comma: Token
    private lateinit var lBracket: Token
    private lateinit var rBracket: Token
    private lateinit var gt: Token
    private lateinit var lt: Token

    private lateinit var simpleLabel : Parser<*>
    private lateinit var sort: Parser<*>
    private lateinit var traceLabel: Parser<*>
    private lateinit var activityLabel: Parser<*>
    private lateinit var costsLabel: Parser<*>
    private lateinit var bindLabel: Parser<*>
    private lateinit var booleanLabel: Parser<*>
    private lateinit var integerLabel: Parser<*>
    private lateinit var betweenLabel: Parser<*>
    private lateinit var andLabel: Token
    private lateinit var floatLabel: Parser<*>
    private lateinit var constraintName: Parser<*>
    private lateinit var constraintArg: Parser<*>
    private lateinit var constraintArgsInner: Parser<*>
    private lateinit var constraintArgs : Parser<*>
    private lateinit var pipe: Token
    private lateinit var constraintData: Parser<*>
    private lateinit var trace: Parser<*>
    private lateinit var activity: Parser<*>
    private lateinit var binding: Parser<*>
    private lateinit var domainDefCustomConstraint: Parser<*>
    private lateinit var domainDefCustomCost: Parser<*>
    private lateinit var domainDefCustomDefaultValue: Parser<*>
    private lateinit var domainDefCustom: Parser<*>
    private lateinit var domainDefSota: Parser<*>
    private lateinit var domainDefSotaLowPriority : Parser<*>
    private lateinit var domainDef : Parser<*>
    private lateinit var domain: Parser<*>
    private lateinit var activityCosts: Parser<*>

    private lateinit var endInNumberRegex: Regex
    private lateinit var constraint: Parser<*>
    private lateinit var line: Parser<*>
    private lateinit var modelBuilder : Parser<*>
    /**
     * This must be assigned before any parse through this grammar, because reading an unassigned
     * lateinit property throws.
     */
    override lateinit var rootParser: Parser<Model>


    companion object {
        /**
         * A dummy attribute to signal whether the activities should be renamed
         * during domain definition.
         */
        const val RENAME_ACTIVITY_DURING_DEF_DOMAIN = "__SHARED_ATTRIBUTE!"


    }

}
