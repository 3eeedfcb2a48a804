/*
 * Parses a textual data condition into KSMT expressions, building the whole operator hierarchy
 * from better-parse combinators. Tokens of the literal and variable sub-grammars are registered
 * into this grammar, so a single lexer serves every level. Precedence runs from primaries
 * (functions, unary operators, time windows, parentheses and terms) through power, multiplicative,
 * additive, comparison, equality, membership, and, or, implication and ternary. Variable
 * references are resolved against whatever getReachableActivities returns at parse time.
 * Parenthesised text may instead be raw SMT-LIB2, which goes to the KSMT Z3 parser, and the root
 * splits the top-level conjunction into a set of conjuncts.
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
import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.grammar.parser
import com.github.h0tk3y.betterParse.lexer.literalToken
import com.github.h0tk3y.betterParse.lexer.regexToken
import com.github.h0tk3y.betterParse.parser.Parser

import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.easyXesShortcuts
import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.smt.declareConstSmtLib2
import gal.citius.dataawaredeclarealigner.smt.references
import gal.citius.dataawaredeclarealigner.smt.renameConsts
import gal.citius.dataawaredeclarealigner.smt.splitAnds
import gal.citius.dataawaredeclarealigner.smt.toSmtLib2
import gal.citius.dataawaredeclarealigner.smt.walk
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import gal.citius.dataawaredeclarealigner.util.misc.FakeProperty

import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.solver.z3.KZ3SMTLibParser
import io.ksmt.sort.KArithSort
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KRealSort
import io.ksmt.sort.KSort

import java.math.BigInteger
import java.time.temporal.ChronoUnit

/**
 * getReachableActivities is called again for every variable reference, time window and raw
 * SMT-LIB2 block, so results follow whatever the supplier returns at that moment.
 */
