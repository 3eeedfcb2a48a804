/*
 * Four kinds that AlignmentMove derives from which event sides it holds.
 */
package gal.citius.dataawaredeclarealigner.alignment

enum class AlignmentMoveKind {
    LOG,
    MODEL,
    EDIT,
    SYNC,
}
