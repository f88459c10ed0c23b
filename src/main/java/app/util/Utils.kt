/*
 * Provides stateless top-level helpers: integer arithmetic, size and emptiness checks on strings
 * and unsigned arrays, string building through StringBuilder or the plus operator, iterator and
 * collection factories, and thin wrappers over Parcel, future and billing calls. The functions
 * share no state and work only on their arguments, though several mutate a StringBuilder or
 * MutableMap passed in by the caller. Many take value and name pairs beside the one argument they
 * act on; because those values have non-null Kotlin types, Java callers get null checks on entry.
 */
package app.util

import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import com.android.billingclient.api.BillingResult
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.internal.ads.zzaoj
import com.google.android.gms.internal.ads.zzaol
import com.google.android.gms.internal.ads.zzciz
import com.google.android.gms.internal.ads.zzdlw
import com.google.android.gms.internal.ads.zzfwm
import com.google.android.gms.internal.ads.zzfwn
import com.google.android.gms.internal.ads.zzfxa
import com.google.android.gms.internal.ads.zzgpz
import java.util.concurrent.Executor

// =============================================================================
// Pure arithmetic / scaling helpers
// =============================================================================

/** (value * ratio / divisor) + offset */
fun scaleAndOffset(value: Int, mul: Int, div: Int, offset: Int): Int = (value * mul) / div + offset

// =============================================================================
// Length and size helpers
// =============================================================================

fun charSequenceLength(sequence: CharSequence, sequenceName: String?, other: Any, otherName: String?): Int = sequence.length
/**
 * Returns the element count of the array, so an empty array gives 0; the four unsigned variants
 * behave alike.
 */
fun ubyteArraySize(first: Any, firstName: String?, second: Any, secondName: String?, array: UByteArray): Int = array.size
fun uintArraySize(first: Any, firstName: String?, second: Any, secondName: String?, array: UIntArray): Int = array.size
fun ulongArraySize(first: Any, firstName: String?, second: Any, secondName: String?, array: ULongArray): Int = array.size
fun ushortArraySize(first: Any, firstName: String?, second: Any, secondName: String?, array: UShortArray): Int = array.size

// =============================================================================
// Accumulation and mapping helpers
// =============================================================================

fun putPairValue(pair: Pair<*, *>, map: MutableMap<Any?, Any?>, key: Any?, left: Int, right: Int): Int {
    // The pair's first component is not the key: the value is stored under the separate key
    // argument and replaces any earlier entry.
    map.put(key, pair.second)
    // The result does not depend on the map write: putPairValue(p, m, k, 2, 3) returns 5 whatever
    // p holds.
    return left + right
}

/**
 * toInt reinterprets the UInt bits as a signed Int, so addUInt(4294967295u, 1) computes -1 + 1 and
 * returns 0; sums wrap on overflow instead of throwing.
 */
fun addUInt(accumulator: UInt, delta: Int): Int = accumulator.toInt() + delta

// =============================================================================
// Object and binding helpers
// =============================================================================

fun createRemoteException(message: String?, cause: Throwable?): RemoteException {
    // The message and cause are passed to zzciz.zzh before the exception is created, and the
    // returned RemoteException is built with no arguments.
    zzciz.zzh(message, cause)
    return RemoteException()
}

/**
 * Takes ownership of the parcel: it is recycled before returning, so the caller must not read or
 * recycle it afterwards.
 */
fun readBinderWrapper(parcel: Parcel): IObjectWrapper? {
    // The binder has to be read before the recycle below; the declared result is nullable.
    val result = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder())
    parcel.recycle()
    return result
}

/**
 * zzgpz.zzb receives obj before zzdlw is built, and listener and executor pass unchanged to its
 * constructor.
 */
fun <T> createExecutorWrapper(obj: Any?, listener: T, executor: Executor?): zzdlw<T> {
    zzgpz.zzb(obj)
    return zzdlw(listener, executor)
}

// =============================================================================
// Function invocation helpers
// =============================================================================

