/*
 * Draws a circular loader: a background ring, a colored arc on top of it, a percentage in the
 * center while a progress value is set, and an optional label below the circle. The arc has two
 * modes. In spinner mode a repeating animator keeps rewriting startAngle. In progress mode the arc
 * starts at the top (-90°) and sweeps progress × 360°. Every animator built by createFloatAnimator
 * runs a 0→1 fraction, and the companion helpers map that fraction onto startAngle, sweepAngle and
 * progress, then invalidate, so onDraw only reads those fields. Moving between modes goes through
 * short transition animations, and attach, detach and visibility changes start or stop the
 * rotation.
 */
package com.brabevel.core.map.views.helper_views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.mapbox.android.gestures.Utils
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.getColor
import kotlin.math.min

class PTRLoader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        View(context, attrs, defStyleAttr) {

    /**
     * When non-null, onDraw reserves room for this label below the circle, which also shrinks the
     * circle.
     */
    private var text: String? = null

    /**
     * The repeating rotation animator, created in resetState and then only started or cancelled,
     * never rebuilt.
     */
    private lateinit var animator: ValueAnimator

    private val arcBounds = RectF()

    /**
     * Degrees as Canvas.drawArc takes them: 0 is three o'clock and angles grow clockwise, so -90
     * is the top.
     */
    private var startAngle = 0f

    private var sweepAngle = 90f

    private val circleColor: Int

    private val textColor: Int

    private val arcColor: Int

    /**
     * 0 means fit to the view. onDraw replaces it with the largest radius that fits on the first
     * draw and keeps that value afterwards.
     */
    private var circleRadius = 0f

    private var circleStrokeWidth = 0f

    private var arcStrokeWidth = 0f

    private var textMarginTop = 0f

    /**
     * Shared by the ring, the arc and both texts, so each drawing step sets the color, width and
     * style it needs before drawing.
     */
    private val strokePaint: Paint

    /**
     * Used only to measure text height, never to draw.
     */
    private val textPaint = TextPaint()

    /**
     * Null means spinner mode. Otherwise it is a fraction, so 0.25 shows a quarter arc and "25%".
     */
    private var progress: Float? = null

    /**
     * Kept apart from the rotation animator so that a new progress animation can cancel the
     * previous one.
     */
    private var progressAnimator: ValueAnimator? = null

    private val decelerateType = 1

    /**
     * Exposes the interpolator code. createFloatAnimator treats any code other than decelerate or
     * accelerate as linear.
     */
    val DECEL: Int
        get() = decelerateType

    private val accelerateType = 2

    val ACCEL: Int
        get() = accelerateType

    private val linearType = 3

    val LINEAR: Int
        get() = linearType

    init {
        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.isAntiAlias = true
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.textAlign = Paint.Align.CENTER
        // This 13sp default applies unless the loaderTextSize attribute overrides it below.
        strokePaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, context.resources.displayMetrics)
        textColor = getColor(R.color.light_sky_blue)

