// Stand-in for the client platform, not this project's code: the codes a guest's connection ends with.
package com.jetbrains.thinclient.connection

enum class ConnectionCode(val exitCode: Int) {
    FREE_HOST_RECONNECT_REQUIRED(1),
    HOST_RECONNECT_REQUIRED(2),
    GUEST_RECONNECT_REQUIRED(3),
    GUEST_LIMIT_REACHED(4),
    SYSTEM_ERROR(5),
    NO_RECONNECT_ATTEMPTS_LEFT(6),
    REJOINING_NON_EXISTENT_SESSION(7),
    CONNECTION_DECLINED(8),
    FREE_HOST_SESSION_ENDED(9),
    KICKED_BY_ADMIN(10),
    SESSION_ENDED_BY_ADMIN(11),
    HOST_EXITING(12),
    GUEST_ERROR_CODE(13),
    OTHER_CONTROLLER_LAUNCHED(14),
}
