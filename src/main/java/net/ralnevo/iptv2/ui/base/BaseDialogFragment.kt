/*
 * Passes a dialog's button choices, together with a request code, to a listener. onAttach takes
 * the host activity as the listener if it implements OnDialogActionListener. onCreate then
 * replaces it with the target fragment set through withFragment if that fragment implements it, so
 * the target fragment wins when both qualify. The request code is saved and restored across
 * recreation. The listener is cleared on detach.
 */
package net.ralnevo.iptv2.ui.base

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import timber.log.Timber

open class BaseDialogFragment : DialogFragment()
{
    private var actionListener: OnDialogActionListener? = null
    private var requestCode : Int = 0

    interface OnDialogActionListener {
        fun onDialogAction(action: Int, requestCode: Int, data: Bundle)
    }
    /**
     * Call this before showing the dialog so onCreate can find the target fragment. The same code
     * comes back in every callback.
     */
    fun withFragment(fragment: Fragment, requestCode: Int) : BaseDialogFragment
    {
        this.requestCode = requestCode
        setTargetFragment(fragment,requestCode)
        return this
    }
    /**
     * Sets only the code. Without withFragment, only a host activity that implements the listener
     * receives actions.
     */
    fun withRequestCode(requestCode : Int) : BaseDialogFragment
    {
        this.requestCode = requestCode
        return this
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putInt(REQUEST_CODE,requestCode)
    }


    /**
     * Restores the code saved in onSaveInstanceState. Without it, a recreated dialog would report
     * the default 0.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if(savedInstanceState != null){
            requestCode = savedInstanceState.getInt(REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (targetFragment is OnDialogActionListener) {
            this.actionListener = targetFragment as OnDialogActionListener?
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnDialogActionListener) {
            this.actionListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        actionListener = null
    }

    /**
     * With no listener, the action is logged as a warning and dropped. An omitted data argument
     * becomes the shared empty Bundle.
     */
    fun sendAction(action: Int, data: Bundle = Bundle.EMPTY) {
        if (actionListener == null) {
            Timber.w("Warning, actionListener=null, no action will be passed on")
        }

        actionListener?.onDialogAction(action,requestCode, data)
    }

    companion object
    {
        // Action values sent to onDialogAction. They are compared separately from request codes.
        val ACTION_POSITIVE = 1000
        val ACTION_NEGATIVE = 1001
        val ACTION_NEUTRAL = 1002


        private const val REQUEST_CODE = "request_code"
    }
}