fun invokeWithUByte(value: UByte, block: Function1<UByte, Any?>): Any? = block.invoke(value)
fun invokeWithUInt(value: UInt, block: Function1<UInt, Any?>): Any? = block.invoke(value)
fun invokeWithULong(value: ULong, block: Function1<ULong, Any?>): Any? = block.invoke(value)
/**
 * The character is read before block runs, so an index outside 0 until length throws and block is
 * never called.
 */
fun invokeWithCharAt(sequence: CharSequence, index: Int, block: Function1<Char, Any?>): Any? = block.invoke(sequence.get(index))
fun invokeWithUShort(value: UShort, block: Function1<UShort, Any?>): Any? = block.invoke(value)

// =============================================================================
// String builders
// =============================================================================

fun buildStringThreeParts(bufferSize: Int, start: String?, number: Int): String = StringBuilder(bufferSize).append(start).append(number).toString()
/**
 * The capacity only sets the initial size and the text grows past it; a null string appends as
 * null, so (8, "w", 3, null, 4) gives "w3null4".
 */
fun buildStringFiveParts(bufferSize: Int, start: String?, n1: Int, middle: String?, n2: Int): String = StringBuilder(bufferSize).append(start).append(n1).append(middle).append(n2).toString()
/**
 * A null prefix becomes the text null, so concatStringInt(null, 7) returns "null7" instead of
 * throwing.
 */
fun concatStringInt(prefix: String?, number: Int): String = prefix + number
fun concatStringIntString(prefix: String?, number: Int, suffix: String?): String = prefix + number + suffix
fun concatStringObject(prefix: String?, value: Any?): String = prefix + value
fun concatStringObjectString(prefix: String?, value: Any?, suffix: String?): String = prefix + value + suffix
fun concatStrings(left: String?, right: String?): String = left + right
fun concatThreeStrings(left: String?, middle: String?, right: String?): String = left + middle + right
/**
 * Mutates the caller's builder and returns its whole content, including any text it already held.
 */
fun appendObjectAndString(builder: StringBuilder, value: Any?, suffix: String?): String = builder.append(value).append(suffix).toString()
fun appendTwoStringsAndGet(builder: StringBuilder, prefix: String?, suffix: String?): String = builder.append(prefix).append(suffix).toString()
fun appendThreeStringsAndGet(builder: StringBuilder, prefix: String?, middle: String?, suffix: String?): String = builder.append(prefix).append(middle).append(suffix).toString()
fun appendFourStringsAndGet(builder: StringBuilder, prefix: String?, middle1: String?, middle2: String?, suffix: String?): String = builder.append(prefix).append(middle1).append(middle2).append(suffix).toString()
/**
 * Returns the builder, not a String, so callers can keep appending.
 */
fun newBuilderWithText(bufferSize: Int, text: String?): StringBuilder = StringBuilder(bufferSize).append(text)
fun newBuilderFromText(text: String?): StringBuilder = StringBuilder().append(text)

// =============================================================================
// Collection and iterator helpers
// =============================================================================

fun newCheckedArrayList(first: Any, firstName: String?, second: Any, secondName: String?): ArrayList<Any?> = ArrayList<Any?>()

/** Stores a fresh list in the map under [key] and returns it. */
fun newListInMap(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    // Each call creates a new list and replaces anything already stored under key, so earlier
    // elements there drop out of the map.
    val bucket = ArrayList<Any?>()
    map.put(key, bucket)
    return bucket
}
fun iterableIterator(iterable: Iterable<*>, iterableName: String?, other: Any, otherName: String?): Iterator<*> = iterable.iterator()
fun iterableIteratorChecked(iterable: Iterable<*>, iterableName: String?, first: Any, firstName: String?, second: Any, secondName: String?): Iterator<*> = iterable.iterator()
/**
 * Iterates the entry set, so each element is a Map.Entry with both key and value.
 */
fun mapEntryIterator(map: Map<*, *>, mapName: String?, other: Any, otherName: String?): Iterator<*> = map.entries.iterator()
/**
 * Some sequences, such as constrainOnce ones, allow a single iterator, and a second call on them
 * throws IllegalStateException.
 */
