package gal.citius.dataawaredeclarealigner.util.collections

import gal.citius.dataawaredeclarealigner.util.algorithms.astar.PriorityQueue

class PairingHeap<T : Comparable<T>> : PriorityQueue<T> {

    private var root: PairNode<T>? = null
    private var theSize: Int = 0

    override fun isEmpty(): Boolean = root == null

    override fun add(element: T) = insert(element)

    /**
     * Throws NullPointerException when empty, since deleteMin returns null there.
     */
    override fun remove(): T = deleteMin()!!
    /**
     * Insert into the priority queue, maintaining heap order.
     * Duplicates are allowed.
     * @param x the item to insert.
     */
    private fun insert(x: T) {
        val newNode = PairNode(x)
        root = if (root == null) newNode else compareAndLink(root!!, newNode)
        theSize++
    }

    /**
     * The smallest item in the priority queue, or null, if empty.
     */
    val min: T?
        get() = if (isEmpty()) null else root!!.value

    /**
     * Remove all elements from the heap
     */
    fun clear() {
        root = null
        theSize = 0
    }

    /**
     * The number of items in the heap.
     */
    val size: Int
        get() = theSize

    /**
     * Remove the smallest item from the priority queue.
     * @return the smallest item, or null, if empty.
     */
    private fun deleteMin(): T? {
        if (isEmpty()) {
            return null
        }

        val x = min
        root!!.value = null

        // The old root's children form a sibling list that two-pass merging joins into the new
        // root; with no children the heap becomes empty.
        root = if (root!!.leftChild == null) null else combineSiblings(root!!.leftChild)
        theSize--

        return x
    }

    private class PairNode<T> constructor(var value: T?) {
        var leftChild: PairNode<T>? = null
        var nextSibling: PairNode<T>? = null
        var prev: PairNode<T>? = null
    }

    /**
     * Internal method to link two trees, keeping heap order.
     * Return the resulting tree.
     * first1 cannot be null; if first2 is null, first1 is returned.
     * The tree with the larger root becomes the leftmost child of the other.
     */
    private fun compareAndLink(first1: PairNode<T>, first2: PairNode<T>?): PairNode<T> {
        if (first2 == null) {
            return first1
        }

        // Strict comparison, so on ties first1 stays the root.
        if (first2.value!! < first1.value!!) {
            // Attach first1 as leftmost child of first2
            first2.prev = first1.prev
            first1.prev = first2
            first1.nextSibling = first2.leftChild
            if (first1.nextSibling != null)
                first1.nextSibling!!.prev = first1
            first2.leftChild = first1
            return first2
        } else {
            // Attach first2 as leftmost child of first1
            first2.prev = first1
            first1.nextSibling = first2.nextSibling
            if (first1.nextSibling != null)
                first1.nextSibling!!.prev = first1
            first2.nextSibling = first1.leftChild
            if (first2.nextSibling != null)
                first2.nextSibling!!.prev = first2
            first1.leftChild = first2
            return first1
        }
    }

    private fun doubleIfFull(array: Array<PairNode<T>?>, index: Int): Array<PairNode<T>?> {
        var array = array
        if (index == array.size) {
            val oldArray = array

            // Grows only when index equals the size: a 5-slot array becomes 10 slots and the first
            // 5 entries are copied.
            array = arrayOfNulls(index * 2)
            for (i in 0..index - 1) {
                array[i] = oldArray[i]
            }
        }
        return array
    }

    /**
     * Scratch space kept across deleteMin calls; it grows and is never shrunk.
     */
    private var treeArray: Array<PairNode<T>?> = arrayOfNulls<PairNode<T>?>(5)

    /**
     * Internal method that implements two-pass merging.
     * firstSibling the root of the conglomerate;
     *     assumed not null.
     */
    private fun combineSiblings(firstSiblingIn: PairNode<T>?): PairNode<T>? {
        var firstSibling : PairNode<T>? = firstSiblingIn
        if (firstSibling!!.nextSibling == null) {
            return firstSibling
        }

        // Store the subtrees in an array
        var numSiblings = 0
        while (firstSibling != null) {
            treeArray = doubleIfFull(treeArray, numSiblings)

            treeArray[numSiblings] = firstSibling
            (firstSibling.prev!!).nextSibling = null  // break links
            firstSibling = firstSibling.nextSibling
            numSiblings++
        }

        // Combine subtrees.merge pairs until one left
        treeArray = doubleIfFull(treeArray, numSiblings)
        treeArray[numSiblings] = null

        var i = 0
        while (i + 1 < numSiblings) {
            treeArray[i] = compareAndLink(treeArray[i]!!, treeArray[i + 1])
            i += 2
        }

        // j is the last even index written by the first pass. With 5 trees, pairs (0,1) and (2,3)
        // give i = 4 and j = 2, and j == 5 - 3, so tree 4 is merged into tree 2.
        var j = i - 2
        if (j == numSiblings - 3) {  // deal with last case if odd number of subtrees
            treeArray[j] = compareAndLink(treeArray[j]!!, treeArray[j + 2])
        }

        // Second pass: merge right to left into index 0, which ends up holding the whole heap.
        while (j >= 2) {
            treeArray[j - 2] = compareAndLink(treeArray[j - 2]!!, treeArray[j])
            j -= 2
        }

        return treeArray[0]
    }
}
