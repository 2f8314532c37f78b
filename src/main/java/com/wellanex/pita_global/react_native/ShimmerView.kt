/*
 * Draws a grey placeholder with a lighter band that sweeps from left to right, clipped to an
 * optional rounded rectangle. XML attributes can override the colours, corner radius, duration,
 * band width ratio and auto start, and onSizeChanged builds the gradient and clip path from the
 * view size. A repeating ValueAnimator writes animationProgress from 0 to 1 and invalidates, and
 * onDraw turns that progress into a horizontal offset for the band. Attaching starts the animation
 * when autoStart is set, and detaching stops it.
 */
package com.wellanex.pita_global.react_native

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.wellanex.pita_global.R

/**
 * 流光占位视图
 * 实现从左到右的流光反光效果
 */
class ShimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 画笔
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 渐变色
    private var shimmerGradient: LinearGradient? = null

    // 动画相关
    private var animator: ValueAnimator? = null
    /**
     * At 0 the band sits fully left of the view and at 1 fully right of it; onDraw converts this
     * to a pixel offset.
     */
    private var animationProgress = 0f

    // 裁剪路径
    private val clipPath = Path()
    private val rectF = RectF()

    // 配置参数
    private var baseColor = Color.parseColor("#E0E0E0")        // 底色 - 浅灰
    private var highlightColor = Color.parseColor("#F5F5F5")   // 高光色 - 更浅灰
    private var cornerRadius = 0f                              // 圆角半径
    private var animationDuration = 1500L                      // 动画时长 - 1.5秒
    private var highlightWidthRatio = 0.5f                    // 高光宽度比例 - 50%
    private var autoStart = true                               // 自动开始

    init {
        // 从XML属性获取配置（按R.styleable.ShimmerView中的下标读取）
        attrs?.let {
            // A TypedArray must be recycled after reading; attributes missing from the XML keep
            // the defaults above.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.ShimmerView)

            baseColor = typedArray.getColor(
                R.styleable.ShimmerView_shimmer_base_color,
                baseColor
            )

            highlightColor = typedArray.getColor(
                R.styleable.ShimmerView_shimmer_highlight_color,
                highlightColor
            )

            cornerRadius = typedArray.getDimension(
                R.styleable.ShimmerView_shimmer_corner_radius,
                cornerRadius
            )

            animationDuration = typedArray.getInt(
                R.styleable.ShimmerView_shimmer_duration,
                animationDuration.toInt()
            ).toLong()

            highlightWidthRatio = typedArray.getFloat(
                R.styleable.ShimmerView_shimmer_width_ratio,
                highlightWidthRatio
            )

            autoStart = typedArray.getBoolean(
                R.styleable.ShimmerView_shimmer_auto_start,
                autoStart
            )

            typedArray.recycle()
        }

        // 使用FILL模式
        paint.style = Paint.Style.FILL

        // 自动开始动画
        if (autoStart) {
            // Posted so the start runs from the view's message queue, not inside the constructor.
            // startShimmer cancels any animator already started by onAttachedToWindow, so two
            // animators never run together.
            post { startShimmer() }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient and the clip path are both sized in pixels, so both are rebuilt whenever
        // the view size changes; each update skips a zero size.
        updateShimmerGradient()
        updateClipPath()
    }
    
    /**
     * 更新裁剪路径
     */
    private fun updateClipPath() {
        if (width <= 0 || height <= 0) return
        
        clipPath.reset()
        rectF.set(0f, 0f, width.toFloat(), height.toFloat())
        
        if (cornerRadius > 0f) {
            clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW)
        } else {
            clipPath.addRect(rectF, Path.Direction.CW)
        }
    }

    /**
     * 设置流光渐变
     * 从左到右的高光效果
     */
    private fun updateShimmerGradient() {
        // The gradient spans only x 0 to highlightWidth in local coordinates. With width 200 and
        // ratio 0.5 the band is 100 px, pure highlight from 40 to 60 px, and CLAMP paints
        // baseColor beyond both ends, so the moving rectangle blends into the base fill.
        if (width <= 0 || height <= 0) return

        // 高光宽度是控件宽度的指定比例
        val highlightWidth = width * highlightWidthRatio

        // 从左到右的渐变
        shimmerGradient = LinearGradient(
            0f,                 // 起点X
            0f,                 // 起点Y
            highlightWidth,     // 终点X
            0f,                 // 终点Y
            intArrayOf(
                baseColor,      // 0%
                highlightColor, // 40%
                highlightColor, // 60%
                baseColor       // 100%
            ),
            floatArrayOf(
                0f,    // 0%
                0.4f,  // 40%
                0.6f,  // 60%
                1f     // 100%
            ),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()

        if (w <= 0 || h <= 0) return

        // 应用圆角裁剪
        canvas.save()
        // The outer save keeps this clip for both fills; the inner save and restore only undo the
        // translate.
        canvas.clipPath(clipPath)

        // 先绘制底色
        paint.shader = null
        // The shared paint may still carry the previous frame's gradient, so its shader is cleared
        // before the base fill.
        paint.color = baseColor
        canvas.drawRect(0f, 0f, w, h, paint)

        // 绘制流光（如果渐变已准备好）
        shimmerGradient?.let { gradient ->
            val highlightWidth = w * highlightWidthRatio

            // 关键：控制流光位置
            // animationProgress: 从0到1
            // 让流光从左侧进入，从右侧完全离开
            // 总移动距离 = 控件宽度 + 流光宽度
            val totalTravel = w + highlightWidth

            // 流光X坐标 = 动画进度 * 总移动距离 - 流光宽度
            val shimmerX = animationProgress * totalTravel - highlightWidth

            // 保存画布状态
            canvas.save()

            // 移动画布，让流光从正确位置开始
            canvas.translate(shimmerX, 0f)

            // 绘制流光矩形
            paint.shader = gradient
            // With width 200 and ratio 0.5, totalTravel is 300. Progress 0 gives shimmerX -100
            // (band off the left edge), 0.5 gives 50, and 1 gives 200 (band off the right edge).
            // The rectangle spans local -100 to 200, which covers the band plus clamped base
            // colour on each side; any area it misses already has the base fill.
            canvas.drawRect(-highlightWidth, 0f, highlightWidth * 2, h, paint)

            // 恢复画布状态
            canvas.restore()
        }
        
        // 恢复裁剪
        canvas.restore()
    }

    /**
     * 开始流光动画
     */
    fun startShimmer() {
        // Cancelling first keeps a single animator and restarts progress from 0.
        stopShimmer() // 先停止之前的动画

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationDuration
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART

            // Each frame stores the new progress and invalidates; INFINITE with RESTART jumps back
            // to 0 after every pass.
            addUpdateListener { animation ->
                animationProgress = animation.animatedValue as Float
                invalidate() // 触发重绘
            }

            start()
        }
    }

    /**
     * 停止流光动画
     */
    fun stopShimmer() {
        animator?.cancel()
        animator = null
        // Resetting to 0 parks the band off the left edge, so a stopped view shows only the base
        // colour.
        animationProgress = 0f
        invalidate()
    }

    /**
     * 设置底色
     */
    fun setBaseColor(color: Int) {
        baseColor = color
        // A LinearGradient keeps the colours it was built with, so it is rebuilt to pick up the
        // new colour.
        updateShimmerGradient()
        invalidate()
    }

    /**
     * 设置高光色
     */
    fun setHighlightColor(color: Int) {
        highlightColor = color
        updateShimmerGradient()
        invalidate()
    }

    /**
     * 设置圆角半径
     */
    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        updateClipPath()
        invalidate()
    }

    /**
     * 设置动画时长
     */
    fun setAnimationDuration(duration: Long) {
        animationDuration = duration
        // When the animation is not running, the new duration is only stored and used by the next
        // startShimmer.
        animator?.let {
            if (it.isRunning) {
                startShimmer() // 重新开始动画
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching nulls the animator, so this restarts the animation after a re-attach; the null
        // check leaves a running animation alone.
        if (autoStart && animator == null) {
            startShimmer()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the infinite animator so it no longer invalidates a view that has left the window.
        stopShimmer()
    }
}
