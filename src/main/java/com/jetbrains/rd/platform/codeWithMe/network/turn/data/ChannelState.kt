/*
 * The two states a TURN channel can be in: free or terminating.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.data

enum class ChannelState {
  FREE,
  TERMINATING,
}
