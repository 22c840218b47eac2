/*
 * Result of trueLet and falseLet that lets a caller chain an alternative block.
 */
package com.dorvaza.commonsdk.core

interface Else {

    /**
     * [Boolean.trueLet]和[Boolean.falseLet]失败时才执行
     */
    fun elseLet(elseBlock: (Boolean) -> Unit)

}
