/*
 * Scores how alike two strings are using Levenshtein edit distance, and reports how they differ.
 * match scores every candidate through score, which divides the distance from levenshtein by the
 * longer input length. levenshtein and diff read the same dynamic-programming table from
 * levenshteinImpl and differ only in the substitution cost they pass in.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms

import kotlin.math.max
import kotlin.math.min

object FuzzyMatcher {

    fun match(query: String, candidates: List<String>, ignoreCase: Boolean = true): Pair<Int, Double> {
        // Returns the winning candidate's index with its score; maxBy keeps the first of equal
        // scores and throws on an empty list.
        return candidates.mapIndexed { i, s -> Pair(i, score(query, s, ignoreCase)) }.maxBy { it.second }
    }

    fun score(s1: String, s2: String, ignoreCase: Boolean): Double {
        val q = if (ignoreCase) s1.lowercase() else s1
        val o = if (ignoreCase) s2.lowercase() else s2
        // For example "kitten" vs "sitting" has distance 3 and longer length 7, so the score is 1
        // - 3/7 ≈ 0.571.
        return 1 - (levenshtein(q, o).toDouble() / max(s1.length, s2.length))
    }

    fun levenshtein(s1: String, s2: String): Int {
        return levenshteinImpl(s1, s2) { a, b ->
            if (a == b) 0 else 1
        }[s1.length][s2.length]
    }

    private fun levenshteinImpl(s1: String, s2: String, syncOrEditCost: (Char, Char) -> Int): Array<IntArray> {
        // dp[i][j] is the cost of turning the first i chars of s1 into the first j of s2; row 0
        // and column 0 are pure insertions or deletions.
        val dp = Array(s1.length + 1) { IntArray(s2.length + 1) }
        for (i in 0..s1.length) {
            for (j in 0..s2.length) {
                if (i == 0) {
                    dp[i][j] = j
                } else if (j == 0) {
                    dp[i][j] = i
                } else {
                    dp[i][j] = min(dp[i - 1][j - 1] + syncOrEditCost(s1[i - 1], s2[j - 1]), min(dp[i - 1][j] + 1, dp[i][j - 1] + 1))
                }
            }
        }
        return dp
    }

    fun diff(s1: String, s2: String): List<Pair<String, Boolean?>> {
        // A huge substitution cost means mismatching characters show up as a deletion plus an insertion
        val dp = levenshteinImpl(s1, s2) { a, b -> if (a == b) 0 else 2147483 }
        var i = s1.length
        var j = s2.length
        var diff = mutableListOf<Pair<Char, Boolean?>>()
        // Walks back from the full strings, preferring a deletion, then an insertion, else a kept
        // character; false marks text only in s1, true marks text only in s2, and null marks
        // shared text.
        while (i > 0 || j > 0) {
            if (i > 0 && dp[i][j] == dp[i - 1][j] + 1) {
                diff.add(Pair(s1[i - 1], false))
                i -= 1
            } else if (j > 0 && dp[i][j] == dp[i][j - 1] + 1) {
                diff.add(Pair(s2[j - 1], true))
                j -= 1
            } else {
                diff.add(Pair(s1[i - 1], null))
                i -= 1
                j -= 1
            }
        }
        // Backtracking yields characters from the end first, so the list is reversed before runs
        // with the same flag are joined; diff("abc", "adc") gives a/null, d/true, b/false, c/null.
        return diff.reversed().fold(mutableListOf()){ acc, newElem ->
            val lastElem = acc.lastOrNull()
            if (lastElem != null && lastElem.second == newElem.second) {
                acc[acc.lastIndex] = Pair(lastElem.first + newElem.first, newElem.second)
            } else {
                acc.add(Pair("${newElem.first}", newElem.second))
            }
            acc
        }
    }

}
