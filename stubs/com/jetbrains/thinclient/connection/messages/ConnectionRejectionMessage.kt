// Stand-in for the client platform, not this project's code: the text shown for a rejected connection.
package com.jetbrains.thinclient.connection.messages

import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionRejectionReason

class ConnectionRejectionMessage(reason: ConnectionRejectionReason) {
    val text: String = "The host rejected the connection: $reason"
}