data class ConstraintsGrammar(val ctx: KContext, internal val getReachableActivities: () -> Collection<Activity>) :
    Grammar<Set<KExpr<*>>>() {

    init {
        // Register the literal grammar and its tokens so they take part in lexing
        for (grammar in sequenceOf(LiteralsGrammar)) {
            // provideDelegate with FakeProperty registers the sub-grammar and each of its tokens
            // as if they were delegated properties here. better-parse's default tokenizer takes
            // the first token in registration order that matches, so these come before every token
            // declared below.
            grammar.provideDelegate(this, FakeProperty)
            for (token in grammar.tokens) {
                token.provideDelegate(this, FakeProperty)
            }
        }
    }

    val lPar by literalToken("(")
    val rPar by literalToken(")")
    val comma by literalToken(",")
    val floor by regexToken("\\bfloor\\b")
    val ceil by regexToken("\\bceil\\b")
    val round by regexToken("\\bround\\b")
    val toInt by regexToken("\\btoInt\\b")
    val toReal by regexToken("\\btoReal\\b")
    val pow1 by literalToken("^")
    /**
     * This is registered before mul, so "**" lexes as one power token instead of two "*" tokens.
     */
    val pow2 by literalToken("**") // alternative to ^
    val mul by literalToken("*")
    val div by literalToken("/")
    val minus by literalToken("-")
    val plus by literalToken("+")
    val mod by literalToken("%")
    val rem by regexToken("\\brem\\b")
    val abs by regexToken("\\babs\\b")
    val max by regexToken("\\bmax\\b")
    val min by regexToken("\\bmin\\b")
    val and by regexToken("\\band\\b")
    val or by regexToken("\\bor\\b")
    val not by regexToken("\\bnot\\b")
    /**
     * It is registered before eq1, so "=>" is not split into "=" followed by an unmatched ">".
     */
    val implies by literalToken("=>")

    val questionMark by literalToken("?")
    /**
     * Reused from VariableGrammar rather than delegated here, so the token is registered only
     * once, in the second init block.
     */
    val colon = VariableGrammar.colon
    /**
     * ge and le precede VariableGrammar's gt and lt, which are registered later in the second init
     * block, so ">=" and "<=" are not cut after their first character.
     */
    val ge by literalToken(">=")
    val le by literalToken("<=")
    /**
     * "==" must precede "=" for the same first-match reason.
     */
    val eq2 by literalToken("==")
    val eq1 by literalToken("=")
    val `is` by regexToken("\\bis\\b")
    val `in` by regexToken("\\bin\\b")
    val neq by literalToken("!=")

    init {
        // Register the variable grammar and its tokens so they take part in lexing
        for (grammar in sequenceOf(VariableGrammar)) {
            grammar.provideDelegate(this, FakeProperty)
            for (token in grammar.tokens) {
                token.provideDelegate(this, FakeProperty)
            }
        }
    }

    /**
     * Because it is registered after every other token, it only covers runs of characters no
     * earlier token matches, such as unfamiliar SMT-LIB2 symbols.
     */
    val smtUnmatchedRest by regexToken("[a-zA-Z0-9~!@$%^&*_+=<>.?/|\\\\-]+")

    val nl by literalToken("\n")
    val ws by regexToken("[ \t]+")
    val wss by oneOrMore(ws)
    val wo by optional(wss)
    /**
     * Whitespace-or-newline runs separate raw SMT-LIB2 terms, and the optional form woOrNl
     * surrounds nearly every operator and parenthesis below.
     */
    val wssOrNl by oneOrMore(nl or ws)
    val woOrNl by optional(wssOrNl)

    /**
     * The parsed VariableRef is resolved by validateRef, which raises a parse failure when the
     * attribute is unknown or ambiguous.
     */
    val sVar: Parser<KExpr<*>> by VariableGrammar.useResult { MParsed(validateRef(this)) }

    /**
     * Literal Kotlin values are wrapped as an EventAttribute and converted to an SMT value in ctx.
     */
    val sConst by LiteralsGrammar.use { EventAttribute.fromKotlinValue(this).toSmtValue(ctx) }

    /**
     * A bare label becomes a constant rather than a variable, which lets membership tests compare
     * against names that are not attributes.
     */
    val sLabel by VariableGrammar.varLabel.use { EventAttribute.fromKotlinValue(this).toSmtValue(ctx) }

    val sTerm: Parser<KExpr<*>> by sVar or sConst

    /**
     * Accepts any single token except whitespace and parentheses and yields its raw text.
     */
    val smtSimpleSymbolValidPart: Parser<String> by OrCombinator(tokens
        .minus(listOf(ws, lPar, rPar))).use { text }

    /**
     * Adjacent tokens are concatenated with no separator, so "x>=1" typed without spaces becomes
     * the one symbol "x>=1".
     */
    val smtSymbol: Parser<String> by oneOrMore(smtSimpleSymbolValidPart).use { joinToString("") }

    /**
     * A sugared expression is parsed from the root and printed back as SMT-LIB2 text, so it can
     * sit among raw symbols; the !! assumes the printer returns text.
     */
    val smtSugar: Parser<String> by
        parser(this::rootParser).singleExprOrBooleanAnd().use { toSmtLib2()!! }

    /**
     * The terms inside a parenthesis are rebuilt as one SMT-LIB2 term. For each supported
     * attribute sort, that term is equated to a fresh hidden constant and the resulting script is
     * parsed. The first sort that parses wins, so the order of EventAttribute.SUPPORTED decides
     * which one is used.
     */
    val smtLib2NoParen: Parser<KExpr<*>> by separatedTerms(smtSymbol or smtSugar, wssOrNl)
        .useResult {
            // For example, terms ">=", "x" and "10" become "(>= x 10)".
            val smtLib2String = "(" + joinToString(" ") + ")"

            // declarations declares a constant for each reachable attribute, and mappings later
            // turns those constant names back into the grammar's own references.
            val (mappings, declarations) =
                declareConstSmtLib2(getReachableActivities())

            val allErrors = mutableSetOf<Exception>()

            // Try every supported attribute sort for the hidden variable the expression is equated to
            for (klass in EventAttribute.SUPPORTED) {
                val hiddenVar = "__hiddenVar_${klass.simpleName}_${System.currentTimeMillis()}__"
                val extraDeclaration = "(declare-const $hiddenVar ${EventAttribute.default(klass).sort(ctx)})"
                val fullSMTLib2 =
                    declarations + "\n" +
                            extraDeclaration + "\n" +
                            "(assert (= $hiddenVar $smtLib2String))"

                try {

                    // The script has exactly one assert, so single() yields that assertion. Any
                    // parse error lands in the catch below.
                    val parsed = KZ3SMTLibParser(ctx).parse(fullSMTLib2).single()

                    // keep only subexpressions that do not reference the hidden variable and take the largest one
                    val sameLvlExpr = parsed.walk().filter {
                        it.references.none { r ->
                            r.name == hiddenVar
                        }
                    }

                    // The largest survivor by node count is the whole right-hand side, not one of
                    // its subterms.
                    val expr = sameLvlExpr.maxByOrNull { e -> e.walk().count() }
                        ?: throw MParsingFailureThrowable("No valid expression found.")

                    // Declared SMT names are mapped back via mappings so the result refers to the
                    // same variables as sugared parses.
                    val value = expr.renameConsts(mappings)
                    return@useResult MParsed(value)

                } catch (e: Exception) {

                    // Errors from every sort are kept and reported together only if no sort
                    // succeeds.
                    allErrors.add(e)
                }
            }
            MParsingFailure(
                "PARSING: ${smtLib2String} FAILURE: $allErrors\n$smtLib2String"
            )
        }

    // Inside parentheses: raw SMT-LIB2 or a full expression
    val sExpression9InPar: Parser<KExpr<*>> by
    smtLib2NoParen or
            /**
             * Ordered choice: the content is read as sugared syntax only when the raw SMT-LIB2
             * reading fails.
             */
            parser(this::rootParser).singleExprOrBooleanAnd()

    /**
     * A lazy reference is needed because sExpression8 is declared further down and is not yet
     * initialized when sFn1Expr is built.
     */
    val sExpr8: Parser<KExpr<*>>
        get() = parser(this::sExpression8)

    /**
     * A function's arguments between its parentheses are full expressions, e.g. abs(x - 10).
     */
    val sExpr000: Parser<KExpr<*>>
        get() = parser(this::sExpression000)

    val sFn1Expr: Parser<KExpr<*>> by
    (-abs * -woOrNl * -lPar * -woOrNl * sExpr000.ensureSort(KArithSort::class).use {
        // abs(x) becomes ite(x >= 0, x, -1 * x); for x = -4 that gives -1 * -4 = 4.
        ctx.mkIte(ctx.mkArithGe(this, ctx.zeroExpr), this, ctx.mkArithMul(ctx.minusOneExpr, this))
    } * -woOrNl * -rPar) or
            (-round * -woOrNl * -lPar * -woOrNl * sExpr000.ensureSort(KRealSort::class).use {
                // Rounds half up using to_int, which floors: 2.5 becomes to_int(3.0) = 3, and -2.5
                // becomes to_int(-2.0) = -2.
                ctx.mkRealToInt(ctx.mkArithAdd(this, ctx.mkRealNum(1, 2)))
            } * -woOrNl * -rPar) or
            (-floor * -woOrNl * -lPar * -woOrNl * sExpr000.ensureSort(KRealSort::class).use {
                // to_int already floors, so -2.3 gives -3.
                ctx.mkRealToInt(this)
            } * -woOrNl * -rPar) or
            (-ceil * -woOrNl * -lPar * -woOrNl * sExpr000.ensureSort(KRealSort::class).use {
                // For non-integers one is added to the floor: 2.3 gives 2 + 1 = 3, -2.3 gives -3 +
                // 1 = -2, while 4.0 stays 4.
                ctx.mkIte(
                    ctx.mkRealIsInt(this),
                    ctx.mkRealToInt(this),
                    ctx.mkArithAdd(ctx.mkRealToInt(this), ctx.mkIntNum(1))
                )
            } * -woOrNl * -rPar) or
            (-toInt * -woOrNl * -lPar * -woOrNl * sExpr000.useResult {
                // Reals are floored, and booleans map to 1 or 0; any other sort, integer included,
                // is a parse failure.
                when (sort) {
                    is KRealSort -> MParsed(ctx.mkRealToInt(ensureSort(KRealSort::class)))
                    is KBoolSort -> MParsed(ctx.mkIte(ensureSort(KBoolSort::class), ctx.mkIntNum(1), ctx.mkIntNum(0)))
                    else -> MParsingFailure("toInt can only be applied to reals or booleans.")
                }
            } * -woOrNl * -rPar) or
            (-toReal * -woOrNl * -lPar * -woOrNl * sExpr000.useResult {
                // Integers are converted exactly, and booleans map to 1.0 or 0.0; any other sort,
                // real included, is a parse failure.
                when (sort) {
                    is KIntSort -> MParsed(ctx.mkIntToReal(ensureSort(KIntSort::class)))
                    is KBoolSort -> MParsed(ctx.mkIte(ensureSort(KBoolSort::class), ctx.mkRealNum(1), ctx.mkRealNum(0)))
                    else -> MParsingFailure("toReal can only be applied to integers or booleans.")
                }
            } * -woOrNl * -rPar)

    /**
     * The alternatives are tried in order, and bare terms come last, so names such as abs, min or
     * not are read as functions or operators before being tried as variables.
     */
    val sExpression8: Parser<KExpr<*>> by
    sFn1Expr or
            ((min or max) * -woOrNl * -lPar * -woOrNl * sExpr000.ensureSort(KArithSort::class) * -woOrNl * -comma *
                    -woOrNl * sExpr000.ensureSort(KArithSort::class) * -woOrNl * -rPar).useResult {
                // t1 is the matched min or max token; t2 and t3 are the two arithmetic arguments.
                val (l, r) = t2 to t3
                val expr = when (t1.type) {
                    min -> ctx.mkIte(ctx.mkArithLe(l, r), l, r)
                    max -> ctx.mkIte(ctx.mkArithGe(l, r), l, r)
                    else -> error("Function parsed but not implemented: $this")
                }
                MParsed(expr)
            } or
            ((minus or plus or not) * -woOrNl * sExpr8).useResult {
                val expr = when (t1.type) {
                    // Negation keeps the operand's sort (an integer -1 * x would not fold for reals).
                    minus -> ctx.mkArithUnaryMinus(t2.ensureSort(KArithSort::class))
                    plus -> t2.ensureSort(KArithSort::class)
                    not -> ctx.mkNot(t2.ensureSort(KBoolSort::class))
                    else -> error("Unary operator parsed but not implemented: $this")
                }
                MParsed(expr)
            } or
            (optional(LiteralsGrammar.integerLiteral) * -comma * optional(LiteralsGrammar.integerLiteral) * -comma *
                    VariableGrammar.varLabel).useResult {
                // Months and years use ChronoUnit's estimated durations, so they are averages
                // rather than calendar-aware lengths.
                val timeUnit = when (t3) {
                    "ms", "milliseconds" -> ChronoUnit.MILLIS
                    "s", "seconds" -> ChronoUnit.SECONDS
                    "min", "minutes" -> ChronoUnit.MINUTES
                    "h", "hours" -> ChronoUnit.HOURS
                    "d", "days" -> ChronoUnit.DAYS
                    "w", "weeks" -> ChronoUnit.WEEKS
                    "mo", "months" -> ChronoUnit.MONTHS
                    "y", "years" -> ChronoUnit.YEARS
                    else -> throw MParsingFailureThrowable("Unknown time unit for time constraint: $t3")
                }

                // With exactly two reachable activities their timestamps are compared, otherwise A and T
                val activities = getReachableActivities()
                // The collection's iteration order decides which activity is the start and which
                // is the end.
                val (startExpr, endExpr) = if (activities.size == 2) {
                    val list = activities.toList()
                    val start = list[0]
                    val end = list[1]
                    val startExpr = VariableRef(start.name, "time:timestamp").toExpr(ctx.intSort)
                    val endExpr = VariableRef(end.name, "time:timestamp").toExpr(ctx.intSort)
                    startExpr to endExpr
                } else {
                    // The unchecked casts assume validateRef resolved both timestamps to
                    // integer-sorted expressions.
                    val startExpr = validateRef(VariableRef("A", "time:timestamp")) as KExpr<KIntSort>
                    val endExpr = validateRef(VariableRef("T", "time:timestamp")) as KExpr<KIntSort>
                    startExpr to endExpr
                }
                // Timestamps are integers in nanoseconds, so the duration is end minus start in
                // nanoseconds.
                val actualTimeExpr = ctx.mkArithSub(endExpr, startExpr)

                // "1,5,h" gives 1 * 3600000000000 ns as the lower bound and 5 * 3600000000000 ns
                // as the upper; an omitted number leaves that side unbounded.
                val fromExpr = t1?.let { min ->
                    ctx.mkIntNum(min * BigInteger.valueOf(timeUnit.duration.toNanos()))
                }
                val toExpr = t2?.let { max ->
                    ctx.mkIntNum(max * BigInteger.valueOf(timeUnit.duration.toNanos()))
                }

                // With both numbers omitted, the list stays empty and mkAnd receives no conjuncts.
                val assertions = mutableListOf<KExpr<KBoolSort>>()
                if (fromExpr != null) {
                    assertions.add(ctx.mkArithGe(actualTimeExpr, fromExpr))
                }
                if (toExpr != null) {
                    assertions.add(ctx.mkArithLe(actualTimeExpr, toExpr))
                }
                MParsed(ctx.mkAnd(assertions))
            } or
            (-lPar * -woOrNl * sExpression9InPar * -woOrNl * -rPar) or
            sTerm

    /**
     * Left-assoc, yes: x**y**z = (x**y)**z
     */
    val sExpression7: Parser<KExpr<*>> by tryLeftAssociative(
        sExpression8,
        -woOrNl * (pow1 or pow2) * -woOrNl
    ) { l, _, r ->
        ctx.mkArithPower(l.ensureSort(KArithSort::class), r.ensureSort(KArithSort::class))
    }

    /**
     * Operators at this level fold left, so "8 / 2 * 3" is (8 / 2) * 3.
     */
    val sExpression6: Parser<KExpr<*>> by tryLeftAssociative(
        sExpression7,
        -woOrNl * (mul or div or rem or mod) * -woOrNl
    ) { l, op, r ->
        when (op.type) {
            mul -> ctx.mkArithMul(l.ensureSort(KArithSort::class), r.ensureSort(KArithSort::class))
            div -> ctx.mkArithDiv(l.ensureSort(KArithSort::class), r.ensureSort(KArithSort::class))
            // rem and mod are integer-only; mul and div accept any arithmetic sort.
            rem -> ctx.mkIntRem(l.ensureSort(KIntSort::class), r.ensureSort(KIntSort::class))
            mod -> ctx.mkIntMod(l.ensureSort(KIntSort::class), r.ensureSort(KIntSort::class))
            else -> error("Multiplicative binary operator parsed but not implemented: $this")
        }
    }

    /**
     * "10 - 3 - 2" folds to (10 - 3) - 2 = 5.
     */
    val sExpression5: Parser<KExpr<*>> by tryLeftAssociative(
        sExpression6,
        -woOrNl * (plus or minus) * -woOrNl
    ) { l, op, r ->
        val lArith = l.ensureSort(KArithSort::class)
        val rArith = r.ensureSort(KArithSort::class)
        when (op.type) {
            plus -> ctx.mkArithAdd(lArith, rArith)
            minus -> ctx.mkArithSub(lArith, rArith)
            else -> error("Additive binary operator parsed but not implemented: $this")
        }
    }

    /**
     * Comparisons produce booleans, so a chain such as "a < b < c" makes the second comparison
     * receive a boolean where an arithmetic sort is required.
     */
    val sExpression4: Parser<KExpr<*>> by tryLeftAssociative(
        sExpression5,
        -woOrNl * (ge or le or VariableGrammar.gt or VariableGrammar.lt) * -woOrNl
    ) { l, op, r ->
        val lArith = l.ensureSort(KArithSort::class)
        val rArith = r.ensureSort(KArithSort::class)
        when (op.type) {
            ge -> ctx.mkArithGe(lArith, rArith)
            le -> ctx.mkArithLe(lArith, rArith)
            VariableGrammar.gt -> ctx.mkArithGt(lArith, rArith)
            VariableGrammar.lt -> ctx.mkArithLt(lArith, rArith)
            else -> error("Comparison binary operator parsed but not implemented: $this")
        }
    }

    val sExpression3: Parser<KExpr<*>> by tryLeftAssociative(
        sExpression4,
        -woOrNl * (eq1 or eq2 or `is` or neq) * -woOrNl
    ) { l, op, r ->
        when (op.type) {
            // Equality accepts any sort, and `is` between two expressions is read here as plain
            // equality.
            eq1, eq2, `is` -> ctx.mkEq(l.ensureSort(KSort::class), r.ensureSort(KSort::class))
            neq -> ctx.mkNot(ctx.mkEq(l.ensureSort(KSort::class), r.ensureSort(KSort::class)))
            else -> error("Equality binary operator parsed but not implemented: $this")
        }
    }

    // Membership: x in (a, b, ...) or x is a. Each level below parses its left side once and the
    // rest optionally, so nested parentheses are not parsed again for every alternative.
    val sExpression2: Parser<KExpr<*>> by (sExpression3 * optional(-woOrNl * -(`is` or `in`) * -woOrNl *
            ((-lPar * separatedTerms(sExpression3 or sLabel, -woOrNl * comma * -woOrNl) * -rPar) or
                    (-woOrNl * (sExpression3 or sLabel) * -woOrNl).use { listOf(this) })))
        .useResult {
            // "x in (a, b)" becomes or(x = a, x = b), and "x is a" becomes or(x = a). Without the
            // optional suffix the level-3 result passes through unchanged.
            val terms = t2 ?: return@useResult MParsed(t1)
            val l = t1.ensureSort(KSort::class)
            MParsed(ctx.mkOr(terms.map { ctx.mkEq(l, it.ensureSort(KSort::class)) }))
        }

    /**
     * Because and sits below or, "a or b and c" parses as a or (b and c).
     */
    val sExpression1: Parser<KExpr<*>> by tryLeftAssociative(
        sExpression2,
        -woOrNl * and * -woOrNl
    ) { l, _, r ->
        ctx.mkAnd(l.ensureSort(KBoolSort::class), r.ensureSort(KBoolSort::class))
    }

    val sExpression0: Parser<KExpr<*>> by tryLeftAssociative(
        sExpression1,
        -woOrNl * or * -woOrNl
    ) { l, _, r ->
        ctx.mkOr(l.ensureSort(KBoolSort::class), r.ensureSort(KBoolSort::class))
    }

    // Implication: [a or b] => [c or d]
    val sExpression00: Parser<KExpr<*>> by (sExpression0 * optional(-woOrNl * -implies * -woOrNl * sExpression0)).useResult {
        // Only one implication is taken; p is the left side and q the right.
        val q = (t2 ?: return@useResult MParsed(t1)).ensureSort(KBoolSort::class)
        val p = t1.ensureSort(KBoolSort::class)
        MParsed(ctx.mkImplies(p, q))
    }

    // Ternary conditional: c ? a : b
    val sExpression000: Parser<KExpr<*>> by (sExpression00 * optional(-woOrNl * -questionMark * -woOrNl * sExpression00 *
            -woOrNl * -colon * -woOrNl * sExpression00)).useResult {
        // The condition must be boolean; the branches may have any sort.
        val branches = t2 ?: return@useResult MParsed(t1)
        val cond = t1.ensureSort(KBoolSort::class)
        val then = branches.t1.ensureSort(KSort::class)
        val els = branches.t2.ensureSort(KSort::class)
        MParsed(ctx.mkIte(cond, then, els))
    }

    val constraint by sExpression000

    /**
     * splitAnds turns a top-level conjunction into separate set members, so duplicate conjuncts
     * collapse.
     */
    override val rootParser: Parser<Set<KExpr<*>>> by constraint.use { splitAnds() }
}

