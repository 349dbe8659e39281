// Stand-in for the client platform, not this project's code: why a host rejects a guest.
package com.jetbrains.rd.platform.codeWithMe.connection

enum class ConnectionRejectionReason {
    UserDeclined,
    GuestLimitReached,
    OtherControllerLaunched,
}
