/*
 * Alert dialog that shows one player error message, passed as a string resource id in the fragment
 * arguments. Instances must come from withMessage, because onCreate throws when the arguments or
 * the message key are missing. onCreateDialog reads the id back and reports ACTION_POSITIVE
 * through sendAction both on OK and on cancel, so callers see one outcome.
 */
package net.ralnevo.iptv2.ui.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.ui.base.BaseDialogFragment

class PlayerErrorDialog : BaseDialogFragment() {




    companion object {
        private val MESSAGE_RES_ID = "msg_res_id"

        fun withMessage(@StringRes messageId: Int) : PlayerErrorDialog {
            val bundle = Bundle()
            bundle.putInt(MESSAGE_RES_ID, messageId)
            return PlayerErrorDialog().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments == null) {
            throw RuntimeException("PlayerErrorDialog can be created only using withMessage(stringResId) method")
        } else {
            val args = arguments
            // get returns null when the key was never stored, which is what an instance built
            // without withMessage hits.
            if (args != null && args.get(MESSAGE_RES_ID) == null) {
                throw RuntimeException("PlayerErrorDialog can be created only using withMessage(stringResId) method")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(context!!).setTitle(R.string.player_error_dialog_title)
            .setMessage(arguments!!.getInt(MESSAGE_RES_ID))
            .setOnCancelListener { this.sendAction(ACTION_POSITIVE)}
            .setPositiveButton(R.string.dialog_button_ok) { _ , _ -> sendAction(ACTION_POSITIVE)}
            .create()
    }
}
