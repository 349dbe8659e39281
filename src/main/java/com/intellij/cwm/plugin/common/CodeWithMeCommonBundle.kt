package com.intellij.cwm.plugin.common

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeCommonBundle {
    private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

    // A key the bundle does not hold reads as itself
    fun message(key: String, vararg params: Any): String =
        if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
