// Stand-in for the host IDE platform, not this project's code: thread checks against the Swing event thread.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
    fun assertEventDispatchThread() =
        check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}
