/*
 * Parses a line-based DECL model text into a Model by folding commands into an immutable
 * Aggregator held in lastAggregator. Each line parser returns an AggregatorCmd that `line` applies
 * as soon as it is parsed. Domain and constraint parsers also apply context commands while they
 * parse, so that the condition grammar's reachable() callback knows which activities' attributes
 * an expression may name. modelBuilder resets the state and splits the input on newlines, then
 * reports the first line that failed to parse. rootParser checks that every bound attribute
 * received a domain and converts the aggregator into a Model, so activities and bindings must come
 * before the lines that refer to them.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.combinators.OrCombinator
import com.github.h0tk3y.betterParse.combinators.oneOrMore
import com.github.h0tk3y.betterParse.combinators.optional
import com.github.h0tk3y.betterParse.combinators.or
import com.github.h0tk3y.betterParse.combinators.separated
import com.github.h0tk3y.betterParse.combinators.separatedTerms
import com.github.h0tk3y.betterParse.combinators.times
import com.github.h0tk3y.betterParse.combinators.unaryMinus
import com.github.h0tk3y.betterParse.combinators.use
import com.github.h0tk3y.betterParse.combinators.zeroOrMore
import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.lexer.Token
import com.github.h0tk3y.betterParse.lexer.TokenMatch
import com.github.h0tk3y.betterParse.lexer.literalToken
import com.github.h0tk3y.betterParse.parser.Parser
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.typeOf
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import gal.citius.dataawaredeclarealigner.smt.renameConsts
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
 * The parse state lives in the mutable lastAggregator, so one instance parses one input at a time;
 * finalChecks turns on the check in rootParser that rejects attributes left without a domain.
 */
data class DeclGrammar(val ctx: KContext, val finalChecks: Boolean = true) : Grammar<Model>() {

    /**
     * A command is a transformation from one Aggregator to a new one. applyCmd is a member
     * extension, so an implementation reads the receiver's fields directly, and callers need
     * `with(cmd)` to reach it.
     */
    sealed class AggregatorCmd {
        abstract fun Aggregator.applyCmd(): Aggregator
        /** toString() without the getLastAggregator entries. */
        fun toPrettyString() = toString().replace(Regex(", getLastAggregator=[^)]*"), "")
    }

    /**
     * Used for one debug message per applied command.
     */
    val logger: KLogger = KotlinLogging.logger("DECL parser")

    /**
     * Replaced on every command and never mutated in place; modelBuilder resets it to an empty
     * Aggregator at the start of each parse.
     */
    var lastAggregator = Aggregator(ctx)

    // applies the command to the internal state of the parser
    fun aggregate(cmd: AggregatorCmd) {
        // applyCmd is declared as a member extension of AggregatorCmd, so it is only callable
        // inside a scope where the command is the dispatch receiver.
        with(cmd) {
            val newAggregator = lastAggregator.applyCmd()
            logger.debug { "Modified the internal state by applying ${cmd.toPrettyString()}" }
            // The state is assigned only after applyCmd returns, so a command that throws
            // MParsingFailureThrowable leaves lastAggregator as it was.
            lastAggregator = newAggregator
        }
    }

    /**
     * The lambda is evaluated each time the condition grammar needs its variables, so it sees the
     * context set by the latest CmdExprContextDomain or CmdExprContextConstraint, not the state at
     * construction.
     */
    val constraintsGrammar = ConstraintsGrammar(ctx) { lastAggregator.reachable() }

    /**
     * These rules are assigned in init rather than at their declaration, each one built from rules
     * assigned earlier in init.
     */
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

    /**
     * The lexer tries the bracket tokens first, then every token of the condition grammar in its
     * own order (literals, operators, variables, whitespace).
     */
    override val tokens: List<Token>
        get() = listOf(lBracket, rBracket) + constraintsGrammar.tokens

    /**
     * The rules are assigned in init rather than delegated, so they are listed here: the syntax
     * tree of `model print --format graphviz-syntax` has a node for each of these parsers.
     */
    @Suppress("UNCHECKED_CAST")
    override val declaredParsers: Set<Parser<Any?>>
        get() = this::class.memberProperties
            .filter { it.returnType.isSubtypeOf(typeOf<Parser<*>>()) }
            .mapTo(LinkedHashSet()) { it.getter.call(this) as Parser<Any?> } +
            constraintsGrammar.declaredParsers

