package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress

/** A permission installed on the TURN server for [peerAddress], kept while [lifetime] is alive. */
data class PermissionInfo(val lifetime: LifetimeDefinition, val peerAddress: InetSocketAddress)
