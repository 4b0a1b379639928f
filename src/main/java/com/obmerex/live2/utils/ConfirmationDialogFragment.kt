/*
 * Shows a Leanback guided-step confirmation with Yes and Cancel actions and reports the choice
 * through a callback. newInstance stores the callback in the companion and puts the message in the
 * arguments. onCreate then reads the message, and onCreateGuidance and onCreateActions build the
 * screen. onGuidedActionClicked invokes the callback, clears it and pops the back stack.
 */
package com.obmerex.live2.utils

import android.os.Bundle

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

class ConfirmationDialogFragment : GuidedStepSupportFragment() {
    private var message = "Text message confirm"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the default text when there are no arguments or no "message" key, as when the
        // fragment is built without newInstance.
        message = arguments?.getString("message") ?: message
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance("Confirm", message, null, null)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(1)
                .title("Yes")
                .build()
        )
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(2)
                .title("Cancel")
                .build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // Ids 1 and 2 match the actions built in onCreateActions. Any other id skips the callback
        // but still clears it and closes the screen.
        when (action.id) {
            1L -> callback?.invoke(true)  // Yes clicked
            2L -> callback?.invoke(false) // Cancel clicked
        }
        callback = null
        parentFragmentManager.popBackStack()
    }

    companion object {
        /**
         * Held in the companion, so all instances share one callback and each newInstance call
         * replaces the previous one; an answer clears it, so the caller is not held after that.
         */
        private var callback: ((Boolean) -> Unit)? = null
        fun newInstance(message: String = "Text message confirm", onResult: (Boolean) -> Unit): ConfirmationDialogFragment {
            callback = onResult
            return ConfirmationDialogFragment().apply {
                // The message travels in the arguments Bundle, so it is restored when the system
                // recreates the fragment. The companion callback is not part of that Bundle.
                arguments = Bundle().apply {
                    putString("message", message)
                }
            }
        }
    }
}