    /**
     * The assignment order matters: a rule can only combine parsers that have already been
     * assigned above it.
     */
    init {
        // Tokens: shared with the condition grammar, so its parsers see the same token objects
        ws = constraintsGrammar.ws
        nl = constraintsGrammar.nl
        comma = constraintsGrammar.comma
        andLabel = constraintsGrammar.and
        colon = VariableGrammar.colon
        pipe = VariableGrammar.pipe
        gt = VariableGrammar.gt
        lt = VariableGrammar.lt
        lBracket = literalToken("lBracket", "[")
        rBracket = literalToken("rBracket", "]")
        // wss requires at least one whitespace token, as after a keyword; wo accepts none.
        wss = oneOrMore(ws)
        wo = zeroOrMore(ws)

        // Literals and labels
        varLabel = VariableGrammar.varLabel
        string = LiteralsGrammar.stringLiteral
        boolean = LiteralsGrammar.booleanLiteral
        integer = LiteralsGrammar.integerLiteral
        real = LiteralsGrammar.decimalLiteral
        // Both alternatives yield a String, so a name can be written either as a variable label or
        // as a string literal.
        simpleLabel = varLabel or string
        sort = (VariableGrammar.label use { text }).asSort(ctx)
        // Keywords are not separate tokens: they lex as ordinary labels and are kept only when the
        // text matches, so the lexer needs no extra token types.
        traceLabel = keyword("trace")
        activityLabel = keyword("activity")
        costsLabel = keyword("activityCosts")
        bindLabel = keyword("bind")
        booleanLabel = keyword("boolean")
        integerLabel = keyword("integer")
        betweenLabel = keyword("between")
        floatLabel = keyword("float")

        // `trace T`, `activity A`, `bind A: x, y` (the list may be empty)
        trace = (-traceLabel * -wss * simpleLabel) use { CmdTrace(this, ctx) }
        activity = (-activityLabel * -wss * simpleLabel) use { CmdActivity(ctx, this) }
        // t1 is the activity name and t2 the attribute names; `bind A:` with nothing after the
        // colon gives an empty list.
        binding = (-bindLabel * -wss * simpleLabel * -wo * -colon * -wo *
            (separated(simpleLabel, wo * comma * wo, acceptZero = true) use SeparatedLabelTerms)
        ) use { CmdBinding(t1, t2) }

        // Attribute domains: `x: integer [between 0 and 100]`, `y: float [between 0 and 1.5]`,
        // `z: boolean`, `w: a, b, c` and the custom `x: int | constraints | cost | default`
        domainDefCustomConstraint = (optional(constraintsGrammar) use { this ?: emptySet() }).ensureSort(KBoolSort::class)
        // The cost is one expression or a conjunction, turned into an integer cost expression by
        // toIntCost.
        domainDefCustomCost = constraintsGrammar.singleExprOrBooleanAnd().useResult { MParsed(toIntCost()) }
        domainDefCustomDefaultValue = constraintsGrammar.singleExprOrBooleanAnd()
        // The sort parser registers a placeholder domain of that sort at once, as a side effect,
        // before the optional `| constraints | cost | default` sections are parsed.
        domainDefCustom = ((sort.useResult {
            // The sort is registered first, so the conditions below can refer to the attribute
            aggregate(CmdDomain(lastAggregator.pAttrName!!, DataDomain(this), false))
            MParsed(this)
        }) * optional(-wo * -pipe * -wo * domainDefCustomConstraint * optional(
            -wo * -(pipe.useResult {
                // The cost may also refer to the model-side value, written with a "^" suffix
                aggregate(CmdExprContextDomain(lastAggregator.pAttrName!!, true) { lastAggregator })
                MParsed(this)
            }) * -wo * domainDefCustomCost * optional(-wo * pipe * -wo * domainDefCustomDefaultValue)
        ))).useResult {
            // The result is Tuple2(sort, sections?), where sections = Tuple2(constraints,
            // Tuple2(cost, Tuple2(pipe, default)?)?); the inner pipe is not dropped, so the
            // default sits at t2.t2.t2.t2 and the cost at t2.t2.t1.
            val default = t2?.t2?.t2?.t2
            // For example, `x: Int | | 1 | true` fails here, because the default is Boolean while
            // the declared sort is Int.
            if (default != null && default.sort != t1)
                throw MParsingFailureThrowable("The default value $default is not of sort $t1")
            @Suppress("UNCHECKED_CAST")
            MParsed(DataDomain(t1, t2?.t1 ?: emptySet(), default as KExpr<KSort>?, t2?.t2?.t1 ?: ctx.mkIntNum(1_000_000_000L)))
        }
        // Typed as Any, so bounds may be written either as decimals or as integers; the real
        // parser is tried first.
        val realOrInteger: Parser<Any> = real or integer
        // The alternatives are tried in order: `integer`, then `float` with optional real bounds,
        // then `boolean`.
        domainDefSota = domainDefSotaParser(integerLabel, ctx.intSort, integer) { ctx.mkIntNum(it) } or
            (((floatLabel use { DataDomain(ctx.realSort) }) *
                optional(-wo * -betweenLabel * -wo * realOrInteger * -wo * -andLabel * -wo * realOrInteger)
            ).useResult { MParsed(RealDomainBounds(this@DeclGrammar, ctx.realSort)(this)) }) or
            (booleanLabel use { DataDomain(ctx.boolSort) })
        // Tried last among the alternatives, so the keywords `integer`, `float` and `boolean` and
        // the custom sorts are matched first; a single label is an enumeration of one name.
        domainDefSotaLowPriority = (separated(simpleLabel, wo * comma * wo) use SeparatedLabelTerms).useResult {
            // An enumeration: the attribute takes one of the listed names, encoded as integers
            val varExpr = domainDefSotaVar(lastAggregator.pAttrName!!).toExpr(ctx.intSort)
            // For example, `w: a, b` gives the one constraint `w = value(a) or w = value(b)`, each
            // name converted through EventAttribute.String(...).toSmtValue.
            MParsed(DataDomain(ctx.intSort, setOf(ctx.mkOr(map { ctx.mkEq(varExpr, EventAttribute.String(it).toSmtValue(ctx)) }))))
        }
        // The custom form registered its sort already, so its domain overwrites that one
        domainDef = (domainDefSota use { this to false }) or
            (domainDefCustom use { this to true }) or
            (domainDefSotaLowPriority use { this to false })
        // Setting the domain context as soon as the attribute name is read makes pAttrName and
        // reachable() refer to this attribute while domainDef runs.
        domain = ((simpleLabel.useResult {
            aggregate(CmdExprContextDomain(this, false) { lastAggregator })
            MParsed(this)
        }) * -wo * -colon * -wo * domainDef) use {
            // t2.second is true only for the custom form, whose CmdDomain must overwrite the
            // placeholder that the form registered itself.
            @Suppress("UNCHECKED_CAST")
            CmdDomain(t1, t2.first as DataDomain<KSort>, t2.second)
        }

        // `activityCosts A | log move cost | model move cost |`
        activityCosts = (-costsLabel * -wss * simpleLabel *
            -wo * -pipe * -wo * domainDefCustomCost * -wo * -pipe * -wo * domainDefCustomCost * -wo * -pipe
        ) use { CmdActivityCosts(t1, t2, t3) }

        // Constraints: `Response[[A], [B]] | activation | target | correlation |`, also
        // `Response[A, B] | A.x > 5 | |` and `Existence2[A] |` (a trailing count is the n)
        endInNumberRegex = Regex("^(.*\\D)(\\d+)$")
        constraintName = VariableGrammar.label use { text }
        // The casts widen Left and Right to the common Either type, so both alternatives have the
        // same result type.
        constraintArg = (simpleLabel use { Either.Left(this) as Either<String, BigInteger> }) or
            (integer use { Either.Right(this) as Either<String, BigInteger> })
        // An inner list such as `[A, C]`; it may be empty.
        constraintArgsInner = -lBracket * -wo *
            (separated(constraintArg, wo * comma * wo, acceptZero = true) use SeparatedConstraintArgTerms) *
            -wo * -rBracket
        // Groups may be nested lists or bare arguments, and each bare argument becomes a
        // one-element group: `[A, B]` gives [[A], [B]] and `[[A, C], [B]]` gives [[A, C], [B]].
        constraintArgs = -lBracket * -wo *
            separatedTerms(constraintArgsInner or (constraintArg use { listOf(this) }), wo * comma * wo) *
            -wo * -rBracket
        // The whole part is optional: no leading pipe gives an empty list. `| A.x > 5 | |` gives
        // two sections, the second one an empty set.
        constraintData = optional(-wo * -pipe * zeroOrMore(
            (-wo * (optional(constraintsGrammar) use { this ?: emptySet() }) * -wo * -pipe).useResult {
                // Each `|`-terminated section is one condition set, in the context of its index
                val agg = lastAggregator
                val meta = agg.pConsMeta ?: throw MParsingFailureThrowable("No constraint is being parsed")
                // The placeholder "A" is renamed first and then "T"; the `!!` holds because remap
                // returns a set whenever it is given one.
                val remapped = remap(meta, agg.pConsTgt, agg.pConsAct, this, "A")
                    .let { remap(meta, agg.pConsTgt, agg.pConsAct, it, "T") }!!
                // Advancing pConsIndex changes what reachable() offers to the next section: index
                // 0 is the activations, 1 the targets and 2 the correlation.
                aggregate(CmdConstraintConsumeArg)
                MParsed(remapped)
            }
        )) use { this ?: emptyList() }
        constraint = (((constraintName.useResult {
            val match = endInNumberRegex.matchEntire(this)
            // A name without trailing digits is looked up whole, and n stays null.
            val name = match?.groupValues?.get(1) ?: this
            val meta = Constraint.getConstructorByFuzzyName(name)
                ?: throw MParsingFailureThrowable("Unknown constraint template $name")
            MParsed(meta to match?.groupValues?.get(2)?.toInt())
        }) * -wo * constraintArgs).useResult {
            val (meta, n) = t1
            // Each argument is resolved to an activity in the current state; integer arguments are
            // used as their decimal text, and activity() fails on unknown or ambiguous names.
            val groups = t2.map { g -> g.mapTo(LinkedHashSet()) { lastAggregator.activity(it.map({ s -> s }, { i -> i.toString() })) } }
            // Always-enabled templates take only targets; otherwise the lists are written in the
            // constructor's order
            val (act, tgt) = when {
                // For example, `Existence[A]` gives act = null and tgt = {A}, while `Response[[A],
                // [B]]` needs exactly two groups.
                meta.isAlwaysEnabled() -> null to groups.flatMapTo(LinkedHashSet()) { it }
                groups.size != 2 -> throw MParsingFailureThrowable("Expected 2 activity lists, found ${groups.size}")
                meta.areActAndTgtSwapped -> groups[1] to groups[0]
                else -> groups[0] to groups[1]
            }
            // The context is applied before constraintData parses, so the condition grammar can
            // resolve the A and T placeholders and the named activities.
            val cmd = CmdExprContextConstraint(meta, act, tgt) { lastAggregator }
            aggregate(cmd)
            MParsed(cmd to n)
        } * constraintData).useResult {
            val (cmd, n) = t1
            val meta = cmd.constructorMeta
            // Always-enabled templates have no activation section, so their first section holds
            // the target conditions.
            val sectionNames = if (meta.isAlwaysEnabled()) listOf("tgtC", "corC") else listOf("actC", "tgtC", "corC")
            if (t2.size > sectionNames.size)
                throw MParsingFailureThrowable("Too many condition sections: ${t2.size} (at most ${sectionNames.size})")
            val args = mutableMapOf<String, Any>()
            // For example, `Existence2[A] | A.x > 1 |` yields n = 2, tgt = {A} and tgtC = {A.x >
            // 1}.
            n?.let { args["n"] = it }
            cmd.activations?.let { args["act"] = it }
            cmd.targets?.let { args["tgt"] = it }
            // An empty section leaves its key out of args, so `Response[A, B] | | B.y < 3 |` sets
            // only tgtC.
            t2.forEachIndexed { i, conditions ->
                if (conditions.isNotEmpty())
                    args[sectionNames[i]] = conditions.mapTo(LinkedHashSet()) { it.ensureSort(KBoolSort::class) }
            }
            // The constraint context stays set in the aggregator after this; only a later command
            // such as CmdDomain or CmdTrace clears pConsMeta.
            MParsed(CmdConstraint(meta.create(args)))
        }

        // One command per line, applied as soon as it is parsed; blank lines are skipped
        line = (-wo * (trace or activity or binding or activityCosts or domain or constraint) * -wo).useResult {
            aggregate(this)
            MParsed(this)
        }
        // Leading whitespace is consumed and the state reset. Lines are separated by a newline
        // plus any blank lines, and the final zeroOrMore over all tokens absorbs whatever is left,
        // so leftover input appears as a non-empty t2 instead of a parse failure.
        modelBuilder = (-(zeroOrMore(ws or nl) use { lastAggregator = Aggregator(ctx) }) *
            (separated(line, nl * -zeroOrMore(-wo * nl), acceptZero = true) use SeparatedLineTerms) *
            -zeroOrMore(ws or nl) * zeroOrMore(OrCombinator(tokens))
        ).useResult {
            // A line that does not parse stops the lines; it is reported before any final check
            t2.firstOrNull()?.let { rest ->
                throw MParsingFailureThrowable("Could not parse line ${rest.row}, column ${rest.column}: " +
                    t2.takeWhile { it.type != nl }.joinToString("") { it.text })
            }
            // The aggregator's state is returned rather than the parsed commands, which have
            // already been applied.
            MParsed(lastAggregator)
        }
        // With finalChecks, an attribute bound by `bind` but still carrying unsetDomainSort stops
        // the parse with an error.
        rootParser = modelBuilder.useResult {
            if (finalChecks) activities.forEach { act ->
                act.attributesRaw.forEach { (name, d) ->
                    if (d.sort == unsetDomainSort)
                        throw MParsingFailureThrowable("Attribute $name of activity ${act.name} has no domain")
                }
            }
            MParsed(toModel())
        }
    }

