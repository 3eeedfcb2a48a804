package gal.citius.dataawaredeclarealigner.util.misc

/**
 * A lazy value computed once; read by several threads (shared top-level values, states
 * expanded in parallel), so the first computation is synchronized.
 */
fun <T> lazySingle(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)
