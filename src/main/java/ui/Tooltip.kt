/*
 * Builds a popup bubble over an anchor view. The option setters store values and return the same
 * Tooltip. show() puts a label and an arrow in a vertical layout, measures it and places it
 * centred above the anchor. The PopupWindow kept in popup is what dismiss() closes, whether it is
 * called directly, by a touch when dismissOnTouch is set, or by the delayed auto-dismiss.
 */
package ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A text bubble with an arrow, shown at its anchor view: Tooltip.build(context, anchor), the
 * options, then show(); dismiss() closes it.
 */
class Tooltip private constructor(private val context: Context, private val anchor: View) {

    enum class Placement { TOP }

    private var dismissOnTouch = false
    private var autoDismiss = false
    private var autoDismissMs = 0L
    private var arrowSize = 0
    private var color = Color.DKGRAY
    private var text: CharSequence = ""
    private var clickListener: ((View) -> Unit)? = null
    private var popup: PopupWindow? = null

    fun dismissOnTouch(dismiss: Boolean) = apply { dismissOnTouch = dismiss }

    fun autoDismiss(enabled: Boolean, delayMs: Long) = apply { autoDismiss = enabled; autoDismissMs = delayMs }

    fun arrowSize(size: Int) = apply { arrowSize = size }

    fun backgroundColor(color: Int) = apply { this.color = color }

    /** Only TOP, above the anchor, is used. */
    fun placement(placement: Placement) = apply { }

    fun text(text: CharSequence) = apply { this.text = text }

    fun onClick(listener: (View) -> Unit) = apply { clickListener = listener }

    fun show() {
        // 8 dp converted to pixels; at density 2 this gives 16 px.
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        val label = TextView(context).apply {
            text = this@Tooltip.text
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            setPadding(padding, padding, padding, padding)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label)
            // The arrow view is arrowSize wide and half as tall; with the default of 0 it takes no
            // space.
            addView(Arrow(context, color), LinearLayout.LayoutParams(arrowSize, arrowSize / 2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }
        val window = PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        content.setOnClickListener { view ->
            clickListener?.invoke(view)
            if (dismissOnTouch) dismiss()
        }
        // Measuring before showing gives the bubble's size, which the position needs. The anchor
        // must already be laid out for its width and screen location to be valid.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // x centres the bubble on the anchor: a 200 px anchor at x 100 with a 120 px bubble gives
        // 140. y puts the bubble's bottom at the anchor's top.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY,
            location[0] + (anchor.width - content.measuredWidth) / 2,
            location[1] - content.measuredHeight)
        popup = window
        // Posted on the main looper, so dismiss runs on the UI thread once the delay has passed.
        if (autoDismiss) Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, autoDismissMs)
    }

    fun dismiss() {
        popup?.dismiss()
        // Clearing popup makes a second dismiss do nothing.
        popup = null
    }

    /** The arrow under the bubble, pointing down at the anchor. */
    private class Arrow(context: Context, color: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

        override fun onDraw(canvas: Canvas) {
            // The path is rebuilt on each draw from the view's current size.
            val path = Path()
            path.moveTo(0f, 0f)
            path.lineTo(width.toFloat(), 0f)
            path.lineTo(width / 2f, height.toFloat())
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    companion object {
        fun build(context: Context, anchor: View) = Tooltip(context, anchor)
    }
}
