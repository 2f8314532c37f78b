/*
 * Hosts one React Native module, named by the "moduleName" intent extra, and covers the screen
 * with an overlay until that module's root view shows real content. onCreate builds the launch
 * options from the "args" extra. It then shows either a cached screenshot bitmap from ReactApp or
 * an inflated placeholder layout with frame animations, raised with elevation 1000. A main-thread
 * loop runs every 100 ms: it keeps the overlay on top, finds the root view, and counts consecutive
 * passes of a property check plus a pixel-sampling check. Three passes in a row, or the timeout
 * path, call completeRendering, which fades the overlay out, draws the root view into a bitmap and
 * saves it through ReactApp on a worker thread. The overlay fields, isRenderingComplete and
 * detectionHandler are shared by all these steps and reset in onDestroy.
 */
package com.wellanex.pita_global.react_native

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.alibaba.fastjson.JSONObject
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactActivityDelegate

import kotlin.math.min

@SuppressLint("MissingSuperCall")
class WellanexReactActivity : ReactActivity() {

    // 启动参数
    internal var moduleName: String = ""
    /**
     * Launch options handed to React Native through the delegate's getLaunchOptions; it is created
     * only once a module name is present, and it carries the raw "args" string only when that
     * string parsed as a JSON object.
     */
    internal var bundle: Bundle? = null
    /**
     * Filled from the "bundleFileName" key of args, falling back to "index.android.bundle" when
     * the key is absent or parsing throws; it keeps its empty initial value when no args extra was
     * given.
     */
    private var bundleFileName: String = ""

    // 背景截屏相关
    private var backgroundImageView: ImageView? = null
    /**
     * Inflated placeholder overlay, set only when no cached screenshot exists; onCreate sets at
     * most one of this and backgroundImageView, and ensureBackgroundOnTop prefers this one when
     * both are non-null.
     */
    private var backgroundPlaceholderView: View? = null
    /**
     * Set by completeRendering and read in three places: the detection loop uses it to stop,
     * completeRendering uses it to run only once, and the fade-in steps use it to choose between
     * animating and showing the overlay at once; onDestroy sets it back to false.
     */
    private var isRenderingComplete = false
    private val renderCompleteCallbacks = mutableListOf<() -> Unit>()
    /**
     * Last root view found by checkRenderingStatus; fallbackToBasicDetection and
     * captureAndSaveScreenshot reuse it before searching the hierarchy again, and onDestroy drops
     * the reference.
     */
    private var currentReactView: View? = null

    // 检测控制
    private var detectionHandler: Handler? = null
    // 渲染检测相关
    private var detectionStartTime = 0L
    /**
     * Number of consecutive content checks that passed; any failed check resets it to 0, so three
     * passes interrupted by one failure do not complete rendering.
     */
    private var contentVerificationCount = 0
    /**
     * With a 100 ms interval, three consecutive passes mean the first pass happens at some tick t
     * and completion at tick t + 200 ms at the earliest.
     */
    private val VERIFICATION_REQUIRED_COUNT = 3      // 需要连续通过的检测次数
    private val VERIFICATION_INTERVAL = 100L         // 每100ms检测一次
    /**
     * Measured from detectionStartTime. The first tick past 3000 ms hands over to
     * fallbackToBasicDetection, which may wait another 2000 ms, so the overlay can stay for about
     * five seconds when no content is detected.
     */
    private val MAX_DETECTION_TIME = 3000L           // 最多可检测3秒
    /**
     * Starts at 0 so the first content check is never throttled; after that a check only runs when
     * at least VERIFICATION_INTERVAL has passed since the previous one.
     */
    private var lastVerificationTime = 0L
    
    // 防止背景图层频繁移动
    private var lastMoveTime = 0L

    /**
     * Order matters here. The launch-options bundle must exist before super.onCreate, because the
     * delegate reads getLaunchOptions when it starts the module there. setupScreenshotBackground
     * only posts delayed work, so the overlay is attached after super.onCreate has installed the
     * content view. Monitoring starts last, once the content view can be searched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 设置全屏标志位，内容延伸到状态栏下方
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
        // A transparent status bar lets whatever is drawn under it, the overlay or the module,
        // show through.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        moduleName = intent.getStringExtra("moduleName") ?: ""
        val args = intent.getStringExtra("args")

        // Without a module name the activity finishes at once; bundle stays null, and neither the
        // overlay nor the detection loop is set up.
        if (moduleName.isEmpty()) {
            Log.e("WellanexReactActivity", "Module name is empty, cannot start React Native activity")
            finish()
            // The platform requires super.onCreate; with no module name no module is started.
            super.onCreate(savedInstanceState)
            return
        }
        // Created even without args, so in that case React Native gets an empty launch-options
        // bundle rather than null.
        bundle = Bundle()
        // args参数传递：将args字符串添加到bundle中，React Native组件可以通过AppRegistry的initialProps获取
        if (args != null) {
            try {
                // A parse that yields something other than a JSON object, such as an array, throws
                // ClassCastException here and lands in the catch, so "args" is then left out of
                // the bundle.
                val jsonObject: JSONObject = JSONObject.parse(args) as JSONObject
                bundleFileName = jsonObject.getString("bundleFileName") ?: "index.android.bundle"
                // 将args字符串传递给React Native组件
                bundle!!.putString("args", args)
            } catch (e: Exception) {
                // Malformed args only cost the initial props; the module name is unaffected and
                // the default bundle file name is recorded.
                Log.e("WellanexReactActivity", "Failed to parse args: $args", e)
                bundleFileName = "index.android.bundle"
            }
        }
        // 设置背景截屏
        setupScreenshotBackground()

        super.onCreate(savedInstanceState)
        // 监控React Native渲染完成
        monitorRenderingComplete()
    }

    /**
     * 设置背景截屏
     */
    private fun setupScreenshotBackground() {
        // Looks up a cached screenshot by moduleName and the raw args string, the same pair that
        // captureAndSaveScreenshot later passes to saveScreenshot; a null result selects the
        // animated placeholder instead.
        try {
            val args = intent.getStringExtra("args")
            // If the application is not a ReactApp, the cast throws, the catch logs it, and the
            // activity runs with no overlay at all.
            val application = application as ReactApp
            val screenshot = application.getScreenshot(moduleName, args)

            if (screenshot != null) {
                Log.d("WellanexReactActivity", "Found cached screenshot for: $moduleName")
                setupImageBackground(screenshot, null, "cached screenshot")
            } else {
                Log.d("WellanexReactActivity", "No cached screenshot found for: $moduleName, using animated placeholder layout")
                setupPlaceholderLayoutBackground()
            }

        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error setting up screenshot background", e)
        }
    }