fun sequenceIterator(sequence: Sequence<*>, sequenceName: String?, other: Any, otherName: String?): Iterator<*> = sequence.iterator()
fun sequenceIteratorChecked(sequence: Sequence<*>, sequenceName: String?, first: Any, firstName: String?, second: Any, secondName: String?): Iterator<*> = sequence.iterator()
/**
 * Both ends are inclusive: intRangeIterator(1, 3) yields 1, 2, 3, and start greater than end
 * yields nothing.
 */
fun intRangeIterator(start: Int, end: Int): IntIterator = IntRange(start, end).iterator()

// =============================================================================
// Generic utility helpers
// =============================================================================

fun writeInterfaceToParcel(writer: zzaoj, binder: IInterface?, flags: Int) {
    // The parcel from writer.zza is filled by zzaol.zzf first and only then passed with flags to
    // writer.zzbt, so reversing these steps would hand over an unfilled parcel.
    val parcel = writer.zza()
    zzaol.zzf(parcel, binder)
    writer.zzbt(flags, parcel)
}

/**
 * Follows the same order as writeInterfaceToParcel, with zzaol.zzd writing value in place of a
 * binder.
 */
fun writeParcelableToParcel(writer: zzaoj, value: Parcelable?, flags: Int) {
    val parcel = writer.zza()
    zzaol.zzd(parcel, value)
    writer.zzbt(flags, parcel)
}

/**
 * future and listener are wrapped together in a zzfwn, which goes with executor to future.zzc.
 */
fun <V> addCallbackListener(future: zzfxa<V>, listener: zzfwm<V>?, executor: Executor?) {
    future.zzc(zzfwn(future, listener), executor)
}

// Only ensures that the three values are non-null.
fun checkNotNullThree(first: Any, firstName: String?, second: Any, secondName: String?, third: Any, thirdName: String?) {}

// Only ensures that the four values are non-null.
fun checkNotNullFour(first: Any, firstName: String?, second: Any, secondName: String?, third: Any, thirdName: String?, fourth: Any, fourthName: String?) {}
/**
 * An IntRange is empty when first exceeds last: 5..4 gives true, while 4..4 holds one value and
 * gives false.
 */
fun isRangeEmpty(other: Any, otherName: String?, range: IntRange, rangeName: String?): Boolean = range.isEmpty()

// =============================================================================
// Billing, builder, map and logging helpers
// =============================================================================

fun buildBillingResult(responseCode: Int, debugMessage: String): com.android.billingclient.api.BillingResult =
    BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()

/**
 * Returns the builder itself: buildStringIntString("id=", 7, ";") holds "id=7;" and can take
 * further appends.
 */
fun buildStringIntString(prefix: String?, number: Int, suffix: String?): StringBuilder =
    StringBuilder().append(prefix).append(number).append(suffix)

/** A fresh [LinkedHashMap], returned once both values are known to be non-null. */
fun newCheckedLinkedHashMap(first: Any, firstName: String?, second: Any, secondName: String?): LinkedHashMap<Any?, Any?> = LinkedHashMap()

/**
 * category becomes the Log tag and tag is prepended to message: logVerbose("net: ", 42, "App")
 * logs "net: 42" under App.
 */
fun logVerbose(tag: String?, message: Any?, category: String?) {
    Log.v(category, tag + message)
}

/**
 * Appends in argument order and returns nothing, so the caller reads the result from its own
 * builder.
 */
fun appendFourStrings(builder: StringBuilder, s1: String?, s2: String?, s3: String?, s4: String?) {
    builder.append(s1).append(s2).append(s3).append(s4)
}

/**
 * Each returns true only when the last argument has size 0.
 */
fun isUByteArrayEmpty(first: Any, firstName: String?, second: Any, secondName: String?, array: UByteArray): Boolean = array.isEmpty()
fun isUIntArrayEmpty(first: Any, firstName: String?, second: Any, secondName: String?, array: UIntArray): Boolean = array.isEmpty()
fun isULongArrayEmpty(first: Any, firstName: String?, second: Any, secondName: String?, array: ULongArray): Boolean = array.isEmpty()
fun isUShortArrayEmpty(first: Any, firstName: String?, second: Any, secondName: String?, array: UShortArray): Boolean = array.isEmpty()
