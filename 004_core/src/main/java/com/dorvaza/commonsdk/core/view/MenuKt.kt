/*
 * Returns the position of the first menu item whose itemId matches the given item's, or -1.
 */
package com.dorvaza.commonsdk.core.view

import android.view.Menu
import android.view.MenuItem

internal fun Menu.indexOf(item: MenuItem): Int {
    val itemId = item.itemId
    for (i in 0 until size()) {
        if (itemId == getItem(i).itemId) {
            return i
        }
    }
    return -1
}
