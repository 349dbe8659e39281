/*
 * Reacts to guest connection state changes. A rejected state becomes a closed state carrying an
 * exit code and message, and goes back through dispatchState. A closed state moves to the EDT,
 * where a dialog or action is chosen by its connection code, with guest termination passed as the
 * close callback. The companion holds masked text. It is unpacked once when the class loads and
 * unmasked lazily, with caching, by decodeString.
 */
package com.intellij.cwm.frontend.guest

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionRejectionReason
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionClosed
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionRejected
import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionState
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.handlers.GuestConnectionHandler
import com.jetbrains.thinclient.connection.messages.ConnectionRejectionMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The scope is handed straight to GuestConnectionHandler; this class keeps no reference of its
 * own.
 */
internal class GuestSessionHandler(scope: CoroutineScope) : GuestConnectionHandler(scope) {
    /**
     * Built once per instance from a decoded prefix plus the current session's client id, and used
     * as the start of the error for an unhandled connection code.
     */
    val label: String = decodeString(-1071846421, 1071852586, 105588547867711L.toInt()) +
        ClientSessionsUtil.getCurrentSession(application).clientId.value

    // Turns a rejected connection into a closed state carrying the matching exit code and message
    private fun GuestConnectionRejected.toClosedState(): GuestConnectionClosed {
        // Only three rejection reasons are mapped, each to its ConnectionCode and rejection
        // message text; any other reason throws IllegalStateException through error.
        val (code, message) = when (reason) {
            ConnectionRejectionReason.UserDeclined ->
                ConnectionCode.CONNECTION_DECLINED to ConnectionRejectionMessage(ConnectionRejectionReason.UserDeclined).text
            ConnectionRejectionReason.GuestLimitReached ->
                ConnectionCode.GUEST_LIMIT_REACHED to ConnectionRejectionMessage(ConnectionRejectionReason.GuestLimitReached).text
            ConnectionRejectionReason.OtherControllerLaunched ->
                ConnectionCode.OTHER_CONTROLLER_LAUNCHED to ConnectionRejectionMessage(ConnectionRejectionReason.OtherControllerLaunched).text
            else -> error("${decodeString(630484172, -630460678, 17746174399249L.toInt())}$reason")
        }
        // The closed state stores the numeric exitCode, so handling it later goes through
        // toConnectionCode to get the enum back.
        return GuestConnectionClosed(code.exitCode, message)
    }

    /**
     * Every branch yields Unit. Rejections are converted rather than shown directly, and states of
     * any other type are ignored.
     */
    suspend fun handleState(state: GuestConnectionState) = when (state) {
        is GuestConnectionRejected -> dispatchState(state.toClosedState())
        is GuestConnectionClosed -> onExit(state.exitCode, state.message)
        else -> {}
    }

