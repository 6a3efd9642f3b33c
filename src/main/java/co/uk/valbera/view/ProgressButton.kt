/*
 * ProgressButton is a FrameLayout that stacks a centred text label, an indeterminate spinner and a
 * done icon, and morphs between a full-width button and a narrow progress pill. Setting
 * isProgressShowing blocks clicks and, 200 ms later, runs a ValueAnimator that moves the shared
 * mAnimationFactor toward 1 or 0. Each frame rebuilds the ripple background, narrows the width and
 * cross-fades the text and spinner. finish() sets hasFinished, hides the spinner and pops in the
 * icon. The full width is captured on the first layout, so the view must be laid out before the
 * progress state changes.
 */
package co.uk.valbera.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import co.uk.valbera.R
import co.uk.valbera.extension.FontEnum
import co.uk.valbera.extension.dpToPx
import kotlin.math.max
import kotlin.math.min

/**
 * A custom view that provides a button with click-to-progress functionality.
 */
class ProgressButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    // Custom attributes
    private val pbIsStroke: Boolean
    private val pbBackgroundColor: Int
    private val pbButtonCornerRadius: Float
    private val pbTypeface: Int
    /**
     * Zero means no tint was given, so the spinner and icon keep their default tint unless stroke
     * mode overrides it.
     */
    private val pbProgressColor: Int
    private val pbProgressCornerRadius: Float
    private val pbRippleColor: Int
    private val pbText: String?
    private val pbTextColor: Int
    /**
     * The default of 16 is used as pixels, not dp, because getDimension returns pixels and
     * addTextView passes it with COMPLEX_UNIT_PX.
     */
    private val pbTextSize: Float

    // Animation attributes
    private var mAnimationFactor: Float = 0f
    /**
     * Clicks are blocked at once and turned back on just before the animation starts. From then
     * on, each animation frame sets clickability, which is true only when the factor is back at 0.
     */
    var isProgressShowing = false
            set(isShowing) {
                field = isShowing
                isClickable = false
                postDelayed({
                                isClickable = true
                                animate(isShowing)
                            }, 200)
            }
    /**
     * Nothing resets this, so after finish() any later animation keeps the spinner hidden.
     */
    private var hasFinished = false

    // Layout attributes
    private var mProgress: ProgressBar? = null
    private var mTextView: FontTextView? = null
    private var mImageView: AppCompatImageView? = null
    /**
     * The spinner is a 50 dp square, and its width is also the width the button collapses to.
     */
    private var mProgressWidth: Int = dpToPx(context, 50)
    private var mProgressHeight: Int = mProgressWidth
    /**
     * This stays 0 until the first layout, so an animation run earlier would size the view between
     * 0 and the progress width.
     */
    private var mButtonWidth: Int = 0
    private var mButtonHeight: Int = 0

    init {
        // Get the attributes from the XML
        val array = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton)
        // The indices are positions in the ProgressButton styleable array, so they must follow the
        // attribute order declared there.
        this.pbBackgroundColor = array.getColor(0, 0)
        this.pbButtonCornerRadius = array.getDimension(1, 0f)
        this.pbProgressColor = array.getColor(4, 0)
        this.pbProgressCornerRadius = array.getDimension(5, 0f)
        this.pbRippleColor = array.getColor(6, 0)
        this.pbText = array.getString(7)
        this.pbTextColor = array.getColor(8, 0)
        this.pbTextSize = array.getDimension(9, 16f)
        this.pbTypeface = array.getInt(2, 0)
        this.pbIsStroke = array.getBoolean(3, false)

        // The TypedArray must not be read after recycle, which is why every value is copied into a
        // field first.
        array.recycle()

        // Set up the button
        isClickable = true
        isFocusable = true
        // A factor of 0 gives the full-size button shape with the button corner radius.
        background = getBackground(mAnimationFactor)
    }

    /**
     * Called when the layout has been inflated, so that we can manipulate any of its subviews.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // Children added later draw on top, so the icon covers the spinner, which covers the text.
        addTextView()
        addProgressBar()
        addImageView()

        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?,
                                        left: Int,
                                        top: Int,
                                        right: Int,
                                        bottom: Int,
                                        oldLeft: Int,
                                        oldTop: Int,
                                        oldRight: Int,
                                        oldBottom: Int) {
                // Removing the listener keeps only the first layout's size, so widths set later by
                // the animation never overwrite the full button width.
                removeOnLayoutChangeListener(this)

                mButtonWidth = width
                mButtonHeight = height
            }
        })
    }

    /**
     * Set the text that is displayed in the button
     *
     * @param stringId the id of the string resource
     */
    fun setText(@StringRes stringId: Int) {
        // Before onFinishInflate has run, mTextView is null and this call does nothing.
        mTextView?.setText(stringId)
    }

    private fun addTextView() {
        val textParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        textParams.gravity = Gravity.CENTER

        mTextView = FontTextView(context)
        mTextView?.layoutParams = textParams
        mTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, pbTextSize)
        mTextView?.setTextColor(pbTextColor)
        mTextView?.setCustomFont(FontEnum.byId(pbTypeface))
        mTextView?.text = pbText
        mTextView?.setSingleLine()

        addView(mTextView)
    }

    private fun addProgressBar() {
        val progressParams = LayoutParams(mProgressWidth, mProgressHeight)
        progressParams.gravity = Gravity.CENTER
        mProgress = ProgressBar(context)
        mProgress?.layoutParams = progressParams
        // The spinner stays in the layout but is invisible through alpha until animate fades it
        // in.
        mProgress?.alpha = 0f
        // In stroke mode the button is only an outline in the background colour, so the spinner
        // uses that colour. Otherwise it uses the progress colour, if one was set.
        if (pbIsStroke) {
            mProgress?.indeterminateTintList = ColorStateList.valueOf(pbBackgroundColor)
        } else {
            if (pbProgressColor != 0) {
                mProgress?.indeterminateTintList = ColorStateList.valueOf(pbProgressColor)
            }
        }

        addView(mProgress)
    }

    private fun addImageView() {
        val imageParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        imageParams.gravity = Gravity.CENTER

        mImageView = AppCompatImageView(context)
        mImageView?.layoutParams = imageParams
        mImageView?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        mImageView?.setImageResource(R.drawable.ic_done_white_40dp)
        // The icon is hidden but still takes part in layout until finish() shows it.
        mImageView?.visibility = View.INVISIBLE
        if (pbIsStroke) {
            mImageView?.imageTintList = ColorStateList.valueOf(pbBackgroundColor)
        } else {
            if (pbProgressColor != 0) {
                mImageView?.imageTintList = ColorStateList.valueOf(pbProgressColor)
            }
        }

        addView(mImageView)
    }

    /**
     * An outline shape has no fill to bound the ripple, so stroke mode adds a filled mask of the
     * same radius. Without a mask, the ripple is bounded by the content shape.
     */
    private fun getBackground(animationFactor: Float): Drawable {
        return RippleDrawable(
            ColorStateList.valueOf(pbRippleColor),
            getShape(animationFactor),
            if (pbIsStroke) getShape(animationFactor, true) else null
        )
    }

    private fun getShape(animationFactor: Float, mask: Boolean = false): GradientDrawable {
        // The radius runs from the button's radius at factor 0 to the progress radius at 1. With
        // radii 4 and 24 and a factor of 0.5, the radius is 14.
        val cornerRadius = pbButtonCornerRadius + (pbProgressCornerRadius - pbButtonCornerRadius) * animationFactor

        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadii = floatArrayOf(
            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
            cornerRadius, cornerRadius, cornerRadius, cornerRadius
        )
        if (mask) {
            // A mask only uses its alpha, so an opaque fill makes the ripple cover the whole
            // rounded rectangle.
            shape.setColor(0xFF000000.toInt())
        } else if (pbIsStroke) {
            shape.setStroke(dpToPx(context, 1), pbBackgroundColor)
        } else {
            shape.setColor(pbBackgroundColor)
        }

        return shape
    }

    /**
     * Starting from the current factor lets a reversal part-way through continue from where the
     * shape is, instead of jumping to an end state.
     */
    private fun animate(show: Boolean) {
        val animator = ValueAnimator.ofFloat(mAnimationFactor, if (show) 1f else 0f)
        animator.duration = DURATION
        animator.addUpdateListener { valueAnimator ->
            mAnimationFactor = valueAnimator.animatedValue as Float
            isClickable = mAnimationFactor == 0f
            background = getBackground(mAnimationFactor)

            val layoutParams = layoutParams
            // The percent is 1 − factor, so factor 0 gives the full width. With a button width of
            // 300 px, a progress width of 150 px and a factor of 0.4, the width is 150 × 0.6 + 150
            // = 240 px.
            layoutParams.width = getValueOfPercentBetween(mButtonWidth, mProgressWidth, 1 - mAnimationFactor).toInt()
            this@ProgressButton.layoutParams = layoutParams

            mTextView?.alpha = 1 - mAnimationFactor
            // After finish() the spinner alpha is forced to 0, so only the icon shows in the pill.
            mProgress?.alpha = if (!hasFinished) mAnimationFactor else 0f
        }

        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    /**
     * Shake the button and optionally run the given method
     *
     * @param postShake an optional method to run after the animation has finished
     */
    fun shake(postShake: (() -> Unit)? = null) {
        // The shake starts DURATION ms after the call.
        postDelayed({
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
        }, DURATION)

        // The callback runs 500 ms after the call. This timing is independent of how long the
        // shake animation actually lasts.
        postShake?.let {
            // Post shake method
            postDelayed({
                it()
            }, 500)
        }
    }

    /**
     * Animate the button being finished and optionally run the given method
     *
     * @param postFinish an optional method to run after the animation has finished
     */
    fun finish(postFinish: (() -> Unit)? = null) {
        // Setting this first means any animation frame still running keeps the spinner hidden.
        hasFinished = true
        // Clicks stay off until isProgressShowing is set again.
        isClickable = false
        mProgress?.alpha = 0f

        // The icon starts at scale 0 and grows to full size over DURATION, which gives the pop-in
        // effect.
        mImageView?.scaleX = 0f
        mImageView?.scaleY = 0f
        mImageView?.visibility = View.VISIBLE
        mImageView?.animate()
            ?.scaleX(1f)
            ?.scaleY(1f)
            ?.setDuration(DURATION)
            ?.setInterpolator(DecelerateInterpolator())
            ?.start()

        postFinish?.let {
            // The callback runs 800 ms after the call, well after the 300 ms icon animation has
            // finished.
            postDelayed({
                it()
            }, 800)
        }
    }

    private fun getValueOfPercentBetween(valueA: Float, valueB: Float, percent: Float): Float {
        // The argument order does not matter, because the result always runs from the smaller
        // value toward the larger. For (10, 4, 0.25) the result is (10 − 4) × 0.25 + 4 = 5.5.
        return (max(valueA, valueB) - min(valueA, valueB)) * percent + min(valueA, valueB)
    }

    private fun getValueOfPercentBetween(valueA: Int, valueB: Int, percent: Float): Float {
        return getValueOfPercentBetween(valueA.toFloat(), valueB.toFloat(), percent)
    }

    companion object {
        /**
         * One duration is shared by the morph animation, the icon pop-in and the shake delay, so
         * changing it shifts all three.
         */
        private const val DURATION: Long = 300
    }
}
