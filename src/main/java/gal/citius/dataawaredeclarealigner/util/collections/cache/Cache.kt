package gal.citius.dataawaredeclarealigner.util.collections.cache

/**
 * A key-value store, such as the memory of the best cost found per state in an A* search.
 */
interface Cache<K, V> {
    val size: Int

    /** The stored entries as key-value pairs. */
    val entries: Collection<Pair<K, V>>

    fun get(key: K): V?

    fun put(key: K, value: V)

    fun contains(key: K): Boolean

    fun clear()
}
