package gal.citius.dataawaredeclarealigner.aligner

import gal.citius.dataawaredeclarealigner.alignment.Alignment
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMoveKind
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMoveKind.EDIT
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMoveKind.LOG
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMoveKind.MODEL
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMoveKind.SYNC
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.log.fromShortString
import gal.citius.dataawaredeclarealigner.model.Model
import gal.citius.dataawaredeclarealigner.model.readers.decl.fromDecl
import io.ksmt.KContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class AlignerTest {

    private val ctx = KContext()

    /** Aligns the way `align -mi MODEL -li TRACE` does. */
    private fun align(decl: String, trace: String): Alignment =
        assertNotNull(Aligner(Model.fromDecl(decl, ctx)).align(RawTrace.fromShortString(trace)).alignContinue(), trace)

    private fun assertMoves(kinds: List<Pair<AlignmentMoveKind, String>>, cost: Long, alignment: Alignment) {
        assertEquals(kinds, alignment.moves.map { it.kind to it.activity }, alignment.toPrettyStringOneLine())
        assertEquals(cost, alignment.cost(), alignment.toPrettyStringOneLine())
    }

    private val header = "activity A\nactivity B\nbind A: x\n"
    private val response = "Response[A, B] | A.x > 5 | |\n"

    @Test
    fun `fitting traces align with sync moves only`() {
        val model = header + "x: integer between 0 and 100\n" + response
        assertMoves(listOf(SYNC to "A", SYNC to "B"), 0, align(model, "t|A;x=7|B"))
        // The activation condition does not hold, so no B is needed
        assertMoves(listOf(SYNC to "A"), 0, align(model, "t|A;x=3"))
    }

    @Test
    fun `the cheapest repair is chosen`() {
        // x cannot leave the activation, so either B is added (model move) or A removed (log move);
        // activityCosts are `log move | model move` in units of one async move
        val fixedX = header + "x: integer between 6 and 100\n"
        assertMoves(listOf(SYNC to "A", MODEL to "B"), 1,
            align(fixedX + "activityCosts A | 2 | 1 |\n" + response, "t|A;x=7"))
        assertMoves(listOf(LOG to "A"), 1,
            align(fixedX + "activityCosts B | 1 | 2 |\n" + response, "t|A;x=7"))
        // Both moves of both activities cost 2, changing x to at most 5 costs 1
        val edit = align(
            header + "x: integer between 0 and 100\nactivityCosts A | 2 | 2 |\nactivityCosts B | 2 | 2 |\n" + response,
            "t|A;x=7",
        )
        assertMoves(listOf(EDIT to "A"), 1, edit)
        val (name, logValue, modelValue) = edit.moves.single().getModifiedData().single()
        assertEquals("x" to "7", name to logValue?.value.toString())
        assertTrue((modelValue as EventAttribute.Integer).value <= 5.toBigInteger(), "x edited to $modelValue")
    }

    @Test
    fun `a time window bounds the distance between the timestamps in its unit`() {
        // At most one hour from A to B; timestamps are nanoseconds in the SMT expressions
        val model = "activity A\nactivity B\nbind A: time?timestamp\nbind B: time?timestamp\n" +
            "time?timestamp: integer\nResponse[A, B] | | | 0,1,h |\n"
        val a = "A;time:timestamp=2024-01-01T10:00:00Z"
        assertMoves(listOf(SYNC to "A", SYNC to "B"), 0, align(model, "t|$a|B;time:timestamp=2024-01-01T10:30:00Z"))
        val late = align(model, "t|$a|B;time:timestamp=2024-01-01T13:00:00Z")
        assertEquals(1, late.cost(), late.toPrettyStringOneLine())
    }

    @Test
    fun `composite templates check each of their halves`() {
        val abc = "activity A\nactivity B\nactivity C\n"
        // Succession is Response(A, B) and Precedence(B after A): a lone B or a lone A needs a repair
        assertMoves(listOf(SYNC to "A", SYNC to "B"), 0, align(abc + "Succession[A, B] | | |\n", "t|A|B"))
        assertMoves(listOf(LOG to "B"), 1, align(abc + "Succession[A, B] | | |\n", "t|B"))
        // CoExistence needs both directions of RespondedExistence
        assertMoves(listOf(LOG to "B"), 1, align(abc + "CoExistence[A, B] | | |\n", "t|B"))
        // ExclusiveChoice: one of A and B, never both
        assertEquals(1, align(abc + "ExclusiveChoice[A, B] | | |\n", "t|C").cost())
        assertEquals(1, align(abc + "ExclusiveChoice[A, B] | | |\n", "t|A|B").cost())
    }

    @Test
    fun `events with equal timestamps keep their trace order`() {
        val same = "time:timestamp=2024-01-01T00:00:00Z"
        val trace = "t|A;$same|B;$same"
        assertMoves(listOf(SYNC to "A", SYNC to "B"), 0, align("activity A\nactivity B\n", trace))
        // A constraint's order stays strict, so B at the same time as A does not respond to it
        assertEquals(1, align("activity A\nactivity B\nResponse[A, B] | | |\n", trace).cost())
    }
}
