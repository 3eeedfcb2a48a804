/*
 * Holds the Graphviz node-generation options; every field has a default, so
 * GraphvizGenNodeOptions() gives the standard settings.
 */
package gal.citius.dataawaredeclarealigner.model.writers.graphviz

import gal.citius.dataawaredeclarealigner.smt.domain.DataDomainSingle

data class GraphvizGenNodeOptions(
    val smallFontSize: Int = 8,
    val maxDataConstraintSize: Int? = 20,
    val colorizeConstraints: Boolean = true,
    val simplifyCostsUsingTraceAttributes: Map<String, DataDomainSingle<*, *>>? = emptyMap()
)
