/*
 * Lets BindViewViewModel make a delegate forget its cached view on ON_DESTROY.
 */
package com.dorvaza.commonsdk.core.view

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

@RestrictTo(LIBRARY_GROUP)
internal interface BindableView {
    fun onUnbind()
}
