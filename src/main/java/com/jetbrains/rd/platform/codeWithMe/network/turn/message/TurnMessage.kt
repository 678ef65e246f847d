package com.jetbrains.rd.platform.codeWithMe.network.turn.message

/** A TURN message description that builds the ice4j message [T] to send. */
interface TurnMessage<T> {
  val name: String

  fun create(): T
}
