/*
 * Holds a session's connection details and writes them to a binary stream, flags first, in a fixed
 * field order.
 */
package com.jetbrains.rd.platform.codeWithMe.info

import java.io.DataOutput
import java.util.Date

data class SessionInfo(val host: String, val user: String, val path: String, val timestamp: Date?, val port: Int, val secure: Boolean, val flags: Int) {
  fun writeTo(out: DataOutput) {
    out.writeInt(flags)
    out.writeUTF(host)
    out.writeUTF(user)
    out.writeUTF(path)
    // The nullable timestamp is written as the int returned by BuildDescriptor.encode.
    out.writeInt(BuildDescriptor.encode(timestamp))
    out.writeInt(port)
    out.writeBoolean(secure)
  }

  companion object
}
