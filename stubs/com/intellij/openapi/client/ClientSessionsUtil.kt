// Stand-in for the host IDE platform, not this project's code: the local client session, owned by this machine's user.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
    fun getCurrentSession(application: Application): ClientSession =
        ClientSession(ClientId(System.getProperty("user.name")))
}
