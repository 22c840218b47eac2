/*
 * Tests small core helpers: the boolean trueLet, falseLet and elseLet chain; string parsing with a
 * fallback or null; the null-or-empty check on collections; closeQuietly; opening
 * SharedPreferences by name; and the dp, px and sp conversions.
 */
package com.dorvaza.commonsdk.core

import android.content.Context.MODE_PRIVATE
import android.util.DisplayMetrics
import com.dorvaza.commonsdk.core.collections.isNotNullAndNotEmpty
import com.dorvaza.commonsdk.core.content.sharedPreferences
import com.dorvaza.commonsdk.core.io.closeQuietly
import com.dorvaza.commonsdk.core.util.applyDimensionDp
import com.dorvaza.commonsdk.core.util.applyDimensionPx
import com.dorvaza.commonsdk.core.util.applyDimensionSp
import java.io.Closeable
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun elseLetRunsOnlyWhenTheFirstBlockDidNot() {
        val runs = mutableListOf<String>()
        for (value in listOf(true, false)) {
            // Each block receives the receiver, and elseLet runs only when the block before it
            // didn't. True gives "true true" then "else true"; false gives "else false" then
            // "false false".
            value.trueLet { runs += "true $it" }.elseLet { runs += "else $it" }
            value.falseLet { runs += "false $it" }.elseLet { runs += "else $it" }
        }
        assertEquals(listOf("true true", "else true", "else false", "false false"), runs)
    }

    @Test
    fun parsesOrFallsBack() {
        val texts = listOf("12", "1.5", "x", null)
        // "1.5" isn't an integer, so asInt and asLong fall back as they do for "x" and null, while
        // the float and double parsers accept it.
        assertEquals(listOf(12, 7, 7, 7), texts.map { it.asInt(7) })
        assertEquals(listOf(12, null, null, null), texts.map { it.asIntNullable() })
        assertEquals(listOf(12L, 7L, 7L, 7L), texts.map { it.asLong(7) })
        assertEquals(listOf(12L, null, null, null), texts.map { it.asLongNullable() })
        assertEquals(listOf(12f, 1.5f, 7f, 7f), texts.map { it.asFloat(7f) })
        assertEquals(listOf(12f, 1.5f, null, null), texts.map { it.asFloatNullable() })
        assertEquals(listOf(12.0, 1.5, 7.0, 7.0), texts.map { it.asDouble(7.0) })
        assertEquals(listOf(12.0, 1.5, null, null), texts.map { it.asDoubleNullable() })
        assertEquals(listOf(false, false, true),
                listOf(null, emptyList(), listOf(1)).map { it.isNotNullAndNotEmpty() })
    }

    @Test
    fun closeQuietlySwallowsOnlyCheckedExceptions() {
        val closed = mutableListOf<String>()
        (null as Closeable?).closeQuietly()
        // An IOException from close is swallowed after close has run, and a null receiver does
        // nothing.
        Closeable { closed += "io"; throw IOException() }.closeQuietly()
        // An unchecked exception isn't swallowed and reaches the caller.
        assertThrows(IllegalStateException::class.java) { Closeable { throw IllegalStateException() }.closeQuietly() }
        assertEquals(listOf("io"), closed)
    }

    @Test
    fun opensSharedPreferencesByName() {
        val context = RuntimeEnvironment.getApplication()
        assertSame(context.getSharedPreferences("named", MODE_PRIVATE), context.sharedPreferences("named"))
        // With no name, or an empty name, the helper opens the package's default file: the same
        // instance the context returns.
        val default = context.getSharedPreferences("${context.packageName}_preferences", MODE_PRIVATE)
        assertSame(default, context.sharedPreferences())
        assertSame(default, context.sharedPreferences(""))
    }

    @Test
    fun appliesDimensions() {
        val metrics = DisplayMetrics().apply {
            density = 2f
            scaledDensity = 3f
        }
        // 10 dp at density 2 gives 20 px, px stays 10, and 10 sp at scaled density 3 gives 30.
        assertEquals(listOf(20f, 10f, 30f),
                listOf(applyDimensionDp(10f, metrics), applyDimensionPx(10f, metrics), applyDimensionSp(10f, metrics)))
    }
}
