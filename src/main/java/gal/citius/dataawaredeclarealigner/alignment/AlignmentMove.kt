/*
 * AlignmentMove is one step of an alignment between a log trace and a model. The step is log-only,
 * model-only, synchronous, or an edit of data values, depending on which event sides it holds. The
 * private constructor plus companion factories control which side combinations exist, and `kind`
 * is derived from them on every read. Both cost functions and the pretty printer branch on `kind`.
 * They read attribute differences through getModifiedData.
 */
package gal.citius.dataawaredeclarealigner.alignment

import gal.citius.dataawaredeclarealigner.log.Event
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.log.IEvent
import gal.citius.dataawaredeclarealigner.log.RawTrace
import gal.citius.dataawaredeclarealigner.model.Model

@ConsistentCopyVisibility
data class AlignmentMove private constructor(
    val logData: IEvent<EventAttribute<*, *>>?,
    val modelData: IEvent<EventAttribute<*, *>>?
) {
    init {
        // Every move has at least one side, so activity can always find an event.
        require(logData != null || modelData != null) { "Alignment moves must have log or model data" }
    }

    companion object {
        /**
         * Used as the cost of a log move whose activity the model does not know.
         */
        const val COST_ASYNC = 1_000_000_000L
        const val COST_SYNC = 1L

        fun log(logData: IEvent<EventAttribute<*, *>>) = AlignmentMove(logData, modelData = null)
        fun model(modelData: IEvent<EventAttribute<*, *>>) = AlignmentMove(logData = null, modelData)
        /**
         * Both sides hold the same event, so `kind` reports SYNC through its equality check.
         */
        fun sync(data: IEvent<EventAttribute<*, *>>) = AlignmentMove(logData = data, modelData = data)
        /**
         * Throws IllegalArgumentException unless a shared key has differing values, e.g. log {a=1}
         * vs model {a=2} passes, {a=1} vs {a=1} fails.
         */
        fun edit(logData: IEvent<EventAttribute<*, *>>, modelData: IEvent<EventAttribute<*, *>>): AlignmentMove {
            val sharedKeys = logData.attributes.keys.intersect(modelData.attributes.keys)
            require(sharedKeys.isNotEmpty()) {
                "Edit moves must have at least one shared data attribute, but none were found: ${logData.attributes.keys} vs ${modelData.attributes.keys}"
            }
            require(sharedKeys.any { logData.attr(it) != modelData.attr(it) }) {
                "Edit moves must have one or more different data values, but they are the same: ${sharedKeys.associate { it to logData.attr(it) }}"
            }
            return AlignmentMove(logData, modelData)
        }

        /**
         * Runs the same two checks without throwing and falls back to sync(logData), which drops
         * the model event's values.
         */
        fun editOrSync(logData: IEvent<EventAttribute<*, *>>, modelData: IEvent<EventAttribute<*, *>>): AlignmentMove {
            val sharedKeys = logData.attributes.keys.intersect(modelData.attributes.keys)
            return if (sharedKeys.isNotEmpty() && sharedKeys.any { logData.attr(it) != modelData.attr(it) }) {
                edit(logData, modelData)
            } else {
                sync(logData)
            }
        }
    }

    /**
     * The null checks must come first; with both sides present, equal events mean SYNC.
     */
    val kind get() = when {
        logData == null -> AlignmentMoveKind.MODEL
        modelData == null -> AlignmentMoveKind.LOG
        logData == modelData -> AlignmentMoveKind.SYNC
        else -> AlignmentMoveKind.EDIT
    }

    val activity: String get() {
        // The log event is preferred; init ensures one side is non-null.
        val event = logData ?: modelData
        return event!!.name
    }

    /**
     * Unweighted cost: an edit counts the model attributes whose value differs, e.g. model
     * {a=2,b=3} vs log {a=1,b=3} gives 1.
     */
    fun cost() = when (kind) {
        AlignmentMoveKind.SYNC -> 0L
        AlignmentMoveKind.LOG -> 1L
        AlignmentMoveKind.MODEL -> 1L
        AlignmentMoveKind.EDIT -> getModifiedData().size.toLong()
    }

    /**
     * Weighted by the model's activity. Only LOG tolerates an unknown activity; MODEL and EDIT
     * throw NullPointerException on it.
     */
    internal fun cost(model: Model, trace: RawTrace<Event, EventAttribute<*, *>>): Long {
        return when (kind) {
            AlignmentMoveKind.SYNC -> COST_SYNC
            AlignmentMoveKind.LOG -> model.activityByName(activity)?.logMoveCostFor(logData!!, trace) ?: COST_ASYNC
            AlignmentMoveKind.MODEL -> model.activityByName(activity)!!.modelMoveCostFor(modelData!!, trace)
            AlignmentMoveKind.EDIT -> {
                val modelAct = model.activityByName(activity)!!
                // Sums only over attributes that differ; one missing in the log but set in the
                // model costs 0.
                getModifiedData().sumOf { (attrName, logValue, modelValue) ->
                    if (logValue == null && modelValue != null) {
                        // Ignore data added in the model
                        0L
                    } else {
                        modelAct.editCostFor(attrName, logValue!!, modelValue!!, trace)
                    }
                }
            }
        }
    }

    /**
     * With logOnly null both sides are shown; true gives the log view, false the model view, with
     * » marking a missing side.
     */
    internal fun toPrettyString(
        includeModifiedData: Boolean = true,
        includeAllData: Boolean = false,
        logOnly: Boolean? = null
    ): String {
        val sb = StringBuilder()
        sb.append(when {
            // e.g. a log move of A prints (A,»).
            logOnly == null && kind == AlignmentMoveKind.LOG -> "($activity,»)"
            logOnly == null && kind == AlignmentMoveKind.MODEL -> "(»,$activity)"
            (logOnly == false && kind == AlignmentMoveKind.LOG) || (logOnly == true && kind == AlignmentMoveKind.MODEL) -> "»"
            else -> activity
        })
        if (includeModifiedData || includeAllData) {
            val modifiedData = getModifiedData(includeAllData)
            val modifiedDataStr = modifiedData.joinToString(", ") { (k, logValue, modelValue) ->
                val v = when {
                    // e.g. a=1 in the log and 2 in the model prints a=1→2.
                    logOnly == null -> if (logValue != modelValue) "${logValue?.value}→${modelValue?.value}" else "${logValue?.value}"
                    logOnly == true -> "${logValue?.value}"
                    else -> "${modelValue?.value}"
                }
                "$k=$v"
            }
            // Braces are omitted when no attribute qualifies.
            if (modifiedData.isNotEmpty()) {
                sb.append("{")
                sb.append(modifiedDataStr)
                sb.append("}")
            }
        }
        return sb.toString()
    }

    fun getModifiedData(includeAllData: Boolean = false): List<Triple<String, EventAttribute<*, *>?, EventAttribute<*, *>?>> {
        // Keys come only from the model event, so a LOG move yields an empty list.
        return (modelData?.attributes ?: mapOf()).keys.filter { includeAllData || logData?.attr(it) != modelData?.attr(it) }.map { Triple(it, logData?.attr(it), modelData?.attr(it)) }
    }
}