    // a keyword: a plain label with the given text
    private fun keyword(word: String): Parser<String> = (VariableGrammar.label use { text }).check { it == word }

    // the variable of the attribute being defined, in the single activity bound to it
    internal fun domainDefSotaVar(domainAttributeId: String): VariableRef {
        // When several activities share the attribute, the returned reference names
        // RENAME_ACTIVITY_DURING_DEF_DOMAIN, which CmdDomain later rebinds to each of them.
        val ref = lastAggregator.attributeActivities(domainAttributeId)
        val actName = lastAggregator.singleActivityForDomainExpression(ref).name
        return VariableRef(actName, domainAttributeId)
    }

    // parses `<label> [between <low> and <high>]`, bounding the pending attribute to the given range
    private inline fun <reified T : KArithSort, reified R> domainDefSotaParser(
        label: Parser<*>,
        sort: T,
        limits: Parser<R>,
        crossinline mkElem: (R) -> KExpr<T>,
    ): Parser<DataDomain<KSort>> =
        ((label use { DataDomain(sort) }) *
            optional(-wo * -betweenLabel * -wo * limits * -wo * -andLabel * -wo * limits)
        ).useResult {
            // For example, `integer between 0 and 100` yields x >= 0 and x <= 100, both bounds
            // inclusive; without bounds the domain has no constraints.
            val varExpr = domainDefSotaVar(lastAggregator.pAttrName!!).toExpr(sort)
            val constraints = t2?.let { limits ->
                setOf(
                    ctx.mkArithGe(varExpr, mkElem(limits.t1)),
                    ctx.mkArithLe(varExpr, mkElem(limits.t2)),
                )
            } ?: emptySet()
            MParsed(t1.copy(constraints = constraints) as DataDomain<KSort>)
        }

