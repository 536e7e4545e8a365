// Stand-in for the TastyToast library (not served here): makeText shows a plain toast of the message
// and returns it.
package com.sdsmdg.tastytoast

import android.content.Context
import android.widget.Toast

object TastyToast {
    const val LENGTH_SHORT = Toast.LENGTH_SHORT
    const val LENGTH_LONG = Toast.LENGTH_LONG
    const val SUCCESS = 1
    const val WARNING = 2
    const val ERROR = 3
    const val INFO = 4
    const val CONFUSING = 6

    /**
     * Ignores type, whereas the library shows a styled toast for each type.
     */
    fun makeText(context: Context, msg: String, length: Int, type: Int): Toast {
        val toast = Toast.makeText(context, msg, length)
        toast.show()
        return toast
    }
}
