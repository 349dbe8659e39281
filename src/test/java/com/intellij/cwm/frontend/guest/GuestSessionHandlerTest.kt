/*
 * Checks how GuestSessionHandler turns connection states into dispatched states, exit codes and
 * dialogs, driving it through runGuest. runGuest feeds each dispatched state back to the handler
 * until none is left. Tests that open a dialog run the guest on another thread and close the
 * dialog from the test thread.
 */
package com.intellij.cwm.frontend.guest

import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionRejectionReason
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionClosed
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionRejected
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.messages.ConnectionRejectionMessage
import com.jetbrains.thinclient.runGuest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import java.awt.Window
import java.util.concurrent.CompletableFuture
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/**
 * Bounds each test, including the dialog polling loop, which would spin forever if no dialog
 * appeared.
 */
@Timeout(30)
class GuestSessionHandlerTest {
    @Test
    fun `a rejected connection is dispatched as closed with its code and message`() = runBlocking {
        val handler = GuestSessionHandler(this)
        handler.handleState(GuestConnectionRejected(ConnectionRejectionReason.OtherControllerLaunched))
        val expected = GuestConnectionClosed(
            ConnectionCode.OTHER_CONTROLLER_LAUNCHED.exitCode,
            ConnectionRejectionMessage(ConnectionRejectionReason.OtherControllerLaunched).text,
        )
        // tryReceive does not wait, so the closed state must already be in the channel when
        // handleState returns.
        assertEquals(expected, handler.dispatchedStates.tryReceive().getOrNull())
    }

    @Test
    fun `a reconnect required by the host ends the guest at once`() = runBlocking {
        val code = ConnectionCode.HOST_RECONNECT_REQUIRED.exitCode
        // Nothing closes a dialog here, so if code 2 opened one, runGuest would block until the
        // timeout.
        assertEquals(code, runGuest(GuestSessionHandler(this), GuestConnectionClosed(code, null)))
    }

    @Test
    fun `rejoining a session without its id fails`() {
        val state = GuestConnectionClosed(ConnectionCode.REJOINING_NON_EXISTENT_SESSION.exitCode, null)
        // For this code the message carries the session id, as the last test shows, so a null
        // message is expected to be rejected.
        assertThrows<IllegalArgumentException> { runBlocking { runGuest(GuestSessionHandler(this), state) } }
    }

    @Test
    fun `a closed connection shows its message and ends the guest once the dialog is closed`() {
        val code = ConnectionCode.HOST_EXITING.exitCode
        assertEquals("The host is updating" to code, showAndClose(GuestConnectionClosed(code, "The host is updating")))
    }

    @Test
    fun `a dialog without a message shows its default text naming the session`() {
        val code = ConnectionCode.REJOINING_NON_EXISTENT_SESSION.exitCode
        assertEquals("Session some-id does not exist any more." to code, showAndClose(GuestConnectionClosed(code, "some-id")))
    }

    // Runs the state as the start does, closes the dialog it opens, and gives the dialog's text and the exit code
    private fun showAndClose(state: GuestConnectionClosed): Pair<Any, Int> {
        // runGuest blocks inside the modal dialog, so it runs on a pool thread while this thread
        // looks for the dialog.
        val exitCode = CompletableFuture.supplyAsync { runBlocking { runGuest(GuestSessionHandler(this), state) } }
        var dialog: JDialog? = null
        while (dialog == null) {
            Thread.sleep(50)
            dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing }
        }
        val pane = dialog.contentPane.components.filterIsInstance<JOptionPane>().single()
        val text = pane.message
        // Setting the value on the event thread closes the dialog, which lets runGuest continue.
        SwingUtilities.invokeAndWait { pane.value = JOptionPane.OK_OPTION }
        // get waits until the close handler has ended the guest and runGuest has returned its
        // code.
        return text to exitCode.get()
    }
}
