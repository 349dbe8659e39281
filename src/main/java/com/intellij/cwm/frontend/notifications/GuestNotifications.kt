/*
 * Maps each way a guest's session can end to an error dialog: every public method picks a bundle
 * key prefix and hands it, with an optional message and close handler, to one shared helper. The
 * helper reads the title from "<key>.title" and, unless a message is given, the text from
 * "<key>.text". The close handler runs only after the modal dialog returns.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
    fun showGuestLimitReachedDialog(closeHandler: (() -> Unit)?) =
        showDialog("guest.limit.reached", null, closeHandler)

    fun showNoRetriesLeftDialog(closeHandler: (() -> Unit)?) =
        showDialog("no.retries.left", null, closeHandler)

    /**
     * The session id fills the first placeholder of the default text, so "some-id" is formatted
     * into the session.not.found.text pattern.
     */
    fun showSessionNotFoundDialog(sessionId: String, closeHandler: (() -> Unit)?) =
        showDialog("session.not.found", null, closeHandler, sessionId)

    fun showCwmConnectionDeclinedDialog(message: String?, closeHandler: (() -> Unit)?) =
        showDialog("connection.declined", message, closeHandler)

    fun showFreeSessionEndedDialog(closeHandler: (() -> Unit)?) =
        showDialog("free.session.ended", null, closeHandler)

    fun showKickedByHostDialog(closeHandler: (() -> Unit)?) =
        showDialog("kicked.by.host", null, closeHandler)

    fun showSessionEndedByHostDialog(message: String?, closeHandler: (() -> Unit)?) =
        showDialog("session.ended.by.host", message, closeHandler)

    fun showCwmHostExitingDialog(message: String?, closeHandler: (() -> Unit)?) =
        showDialog("host.exiting", message, closeHandler)

    fun showCwmErrorDialog(message: String, closeHandler: (() -> Unit)?) =
        showDialog("error", message, closeHandler)

    // Shows the modal dialog for the key, with the message given or the key's default text, then calls closeHandler
    private fun showDialog(key: String, message: String?, closeHandler: (() -> Unit)?, vararg params: Any) {
        // This call blocks until the user closes the dialog, and a key missing from the bundle is
        // shown as the key string itself.
        Messages.showErrorDialog(
            message ?: CodeWithMeCommonBundle.message("$key.text", *params),
            CodeWithMeCommonBundle.message("$key.title"),
        )
        closeHandler?.invoke()
    }
}
