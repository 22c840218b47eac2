/*
 * Returned after the trueLet/falseLet block ran; elseLet ignores its block.
 */
package com.dorvaza.commonsdk.core

class NotDoElse(private val value: Boolean) : Else {
    override fun elseLet(elseBlock: (Boolean) -> Unit) {
        return
    }
}
