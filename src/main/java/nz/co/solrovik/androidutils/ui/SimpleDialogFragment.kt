/*
 * Shows an AlertDialog inside a DialogFragment that keeps its title, message, buttons, color,
 * theme and cancelability in the arguments Bundle, so they survive recreation. Both open overloads
 * fill that Bundle, one with resource ids and one with strings, then showDialog attaches the
 * callback and shows the fragment under a tag. onCreateDialog reads the Bundle back to build the
 * dialog. Button clicks and onCancel report through listener, with true for positive and false
 * otherwise. Callers find a live dialog by its tag to reattach or clear the callback.
 */
package nz.co.solrovik.androidutils.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

@Suppress("MemberVisibilityCanBeProtected")
class SimpleDialogFragment : DialogFragment() {
    /**
     * Held only in memory, not in the arguments, so a recreated fragment has null here until
     * setOnDialogCloseListener supplies it again.
     */
    var listener : ((positive : Boolean) -> Unit)? = null

    companion object {

        @JvmOverloads
        @Suppress("UNUSED_PARAMETER")
        fun open(fragmentManager : FragmentManager,
                 tag : String,
                 function : ((positive : Boolean) -> Unit)?,
                 @StringRes titleId: Int? = null,
                 @StringRes messageId: Int,
                 @StringRes positiveId: Int,
                 @StringRes negativeId: Int? = null,
                 @ColorInt buttonColor: Int? = null,
                 cancelable : Boolean = true,
                 @StyleRes theme : Int? = null)
        {
            // Optional values are stored only when non-null, so onCreateDialog can tell an absent
            // key from a set one.
            val bundle = Bundle()
            titleId?.also { bundle.putInt("titleid", it) }
            bundle.putInt("messageid", messageId)
            bundle.putInt("positiveid", positiveId)
            negativeId?.also { bundle.putInt("negativeid", it) }
            buttonColor?.also { bundle.putInt("buttoncolor", it) }
            bundle.putBoolean("cancelable", cancelable)
            theme?.also { bundle.putInt("theme", it) }
            showDialog(fragmentManager, tag, function, bundle)
        }

        @JvmOverloads
        @Suppress("UNUSED_PARAMETER")
        fun open(fragmentManager : FragmentManager,
                 tag : String,
                 function : ((positive : Boolean) -> Unit)?,
                 title : String? = null,
                 message : String,
                 positiveText : String,
                 negative : String? = null,
                 buttonColor: Int? = null,
                 cancelable : Boolean = true,
                 @StyleRes theme : Int? = null)
        {
            // The color, cancelable and theme keys match the resource variant, but the text goes
            // under string keys, which onCreateDialog checks after the id keys.
            val bundle = Bundle()
            title?.also { bundle.putString("title", it)}
            bundle.putString("message", message)
            bundle.putString("positive", positiveText)
            negative?.also { bundle.putString("negative", it) }
            buttonColor?.also { bundle.putInt("buttoncolor", it) }
            bundle.putBoolean("cancelable", cancelable)
            theme?.also { bundle.putInt("theme", it) }

            showDialog(fragmentManager, tag, function, bundle)
        }

        private fun showDialog (manager : FragmentManager, tag: String, function : ((positive : Boolean) -> Unit)?, bundle : Bundle) : SimpleDialogFragment {
            val fragment = SimpleDialogFragment()
            fragment.arguments = bundle
            fragment.listener = function
            fragment.show(manager, tag)
            return fragment
        }

        @Suppress("DEPRECATION")
        fun findDialog(fragmentManager: FragmentManager, tag: String) : SimpleDialogFragment?
        {
            return fragmentManager.findFragmentByTag(tag) as SimpleDialogFragment?
        }

        fun dismissDialogs(fragmentManager: FragmentManager, vararg dialogTags: String)
        {
            dialogTags.forEach { tag ->
                val df = findDialog(fragmentManager, tag)
                if (df != null) {
                    // Cleared before dismissing, so the caller gets no further callback from a
                    // dialog it closed.
                    df.listener = null
                    df.dismiss()
                }
            }
        }

        fun setOnDialogCloseListener(fragmentManager: FragmentManager, tag: String, listener: ((positive: Boolean) -> Unit)) {
            val df = findDialog(fragmentManager, tag)
            if (df != null)
                df.listener = listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needs arguments to be set, as showDialog does; a fragment created without them fails
        // here.
        isCancelable = arguments!!.getBoolean("cancelable")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Falls back to the DialogFragment's own theme when no theme was passed.
        val builder = AlertDialog.Builder(activity!!, getIntArg("theme") ?: theme)

        getIntArg("titleid")?.also { builder.setTitle(it) }
        // String keys are applied after id keys, so a string would replace an id if both were
        // present.
        getStringArg("title")?.also { builder.setTitle(it) }

        getIntArg("messageid")?.also { builder.setMessage(it) }
        getStringArg("message")?.also { builder.setMessage(it) }

        getIntArg("positiveid")?.also {
            builder.setPositiveButton(it) { _, _ -> listener?.invoke(true) }
        }
        getStringArg("positive")?.also {
            builder.setPositiveButton(it) { _, _ -> listener?.invoke(true) }
        }

        getIntArg("negativeid")?.also {
            builder.setNegativeButton(it) { _, _ -> listener?.invoke(false) }
        }
        getStringArg("negative")?.also {
            builder.setNegativeButton(it) { _, _ -> listener?.invoke(false) }
        }

        val dialog = builder.create()

        getIntArg("buttoncolor")?.also {
            // Buttons exist only after the dialog is shown, so coloring waits for the show
            // listener.
            dialog.setOnShowListener(ButtonColorizer(it, dialog))
        }

        return dialog
    }

    private fun getIntArg (key : String) : Int?
    {
        val bundle = arguments!!

        // getInt returns 0 for a missing key, so containsKey is what lets a missing value come
        // back as null.
        if (bundle.containsKey(key)) {
            @SuppressLint("ResourceType")
            return bundle.getInt(key)
        }

        return null
    }

    private fun getStringArg (key : String) : String?
    {
        val bundle = arguments!!
        return bundle.getString(key)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press or a touch outside the dialog reports false, the same as the negative
        // button.
        listener?.invoke(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
