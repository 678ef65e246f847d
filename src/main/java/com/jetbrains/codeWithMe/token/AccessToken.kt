package com.jetbrains.codeWithMe.token

/** The token a guest presented to join the session. */
data class AccessToken(val value: String)
