/*
 * Pairs the list's first element, taken as a String, with its second element, taken as a list of
 * strings.
 */
package gal.citius.dataawaredeclarealigner.model.readers.decl

import com.github.h0tk3y.betterParse.utils.Tuple2

internal object StringListPair : (List<*>) -> Tuple2<String, List<String>> {
    override operator fun invoke(list: List<*>) = Tuple2(list[0] as String, list[1] as List<String>)
}
