/*
 * An exception that carries only a message text and no cause.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

class TurnError(message: String) : Exception(message)
