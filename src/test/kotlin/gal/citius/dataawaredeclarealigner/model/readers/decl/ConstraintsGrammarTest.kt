package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.grammar.parseToEnd
import gal.citius.dataawaredeclarealigner.cli.constraint.Constraint
import gal.citius.dataawaredeclarealigner.smt.toSmtLib2
import io.ksmt.KContext
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue

class ConstraintsGrammarTest {
    private val ctx = KContext()
    private val grammar = ConstraintsGrammar(ctx) { Constraint.demoActivities(ctx) }

    /** The conditions as one-line SMT-LIB2 each, in any order. */
    private fun smt(text: String) =
        grammar.parseToEnd(text).map { it.toSmtLib2()!!.replace(Regex("\\s+"), " ") }.toSet()

    @Test
    fun examplesGiveExpectedSmt() {
        val mInt = "<A>.<mInt>"
        assertEquals(setOf("(< 5 $mInt)"), smt("mInt > 5"))
        assertEquals(setOf("(< 5 $mInt)"), smt("(> A.mInt 5)"))
        assertEquals(setOf("(<= 2 $mInt)", "(< <B>.<mReal> (/ (to_real 7) (to_real 2)))"), smt("A.mInt >= 2 and B.mReal < 3.5"))
        // the operands of an n-ary or come in no fixed order
        fun assertOr(text: String, vararg parts: String) {
            val or = smt(text).single()
            assertTrue(or.startsWith("(or ") && parts.all { it in or } && or.length == 4 + parts.sumOf { it.length + 1 }, or)
        }
        assertOr("not mBool or mInt != 3", "(not <A>.<mBool>)", "(not (= 3 $mInt))")
        assertOr("mInt in (1, 2, 3)", "(= 1 $mInt)", "(= 2 $mInt)", "(= 3 $mInt)")
        assertEquals(
            setOf("(<= (ite (<= 0 (+ (- 10) $mInt)) (+ (- 10) $mInt) (* (- 1) (+ (- 10) $mInt))) 3)"),
            smt("abs(mInt - 10) <= 3"),
        )
    }

    @Test
    fun nestedParenthesesParseInLinearTime() {
        // Raw SMT-LIB2 as Model.toDecl writes it; each level used to be parsed again for every
        // alternative of the levels above it (about 40 s at this depth)
        val nested = "(and (<= B.mReal (/ (to_real 3) (to_real 2))) (<= (/ (to_real 0) (to_real 1)) B.mReal))"
        assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            assertEquals(2, smt(nested).size)
        }
    }

    @Test
    fun unknownAttributeFailsNamingIt() {
        val e = assertFails { smt("x > 1") }
        assertTrue("attribute <x> is not known" in e.message.orEmpty(), e.message?.take(300))
    }
}
