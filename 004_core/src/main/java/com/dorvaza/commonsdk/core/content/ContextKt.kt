/*
 * Opens private SharedPreferences by name; a null or empty name falls back to the file named after
 * the package plus "_preferences".
 */
package com.dorvaza.commonsdk.core.content

import android.content.Context
import android.content.SharedPreferences

fun Context.sharedPreferences(name: String? = null): SharedPreferences {
    return if (name.isNullOrEmpty()) {
        val sharedPreferencesName = "${packageName}_preferences"
        getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    } else {
        getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
