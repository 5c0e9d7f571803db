/*
 * Dialog button listener that cancels the AlertDialog it was built with, whichever button or
 * dialog fired the click.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class CancelClickListener(
        private val dialog: AlertDialog
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialog.cancel()
    }

}
