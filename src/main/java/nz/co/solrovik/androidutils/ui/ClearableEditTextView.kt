/*
 * An edit field that shows a clear icon at its end while it is focused and holds text, and empties
 * the text when that icon is tapped. The icon comes from the clearButtonDrawable styleable
 * attribute. Focus and text changes refresh whether the icon is shown, and touch handling checks
 * the same focused-and-non-empty condition.
 */
package nz.co.solrovik.androidutils.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import nz.co.solrovik.androidutils.R

class ClearableEditTextView
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatEditText(context, attrs, defStyleAttr)
{

    private val clearDrawable: Drawable

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ClearableEditTextView, 0, 0)
        try {
            // Construction throws NullPointerException when no drawable can be resolved from the
            // attribute.
            clearDrawable = AppCompatResources.getDrawable(context, attributes.getResourceId(R.styleable.ClearableEditTextView_clearButtonDrawable, -1))
                    ?: throw NullPointerException()
        } finally {
            // Recycling in finally returns the TypedArray even when the lookup throws.
            attributes.recycle()
        }
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        updateClearIcon()
    }

    override fun onTextChanged(newtext: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(newtext, start, lengthBefore, lengthAfter)
        updateClearIcon()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The hit strip starts at width minus right padding minus icon width. For example, with
        // width 500, padding 20 and icon 48, it is x > 432. Every event in that strip is consumed,
        // but the text is cleared only on ACTION_UP.
        if (event != null && isFocused && (text?.length ?: 0) > 0 &&
                event.x.toInt() > width - paddingRight - clearDrawable.intrinsicWidth) {
            if (event.action == MotionEvent.ACTION_UP) {
                setText("")
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun updateClearIcon() {
        val shouldShowClearIcon = isFocused && (text?.length ?: 0) > 0
        // The left, top and bottom compound drawables are set to null here as well, replacing any
        // that were there.
        setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                if (shouldShowClearIcon) clearDrawable else null,
                null
        )
    }

}
