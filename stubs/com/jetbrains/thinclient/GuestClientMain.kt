// Stand-in for the client platform's start, not this project's code: hands one state from the command line
// to GuestSessionHandler, delivers what it dispatches back to it, and ends with the code the guest was ended with.
package com.jetbrains.thinclient

import com.intellij.cwm.frontend.guest.GuestSessionHandler
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionRejectionReason
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionClosed
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionRejected
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionState
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

internal suspend fun runGuest(handler: GuestSessionHandler, state: GuestConnectionState): Int {
    var next: GuestConnectionState? = state
    while (next != null) {
        handler.handleState(next)
        next = handler.dispatchedStates.tryReceive().getOrNull()
    }
    return handler.terminatedWith ?: 0
}

private fun parseState(args: Array<String>): GuestConnectionState? {
    val name = args.firstOrNull()
    ConnectionRejectionReason.entries.find { it.name == name }?.let { return GuestConnectionRejected(it) }
    val code = ConnectionCode.entries.find { it.name == name } ?: return null
    return GuestConnectionClosed(code.exitCode, args.getOrNull(1))
}

fun main(args: Array<String>) {
    val state = parseState(args) ?: run {
        System.err.println("usage: <ConnectionRejectionReason> | <ConnectionCode> [message]")
        exitProcess(64)
    }
    exitProcess(runBlocking { runGuest(GuestSessionHandler(this), state) })
}
