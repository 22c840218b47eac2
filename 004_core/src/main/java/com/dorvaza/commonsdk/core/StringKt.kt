/*
 * Converts a nullable string to Int, Long, Float or Double with the standard Kotlin parsers and
 * never throws: each asX returns defValue (zero by default) and each asXNullable returns null when
 * the receiver is null or the parse throws.
 */
package com.dorvaza.commonsdk.core

fun String?.asInt(defValue: Int = 0): Int {
    return if (this == null) {
        defValue
    } else {
        try {
            // Any parse failure lands in the catch: "12" gives 12, but "1.5", "" and "3000000000"
            // (beyond Int range) all give defValue.
            toInt()
        } catch (e: Exception) {
            defValue
        }
    }
}

/**
 * Unlike asInt, this lets a caller tell a real 0 from a failed parse, because a failed parse
 * yields null.
 */
fun String?.asIntNullable(): Int? {
    return if (this == null) {
        null
    } else {
        try {
            toInt()
        } catch (e: Exception) {
            null
        }
    }
}

fun String?.asLong(defValue: Long = 0): Long {
    return if (this == null) {
        defValue
    } else {
        try {
            toLong()
        } catch (e: Exception) {
            defValue
        }
    }
}

fun String?.asLongNullable(): Long? {
    return if (this == null) {
        null
    } else {
        try {
            toLong()
        } catch (e: Exception) {
            null
        }
    }
}

fun String?.asFloat(defValue: Float = 0.0f): Float {
    return if (this == null) {
        defValue
    } else {
        try {
            toFloat()
        } catch (e: Exception) {
            defValue
        }
    }
}

fun String?.asFloatNullable(): Float? {
    return if (this == null) {
        null
    } else {
        try {
            toFloat()
        } catch (e: Exception) {
            null
        }
    }
}

fun String?.asDouble(defValue: Double = 0.0): Double {
    return if (this == null) {
        defValue
    } else {
        try {
            toDouble()
        } catch (e: Exception) {
            defValue
        }
    }
}

fun String?.asDoubleNullable(): Double? {
    return if (this == null) {
        null
    } else {
        try {
            toDouble()
        } catch (e: Exception) {
            null
        }
    }
}
