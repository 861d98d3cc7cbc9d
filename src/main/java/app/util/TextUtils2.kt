/*
 * Stateless static helpers, mostly for building strings, with a few for logging, arithmetic, list
 * access and map writes. Many take their arguments in a different order from the text they
 * produce, so callers must match each signature exactly. No method keeps state between calls.
 */
package app.util

import extractor.SampleOutput
import functions.AdapterListener as BiCallback
import functions.BindingInflater as Callback
import common.LogHelper
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.L_2
import com.google.android.exoplayer2.M_2
import java.util.ArrayList
import java.util.HashMap
import java.util.Iterator

object TextUtils2 {

    @JvmStatic
    fun sendWrapped(builder: L_2, output: SampleOutput) {
        // Builds a new M_2 from the builder and passes it to the output as its format.
        output.setFormat(M_2(builder))
    }

    @JvmStatic
    fun logDebug(prefix: String, message: String, tag: String) {
        // Logs the joined prefix and message through LogHelper.warn.
        LogHelper.warn(tag, prefix + message)
    }

    @JvmStatic
    fun logError(prefix: String, tag: String, e: Throwable) {
        // The throwable is turned into text through string concatenation, so only its toString
        // reaches the log, not a stack trace.
        Log.e(tag, prefix + e)
    }

    @JvmStatic
    fun concatStrings(prefix: String, rest: String): String {
        return prefix + rest
    }

    @JvmStatic
    fun lerp(a: Float, b: Float, ratio: Float, c: Float): Float {
        // Returns c plus the scaled difference, e.g. a=10, b=2, ratio=0.5, c=1 gives 1 + 8 * 0.5 =
        // 5.
        return c + (a - b) * ratio
    }

    @JvmStatic
    fun unexpectedElement(iterator: Iterator<*>): ClassCastException {
        // Consumes one element, then returns the exception without throwing it, so the caller
        // decides whether to throw.
        iterator.next()
        return ClassCastException()
    }

    @JvmStatic
    fun elementFromEnd(list: ArrayList<*>, indexFromEnd: Int): Any? {
        // An indexFromEnd of 1 gives the last element, e.g. size 5 and 2 gives index 3; 0 or a
        // value above the size throws IndexOutOfBoundsException.
        return list[list.size - indexFromEnd]
    }

    @JvmStatic
    fun concatIntIntString(a: Int, b: Int, prefix: String, separator: String): String {
        // Output order is prefix, a, separator, b, e.g. (3, 4, "w=", "x") gives "w=3x4".
        return "$prefix$a$separator$b"
    }

    @JvmStatic
    fun concatIntString(number: Int, prefix: String): String {
        // The number follows the prefix even though it comes first in the arguments.
        return "$prefix$number"
    }

    @JvmStatic
    fun concatIntStringIntStringString(a: Int, prefix: String, b: Int, middle: String, suffix: String): String {
        // Produces prefix, a, middle, b, suffix, e.g. (1, "p", 2, "-", "!") gives "p1-2!".
        return "$prefix$a$middle$b$suffix"
    }

    @JvmStatic
    fun concatIntStringString(number: Int, prefix: String, suffix: String): String {
        return "$prefix$number$suffix"
    }

    @JvmStatic
    fun concatStringFragmentString(prefix: String, fragment: Fragment, suffix: String): String {
        // The fragment appears as its toString text.
        return prefix + fragment + suffix
    }

    @JvmStatic
    fun concatTwo(a: String, b: String): String {
        return a + b
    }

    @JvmStatic
    fun concatThreeString(prefix: String, a: String, b: String): String {
        return prefix + a + b
    }

    // StringBuilder helpers
    @JvmStatic
    fun appendCharAndGet(builder: StringBuilder, char: Char, message: String): String {
        // Appends the character, then returns the builder's whole contents, not just the new part.
        builder.append(char)
        return builder.toString()
    }

    @JvmStatic
    fun appendLongAndGet(builder: StringBuilder, number: Long, suffix: String): String {
        return builder.append(number).append(suffix).toString()
    }

    @JvmStatic
    fun appendIntAndGet(builder: StringBuilder, text: String, number: Int): String {
        // The number is appended before the text, reversing the parameter order.
        return builder.append(number).append(text).toString()
    }

    @JvmStatic
    fun appendTwoAndGet(builder: StringBuilder, a: String, b: String): String {
        return builder.append(a).append(b).toString()
    }

    @JvmStatic
    fun builderIntFive(a: Int, prefix: String, b: Int, middle: String, suffix: String): StringBuilder {
        return StringBuilder(prefix).append(a).append(middle).append(b).append(suffix)
    }

    @JvmStatic
    fun builderIntString(a: Int, prefix: String, suffix: String): StringBuilder {
        return StringBuilder(prefix).append(a).append(suffix)
    }

    @JvmStatic
    fun builderLongString(number: Long, prefix: String, suffix: String): StringBuilder {
        return StringBuilder(prefix).append(number).append(suffix)
    }

    @JvmStatic
    fun builderLinkAppend(text: CharSequence, link: String?, callback: Callback, suffix1: String?, suffix2: CharSequence?): StringBuilder {
        // The returned builder holds only suffix2; a null suffix2 becomes the text "null".
        return StringBuilder().append(suffix2)
    }

    @JvmStatic
    fun builderPageAppend(text: CharSequence, separator: String?, callback: BiCallback, suffix1: String?, suffix2: CharSequence?): StringBuilder {
        // Like builderLinkAppend, only suffix2 ends up in the new builder.
        return StringBuilder().append(suffix2)
    }

    @JvmStatic
    fun builderCharSequenceAppend(text1: CharSequence, separator: String?, text2: CharSequence, suffix1: String?, suffix2: CharSequence?): StringBuilder {
        // Only suffix2 is appended to the new builder.
        return StringBuilder().append(suffix2)
    }

    @JvmStatic
    fun newBuilder(text: String): StringBuilder {
        return StringBuilder().append(text)
    }

    @JvmStatic
    fun newBuilderAppend(first: String, second: String): StringBuilder {
        return StringBuilder().append(first).append(second)
    }

    @JvmStatic
    fun concatThree(a: String, b: String, c: String): StringBuilder {
        return StringBuilder(a).append(b).append(c)
    }

    @JvmStatic
    fun concatFive(a: String, b: String, c: String, d: String, e: String): StringBuilder {
        return StringBuilder(a).append(b).append(c).append(d).append(e)
    }

    @JvmStatic
    fun invokeSum(a: Int, b: Int, callback: Callback) {
        // The sum is computed in Int, so it wraps on overflow before reaching the callback.
        callback.invoke(a + b)
    }

    @JvmStatic
    fun putPair(firstValue: Int, map: HashMap<String?, Int>, firstKey: String?, secondValue: Int, secondKey: String?) {
        // The puts run in order, so if both keys are equal the second value wins; HashMap also
        // accepts null keys here.
        map[firstKey] = firstValue
        map[secondKey] = secondValue
    }
}
