// Stand-in for the Spotlight walkthrough library (not served here): start() lays an overlay in the overlay
// colour over the activity, with a clear circle on each target and its title and description in turn; a tap
// moves to the next target, and after the last one the overlay goes.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

interface OnSpotlightStartedListener {
    fun onStarted()
}

interface OnSpotlightEndedListener {
    fun onEnded()
}

class SimpleTarget private constructor(val title: String, val description: String, val point: View?, val radius: Float) {

    /**
     * Ignores activity, whereas the library builds the target's title and description views from
     * it.
     */
    class Builder(activity: Activity) {
        private var title = ""
        private var description = ""
        private var point: View? = null
        private var radius = 100f

        fun setTitle(title: String) = apply { this.title = title }

        fun setDescription(description: String) = apply { this.description = description }

        fun setPoint(point: View) = apply { this.point = point }

        fun setRadius(radius: Float) = apply { this.radius = radius }

        fun build() = SimpleTarget(title, description, point, radius)
    }
}

class Spotlight private constructor(private val activity: Activity) {
    private var overlayColor = Color.argb(200, 0, 0, 0)
    private var duration = 1000L
    private var animation: TimeInterpolator? = null
    private var targets = listOf<SimpleTarget>()
    private var startedListener: OnSpotlightStartedListener? = null
    private var endedListener: OnSpotlightEndedListener? = null

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Spotlight(activity)
    }

    fun setOverlayColor(color: Int) = apply { overlayColor = color }

    fun setDuration(duration: Long) = apply { this.duration = duration }

    fun setAnimation(animation: TimeInterpolator) = apply { this.animation = animation }

    fun setTargets(vararg targets: SimpleTarget) = apply { this.targets = targets.toList() }

    fun setOnSpotlightStartedListener(listener: OnSpotlightStartedListener) = apply { startedListener = listener }

    fun setOnSpotlightEndedListener(listener: OnSpotlightEndedListener) = apply { endedListener = listener }

    fun start() {
        val root = activity.window.decorView as ViewGroup
        val overlay = Overlay(activity)
        root.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.alpha = 0f
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(animation)
        startedListener?.onStarted()
        overlay.setOnClickListener {
            if (overlay.index + 1 < targets.size) {
                overlay.show(overlay.index + 1)
            } else {
                root.removeView(overlay)
                endedListener?.onEnded()
            }
        }
        overlay.show(0)
    }

    private inner class Overlay(context: Context) : FrameLayout(context) {
        var index = 0
        private val text = TextView(context)
        private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

        init {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            text.setTextColor(Color.WHITE)
            text.textSize = 20f
            text.setPadding(48, 240, 48, 48)
            addView(text)
        }

        fun show(index: Int) {
            this.index = index
            // Title and description share one TextView at a fixed padding, whereas the library
            // places them beside the target.
            text.text = "${targets[index].title}\n\n${targets[index].description}"
            invalidate()
        }

        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawColor(overlayColor)
            targets[index].point?.let {
                val at = IntArray(2).also { a -> it.getLocationInWindow(a) }
                val own = IntArray(2).also { a -> getLocationInWindow(a) }
                canvas.drawCircle(at[0] - own[0] + it.width / 2f, at[1] - own[1] + it.height / 2f, targets[index].radius, clear)
            }
            super.dispatchDraw(canvas)
        }
    }
}