    /**
     * 使用预定义布局文件设置背景动画
     */
    private fun setupPlaceholderLayoutBackground() {
        // Builds the placeholder overlay; the view is created invisible here and is only attached
        // and faded in by the posted steps that follow.
        try {
            // 获取屏幕信息用于调试和验证
            val metrics = resources.displayMetrics
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels
            // The integer minimum is divided by density; for example, 1080 x 2400 pixels at
            // density 2.625 gives 1080 / 2.625 ≈ 411.4 dp, which is below 600 and is logged as the
            // plain layout folder.
            val smallestWidthDp = min(screenWidth, screenHeight) / metrics.density
            
            Log.d("WellanexReactActivity", "Setting up animated placeholder layout")
            Log.d("WellanexReactActivity", "Screen size: ${screenWidth}x${screenHeight}, smallestWidth: ${smallestWidthDp}dp")
            
            // 从预定义布局文件创建视图
            val inflater = LayoutInflater.from(this)
            // 按名称查找布局资源
            val layoutId = resources.getIdentifier("activity_panel_placeholder", "layout", packageName)
            // getIdentifier returns 0 when no layout of that name exists in this package; the
            // method then returns with backgroundPlaceholderView still null, and no overlay
            // appears.
            if (layoutId == 0) {
                Log.e("WellanexReactActivity", "Layout resource 'activity_panel_placeholder' not found")
                return
            }
            
            // 验证将要使用的布局版本
            if (smallestWidthDp >= 600f) {
                Log.d("WellanexReactActivity", "Expected layout qualifier: layout-sw600dp")
            } else {
                Log.d("WellanexReactActivity", "Expected layout qualifier: layout")
            }
            
            // Inflated without a parent, so the root's own layout params are not applied;
            // addPlaceholderToLayout supplies MATCH_PARENT params when it attaches the view.
            backgroundPlaceholderView = inflater.inflate(layoutId, null)
            
            // 初始透明，等待渲染完成
            backgroundPlaceholderView?.alpha = 0f
            
            // 延迟检查和添加到layout
            addPlaceholderToLayoutWhenReady()
            
        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error setting up placeholder layout background", e)
        }
    }
    
