/*
 * Runs a block when the receiver is true (trueLet) or false (falseLet), returning an Else whose
 * elseLet runs only in the other case.
 */
package com.dorvaza.commonsdk.core

inline fun Boolean.trueLet(trueBlock: (Boolean) -> Unit): Else {
    return if (this) {
        trueBlock(this)
        NotDoElse(this)
    } else {
        DoElse(this)
    }
}

inline fun Boolean.falseLet(falseBlock: (Boolean) -> Unit): Else {
    return if (!this) {
        falseBlock(this)
        NotDoElse(this)
    } else {
        DoElse(this)
    }
}