    /**
     * ModalityState.any lets the dialog run even while a modal dialog is open. The close callback
     * terminates the guest with the original numeric exitCode.
     */
    suspend fun onExit(exitCode: Int, message: String?) =
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            showConnectionDialog(toConnectionCode(exitCode), message) { terminateGuest(exitCode) }
        }

    // This method must be run under EDT and synchronously
    private fun showConnectionDialog(
        connectionCode: ConnectionCode,
        message: String?,
        onClose: (() -> Unit)? = null,
    ) {
        // Throws if called off the EDT; onExit meets this by switching to Dispatchers.EDT first.
        ThreadingAssertions.assertEventDispatchThread()

        // Most codes pass onClose to a dialog as its close handler. The reconnect codes call it at
        // once without UI, while SYSTEM_ERROR shows an error dialog and never calls onClose.
        // FREE_HOST_RECONNECT_REQUIRED and OTHER_CONTROLLER_LAUNCHED do nothing.
        when (connectionCode) {
            ConnectionCode.FREE_HOST_RECONNECT_REQUIRED -> {
                // Nothing to display
            }
            ConnectionCode.HOST_RECONNECT_REQUIRED,
            ConnectionCode.GUEST_RECONNECT_REQUIRED -> onClose?.invoke()
            ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(closeHandler = onClose)
            ConnectionCode.SYSTEM_ERROR -> Messages.showErrorDialog(
                PlatformFrontendSplitBundle.message(decodeString(-2089231719, -2089237187, 48475090150735L.toInt())),
                PlatformFrontendSplitBundle.message(decodeString(-2089231714, -2089223887, 48475090150735L.toInt()))
            )
            ConnectionCode.NO_RECONNECT_ATTEMPTS_LEFT -> GuestNotifications.showNoRetriesLeftDialog(closeHandler = onClose)
            ConnectionCode.REJOINING_NON_EXISTENT_SESSION -> {
                // For this code the message holds the session id; a null message throws
                // IllegalArgumentException.
                val sessionId = requireNotNull(message) {
                    decodeString(-2089231713, -2089222728, 48475090150735L.toInt())
                }
                GuestNotifications.showSessionNotFoundDialog(sessionId, closeHandler = onClose)
            }
            ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, closeHandler = onClose)
            ConnectionCode.FREE_HOST_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(closeHandler = onClose)
            ConnectionCode.KICKED_BY_ADMIN -> GuestNotifications.showKickedByHostDialog(closeHandler = onClose)
            ConnectionCode.SESSION_ENDED_BY_ADMIN -> GuestNotifications.showSessionEndedByHostDialog(message, closeHandler = onClose)
            ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, closeHandler = onClose)
            // A null message falls back to a bundle text.
            ConnectionCode.GUEST_ERROR_CODE -> GuestNotifications.showCwmErrorDialog(message
                ?: CodeWithMeCommonBundle.message(decodeString(-2089231716, 2089251187, 48475090150735L.toInt())),
                closeHandler = onClose)
            ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {}
            else -> error("$label${decodeString(-2089231715, -2089244633, 48475090150735L.toInt())}$connectionCode")
        }
    }

    companion object {
        /**
         * Seven values, picked by character index modulo 7 in unmaskChunk.
         */
        private val CHUNK_KEYS = intArrayOf(124, 13, 1, 58, 117, 105, 114)

        /**
         * 256 entries, indexed by the low byte of a stored string's first character.
         */
        private val SHIFTS = intArrayOf(
            190, 61, 180, 58, 90, 143, 249, 187, 146, 73,
            213, 225, 205, 14, 250, 57, 74, 128, 82, 86,
            144, 197, 53, 252, 108, 147, 94, 34, 114, 15,
            195, 87, 45, 228, 135, 153, 127, 192, 151, 121,
            50, 13, 125, 30, 227, 206, 235, 41, 150, 8,
            170, 129, 110, 18, 100, 130, 113, 198, 107, 65,
            29, 136, 237, 7, 12, 231, 2, 203, 240, 161,
            204, 109, 106, 221, 155, 48, 60, 84, 23, 232,
            122, 176, 54, 21, 120, 207, 39, 138, 253, 95,
            199, 38, 10, 88, 98, 210, 188, 154, 241, 91,
            47, 186, 162, 191, 55, 236, 208, 179, 1, 93,
            201, 85, 234, 196, 26, 105, 222, 77, 167, 251,
            92, 134, 131, 6, 177, 163, 0, 101, 104, 69,
            139, 230, 248, 168, 169, 63, 243, 42, 72, 238,
            99, 224, 102, 37, 133, 9, 142, 16, 148, 11,
            17, 81, 119, 5, 66, 32, 220, 211, 200, 78,
            97, 31, 171, 145, 242, 64, 124, 209, 111, 185,
            219, 217, 159, 112, 172, 70, 24, 223, 173, 184,
            79, 67, 25, 22, 158, 152, 245, 215, 229, 233,
            27, 20, 19, 202, 194, 174, 181, 255, 33, 140,
            123, 156, 116, 89, 218, 4, 96, 51, 71, 160,
            28, 118, 141, 46, 76, 83, 239, 178, 175, 132,
            157, 212, 214, 189, 62, 183, 193, 164, 117, 216,
            44, 166, 43, 40, 36, 246, 56, 247, 35, 75,
            80, 3, 68, 149, 182, 49, 137, 244, 52, 103,
            165, 126, 254, 59, 226, 115,
        )

        /**
         * Both arrays have 9 slots; decodeString's slot indexes both, with decodedStrings acting
         * as its cache.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // Splits the two length-prefixed segments into chunks and unmasks each one
            val strings = arrayOfNulls<String>(9)
            // Each segment starts at position -1 with a known first chunk length. For example,
            // with length 2 the first chunk is data[0..2), data[2] gives the next chunk's length
            // n, and the next chunk is data[3..3+n). More than 9 chunks in total would overflow
            // strings.
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 2
            var key = 85
            var position = -1
            var lastSegment = false
            while (true) {
                position++
                if (position < length) strings[count++] = unmaskChunk(data.substring(position, position + chunkLength), key)
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                // The second segment is loaded only once; the flag stops the loop after it is
                // exhausted.
                if (lastSegment) break
                data = ""
                length = data.length
                chunkLength = 30
                key = 12
                position = -1
                lastSegment = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(9)
        }

        /**
         * Each character is XORed with key xor CHUNK_KEYS[i % 7]. For example, with key 85 at
         * index 0 the mask is 85 xor 124 = 41.
         */
        private fun unmaskChunk(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
            }
            return String(chars).intern()
        }

        // Decodes a stored string on first use and caches the result
        private fun decodeString(id: Int, salt: Int, seed: Int): String {
            // Only the low 16 bits of id xor seed xor a constant are kept. The result must fall in
            // 0..8, or the array access throws.
            val slot = (id xor seed xor 0xffffbfd5.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                // An empty slot returns an empty string and leaves the cache unset.
                val chars = encodedStrings[slot]?.toCharArray() ?: return ""
                val shift = SHIFTS[chars[0].code and 0xff]
                val mixed = salt xor seed
                // Subtracting the shift can go negative, so 256 is added to keep the key in
                // 0..255. For example, a low byte of 10 with shift 190 gives -180, which becomes
                // 76.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key comes the same way from the second byte of salt xor seed.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each character, its key is
                // rotated right by 3 within 8 bits and XORed with the decoded character, so each
                // output depends on earlier ones of the same parity. For example, key 76 rotates
                // to 137 before the XOR.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Once cached, later calls that map to the same slot return this value without
                // decoding again, whatever salt and seed they pass.
                decodedStrings[slot] = String(chars).intern()
            }
            // Non-null here because the branch above fills the slot whenever it was empty.
            return decodedStrings[slot]!!
        }
    }
}
