package com.telvonex.app.tools.drawboard.logic

/** 撤销/重做栈：done 为已生效笔画，undone 为可重做的备份。 */
data class History(
    val done: List<DrawStroke> = emptyList(),
    val undone: List<DrawStroke> = emptyList()
)
