package gal.citius.dataawaredeclarealigner.util.collections.cache

/**
 * A [Cache] that never evicts: an unbounded map that keeps the insertion order of its keys.
 */
class InfiniteCache<K, V> : Cache<K, V> {
    private val map = LinkedHashMap<K, V>()

    override val size: Int get() = map.size

    override val entries: Collection<Pair<K, V>> get() = map.entries.map { it.key to it.value }

    override fun get(key: K): V? = map[key]

    override fun put(key: K, value: V) {
        map[key] = value
    }

    override fun contains(key: K): Boolean = map.containsKey(key)

    override fun clear() = map.clear()
}
