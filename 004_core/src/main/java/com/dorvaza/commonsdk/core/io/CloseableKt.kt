/*
 * Closes a possibly null Closeable, swallowing checked exceptions but rethrowing runtime ones.
 */
package com.dorvaza.commonsdk.core.io

import java.io.Closeable

fun Closeable?.closeQuietly() {
    if (this == null) return
    try {
        close()
    } catch (ignore: RuntimeException) {
        throw ignore
    } catch (ignore: Exception) {
    }
}
