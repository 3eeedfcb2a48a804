/*
 * Declares one method that renders an object as HTML text.
 */
package gal.citius.dataawaredeclarealigner.smt.domain

interface ToHtmlString {
    fun toHtmlString(): String
}
