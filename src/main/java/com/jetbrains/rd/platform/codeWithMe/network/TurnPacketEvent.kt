/*
 * One received UDP packet, meaning its sender and its bytes, as handed to remaining-packet
 * subscribers.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import java.net.InetSocketAddress

class TurnPacketEvent(val address: InetSocketAddress, val data: ByteArray)
