package com.jetbrains.codeWithMe.model

/** A user of the session: the value of the user's ClientId, and the name shown to the others. */
data class RdUserModel(val clientIdValue: String, val name: String)
