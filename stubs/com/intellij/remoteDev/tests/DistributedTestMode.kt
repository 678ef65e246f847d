// Stand-in for the host IDE's distributed test mode flag: false unless a run sets it.
package com.intellij.remoteDev.tests

import com.intellij.util.Application

@Volatile
private var distributedTestMode = false

var Application.isDistributedTestMode: Boolean
  get() = distributedTestMode
  set(value) {
    distributedTestMode = value
  }
