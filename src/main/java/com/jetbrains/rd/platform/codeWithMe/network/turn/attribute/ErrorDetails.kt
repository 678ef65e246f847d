package com.jetbrains.rd.platform.codeWithMe.network.turn.attribute

/** The content of an ERROR-CODE attribute. */
data class ErrorDetails(val errorCode: Char, val errorNumber: Byte, val errorClass: Byte, val reasonPhrase: String?)