	// Renames the variables of the placeholder activity "A" or "T" in the given expressions
	// to the attributes of the single activity standing for it. "A" refers to the targets
	// when the constraint is always enabled, and to the activations otherwise.
	// If there is no single such activity, the expressions are returned unchanged.
	private fun remap(
		meta: Constraint.Companion.ConstraintConstructorMetadata<Constraint>,
		targets:        Set<Activity>?,
		activations:    Set<Activity>?,
		toMap:          Set<KExpr<*>>?,
		fromActName:    String
	): Set<KExpr<*>>? {
		// Get the set for determining the source activity
		val source = when (fromActName) {
			"A"  -> (if (meta.isAlwaysEnabled()) targets else activations)?.singleOrNull() ?: return toMap
			"T"  -> targets?.singleOrNull() ?: return toMap
			else -> throw MParsingFailureThrowable("Invalid act name: $fromActName")
		}

		// Builds a map from each placeholder name to the source activity's variable and sort, so
		// that for an activity `Pay` the placeholder `A.amount` becomes `Pay.amount`; a null input
		// set gives null.
		return source.attributes
			.map { (attrName, d) ->
				Pair(
					// Placeholder variable name -> replacing variable and its sort
					VariableRef(fromActName, attrName).canonicalString(),
					Pair(VariableRef(source.name, attrName), d.sort)
				)
			}
			.toMap()
			.let { strToVars -> toMap?.mapTo(LinkedHashSet()) { it.renameConsts(strToVars) } }
	}

