package gal.citius.dataawaredeclarealigner.util.misc

import kotlinx.coroutines.isActive
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.TimeSource

/** Thrown by [Interrupt.throwIfInterrupted]; a plain exception, so coroutine cancellation is not mistaken for it. */
class InterruptedException(message: String = "Interrupted") : Exception(message)

/** Tells a long computation (such as the A* search) to stop. */
open class Interrupt(private val interrupted: Boolean = false) {
    open val isInterrupted: Boolean get() = interrupted

    fun throwIfInterrupted() {
        if (isInterrupted) throw InterruptedException()
    }
}

/** Interrupted when any of [interrupts] is. */
class InterruptOr(private val interrupts: Array<out Interrupt>) : Interrupt() {
    override val isInterrupted: Boolean get() = interrupts.any { it.isInterrupted }
}

/** Interrupted once the coroutine of [context] is no longer active (cancelled). */
class InterruptCoroutine(private val context: CoroutineContext) : Interrupt() {
    override val isInterrupted: Boolean get() = !context.isActive
}

/** Interrupted when the current thread's interrupted flag is set; the flag is not cleared. */
class InterruptThread : Interrupt() {
    override val isInterrupted: Boolean get() = Thread.currentThread().isInterrupted
}

/** Interrupted once [timeout] has passed since its construction. */
class InterruptTimer(timeout: Duration) : Interrupt() {
    private val deadline = TimeSource.Monotonic.markNow() + timeout
    override val isInterrupted: Boolean get() = deadline.hasPassedNow()
}
