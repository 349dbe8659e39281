// Stand-in for the client platform, not this project's code: its message bundle, whose texts are not here,
// so a key reads as itself.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
    fun message(key: String): String = key
}
