package gal.citius.dataawaredeclarealigner.util.collections

/**
 * Data type with two alternative values. Useful to handle exceptions.
 *
 * @param L the type of the left value (tipically, a potential failure)
 * @param R the type of the right value (tipically, a correct behaviour result).
 * As a mnemonic hack, remember that it is "right" because it is correct.
 */
sealed class Either<out L, out R> {

    /**
     * The left value of the [Either].
     *
     * @throws NoSuchElementException If it was not defined (meaning [[Right]])
     */
    val leftValue: L
        get() {
            return when (this) {
                is Left -> this.value
                is Right -> throw NoSuchElementException("Right value is not present")
            }
        }

    /**
     * The left value of the [Either], or null.
     */
    val leftValueOrNull: L?
        get() {
            return when (this) {
                is Left -> this.value
                is Right -> null
            }
        }

    /**
     * The right value of the [Either].
     * PRE: right is defined!
     *
     * @throws NoSuchElementException If it was not defined (meaning Left[[L]])
     */
    val rightValue: R
        get() {
            return when (this) {
                is Left -> throw NoSuchElementException("Left value is not present")
                is Right -> this.value
            }
        }

    /**
     * The right value of the [Either], or null.
     */
    val rightValueOrNull: R?
        get() {
            return when (this) {
                is Left -> null
                is Right -> this.value
            }
        }

    /**
     * Maps over the right value. Has no effect if [[Left]].
     *
     * @param f a function to be applied to the right value
     * @param T the result type of [[f]]
     * @return [[Right]]([[f]]([[rightValue]])) if defined. Otherwise, [[Left]]
     */
    fun <T> mapRight(f: (R) -> T): Either<L, T> {
        // A Left is returned unchanged and f is never called. Left is an Either<L, Nothing>, and R
        // is covariant, so it already fits Either<L, T>.
        return when (this) {
            is Left -> this
            is Right -> Either.Right(f(this.value))
        }
    }

    /**
     * Maps over the left value. Has no effect if [[Right]].
     *
     * @param f a function to be applied to the left value
     * @param T the result type of [[f]]
     * @return [[Left]]([[f]]([[leftValue]])) if defined. Otherwise, [[Right]]
     */
    fun <T> mapLeft(f: (L) -> T): Either<T, R> {
        return when (this) {
            is Left -> Either.Left(f(this.value))
            is Right -> this
        }
    }

    /**
     * Maps on both types of values.
     *
     * @param f a function to be applied to the left value
     * @param g a function to be applied to the right value
     * @return either [[f]]([[leftValue]]) if is Left, or [[g]]([[rightValue]]) otherwise
     */
    fun <T> map(f: (L) -> T, g: (R) -> T): T {
        // Both functions return the same T, so either side folds into one value. Only the function
        // for the present side is called.
        return when (this) {
            is Left -> f(this.value)
            is Right -> g(this.value)
        }
    }

    /**
     * Nothing as the right type lets one Left serve as Either<L, R> for any R, because both type
     * parameters are declared out.
     */
    data class Left<L>(val value: L) : Either<L, Nothing>()

    data class Right<R>(val value: R) : Either<Nothing, R>()
}

/**
 * Reads whichever side is present, so it never throws. The result is Any? because L and R need not
 * share a type.
 */
fun <L, R> Either<L, R>.get() : Any? {
    return when (this) {
        is Either.Left -> this.leftValue
        is Either.Right -> this.rightValue
    }
}
