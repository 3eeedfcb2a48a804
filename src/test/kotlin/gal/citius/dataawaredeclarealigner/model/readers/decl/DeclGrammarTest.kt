/*
 * Checks the decl reader against hand-written lines and against the decl writer. One test reads a
 * model that uses every kind of line and compares its attribute domains, costs and constraint
 * fields with expressions built by the int and n helpers. Another builds one constraint of each
 * template, writes it with toDecl and reads it back. The last checks that lines naming unknown
 * activities, attributes or templates make the reader throw.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import gal.citius.dataawaredeclarealigner.model.Activity
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.model.writers.decl.toDecl
import gal.citius.dataawaredeclarealigner.smt.domain.DataDomain
import io.ksmt.KContext
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KSort
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue

class DeclGrammarTest {
    private val ctx = KContext()
    /**
     * Builds the same variable expression the reader makes for attr of act, taken as an integer.
     */
    private fun int(act: String, attr: String) = VariableRef(act, attr).toExpr(ctx.intSort)
    private fun n(v: Int) = ctx.mkIntNum(v)

    @Test
    fun handWrittenLines() {
        // T.w in the Response's target and correlation conditions is read as B.w, as the
        // expectations below show.
        val model = Model.fromDecl(
            """
            trace T
            activity A
            activity B
            bind A: x, y, z
            bind B: w
            bind T: tc
            x: integer between 0 and 100
            y: float between 0 and 1.5
            z: boolean
            w: int | w >= 1 | 2 | 3
            tc: integer
            activityCosts A | 2 | 0.5 |
            Response[A, B] | A.x > 5 | T.w < 3 | A.x < T.w |
            Existence2[A] |
            Choice[A, B] | A.z |
            """.trimIndent(), ctx
        )
        val a = model.activityByName("A")!!
        val b = model.activityByName("B")!!
        with(ctx) {
            val x = int("A", "x")
            assertEquals(DataDomain(intSort, setOf(mkArithGe(x, n(0)), mkArithLe(x, n(100)))) as Any?, a.attributes["x"])
            val y = VariableRef("A", "y").toExpr(realSort)
            // 1.5 is kept exactly, as the rational 3/2.
            assertEquals(setOf(mkArithGe(y, mkRealNum(0)), mkArithLe(y, mkRealNum(3, 2))), a.attributes["y"]!!.constraints.toSet())
            assertEquals(boolSort, a.attributes["z"]!!.sort)
            // custom: sort | constraints | edit cost | default (costs are stored times 10^9)
            val w = b.attributes["w"]!!
            assertEquals(setOf<KExpr<*>>(mkArithGe(int("B", "w"), n(1))), w.constraints.toSet())
            // An edit cost of 2 is stored as 2 × 10^9.
            assertEquals(mkIntNum(2_000_000_000L), w.editCost)
            assertEquals(n(3) as Any?, w.default)
            assertEquals(intSort, model.traceAct!!.attributes["tc"]!!.sort)
            // activityCosts A | 2 | 0.5 gives a log move cost of 2 × 10^9 and a model move cost of
            // 0.5 × 10^9 = 500,000,000.
            assertEquals(mkIntNum(2_000_000_000L) to mkIntNum(500_000_000L), a.logMoveCost to a.modelMoveCost)

            val byName = model.constraints.associateBy { it.name }
            val response = byName["Response"]!!
            assertEquals(setOf(a) to setOf(b), response.act to response.tgt)
            assertEquals(setOf<KExpr<*>>(mkArithGt(x, n(5))), response.actC)
            assertEquals(setOf<KExpr<*>>(mkArithLt(int("B", "w"), n(3))), response.tgtC)
            assertEquals(setOf<KExpr<*>>(mkArithLt(x, int("B", "w"))), response.corC)
            // Existence2 is named Existence and keeps its count of 2 in n.
            assertEquals(2 to setOf(a), byName["Existence"]!!.n to byName["Existence"]!!.tgt)
            val choice = byName["Choice"]!!
            // Both activities of Choice are targets, and the boolean A.z alone is its target
            // condition.
            assertEquals(setOf(a, b) to setOf<KExpr<*>>(VariableRef("A", "z").toExpr(boolSort)), choice.tgt to choice.tgtC)
        }
    }

    @Test
    fun everyTemplateSurvivesToDeclAndBack() {
        val dom = mapOf("x" to DataDomain<KSort>(ctx.intSort))
        val a = Activity(ctx, "A", attributesRaw = dom)
        val b = Activity(ctx, "B", attributesRaw = dom)
        val cond = { act: String, v: Int -> setOf<KExpr<KBoolSort>>(ctx.mkArithGt(int(act, "x"), n(v))) }
        for (cls in Constraint.allClasses) {
            val meta = Constraint.Companion.ConstraintConstructorMetadata<Constraint>(cls.constructors)
            // Templates with no activation get a count, targets and a target condition; every
            // other template gets both activity sets and all three conditions.
            val args = if (meta.isAlwaysEnabled()) {
                mapOf("n" to 2, "tgt" to setOf(b), "tgtC" to cond("B", 1))
            } else {
                mapOf("act" to setOf(a), "tgt" to setOf(b), "actC" to cond("A", 1), "tgtC" to cond("B", 2),
                    "corC" to setOf<KExpr<KBoolSort>>(ctx.mkArithLt(int("A", "x"), int("B", "x"))))
            }
            val constraint = meta.create(args, ignoreExtra = true)
            // Both activities are in the model, so reading back must find both even when the
            // template uses only one.
            val model = Model(setOf(constraint), setOf(a, b))
            val text = model.toDecl()
            val back = Model.fromDecl(text, ctx)
            // an alias (NotPrecedence, AtMostOne, ...) reads back as itself: aliases have no equals
            val fields = { c: Constraint -> listOf(c::class, c.n, c.act, c.tgt, c.actC, c.tgtC, c.corC) }
            assertEquals(setOf(a, b), back.activities)
            assertEquals(fields(constraint), fields(back.constraints.single()), "${cls.simpleName}:\n$text")
        }
    }

    @Test
    fun invalidLinesFail() {
        val head = "activity A\nbind A: x\nx: integer\n"
        // In turn: an unknown target C, an attribute y that A does not bind, costs for an unknown
        // activity, and an unknown template.
        for (bad in listOf("Response[A, C] | | |", "Existence[A] | A.y > 1 |", "activityCosts C | 1 | 1 |", "Foo[A] |")) {
            assertFails(bad) { Model.fromDecl(head + bad, ctx) }
        }
    }
}