        strokePaint.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)

        // This runs before circleColor and arcColor are assigned. It only builds the animator and
        // requests a redraw, so nothing is drawn with unset colors.
        resetState()

        circleColor = getColor(R.color.hawkes_blue)
        arcColor = getColor(R.color.navigationHeaderBlue)

        val ta = context.obtainStyledAttributes(attrs, R.styleable.PTRLoader)

        try {
            // The default of 0 turns on automatic sizing in onDraw.
            circleRadius = ta.getDimension(R.styleable.PTRLoader_circleRadius, 0f)
            circleStrokeWidth = ta.getDimension(R.styleable.PTRLoader_circleStrokeWidth, Utils.dpToPx(5f))
            arcStrokeWidth = ta.getDimension(R.styleable.PTRLoader_arcStrokeWidth, Utils.dpToPx(8f))
            textMarginTop = ta.getDimension(R.styleable.PTRLoader_loaderTextMarginTop, 0f)
            strokePaint.textSize = ta.getDimension(R.styleable.PTRLoader_loaderTextSize, strokePaint.textSize)
            text = ta.getString(R.styleable.PTRLoader_loaderText)
            ta.recycle()
        } catch (ignore: Exception) {

        }
    }

    companion object {
        /**
         * Brings the sweep from whatever value it had back to 90° over 500 ms while the rotation
         * starts at the same time. For example, a sweep of 180° left by progress 0.5 shrinks to
         * 90° as the arc turns.
         */
        private fun startInfiniteSpin(loader: PTRLoader) {
            val startSweep = loader.sweepAngle
            loader.createFloatAnimator(
                    ValueAnimator.AnimatorUpdateListener { animation ->
                        updateArcSweep(loader, startSweep, animation)
                    }, null, loader.linearType, 500).start()
            loader.animator.start()
        }

        private fun updateArcSweep(loader: PTRLoader, startSweep: Float, animation: ValueAnimator?) {
            val value = animation!!.animatedValue as Float
            loader.sweepAngle = startSweep + (90 - startSweep) * value
            loader.invalidate()
        }

        private fun updateRotation(loader: PTRLoader, animation: ValueAnimator?) {
            val value = animation!!.animatedValue as Float
            // One cycle is one full turn, so with 1000 ms cycles the arc makes one revolution per
            // second.
            loader.startAngle = value * 360
            loader.invalidate()
        }

        /**
         * Calls setProgress again. By this point the rotation animator has been cancelled, so the
         * second call takes the animateProgress path.
         */
        private fun setProgressFromAnimation(loader: PTRLoader, progress: Float, isAnimated: Boolean) {
            loader.setProgress(progress, isAnimated)
        }

        private fun updateProgressArc(loader: PTRLoader, startProgress: Float, targetProgress: Float, animator: ValueAnimator?) {
            val progressDiff = targetProgress - startProgress
            val fraction = animator!!.animatedValue as Float
            // The parameters hold the start and target progress. For example, going from 0.2 to
            // 0.6 at fraction 0.5 gives progress = 0.4, which is a 144° sweep.
            val progress = startProgress + progressDiff * fraction
            // The start is pinned to the top so that the arc grows clockwise from twelve o'clock.
            loader.startAngle = -90f
            loader.progress = progress
            loader.sweepAngle = progress * 360
            loader.invalidate()
        }

        private fun updateStartAngle(loader: PTRLoader, startValue: Float, endValue: Int, animator: ValueAnimator?) {
            val angleDiff = endValue - startValue
            val value = animator!!.animatedValue as Float
            loader.startAngle = startValue + angleDiff * value
            loader.invalidate()
        }

        /**
         * The sweep and the start angle move with the same fraction, so the arc shrinks while it
         * slides.
         */
        private fun updateSweepAngle(loader: PTRLoader, fromSweep: Float, toSweep: Float, fromAngle: Float, toAngle: Int, animator: ValueAnimator?) {
            val value = animator!!.animatedValue as Float

            loader.sweepAngle = fromSweep + (toSweep - fromSweep) * value
            loader.startAngle = fromAngle + (toAngle - fromAngle) * value

            loader.invalidate()
        }
    }

    /**
     * Puts the loader back into spinner mode with a quarter arc at the top and a fresh rotation
     * animator.
     */
    private fun resetState() {
        progress = null
        sweepAngle = 90f
        startAngle = -90f
        animator = createtInifitineLoadingAnimator()
        invalidate()
    }

    /**
     * 270° is the same direction as -90°, so the arc collapses onto the top point where progress
     * arcs begin. For example, from sweep 90 at angle 180, an animated value of 0.5 gives sweep 45
     * at angle 225.
     */
    private fun animateToStart(endAction: Runnable) {
        animator.cancel()
        val fromSweep = sweepAngle
        val toSweep = 0f

        val fromAngle = startAngle
        val toAngle = 270
        createFloatAnimator(ValueAnimator.AnimatorUpdateListener { animator ->
            updateSweepAngle(this, fromSweep, toSweep, fromAngle, toAngle, animator)
        }, endAction, decelerateType, 500).start()
    }

    /**
     * Every animator runs 0→1 and the listeners scale that value. Android also calls
     * onAnimationEnd after cancel, so a cancelled animator still runs its end action.
     */
    private fun createFloatAnimator(updateListener: ValueAnimator.AnimatorUpdateListener, endAction: Runnable?, typeForm: Int, duration: Int): ValueAnimator {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration.toLong()
        animator.interpolator = when (typeForm) {
            decelerateType -> DecelerateInterpolator(2f)
            accelerateType -> AccelerateInterpolator(2f)
            else -> LinearInterpolator()
        }
        animator.addUpdateListener(updateListener)
        endAction?.let {
            animator.addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    endAction.run()
                }
            })
        }
        return animator
    }

    /**
     * Over 200 ms this turns the arc to 0°, which is where updateRotation begins, so the rotation
     * then starts without a jump.
     */
    private fun startSpinningAnimation() {
        progressAnimator?.cancel()
        progress = null
        val fromAngle = startAngle
        val toAngle = 0

        createFloatAnimator(ValueAnimator.AnimatorUpdateListener { animation ->
            updateStartAngle(this, fromAngle, toAngle, animation)
        }, Runnable {
            startInfiniteSpin(this)
        }, linearType, 200).start()
    }

    /**
     * Starts from the progress currently shown, or from 0 when there is none, so back-to-back
     * calls continue smoothly instead of restarting.
     */
    private fun animateProgress(targetProgress: Float, endAction: Runnable?) {
        progressAnimator?.cancel()
        val startPoint = progress ?: 0f
        progressAnimator = createFloatAnimator(ValueAnimator.AnimatorUpdateListener { animation ->
            updateProgressArc(this, startPoint, targetProgress, animation)
        }, endAction, decelerateType, 500).apply {
            start()
        }
    }

    /**
     * Only the style is restored. onDraw sets the color and stroke width again before it draws the
     * arc.
     */
    private fun drawText(canvas: Canvas, centerX: Float, centerY: Float, text: String?) {
        text?.let {
            val oldPaintStyle = strokePaint.style
            strokePaint.color = textColor
            strokePaint.style = Paint.Style.FILL_AND_STROKE
            strokePaint.strokeWidth = 1f
            canvas.drawText(it, centerX, centerY, strokePaint)
            strokePaint.style = oldPaintStyle
        }
    }

    private fun updateAnimationState(shouldRun: Boolean) {
        // This only starts or cancels on a real change. Restarting a running animator would reset
        // the rotation fraction and make the arc jump. A shown progress keeps the arc still.
        if (shouldRun != animator.isRunning) {
            if (shouldRun && progress == null) {
                animator.start()
            } else {
                animator.cancel()
            }
        }
    }

    /**
     * Lays the text out wrapped at the view width with no extra padding, using the same size the
     * stroke paint draws with. Returns 0 for null text.
     */
    private fun measureTextHeight(text: String?): Float {
        text?.let {
            textPaint.isAntiAlias = true
            textPaint.textSize = strokePaint.textSize
            val alignment = Layout.Alignment.ALIGN_NORMAL
            val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder.obtain(it, 0, it.length, textPaint, width)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .build()
            } else StaticLayout(it, textPaint, width, alignment, 1f, 0f, false)
            val height = layout.height

            return height.toFloat()
        }
        return 0f
    }

    /**
     * When a progress value is showing, the arc first turns back to 0° and then spins. Otherwise
     * the rotation starts right away.
     */
    fun startInfiniteLoading() {
        if (progress != null) {
            startSpinningAnimation()
        } else {
            animator.start()
        }
    }

    /**
     * With animation while spinning, the arc first collapses to the top and then grows to the
     * target. Without animation, the arc jumps straight to the target.
     */
    fun setProgress(progress: Float, shouldAnimate: Boolean = true) {
        if (shouldAnimate) {
            if (animator.isRunning) {
                // finish the spinning arc first, then animate to the requested progress
                animateToStart(Runnable {
                    setProgressFromAnimation(this, progress, shouldAnimate)
                })
            } else {
                this.animateProgress(progress, null)
            }
        } else {
            animator.cancel()
            startAngle = -90f
            this.progress = progress
            sweepAngle = progress * 360
            invalidate()
        }
    }

    fun getText(): String? {
        return text
    }

    /**
     * This takes effect at the next draw, and it also changes the space reserved for the label.
     */
    fun setText(text: String?) {
        this.text = text
    }

    /**
     * Returns a new repeating rotation animator each time. Only resetState stores one in the
     * animator field.
     */
    fun createtInifitineLoadingAnimator(): ValueAnimator {
        val animator = createFloatAnimator(ValueAnimator.AnimatorUpdateListener { animation ->
            updateRotation(this, animation)
        }, null, linearType, 1000)
        animator.repeatCount = ValueAnimator.INFINITE
        return animator
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The label height plus its top margin is the vertical space taken from the circle, and
        // the circle moves up by half of it.
        var textHeight = measureTextHeight(text)

        if (textHeight != 0f) {
            textHeight += textMarginTop
        }

        val textHeightOverTwo = textHeight / 2f
        // Example: a 200×240 view with a 30 px label gives maxRadius 100 − 15 = 85, and the circle
        // center sits at y 105.
        val maxRadius = min(width, height) / 2f - textHeightOverTwo

        if (circleRadius == 0f) {
            circleRadius = maxRadius
        }

        val radius = min(circleRadius, maxRadius)

        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = circleColor
        strokePaint.strokeWidth = circleStrokeWidth
        val initialY = height / 2f
        val circleY = if (textHeight > 0) (initialY - textHeightOverTwo) else initialY

        // The radius is reduced by half the arc stroke so the ring's centerline matches the arc's
        // centerline.
        canvas.drawCircle(width / 2f, circleY, radius - arcStrokeWidth / 2f, strokePaint)

        progress?.let {
            // toInt truncates, so 0.456 shows "45%".
            val percent = "${(it * 100).toInt()}%"
            val spHeight = measureTextHeight(percent)
            // The text is drawn from its baseline, so moving it down by a quarter of its height
            // roughly centers it in the circle.
            drawText(canvas, width / 2f, circleY + spHeight / 4f, percent)
        }

        strokePaint.color = arcColor
        strokePaint.strokeWidth = arcStrokeWidth
        // Example: radius 85 with an 8 px stroke gives diameter 162, so the left edge is
        // (200−162)/2 = 19 and the top is 39 − 15 = 24, which puts the center at y 105, matching
        // circleY.
        val diameter = (radius * 2) - arcStrokeWidth
        arcBounds[0f, 0f, diameter] = diameter
        arcBounds.offset((width - diameter) / 2f, (height - diameter) / 2f)

        if (textHeight > 0) {
            arcBounds.offset(0f, -textHeight / 2)
        }
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, strokePaint)

        text?.let {
            // The label baseline sits below the circle, inside the reserved label space, pulled up
            // by 3dp.
            drawText(canvas, width / 2f, circleY + radius + textHeight - Utils.dpToPx(3f), it)
        }
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // The rotation runs only while the view is actually visible.
        updateAnimationState(isVisible)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching requests the rotation, but updateAnimationState leaves it stopped while a
        // progress value is shown.
        updateAnimationState(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateAnimationState(false)
    }
}
