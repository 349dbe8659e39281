// Stand-in for the client platform, not this project's code: the states of a guest's connection to its host.
package com.jetbrains.rd.platform.codeWithMe.session.state

import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionRejectionReason

interface GuestConnectionState

data class GuestConnectionRejected(val reason: ConnectionRejectionReason) : GuestConnectionState

data class GuestConnectionClosed(val exitCode: Int, val message: String?) : GuestConnectionState