    /**
     * 延迟添加占位符布局
     */
    private fun addPlaceholderToLayoutWhenReady() {
        // Waits 50 ms for the content view to receive React Native's child. The Elvis operator
        // binds tighter than ">", so a missing content view counts as 0 children. Either branch
        // ends in addPlaceholderToLayout, the second one 100 ms later and without checking again.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val contentView = findViewById<ViewGroup>(android.R.id.content)
                if (contentView?.childCount ?: 0 > 0) {
                    addPlaceholderToLayout()
                } else {
                    // 如果还没准备好，再延迟一点
                    Handler(Looper.getMainLooper()).postDelayed({
                        addPlaceholderToLayout()
                    }, 100)
                }
            } catch (e: Exception) {
                Log.e("WellanexReactActivity", "Error in delayed placeholder setup", e)
            }
        }, 50)
    }
    
    /**
     * 添加占位符到布局中并开始动画
     */
    private fun addPlaceholderToLayout() {
        // The view is first removed from any current parent, because addView throws when a view
        // already has one; the first detection tick in ensureBackgroundOnTop may already have
        // attached it before this runs.
        Handler(Looper.getMainLooper()).post {
            try {
                val contentView = findViewById<ViewGroup>(android.R.id.content)
                backgroundPlaceholderView?.let { placeholderView ->
                    if (contentView != null) {
                        // 检查是否已添加，避免重复添加
                        if (placeholderView.parent != null) {
                            (placeholderView.parent as ViewGroup).removeView(placeholderView)
                        }
                        
                        // 铺满内容区域添加
                        contentView.addView(placeholderView, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        ))
                        
                        // 使用更高的elevation值，确保在最上层
                        placeholderView.elevation = 1000f
                        // Elevation 1000 makes it draw above siblings with lower elevation, and
                        // bringToFront also moves it to the last child index, which is the
                        // position ensureBackgroundOnTop checks.
                        placeholderView.bringToFront()
                        placeholderView.parent?.requestLayout()
                        
                        // 启用硬件加速
                        placeholderView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        
                        Log.d("WellanexReactActivity", "Placeholder layout added to view hierarchy with hardware acceleration")
                        
                        // 启动帧动画
                        placeholderView.post {
                            // Frame animations start in a post on the attached view, and the fade
                            // then takes alpha from 0 to 1 over 200 ms; if rendering has already
                            // completed, alpha is set to 1 without animating.
                            startAllAnimations(backgroundPlaceholderView!!)
                            
                            // 然后进行淡入动画
                            if (!isRenderingComplete) {
                                backgroundPlaceholderView!!.animate()
                                    .alpha(1f)
                                    .setDuration(200)
                                    .withStartAction {
                                        Log.d("WellanexReactActivity", "Placeholder fade-in started")
                                    }
                                    .withEndAction {
                                        Log.d("WellanexReactActivity", "Placeholder fade-in completed, animations running")
                                    }
                                    .start()
                            } else {
                                // 如果已经渲染完成，直接显示
                                backgroundPlaceholderView!!.alpha = 1f
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("WellanexReactActivity", "Error adding placeholder to layout", e)
            }
        }
    }
    
    /**
     * 递归启动所有AnimationDrawable动画
     */
    private fun startAllAnimations(view: View) {
        // Walks the tree depth-first and starts every AnimationDrawable found as a view
        // background; drawables set as ImageView sources are not looked at. An exception inside
        // one child's call is caught there, so its siblings are still visited.
        try {
            // 检查当前view的背景是否是AnimationDrawable
            val background = view.background
            if (background is AnimationDrawable) {
                background.start()
                Log.d("WellanexReactActivity", "Started animation for view: ${view.javaClass.simpleName}")
            }
            
            // 如果是ViewGroup，递归检查所有子view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    startAllAnimations(view.getChildAt(i))
                }
            }
        } catch (e: Exception) {
            Log.w("WellanexReactActivity", "Error starting animations", e)
        }
    }
    
    /**
     * 从预定义布局文件创建bitmap
     */
    private fun createBitmapFromLayout(): Bitmap? {
        return try {
            // 获取当前屏幕尺寸和smallestWidthDp用于调试
            val metrics = resources.displayMetrics
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels
            val smallestWidthDp = min(screenWidth, screenHeight) / metrics.density
            
            Log.d("WellanexReactActivity", "Creating bitmap from placeholder layout")
            Log.d("WellanexReactActivity", "Screen size: ${screenWidth}x${screenHeight}, smallestWidth: ${smallestWidthDp}dp")
            
            // 创建临时view来测量和渲染
            val inflater = LayoutInflater.from(this)
            val layoutId = resources.getIdentifier("activity_panel_placeholder", "layout", packageName)
            if (layoutId == 0) {
                Log.e("WellanexReactActivity", "Layout resource 'activity_panel_placeholder' not found")
                return null
            }
            
            // 验证将要使用的布局版本
            if (smallestWidthDp >= 600f) {
                Log.d("WellanexReactActivity", "Expected layout qualifier: layout-sw600dp")
            } else {
                Log.d("WellanexReactActivity", "Expected layout qualifier: layout")
            }
            
            val tempView = inflater.inflate(layoutId, null)
            
            // 测量和布局
            tempView.measure(
                View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY)
            )
            tempView.layout(0, 0, screenWidth, screenHeight)
            
            // 创建bitmap
            val bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            tempView.draw(canvas)
            
            Log.d("WellanexReactActivity", "Successfully created bitmap from placeholder layout")
            bitmap
        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error creating bitmap from layout", e)
            null
        }
    }

    /**
     * 设置背景图片
     */
    private fun setupImageBackground(bitmap: Bitmap?, drawable: Drawable?, sourceType: String) {
        // 添加调试日志
        val isBitmapNull = bitmap == null
        val isDrawableNull = drawable == null
        android.util.Log.d("WellanexReactActivity", "setupImageBackground called with sourceType: $sourceType, bitmap: ${!isBitmapNull}, drawable: ${!isDrawableNull}")
        
        try {
            // The overlay fills its parent and starts fully transparent. CENTER_CROP scales by the
            // larger of the width and height ratios, so a 1080 x 2400 screenshot on a 1080 x 2340
            // view keeps scale 1 and crops 30 pixels from the top and bottom.
            val imageView = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                alpha = 0f // 初始透明度0
            }

            when {
                // A null bitmap returns before backgroundImageView is assigned, so no image
                // overlay is attached, while detection still runs.
                bitmap != null -> {
                    imageView.setImageBitmap(bitmap)
                    android.util.Log.d("WellanexReactActivity", "Bitmap set successfully")
                }
                else -> {
                    android.util.Log.w("WellanexReactActivity", "Bitmap is null")
                    return
                }
            }
            
            // Layout完成监听
            imageView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                android.util.Log.d("WellanexReactActivity", "Background layout changed, alpha: ${(v as ImageView).alpha}, visibility: ${v.visibility}")
            }
            
            // 监听View与Window的关联状态
            imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    android.util.Log.d("WellanexReactActivity", "Background attached to window")
                }
                override fun onViewDetachedFromWindow(v: View) {
                    android.util.Log.d("WellanexReactActivity", "Background detached from window")
                }
            })

            // 淡入显示背景
            imageView.post {
                // View.post on a view that is not yet attached is held until attachment, so this
                // normally runs after addBackgroundToLayout or ensureBackgroundOnTop has added the
                // view; the 200 ms fade is skipped when rendering already finished.
                if (imageView.parent != null && !isRenderingComplete) {
                    imageView.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .withStartAction { 
                            android.util.Log.d("WellanexReactActivity", "Background fade-in started") 
                        }
                        .withEndAction {
                            android.util.Log.d("WellanexReactActivity", "Background fade-in completed")
                        }
                        .start()
                } else {
                    // 未添加到父布局或已渲染完成时，直接设alpha=1
                    imageView.alpha = 1f
                    android.util.Log.d("WellanexReactActivity", "Background set visible immediately, isRenderingComplete: $isRenderingComplete, parent: ${imageView.parent != null}")
                }
            }

            // Assigned before the view is attached, so ensureBackgroundOnTop can attach it on the
            // first detection tick, earlier than the 50 ms delayed add.
            backgroundImageView = imageView

            // 添加到布局中
            addBackgroundToLayoutWhenReady(sourceType)

        } catch (e: Exception) {
            android.util.Log.e("WellanexReactActivity", "Error setting up image background", e)
        }
    }


    /**
     * 延迟添加背景到布局，确保contentView准备就绪
     */
    private fun addBackgroundToLayoutWhenReady(sourceType: String) {
        // 延迟50ms后检查contentView
        Handler(Looper.getMainLooper()).postDelayed({
            // Same 50 ms then 100 ms schedule as the placeholder: a missing content view counts as
            // 0 children, and the second attempt is made without checking the content view again.
            try {
                val contentView = findViewById<ViewGroup>(android.R.id.content)
                if (contentView?.childCount ?: 0 > 0) {
                    // contentView已准备就绪，立即添加背景图片
                    addBackgroundToLayout(sourceType)
                } else {
                    // 如果还没准备好，稍微延迟
                    Handler(Looper.getMainLooper()).postDelayed({
                        addBackgroundToLayout(sourceType)
                    }, 100)
                }
            } catch (e: Exception) {
                android.util.Log.e("WellanexReactActivity", "Error in delayed background setup", e)
            }
        }, 50)
    }

    /**
     * 添加背景图片到布局（隐藏状态）
     */
    private fun addBackgroundToLayout(sourceType: String) {
        // Removes the view from any existing parent before re-adding it, since addView rejects a
        // view that already has one; this happens when ensureBackgroundOnTop attached it first. No
        // layout params are passed, so the MATCH_PARENT params set on the ImageView in
        // setupImageBackground are used.
        Handler(Looper.getMainLooper()).post {
            try {
                val contentView = findViewById<ViewGroup>(android.R.id.content)
                if (contentView != null && backgroundImageView != null) {
                    // 检查是否已经添加过，避免重复添加
                    if (backgroundImageView!!.parent != null) {
                        val parent = backgroundImageView!!.parent as ViewGroup
                        parent.removeView(backgroundImageView)
                        android.util.Log.d("WellanexReactActivity", "Removed existing background from parent")
                    }
                    
                    // 简单添加，不动其他子view
                    contentView.addView(backgroundImageView)
                    // 用elevation保证在最上层
                    backgroundImageView!!.elevation = 1000f
                    // bringToFront moves the view to the last child index, the position
                    // ensureBackgroundOnTop treats as on top.
                    backgroundImageView!!.bringToFront()
                    backgroundImageView!!.getParent()?.requestLayout()
                    android.util.Log.d("WellanexReactActivity", "Background ($sourceType) added with enhanced layer management, childCount: ${contentView.childCount}")
                } else {
                    android.util.Log.w("WellanexReactActivity", "Cannot add background: contentView=${contentView != null}, backgroundImageView=${backgroundImageView != null}")
                }
            } catch (e: Exception) {
                android.util.Log.e("WellanexReactActivity", "Error adding background to layout", e)
            }
        }
    }

    // 使用moduleName与启动参数创建React Native委托
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        object : DefaultReactActivityDelegate(this, "", true) {
            // The empty component name given to the constructor is superseded by
            // getMainComponentName, and the true argument enables the Fabric renderer.
            override fun getLaunchOptions(): Bundle? = bundle

            // An empty moduleName is reported as null rather than as an empty string.
            override fun getMainComponentName(): String? = moduleName.ifEmpty { null }

            // Both hosts come from the application, so the cast throws ClassCastException if the
            // application is not a ReactApp.
            override fun getReactNativeHost(): ReactNativeHost {
                return (this@WellanexReactActivity.application as ReactApp).reactNativeHost
            }

            override fun getReactHost(): ReactHost? {
                return (this@WellanexReactActivity.application as ReactApp).reactHost
            }
        }

    /**
     * 监控React Native视图渲染完成
     */
    private fun monitorRenderingComplete() {
        // The start time anchors the 3000 ms timeout. The first tick runs synchronously here,
        // right after super.onCreate, when the root view may not exist yet.
        detectionStartTime = System.currentTimeMillis()
        detectionHandler = Handler(Looper.getMainLooper())
        Log.d("WellanexReactActivity", "Starting continuous rendering detection for: $moduleName")
        startContinuousDetection()
    }

    /**
     * 开始连续检测
     */
    private fun startContinuousDetection() {
        // Ends the loop. completeRendering clears pending callbacks, but the tick that called it
        // still posts one more, and that call returns here.
        if (isRenderingComplete) {
            Log.d("WellanexReactActivity", "Rendering already completed, stopping detection")
            return
        }

        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - detectionStartTime
        
        // 检查总超时时间
        if (elapsedTime > MAX_DETECTION_TIME) {
            // The timeout is checked before the overlay or content, so the tick past 3000 ms does
            // no content check and ends the loop without rescheduling.
            Log.w("WellanexReactActivity", "Detection timeout after ${MAX_DETECTION_TIME}ms for: $moduleName")
            fallbackToBasicDetection()
            return
        }
        
        // Re-raises the overlay on every tick in case other views were added above it; errors are
        // logged, and the loop still reschedules.
        try {
            // 在每次检测前确保背景在顶层
            ensureBackgroundOnTop()
            
            // 执行检测
            checkRenderingStatus()
        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error in continuous detection", e)
        }
        
        // 继续下一次检测
        detectionHandler?.postDelayed({
            startContinuousDetection()
        }, VERIFICATION_INTERVAL)
    }

    /**
     * 检查渲染状态
     */
    private fun checkRenderingStatus() {
        // A check needs a root view with non-zero size; until then the tick only logs. Each view
        // found replaces currentReactView.
        try {
            val reactView = findReactRootView()
            if (reactView != null) {
                currentReactView = reactView
                if (reactView.width > 0 && reactView.height > 0) {
                    Log.d("WellanexReactActivity", "ReactView found with size: ${reactView.width}x${reactView.height}")
                    
                    // 检查验证时间间隔
                    val currentTime = System.currentTimeMillis()
                    // Throttle on top of the tick interval: ticks are posted 100 ms apart, so this
                    // normally passes, but it blocks a content check if two ticks arrive closer
                    // together.
                    if (currentTime - lastVerificationTime >= VERIFICATION_INTERVAL) {
                        lastVerificationTime = currentTime
                        
                        val hasContent = hasActualContent(reactView)
                        Log.d("WellanexReactActivity", "Content check result: $hasContent for $moduleName")
                        
                        if (hasContent) {
                            // Example: the results pass, pass, fail, pass, pass, pass give counts
                            // 1, 2, 0, 1, 2, 3, so completion comes on the sixth check.
                            contentVerificationCount++
                            Log.d("WellanexReactActivity", "✓ Content verification passed: $contentVerificationCount/$VERIFICATION_REQUIRED_COUNT for $moduleName")
                            
                            // 如果连续 VERIFICATION_REQUIRED_COUNT 次都有内容，认为渲染完成
                            if (contentVerificationCount >= VERIFICATION_REQUIRED_COUNT) {
                                completeRendering()
                            }
                        } else {
                            if (contentVerificationCount > 0) {
                                Log.d("WellanexReactActivity", "✗ Content verification failed, resetting count from $contentVerificationCount to 0")
                            }
                            contentVerificationCount = 0 // 重置计数器
                        }
                    }
                } else {
                    Log.d("WellanexReactActivity", "ReactView found but size not ready: ${reactView.width}x${reactView.height}")
                }
            } else {
                Log.d("WellanexReactActivity", "ReactView not found yet for: $moduleName")
            }
        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error checking rendering status", e)
        }
    }

    /**
     * 完成渲染处理
     */
    private fun completeRendering() {
        // Guards against a second completion from the forced timeout or a late tick.
        if (isRenderingComplete) return
        
        isRenderingComplete = true
        Log.d("WellanexReactActivity", "🎉 React Native rendering completed after $contentVerificationCount verifications for: $moduleName")
        
        // Drops pending detection ticks and the forced completion scheduled by
        // fallbackToBasicDetection.
        detectionHandler?.removeCallbacksAndMessages(null)
        
        renderCompleteCallbacks.forEach { it() }
        renderCompleteCallbacks.clear()
        
        onRenderingComplete()
    }

    /**
     * 基础检测方式作为后备方案
     */
    private fun fallbackToBasicDetection() {
        // Runs once, on the first tick past 3000 ms, and applies only the property check, not the
        // pixel check; if that check fails or no sized view exists, completion is forced 2000 ms
        // later.
        Log.w("WellanexReactActivity", "Using fallback detection mechanism for: $moduleName")
        
        val reactView = currentReactView ?: findReactRootView()
        if (reactView != null && reactView.width > 0 && reactView.height > 0) {
            if (basicContentCheck(reactView)) {
                Log.d("WellanexReactActivity", "Fallback basic content check: true")
                completeRendering()
                return
            } else {
                Log.d("WellanexReactActivity", "Fallback basic content check: false")
            }
        }
        
        // 如果基础检测也失败，等待最终超时 (on detectionHandler, which onDestroy clears)
        detectionHandler?.postDelayed({
            if (!isRenderingComplete) {
                Log.w("WellanexReactActivity", "Force completing rendering detection for: $moduleName")
                completeRendering()
            }
        }, 2000)
    }

    /**
     * 查找React Native根视图
     */
    private fun findReactRootView(): View? {
        // A missing content view makes the !! throw; that error, like any other error in the
        // search, is caught and reported as null.
        return try {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            findReactRootViewRecursive(rootView!!)
        } catch (e: Exception) {
            Log.w("WellanexReactActivity", "Error finding ReactRootView", e)
            null
        }
    }
    
    /**
     * 递归查找React Native根视图
     */
    private fun findReactRootViewRecursive(viewGroup: ViewGroup): View? {
        // Returns the first view, in depth-first child order, whose class name contains "React" or
        // "Fabric"; a match is returned without looking inside it, and null means no such view
        // exists under the content view.
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child.javaClass.name.contains("React")) {
                return child
            }
            // 更宽松的RN视图识别
            if (child.javaClass.name.contains("Fabric")) {
                return child
            }
            if (child is ViewGroup) {
                val reactView = findReactRootViewRecursive(child)
                if (reactView != null) {
                    return reactView
                }
            }
        }
        return null
    }

    /**
     * 检查视图是否有实际内容
     */
    private fun hasActualContent(view: View): Boolean {
        // The cheap checks go first, so a bitmap is only drawn for a view that already passed
        // basicContentCheck; if anything here throws, the result falls back to basicContentCheck
        // alone.
        return try {
            if (view.width > 0 && view.height > 0) {
                Log.d("WellanexReactActivity", "Checking content for view: ${view.javaClass.simpleName} (${view.width}x${view.height})")
                
                val basicResult = basicContentCheck(view)
                Log.d("WellanexReactActivity", "Basic content check result: $basicResult")
                if (!basicResult) {
                    Log.d("WellanexReactActivity", "Failed basic content check, skipping pixel analysis")
                    return false
                }
                
                val result = checkPixelContent(view)
                Log.d("WellanexReactActivity", "Pixel content check result: $result")
                result
            } else {
                Log.d("WellanexReactActivity", "View has no size: ${view.width}x${view.height}")
                false
            }
        } catch (e: Exception) {
            Log.w("WellanexReactActivity", "Error checking view content", e)
            basicContentCheck(view)
        }
    }
    
    /**
     * 基础内容检查
     */
    private fun basicContentCheck(view: View): Boolean {
        // Fails for a view that is not VISIBLE, has alpha at or below 0.1, or is 10 pixels or less
        // in either dimension. After that, a ViewGroup passes with any child or a background, and
        // any other view passes with a background or alpha above 0.5. Example: a 1080 x 2200
        // ViewGroup with one child and alpha 1 passes.
        return try {
            // 检查视图的基本属性
            if (view.visibility != View.VISIBLE || view.alpha <= 0.1f) {
                Log.d("WellanexReactActivity", "View not visible or too transparent: visibility=${view.visibility}, alpha=${view.alpha}")
                return false
            }
            
            // 检查视图是否有实际尺寸
            if (view.width <= 10 || view.height <= 10) {
                Log.d("WellanexReactActivity", "View too small: ${view.width}x${view.height}")
                return false
            }
            
            // 检查是否有子视图
            if (view is ViewGroup) {
                val hasChildren = view.childCount > 0
                val hasBackground = view.background != null
                val result = hasChildren || hasBackground
                Log.d("WellanexReactActivity", "ViewGroup check: childCount=${view.childCount}, hasBackground=$hasBackground, result=$result")
                result
            } else {
                // 对于非ViewGroup，检查背景或其他属性
                val hasBackground = view.background != null
                val isVisible = view.alpha > 0.5f && view.visibility == View.VISIBLE
                val result = hasBackground || isVisible
                Log.d("WellanexReactActivity", "View check: hasBackground=$hasBackground, isVisible=$isVisible, result=$result")
                result
            }
        } catch (e: Exception) {
            Log.w("WellanexReactActivity", "Error in basic content check", e)
            // An exception counts as content, so errors here cannot hold back completion.
            true // 出错时假设有内容，避免误判
        }
    }
    
    /**
     * 像素级内容检查
     */
    private fun checkPixelContent(view: View): Boolean {
        // The bitmap is recycled once it has been analysed; a missing bitmap counts as no content.
        return try {
            val bitmap = createViewBitmap(view) ?: return false
            val result = analyzePixelContent(bitmap)
            bitmap.recycle()
            result
        } catch (e: Exception) {
            Log.w("WellanexReactActivity", "Error in pixel content check", e)
            false
        }
    }
    
    /**
     * 创建视图的bitmap
     */
    private fun createViewBitmap(view: View): Bitmap? {
        // Draws the whole view at full size into an ARGB_8888 bitmap at 4 bytes per pixel, so a
        // 1080 x 2340 view needs about 10.1 MB; a zero-sized view yields null.
        return try {
            if (view.width > 0 && view.height > 0) {
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(bitmap)
                view.draw(canvas)
                bitmap
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w("WellanexReactActivity", "Error creating view bitmap", e)
            null
        }
    }
    
    /**
     * 像素分析配置
     */
    private data class PixelAnalysisConfig(
        val centerRatio: Float = 0.6f,
        val samplingDensityDivisor: Int = 20,
        val alphaThreshold: Int = 50,
        val whiteThreshold: Int = 240,
        val checkColorVariations: Boolean = true,
        val avoidEdges: Boolean = false,
        val edgeAvoidanceRatio: Float = 0.4f
    )
    
    /**
     * 像素分析结果
     */
    private data class PixelAnalysisResult(
        val totalPixels: Int,
        val nonWhitePixels: Int,
        val nonTransparentPixels: Int,
        val colorVariations: Int,
        val nonWhiteRatio: Float,
        val nonTransparentRatio: Float,
        val centerAreaInfo: String
    )

    /**
     * 中间区域像素分析
     */
    private fun analyzeCenterPixelContent(bitmap: Bitmap, config: PixelAnalysisConfig): PixelAnalysisResult? {
        /**
         * Samples a centred rectangle on a square grid and counts non-transparent samples,
         * non-white samples and distinct colour buckets. Example with avoidEdges on and ratio 0.4
         * on 1080 x 2340: the margins are 324 and 702, so the area runs from 324 to 756
         * horizontally and from 702 to 1638 vertically, i.e. 432 x 936. The step is max(1, 432 /
         * 20) = 21, giving 21 columns x 45 rows = 945 samples.
         */
        return try {
            val width = bitmap.width
            val height = bitmap.height
            if (width <= 0 || height <= 0) return null

            // 根据配置决定是否避开边缘
            val centerRatio = if (config.avoidEdges) {
                // 避开边缘时，使用更小的中心区域
                config.edgeAvoidanceRatio
            } else {
                config.centerRatio
            }

            // 计算中间区域边界
            val marginX = (width * (1 - centerRatio) / 2).toInt()
            val marginY = (height * (1 - centerRatio) / 2).toInt()
            val startX = marginX
            val startY = marginY
            val endX = width - marginX
            val endY = height - marginY
            
            val centerWidth = endX - startX
            val centerHeight = endY - startY
            
            val analysisType = if (config.avoidEdges) "Pure center area" else "Center area"
            val centerInfo = """
                $analysisType analysis:
                - Total size: ${width}x${height}
                - Detection area: ${centerWidth}x${centerHeight} (${startX},${startY} to ${endX},${endY})
                - Analysis ratio: ${String.format("%.1f", centerRatio * 100)}%
                - Edge avoidance: ${config.avoidEdges}
            """.trimIndent()

            // 计算采样间距
            val sampleStepX = maxOf(1, minOf(centerWidth, centerHeight) / config.samplingDensityDivisor)
            val sampleStepY = sampleStepX

            // 分析参数
            var totalPixels = 0
            var nonWhitePixels = 0
            var nonTransparentPixels = 0
            val colorSet = mutableSetOf<Int>()

            // 遍历中间区域
            for (x in startX until endX step sampleStepX) {
                for (y in startY until endY step sampleStepY) {
                    if (x < width && y < height) {
                        totalPixels++

                        val pixel = bitmap.getPixel(x, y)

                        // Alpha检查
                        val alpha = Color.alpha(pixel)
                        // Alpha runs from 0 to 255, so a sample counts as non-transparent above
                        // 50.
                        if (alpha > config.alphaThreshold) {
                            nonTransparentPixels++
                        }

                        // 颜色检查
                        val red = Color.red(pixel)
                        val green = Color.green(pixel)
                        val blue = Color.blue(pixel)

                        // A sample is white only when all three channels exceed 240. A fully
                        // transparent black pixel has channels of 0 and so counts as non-white;
                        // only the separate alpha count tells it apart from drawn content.
                        val isWhite = red > config.whiteThreshold &&
                            green > config.whiteThreshold &&
                            blue > config.whiteThreshold

                        if (!isWhite) {
                            nonWhitePixels++
                        }

                        // 颜色变化检查
                        if (config.checkColorVariations) {
                            // Each channel is cut to 8 levels by dividing by 32, and the levels
                            // are packed into separate ranges, giving up to 512 keys. For example,
                            // (255, 128, 0) becomes levels (7, 4, 0) and key 7*4096 + 4*64 + 0 =
                            // 28928.
                            val colorKey = (red / 32) * 4096 + (green / 32) * 64 + (blue / 32)
                            colorSet.add(colorKey)
                        }
                    }
                }
            }

            // Zero samples give ratios of 0, which fail the content test instead of dividing by
            // zero.
            val nonWhiteRatio = if (totalPixels > 0) nonWhitePixels.toFloat() / totalPixels else 0f
            val nonTransparentRatio = if (totalPixels > 0) nonTransparentPixels.toFloat() / totalPixels else 0f
            
            PixelAnalysisResult(
                totalPixels = totalPixels,
                nonWhitePixels = nonWhitePixels,
                nonTransparentPixels = nonTransparentPixels,
                colorVariations = colorSet.size,
                nonWhiteRatio = nonWhiteRatio,
                nonTransparentRatio = nonTransparentRatio,
                centerAreaInfo = centerInfo
            )

        } catch (e: Exception) {
            android.util.Log.w("WellanexReactActivity", "Error in center area pixel analysis", e)
            null
        }
    }

    /**
     * 像素内容分析
     */
    private fun analyzePixelContent(bitmap: Bitmap): Boolean {
        // Content requires all three conditions: more than 8% non-white, more than 15%
        // non-transparent, and more than 8 colour buckets. With the 945 samples of a 1080 x 2340
        // view, that means at least 76 non-white samples, at least 142 non-transparent samples and
        // at least 9 buckets. A failed analysis counts as no content.
        return try {
            // RN内容检测专用配置 - 中间区域检测
            val rnConfig = PixelAnalysisConfig(
                samplingDensityDivisor = 20,
                alphaThreshold = 50,
                whiteThreshold = 240,
                checkColorVariations = true,
                avoidEdges = true,
                edgeAvoidanceRatio = 0.4f   // 中间40%区域为主要分析对象
            )

            // 中间区域分析 - 这是主要的分析方法
            val centerResult = analyzeCenterPixelContent(bitmap, rnConfig) ?: return false
            android.util.Log.d("WellanexReactActivity", centerResult.centerAreaInfo)
            android.util.Log.d("WellanexReactActivity", """
                Center area pixel analysis:
                - Total sampled pixels: ${centerResult.totalPixels}
                - Non-white pixels: ${centerResult.nonWhitePixels} (${String.format("%.2f%%", centerResult.nonWhiteRatio * 100)})
                - Non-transparent pixels: ${centerResult.nonTransparentPixels} (${String.format("%.2f%%", centerResult.nonTransparentRatio * 100)})
                - Color variations: ${centerResult.colorVariations}
            """.trimIndent())
            
            // 内容判断 - 基于中间区域结果
            val hasContent = centerResult.nonWhiteRatio > 0.08f &&
                             centerResult.nonTransparentRatio > 0.15f &&
                             centerResult.colorVariations > 8
            
            android.util.Log.d("WellanexReactActivity", "Center area content decision: hasContent=$hasContent (nonWhiteRatio=${String.format("%.3f", centerResult.nonWhiteRatio)}, nonTransparentRatio=${String.format("%.3f", centerResult.nonTransparentRatio)}, colorVariations=${centerResult.colorVariations})")
            hasContent

        } catch (e: Exception) {
            android.util.Log.w("WellanexReactActivity", "Error analyzing center area pixel content", e)
            false
        }
    }

    /**
     * 当视图渲染完成时调用
     */
    private fun onRenderingComplete() {
        // Timeline after completion: the overlay is raised once more, its 200 ms fade-out starts
        // 100 ms later, and the root view is captured 300 ms after that. The capture therefore
        // begins about 400 ms after completion, after the fade has ended.
        Log.i("WellanexReactActivity", "React Native view rendering completed!")
        
        // 确保背景在顶层
        ensureBackgroundOnTop()
        
        // 渐隐移除背景截屏，之后截取当前屏幕并保存
        Handler(Looper.getMainLooper()).postDelayed({
            removeScreenshotBackground()

            Handler(Looper.getMainLooper()).postDelayed({
                captureAndSaveScreenshot()
            }, 300)
        }, 100)
    }
    
    /**
     * 确保背景（动画placeholder或ImageView）始终在最顶层
     */
    private fun ensureBackgroundOnTop() {
        try {
            // The placeholder takes precedence when both fields are set; after
            // removeScreenshotBackground both are null, and the method only logs.
            val backgroundView = backgroundPlaceholderView ?: backgroundImageView
            if (backgroundView != null) {
                val contentView = findViewById<ViewGroup>(android.R.id.content)
                if (contentView != null) {
                    // indexOfChild returns -1 when the view is not a direct child of the content
                    // view, which is read here as detached.
                    val currentIndex = contentView.indexOfChild(backgroundView)
                    val lastIndex = contentView.childCount - 1
                    val isAttached = currentIndex >= 0
                    val viewType = if (backgroundView == backgroundPlaceholderView) "PlaceholderView" else "ImageView"

                    Log.d("WellanexReactActivity", "ensureBackgroundOnTop ($viewType): currentIndex=$currentIndex, lastIndex=$lastIndex, isAttached=$isAttached")
                    
                    // Re-attaching without params uses the view's own layout params, or the
                    // parent's defaults when it has none.
                    if (!isAttached) {
                        // 如果被移除，重新添加
                        contentView.addView(backgroundView)
                        backgroundView.elevation = 1000f
                        backgroundView.bringToFront()
                        Log.d("WellanexReactActivity", "Background $viewType re-attached to parent")
                    } else if (currentIndex != lastIndex) {
                        // 防止频繁移动，加入200ms限制
                        val currentTime = System.currentTimeMillis()
                        // Moves are limited to one per 200 ms. After a move at 1000 ms, ticks at
                        // 1100 and 1200 ms are skipped because the difference is not above 200,
                        // and the tick at 1300 ms moves it again. Removing and re-adding the view
                        // puts it at the last index.
                        if (currentTime - lastMoveTime > 200) {
                            contentView.removeView(backgroundView)
                            contentView.addView(backgroundView)
                            backgroundView.elevation = 1000f
                            backgroundView.bringToFront()
                            contentView.requestLayout()
                            lastMoveTime = currentTime
                            Log.d("WellanexReactActivity", "Background $viewType moved to top layer (from $currentIndex to ${contentView.childCount - 1})")
                        } else {
                            Log.d("WellanexReactActivity", "Skip move due to rate limiting (${currentTime - lastMoveTime}ms)")
                        }
                    } else {
                        // 已经在最上层，确保elevation
                        backgroundView.elevation = 1000f
                        backgroundView.bringToFront()
                        Log.d("WellanexReactActivity", "Background $viewType already on top, elevation ensured")
                    }
                } else {
                    Log.w("WellanexReactActivity", "No background view found in ensureBackgroundOnTop")
                }
            } else {
                Log.w("WellanexReactActivity", "No background view found in ensureBackgroundOnTop")
            }
        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error ensuring background on top", e)
        }
    }

    /**
     * 移除背景截屏
     */
    private fun removeScreenshotBackground() {
        // Both fields are cleared at once while their 200 ms fades are still running, so later
        // ticks, ensureBackgroundOnTop and a second call from onDestroy no longer see them. Each
        // view leaves its parent only in its fade's end action.
        try {
            backgroundPlaceholderView?.let { placeholderView ->
                Log.d("WellanexReactActivity", "Removing animated placeholder for: $moduleName")
                
                // 停止所有动画
                stopAllAnimations(placeholderView)
                
                placeholderView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        try {
                            (placeholderView.parent as? ViewGroup)?.removeView(placeholderView)
                            Log.d("WellanexReactActivity", "Animated placeholder removed for: $moduleName")
                        } catch (e: Exception) {
                            Log.e("WellanexReactActivity", "Error removing placeholder view", e)
                        }
                    }
                    .start()

                backgroundPlaceholderView = null
            }
            
            backgroundImageView?.let { background ->
                Log.d("WellanexReactActivity", "Removing background screenshot for: $moduleName")
                background.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        // The screenshot bitmap is recycled only after the view has left its
                        // parent, and the isRecycled check prevents a second recycle.
                        try {
                            (background.parent as? ViewGroup)?.removeView(background)
                            (background.drawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
                                if (!bitmap.isRecycled) bitmap.recycle()
                            }
                            Log.d("WellanexReactActivity", "Background screenshot removed for: $moduleName")
                        } catch (e: Exception) {
                            Log.e("WellanexReactActivity", "Error in remove animation end action", e)
                        }
                    }
                    .start()

                backgroundImageView = null
            }
        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error removing background", e)
        }
    }
    
    /**
     * 递归停止所有AnimationDrawable动画
     */
    private fun stopAllAnimations(view: View) {
        // Mirrors startAllAnimations: the same depth-first walk over view backgrounds, calling
        // stop instead of start.
        try {
            // 检查当前view的背景是否是AnimationDrawable
            val background = view.background
            if (background is AnimationDrawable) {
                background.stop()
                Log.d("WellanexReactActivity", "Stopped animation for view: ${view.javaClass.simpleName}")
            }
            
            // 如果是ViewGroup，递归检查所有子view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    stopAllAnimations(view.getChildAt(i))
                }
            }
        } catch (e: Exception) {
            Log.w("WellanexReactActivity", "Error stopping animations", e)
        }
    }

    /**
     * 截取当前屏幕并保存
     */
    private fun captureAndSaveScreenshot() {
        // Saves under the same moduleName and args pair that setupScreenshotBackground reads on
        // the next launch; nothing is saved when no root view is found or when it has no size.
        try {
            val reactView = currentReactView ?: findReactRootView()
            if (reactView == null) {
                Log.w("WellanexReactActivity", "Cannot capture screenshot: root view not found")
                return
            }
            
            if (reactView.width <= 0 || reactView.height <= 0) {
                Log.w("WellanexReactActivity", "Cannot capture screenshot: view has no size")
                return
            }

            Log.d("WellanexReactActivity", "Capturing screenshot for: $moduleName")
            
            // The view is drawn here on the UI thread; the bitmap is saved on a background thread.
            val bitmap = createViewBitmap(reactView)
            Thread {
                try {
                    // createViewBitmap returns null on failure, in which case the thread starts
                    // but saves nothing; a non-null bitmap is passed to saveScreenshot and is not
                    // recycled here.
                    if (bitmap != null) {
                        val args = intent.getStringExtra("args")
                        val application = application as ReactApp
                        application.saveScreenshot(moduleName, args, bitmap)
                        Log.d("WellanexReactActivity", "Screenshot saved to cache for: $moduleName")
                    }
                } catch (e: Exception) {
                    Log.e("WellanexReactActivity", "Error in screenshot capture thread", e)
                }
            }.start()

        } catch (e: Exception) {
            Log.e("WellanexReactActivity", "Error capturing screenshot", e)
        }
    }

    /**
     * Clearing detectionHandler stops pending ticks and the forced completion, so nothing calls
     * completeRendering after destruction. removeScreenshotBackground starts the fades that remove
     * the overlay views in their end actions, and the remaining fields go back to their initial
     * values.
     */
    override fun onDestroy() {
        super.onDestroy()
        removeScreenshotBackground()

        // 清理资源
        detectionHandler?.removeCallbacksAndMessages(null)
        detectionHandler = null
        currentReactView = null
        renderCompleteCallbacks.clear()
        contentVerificationCount = 0
        lastVerificationTime = 0L
        isRenderingComplete = false
    }
}
