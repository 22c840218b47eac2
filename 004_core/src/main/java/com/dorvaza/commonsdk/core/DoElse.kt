/*
 * Returned when the trueLet/falseLet block was skipped, so elseLet runs its block.
 */
package com.dorvaza.commonsdk.core

class DoElse(private val value: Boolean) : Else {
    override fun elseLet(elseBlock: (Boolean) -> Unit) {
        elseBlock(value)
    }
}
