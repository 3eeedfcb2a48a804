/*
 * Lazy generators of permutations, combinations and cartesian products, enumerated on demand.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms

/**
 * Extends each shorter permutation by one element, skipping equal ones unless repetitions is set:
 * over a, b with size 2 it gives [a, b], [b, a].
 */
fun <T> permutations(input: Sequence<T>, size: Int, repetitions: Boolean = false): Sequence<List<T>> = when (size) {
    0 -> sequenceOf(emptyList())
    1 -> input.map { listOf(it) }
    else -> permutations(input, size - 1, repetitions)
        .flatMap { perm -> input.filter { repetitions || it !in perm }.map { perm + it } }
}

fun <T> permutationsAll(arr: List<T>, min: Int = 0, max: Int = arr.size): Sequence<List<T>> = (max downTo min)
    .asSequence()
    .flatMap { permutations(arr.asSequence(), it) }

/**
 * Each stack entry is the next index to try at the position given by its depth: [a, b, c] with m 2
 * yields ab, ac, bc.
 */
inline fun <reified T> combinations(arr: List<T>, m: Int = arr.size): Sequence<List<T>> = sequence {
    if (m == 0) {
        yield(emptyList())
        return@sequence
    }

    val n = arr.size
    val result: Array<T> = Array(m) { arr[0] }
    val stack = ArrayList<Int>()
    stack.add(0)

    while (stack.isNotEmpty()) {
        var resIndex = stack.size - 1
        var arrIndex = stack[stack.lastIndex]
        stack.removeAt(stack.lastIndex)

        while (arrIndex < n) {
            result[resIndex++] = arr[arrIndex++]
            stack.add(arrIndex)
            if (resIndex == m) {
                yield(result.toList())
                break
            }
        }
    }
}

inline fun <reified T> combinationsAll(arr: List<T>, min: Int = 0, max: Int = arr.size): Sequence<List<T>> = (max downTo min)
    .asSequence()
    .flatMap { combinations(arr, it) }

/**
 * Extends one empty list by each inner sequence: [[1, 2], [3]] gives [1, 3], [2, 3].
 */
fun <T> Sequence<Sequence<T>>.cartesianProduct(): Sequence<List<T>> =
    fold(sequenceOf(emptyList())) { acc, list ->
        acc.flatMap { accList -> list.map { accList + it } }
    }

fun cartesianProductAny(lists: Sequence<Sequence<Any>>): Sequence<List<Any>> =
    lists.fold(sequenceOf(emptyList<Any>())) { acc, list ->
        acc.flatMap { accList -> list.map { accList + it } }
    }

/**
 * Each position's choices are computed from the prefix chosen so far.
 */
fun <T> cartesianProductDyn(lists: Sequence<(List<T>) -> Sequence<T>>): Sequence<List<T>> =
    lists.fold(sequenceOf(emptyList<T>())) { acc, list ->
        acc.flatMap { accList -> list(accList).map { accList + it } }
    }