	// Our parse results
	data class Aggregator(
		val ctx: KContext,
		val traceAliases:   Set<String>                                                  = emptySet(),
		val activities:     Set<Activity>                                                = emptySet(),
		val constraints:    Set<Constraint>                                              = emptySet(),
		val pAttrName:      String?                                                      = null,
		val pAttrIsCost:    Boolean                                                      = false,
		val pConsMeta:      Constraint.Companion.ConstraintConstructorMetadata<Constraint>? = null,
		val pConsAct:       Set<Activity>?                                               = null,
		val pConsTgt:       Set<Activity>?                                               = null,
		val pConsIndex:     Int                                                          = -1
	) {
		/**
		 * A rounding-mode sort is used only as a marker for attributes that are bound but have no
		 * domain yet; any other sort counts as defined.
		 */
		val unsetDomainSort = ctx.mkFpRoundingModeSort()

		// Lookups over the current activities
		fun activityOrNull(name: String)       = activities.singleOrNull { it.name == name }
		/**
		 * singleOrNull returns null both for no match and for several matches, so duplicate names
		 * count as not found.
		 */
		fun activity(name: String)             = activityOrNull(name) ?: throw MParsingFailureThrowable("Activity $name not found (or ambiguous)")
		fun getTraceActivity()                 = activities.singleOrNull { it.name.startsWith(Activity.TRACE_NAME_PREFIX) } ?: throw MParsingFailureThrowable("No trace activity found")
		/**
		 * Collects every activity that has the attribute bound, whether or not its domain is
		 * already set.
		 */
		fun attributeActivities(name: String)  = activities.filterTo(mutableSetOf()) { name in it.attributesRaw }

		fun toModel()          = Model(constraints, activities)
		/**
		 * Logging an aggregator prints the model it would produce.
		 */
		override fun toString() = toModel().toPrettyString(true)

		/**
		 * The domain context is checked before the constraint context in reachable().
		 */
		fun isParsingDomain() = pAttrName != null
		fun isParsingConstraint() = pConsMeta != null

		// Activities whose attributes may be referenced by the expression being parsed
		fun reachable() : Set<Activity> {
			// In the domain context, the expression sees a single activity: either the one holding
			// the attribute or the merged placeholder of all holders.
			if (isParsingDomain()) {
				val toReduce = singleActivityForDomainExpression(attributeActivities(pAttrName!!))
				val extendedDomain =
					if (!pAttrIsCost) {
						toReduce.attributesRaw
					} else {
						// For a cost, `name^` is added with the same domain, so the expression can
						// name the model-side value.
						toReduce.attributesRaw + mapOf(
							pAttrName to toReduce.attributesRaw[pAttrName]!!,
							"${pAttrName}^" to toReduce.attributesRaw[pAttrName]!!
						)
					}

				return setOf(toReduce.copy(attributesRaw = extendedDomain))
			}
			if (isParsingConstraint()) {
				// A single activation is also exposed under the name "A".
				val act = (pConsAct ?: emptySet()).toMutableSet()
				if (act.size == 1)
					act.add(act.single().renamed("A"))

				val tgt = (pConsTgt ?: emptySet()).toMutableSet()
				val meta = pConsMeta!!
				// Always-enabled templates have no separate activations, so these are merged into
				// the targets.
				if (meta.isAlwaysEnabled())
					tgt.addAll(act)
				if (tgt.size == 1)
					tgt.single().let { toRename ->
						tgt.add(toRename.renamed("T"))
						if (meta.isAlwaysEnabled())
							tgt.add(toRename.renamed("A"))
					}

				// Every target, including the aliases, gains a `^` twin, as in `T` and `T^`.
				val expanded =
					// Now we add both tasks and tasks^.
					tgt.flatMapTo(mutableSetOf()) { listOf(it, it.renamed("${it.name}^"))}


				// Index 0 sees only activations, 1 only targets and 2 both; for always-enabled
				// templates every index up to 2, including the initial -1, sees both, and any
				// other index is an error.
				if (pConsIndex == 2 || (pConsIndex <= 2 && meta.isAlwaysEnabled())) {
					return act + expanded
				} else if (pConsIndex == 0) {
					return act
				} else if (pConsIndex == 1) {
					return expanded
				} else {
					throw MParsingFailureThrowable("Invalid constraint argument index $pConsIndex")
				}
			}
			// Outside both contexts, no activity's attributes can be referenced.
			return emptySet()
		}
	}

