// Stand-in for the host IDE's marker of what may run while indexes are built.
package com.intellij.openapi.project

interface DumbAware
