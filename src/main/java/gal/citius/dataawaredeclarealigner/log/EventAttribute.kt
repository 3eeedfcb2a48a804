package gal.citius.dataawaredeclarealigner.log

import gal.citius.dataawaredeclarealigner.smt.domain.AsEventAttribute
import gal.citius.dataawaredeclarealigner.util.collections.DATA_ATTRIBUTE_VALUE_COLORS
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import io.ksmt.KContext
import io.ksmt.expr.KConst
import io.ksmt.expr.KExpr
import io.ksmt.expr.KIntNumExpr
import io.ksmt.expr.KRealNumExpr
import io.ksmt.sort.KBoolSort
import io.ksmt.sort.KIntSort
import io.ksmt.sort.KRealSort
import io.ksmt.sort.KSort
import io.ksmt.utils.toBigInteger
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.time.Instant
import kotlin.reflect.KClass

/**
 * A sealed type representing the available data types for event attributes. It is declared generic
 * on the Kotlin-representation type of the data type, and on the KSMT type of the KSMT-representation
 * sort of the data type. Note that one could convert from one representation to another through
 * [toSmtValue]. However, the inverse operation may not be possible unless we know also the type of
 * the KSMT representation value.
 */
public sealed interface EventAttribute<out N : Comparable<@UnsafeVariance N>, out S : KSort> :
  Comparable<EventAttribute<@UnsafeVariance N, @UnsafeVariance S>>,
  AsEventAttribute<N, S> {
  public override val attr: EventAttribute<N, S> get() = this

  /**
   * The Kotlin representation value.
   */
  public val value: N

  /**
   * Determines the [KSort] of the [S] type of the KSMT representation of this data type.
   */
  public fun sort(ctx: KContext): S

  /**
   * Converts the attribute value to an SMT value with sort [S].
   */
  public fun toSmtValue(ctx: KContext): KExpr<@UnsafeVariance S>

  /**
   * Creates an attribute value from an [expr].
   */
  public fun fromValueExpr(expr: KExpr<*>): EventAttribute<N, S>

  public override fun compareTo(other: EventAttribute<@UnsafeVariance N, @UnsafeVariance S>): Int = value.compareTo(other.value)

  /**
   * Throws if the concrete class has no entry in the colour map.
   */
  public override fun toHtmlString(): kotlin.String =
    "<font color=\"${DATA_ATTRIBUTE_VALUE_COLORS.getValue(this::class).toHex()}\">${Gv.escapeHtml(toHtmlStringInternal())}</font>"

  /**
   * Formats the underlying [value] for HTML output. By default, this is its [toString].
   */
  public fun toHtmlStringInternal(): kotlin.String = value.toString()

  /**
   * Takes a value of [EventAttribute.Boolean] type and represents it as a [KBoolSort] value.
   */
  public data class Boolean(override val value: kotlin.Boolean) : EventAttribute<kotlin.Boolean, KBoolSort> {
    public override fun sort(ctx: KContext): KBoolSort = ctx.boolSort

    public override fun toSmtValue(ctx: KContext): KExpr<KBoolSort> = ctx.mkBool(value)

    // Only the exact texts "true" or "false" are accepted; anything else throws.
    override fun fromValueExpr(expr: KExpr<*>): Boolean = Boolean(expr.toString().toBooleanStrict())

    public override fun toString(): kotlin.String = value.toString()

    public companion object {
      public val DEFAULT: Boolean = Boolean(false)
    }
  }

  /**
   * Takes a value of [EventAttribute.Integer] type and represents it as a [KIntNumExpr] value.
   */
  public data class Integer(override val value: BigInteger) : EventAttribute<BigInteger, KIntSort> {
    public override fun sort(ctx: KContext): KIntSort = ctx.intSort

    public override fun toSmtValue(ctx: KContext): KIntNumExpr = ctx.mkIntNum(value)

    override fun fromValueExpr(expr: KExpr<*>): Integer = Integer(BigInteger(expr.toString()))

    public override fun toString(): kotlin.String = value.toString()

    public companion object {
      public val DEFAULT: Integer = Integer(0.toBigInteger())
    }
  }

  /**
   * Takes a value of [EventAttribute.Real] type and represents it as a [KRealNumExpr] value.
   */
  public data class Real(override val value: BigDecimal) : EventAttribute<BigDecimal, KRealSort> {
    public override fun sort(ctx: KContext): KRealSort = ctx.realSort

    public override fun toSmtValue(ctx: KContext): KRealNumExpr = realParts().let { (p, q) ->
      ctx.mkRealNum("$p/$q")
    }

    override fun fromValueExpr(expr: KExpr<*>): Real {
      // The expression text must have the form "p/q"; with no slash the destructuring throws.
      val (p, q) = expr.toString().split("/")
      // Rounds to 16 significant digits, so 1/3 does not convert back exactly.
      return Real(BigDecimal(p).divide(BigDecimal(q), MathContext.DECIMAL64))
    }

    /**
     * Splits the value into a reduced numerator and denominator.
     */
    public fun realParts(): Pair<kotlin.String, kotlin.String> {
      val unscaled = value.unscaledValue()
      val negDeci = (-(value.scale().coerceAtMost(0)))
      val scale = BigInteger.TEN.pow(negDeci)
      val scaledUnscaled = unscaled * scale
      val posDeci = value.scale().coerceAtLeast(0)
      val denom = BigInteger.TEN.pow(posDeci)
      val (num, reducedDenom) = let {
        val divisor = scaledUnscaled.gcd(denom)
        (scaledUnscaled / divisor) to (denom / divisor)
      }
      return num.toString() to reducedDenom.toString()
    }

    public override fun toString(): kotlin.String = value.toString()

    /**
     * Compares numerically regardless of scale, so 1.0 equals 1.00, matching compareTo; hashCode
     * strips zeros the same way to stay consistent.
     */
    public override fun equals(other: Any?): kotlin.Boolean =
      other is Real && value.stripTrailingZeros() == other.value.stripTrailingZeros()

    public override fun hashCode(): Int = value.stripTrailingZeros().hashCode()

    public companion object {
      public val DEFAULT: Real = Real(BigDecimal.ZERO)
    }
  }

  /**
   * Timestamps in this library are represented internally as [Instant]s, since they hold
   * nanosecond precision. When converted to an SMT expression, timestamps become their number
   * of nanoseconds since the epoch, as an integer.
   */
  public data class Timestamp(override val value: Instant) : EventAttribute<Instant, KIntSort> {
    public override fun sort(ctx: KContext): KIntSort = ctx.intSort

    public override fun toSmtValue(ctx: KContext): KExpr<KIntSort> = ctx.mkIntNum(value.toBi())

    override fun fromValueExpr(expr: KExpr<*>): Timestamp = Timestamp(BigInteger(expr.toString()).fromBi())

    public override fun toString(): kotlin.String = value.toString()

    private fun BigInteger.fromBi(): Instant {
      // Example: 1_500_000_000 ns gives 1 s and 500_000_000 ns. A negative remainder is accepted,
      // because Instant.ofEpochSecond normalises the nanosecond adjustment.
      val (div, rem) = this.divideAndRemainder(BigInteger("1000000000"))
      return Instant.ofEpochSecond(div.toLong(), rem.toLong())
    }
    /**
     * Nanoseconds since the epoch: 1.5 s after the epoch becomes 1_500_000_000.
     */
    private fun Instant.toBi(): BigInteger = epochSecond.toBigInteger().times(BigInteger("1000000000")).plus(nano.toBigInteger())

    public companion object {
      public val DEFAULT: Timestamp = Timestamp(Instant.ofEpochMilli(0))
    }
  }

  /**
   * A [String] is represented by the [BigInteger] obtained through UTF-8.
   */
  public data class String(override val value: kotlin.String) : EventAttribute<kotlin.String, KIntSort> {
    public override fun sort(ctx: KContext): KIntSort = ctx.intSort

    /**
     * The empty string becomes a single zero byte, i.e. 0, because BigInteger rejects an empty
     * byte array. Bytes are read as big-endian two's complement, so a leading byte of 0x80 or
     * above gives a negative number.
     */
    public fun toBigInteger(): BigInteger = value.toByteArray().let {
      BigInteger(if (it.isEmpty()) ByteArray(1) else it)
    }

    public override fun toSmtValue(ctx: KContext): KIntNumExpr = ctx.mkIntNum(toBigInteger())

    override fun fromValueExpr(expr: KExpr<*>): String = expr.toString().run {
      if(this == "0") String("") else String(BigInteger(this).toByteArray().toString(Charsets.UTF_8))
    }

    public override fun toString(): kotlin.String = value.toString()

    public companion object {
      public val DEFAULT: String = String("")
    }
  }

  public companion object {
    /**
     * Lists the nested data classes through Kotlin reflection.
     */
    public val SUPPORTED: List<KClass<out EventAttribute<*, *>>> =
      EventAttribute::class.sealedSubclasses

    /**
     * Creates an attribute from the generalized version of [value]. In particular:
     *   - [Float] and [Double] values become a [BigDecimal]. All other [Number]s that are not
     *     already a [BigDecimal] or a [BigInteger] are treated as [BigInteger]s.
     *   - [java.util.Date]s, [kotlin.time.Duration]s and [java.time.Duration]s are represented
     *     as [Instant]s.
     */
    public fun fromKotlinValue(value: Any): EventAttribute<*, *> = when (val v = value.generalized()) {
      is kotlin.Boolean -> Boolean(v)
      is BigInteger -> Integer(v)
      is BigDecimal -> Real(v)
      is Instant -> Timestamp(v)
      is kotlin.String -> String(v)
      else -> throw IllegalArgumentException("Unsupported value type ${v::class.simpleName}")
    }

    private fun Any.generalized(): Any = when (this) {
      is Number -> when {
        this is BigInteger -> this
        this is BigDecimal -> this
        // Going through toString keeps the decimal form, so 0.1f becomes 0.1 rather than its full
        // binary expansion.
        this is Float || this is Double -> BigDecimal(this.toString())
        else -> BigInteger(this.toString())
      }
      is java.util.Date -> Instant.ofEpochMilli(this.time)
      is kotlin.time.Duration -> Instant.ofEpochSecond(0, this.inWholeNanoseconds)
      is java.time.Duration -> Instant.ofEpochSecond(this.seconds, this.nano.toLong())
      else -> this
    }

    /**
     * Returns the default value for an [EventAttribute] of type [T], given by the companion's
     * [DEFAULT] attribute.
     */
    public fun <T : EventAttribute<*, *>> default(typeHint: KClass<T>): EventAttribute<*,*> = when (typeHint) {
      // Matches exact classes only, so any other class throws.
      Boolean::class -> Boolean.DEFAULT
      Integer::class -> Integer.DEFAULT
      Real::class -> Real.DEFAULT
      Timestamp::class -> Timestamp.DEFAULT
      String::class -> String.DEFAULT
      else -> throw IllegalArgumentException("Unsupported type $typeHint")
    }


    /**
     * Creates an attribute from a KSMT value expression. Without a [typeHint], the sort of [expr]
     * must be a boolean, integer or real sort.
     * This operation is not perfectly invertible from the one in [EventAttribute.toSmtValue] for
     * some value types.
     *
     * If [expr] is a [KConst], the resulting attribute will be the default, since we cannot
     * infer its proper value.
     *
     * @param expr   the KSMT expression whose value to parse.
     * @param typeHint the (optional) class representing the type of the attribute to output.
     */
    public fun <T : EventAttribute<*, *>> fromValueExpr(expr: KExpr<*>, typeHint: KClass<T>? = null): T {
      // A constant is a free symbol with no concrete value, so its type's default is returned
      // instead of parsing.
      val anyValueIsValid = expr is KConst<*>
      // A hint takes priority. Without one, an int sort always yields Integer, because Timestamp
      // and String share that sort.
      val default = typeHint?.let(Companion::default) ?: when (expr.sort) {
          expr.ctx.boolSort -> Boolean.DEFAULT
          expr.ctx.intSort -> Integer.DEFAULT
          expr.ctx.realSort -> Real.DEFAULT
          else -> throw IllegalArgumentException("Unsupported sort ${expr.sort}")
        }
      // Unchecked cast: the caller's T must agree with the hint or the sort.
      return (if(anyValueIsValid) default else default.fromValueExpr(expr)) as T
    }
  }
}
