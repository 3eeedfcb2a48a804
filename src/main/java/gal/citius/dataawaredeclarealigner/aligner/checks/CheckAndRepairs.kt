/*
 * Decides whether a constraint activation needs repairs by asking its state whether the
 * repairIfUnsat expression is satisfiable, and renders an HTML label showing either a green check
 * or repair counts.
 */
package gal.citius.dataawaredeclarealigner.aligner.checks

import gal.citius.dataawaredeclarealigner.aligner.actions.RepairAction
import gal.citius.dataawaredeclarealigner.aligner.io.model.AlignerConstraintStateActivation
import gal.citius.dataawaredeclarealigner.util.collections.Color
import gal.citius.dataawaredeclarealigner.util.collections.fontColorHtmlFor
import io.ksmt.expr.KExpr
import io.ksmt.sort.KBoolSort

interface CheckAndRepairs {

    val csa: AlignerConstraintStateActivation

    val repairIfUnsat: KExpr<KBoolSort>

    fun repairs(): List<RepairAction>

    fun needsRepairs(): Boolean {
        // Repairs are needed exactly when isSat reports false.
        return !csa.state.isSat(repairIfUnsat)
    }


    fun toHtmlString(): String {
        val checkerName = this::class.simpleName.toString().fontColorHtmlFor()
        val repairsInfo = if (!needsRepairs()) " <font color=\"${Color(0, 255, 0).toHex()}\">✔</font>"
        else ":<br align=\"left\"/>⤷" + repairs().groupBy { it::class.simpleName!!.fontColorHtmlFor() }.mapValues { it.value.size }
        return checkerName + repairsInfo
    }

}
