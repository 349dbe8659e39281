// Stand-in for the host IDE platform, not this project's code: modal message dialogs in plain Swing.
package com.intellij.openapi.ui

import javax.swing.JOptionPane

object Messages {
    fun showErrorDialog(message: String?, title: String) =
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
}