// Parses one or more terms separated by operators and folds them left-associatively.
private inline fun <reified T, reified S> tryLeftAssociative(term: Parser<T>, operator: Parser<S>, noinline transform: (T, S, T) -> T): Parser<T> =
    separated(term, operator).useResult { MParsed(reduce(transform)) }

/**
 * Integer literals are cast to the arithmetic sort so that abs can use them with any arithmetic
 * operand.
 */
@Suppress("UNCHECKED_CAST")
private val KContext.minusOneExpr get() = mkIntNum(-1) as KExpr<KArithSort>
@Suppress("UNCHECKED_CAST")
private val KContext.zeroExpr get() = mkIntNum(0) as KExpr<KArithSort>

/**
 * A reference is resolved to exactly one attribute of one reachable activity, and its expression
 * gets that attribute's domain sort.
 */
private fun ConstraintsGrammar.validateRef(ref: VariableRef): KExpr<*> {
    val activities = getReachableActivities()
    // A namespaced reference only searches the activity with that name; an unqualified one
    // searches every reachable activity.
    val allCollisions: List<Triple<Activity, String, DataDomain<KSort>>> = activities
        .flatMap { a ->
            if (ref.namespace != null && a.name != ref.namespace) emptyList()
            else
                a.attributes.entries
                    .filter { attr ->
                        val attrLabelIsAliased = easyXesShortcuts[ref.name]
                            ?.let { VariableRef.safeLabel(it) } ?: ref.name
                        // If the name has an entry in easyXesShortcuts, the safe label of the
                        // mapped name is matched instead of the name as typed.
                        attr.key == attrLabelIsAliased
                    }
                    .map { Triple(a, it.key, it.value) }
        }

    // The first match's activity is always kept. Any other match is dropped when its name differs
    // from the first only by a trailing "^", or when it is A, T, A^ or T^. For example, matches on
    // B and B^ reduce to B alone. acts[0] always exists here because the predicate only runs for
    // elements of that list.
    val collisions = allCollisions.filter { (act, _, _) -> filterCollisionCommon(act, allCollisions) }
    if (collisions.isEmpty()) throw MParsingFailureThrowable("The referenced data attribute $ref " +
            "is not known in this context which knows " +
            "${activities.joinToString(", ") { it.name }}...")
    if (collisions.size > 1) throw MParsingFailureThrowable("The referenced data attribute $ref " +
            "is ambiguous in this context which knows " +
            "${activities.joinToString(", ") { it.name }}...")
    // Exactly one match is left after the two checks above.
    val (refActivity, refName, refDomain) = collisions.single()
    // The reference is rebuilt with the matched activity's name and the attribute key that
    // actually matched, which may be the alias target rather than the typed name.
    return ref.copy(refActivity.name, refName).toExpr(refDomain.sort)
}

// special case for the [A, T] renamings.
private fun filterCollisionCommon(act: Activity, acts: List<Triple<Activity, String, DataDomain<KSort>>>): Boolean =
    if (act == acts[0].first) true
    else if (act.name != acts[0].first.name + "^" && act.name + "^" != acts[0].first.name &&
        !listOf("A", "T").flatMap { listOf(it, "$it^") }.contains(act.name)) true
    else false
