// Stand-in for the host IDE's client identity: which session client the current code acts for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    @PublishedApi
    internal val current = ThreadLocal<ClientId?>()

    val defaultLocalId: ClientId = ClientId("Host")

    /** The id of the client this process runs for: the host's own. */
    val localId: ClientId get() = defaultLocalId

    val currentOrNull: ClientId? get() = current.get()

    inline fun <T> withClientId(clientId: ClientId?, block: () -> T): T {
      val previous = current.get()
      current.set(clientId)
      try {
        return block()
      }
      finally {
        current.set(previous)
      }
    }
  }
}