    /**
     * Adds a new activity that has no attributes yet.
     */
    data class CmdActivity(val ctx: KContext, val name: String): AggregatorCmd () {
        override fun Aggregator.applyCmd(): Aggregator = this.copy(
            activities = this.activities + Activity(this.ctx, name)
        )
    }

    /**
     * A trace alias binds attributes to the trace activity; an unknown activity name creates the
     * activity implicitly.
     */
    data class CmdBinding(val activityName: String, val attributeNames: List<String>): AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator {
            val referenceTo = if (this.traceAliases.contains(activityName)) {
                this.getTraceActivity()
            } else {
                this.activityOrNull(activityName) ?: Activity(this.ctx, activityName)
            }
            // dataDomain is a map name-> dataDomain that represents a variable assignment
            val newDataDomain: Map<String, DataDomain<KSort>> = attributeNames.associateWith {
                // Rebinding an existing attribute of the same activity is rejected.
                if (referenceTo.attributes.containsKey(it)) {
                    throw MParsingFailureThrowable("Attribute $it already defined in activity $activityName")
                }
                // Every new attribute starts with the marker sort until a domain line sets it.
                DataDomain<KSort>(this.unsetDomainSort)
            }
            val mergedDataDomain = referenceTo.attributesRaw + newDataDomain
            val newAct = referenceTo.copy(attributesRaw = mergedDataDomain)
            // the replaced activity is dropped by identity
            return this.copy(activities = this.activities.filterTo(mutableSetOf()) { it !== referenceTo } + newAct)
        }
    }

    /**
     * The activity must already exist; both costs are replaced together.
     */
    data class CmdActivityCosts(val activityName: String,
                                val costLog: KExpr<KIntSort>,
                                val costModel: KExpr<KIntSort>) : AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator {
            val act = this.activityOrNull(activityName) ?: throw MParsingFailureThrowable("Activity $activityName not found")
            val newAct =act.copy(
                logMoveCost = costLog,
                modelMoveCost = costModel
            )
            // the replaced activity is dropped by identity
            return this.copy(activities = this.activities.filterTo(mutableSetOf()) { it !== act } + newAct)
        }
    }

    /**
     * Adds the finished constraint; its context commands were applied earlier, while it was being
     * parsed.
     */
    data class CmdConstraint(
        val constraint: Constraint): AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator {
            return this.copy(
                constraints = this.constraints + constraint,
            )
        }
    }

    /**
     * Moves the constraint context to the next condition section.
     */
    object CmdConstraintConsumeArg: AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator = this.copy(
            pConsIndex = this.pConsIndex + 1,
        )
    }

    /**
     * The domain applies to every activity that binds the attribute; forceOverwrite lets the
     * custom form replace the placeholder it registered earlier.
     */
    data class CmdDomain(
        val attributeName: String,
        val domain: DataDomain<KSort>,
        val forceOverwrite: Boolean
    ) :
        AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator {
            var result = this
            // Each pass copies from the latest result, while the activities iterated over are
            // those of the original state.
            result.attributeActivities(attributeName).forEach { activity ->
                val aggregator = result
                val oldDomain = activity.attributesRaw[attributeName]!!
                // Setting a domain twice fails unless the overwrite is forced.
                if (oldDomain.sort != aggregator.unsetDomainSort && !forceOverwrite) throw MParsingFailureThrowable("Attribute $attributeName in activity ${activity.name} already defined")

                // Constraints, default and cost written against the shared placeholder are rebound
                // to this activity's own variable of the same attribute.
                val replacer = VariableRef(RENAME_ACTIVITY_DURING_DEF_DOMAIN, attributeName)
                // The placeholder variable used in the domain's expressions becomes this
                // activity's own variable, e.g. the placeholder `x` becomes `Pay.x`.
                val pDomain = domain.renameConsts(mapOf(replacer.canonicalString() to (VariableRef(activity.name, attributeName) to domain.sort)))

                val newAct = activity.copy(attributesRaw = activity.attributesRaw + (attributeName to pDomain))
                val others = aggregator.activities.filter { it !== activity }.toSet()
                // The constraint context is cleared, while pAttrName stays as it was.
                result = aggregator.copy(activities = others + newAct, pConsMeta = null)
            }
            return result
        }
    }

    /**
     * Enters the constraint context; activations are null for always-enabled templates.
     * toPrettyString removes getLastAggregator from this command's text in the debug log.
     */
    data class CmdExprContextConstraint(
        val constructorMeta: Constraint.Companion.ConstraintConstructorMetadata<Constraint>,
        val activations: Set<Activity>?,
        val targets: Set<Activity>?,
        val getLastAggregator: () -> Aggregator,
    ) : AggregatorCmd() {
        // Leaves any domain context and resets pConsIndex to 0
        override fun Aggregator.applyCmd(): Aggregator =
            copy(
                pAttrName = null,
                pConsMeta = constructorMeta,
                pConsAct = activations,
                pConsTgt = targets,
                pConsIndex = 0
            )
    }

    /**
     * Enters the domain context for one attribute; isCost adds the `^` variable to what
     * reachable() offers.
     */
    data class CmdExprContextDomain(
        val attributeName: String, val isCost: Boolean, val getLastAggregator: () -> Aggregator
    ) : AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator =
            copy(
                pAttrName = attributeName,
                pAttrIsCost = isCost
            )
    }

    /**
     * Records the alias, adds an activity named TRACE_NAME_PREFIX, and leaves both parsing
     * contexts.
     */
    data class CmdTrace(val alias: String, val ctx: KContext) : AggregatorCmd() {
        override fun Aggregator.applyCmd(): Aggregator =
            copy(
                traceAliases = traceAliases + alias,
                activities = activities + Activity(
                    this.ctx, Activity.TRACE_NAME_PREFIX
                ),
                pAttrName = null,
                pConsMeta = null
            )
    }

    /**
     * Holds the placeholder activity name and the helper that merges the activities sharing an
     * attribute into one.
     */
    companion object {
        /**
         * A dummy attribute to signal whether the activities should be renamed
         * during domain definition.
         */
        const val RENAME_ACTIVITY_DURING_DEF_DOMAIN = "__SHARED_ATTRIBUTE!"


        /**
         * With one activity, reduce returns it unchanged under its own name. With several, the
         * result keeps only the attribute names present in all of them, with the first activity's
         * domains, and is renamed to the placeholder: A{x, y} and B{x} give placeholder{x}. No
         * activity at all is an error.
         */
        fun Aggregator.singleActivityForDomainExpression(workActivities: Set<Activity>): Activity {
            val newActName =
                if (workActivities.size > 1) RENAME_ACTIVITY_DURING_DEF_DOMAIN else (workActivities.singleOrNull()?.name
                    ?: throw MParsingFailureThrowable("No activity found"))
            return workActivities.reduce { acc, act ->
                acc.copy(attributesRaw = acc.attributesRaw.filterKeys { act.attributesRaw.containsKey(it) })
                    .renamed(newActName)
            }
        }
    }
}
