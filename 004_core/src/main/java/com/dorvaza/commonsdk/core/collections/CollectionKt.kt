/*
 * True only for a non-null collection with at least one element.
 */
package com.dorvaza.commonsdk.core.collections

fun <T> Collection<T>?.isNotNullAndNotEmpty(): Boolean {
    return this != null && isNotEmpty()
}
