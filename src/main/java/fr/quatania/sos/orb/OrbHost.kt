/*
 * Shows an orb visual built from a GPU renderer stacked over a FallbackOrb, with one OrbState
 * feeding both. The GPU renderer is AgslOrb on API 33+ unless the backend is "gles", and GlOrb
 * otherwise. Frames come from Choreographer: schedule() posts a callback only when running,
 * visible, not already posted and past nextCheck, and doFrame advances the state, draws, samples
 * cost and then either reschedules or drops to a one-second poll when motion is reduced or power
 * is constrained. Touches inside the circle rotate the orb, a quick release flings it into a spin,
 * and a double tap performs the click. Any renderer error calls fail(), which switches to the
 * fallback for good since nothing resets failed.
 */
package fr.quatania.sos.orb

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlin.math.hypot
import kotlin.math.min

/**
 * A backend of "static" uses only the fallback, "gles" forces GlOrb, and any other value picks
 * AgslOrb on API 33+.
 */
internal class OrbHost(
    context: Context,
    backend: String = "auto",
) : FrameLayout(context), Choreographer.FrameCallback {

    private val state = OrbState()
    /**
     * Filled by state.phase on each drawn frame and handed to the renderer.
     */
    private val phase = FloatArray(5)
    private val rect = Rect()
    private val fallback = FallbackOrb(context, state)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private val doubleTapSlop = ViewConfiguration.get(context).scaledDoubleTapSlop
    /**
     * Posted by staticPoll so that reduced or constrained mode re-checks about once per second.
     */
    private val staticPollCallback = Runnable { schedule() }
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    private var gpu: View? = null
    private var failed = false
    private var running = false
    /**
     * Set while a frame callback is posted so schedule() never posts twice, and cleared at the
     * start of doFrame.
     */
    private var scheduled = false
    /**
     * System.nanoTime deadline before which schedule() refuses to post; 0 means no wait.
     */
    private var nextCheck = 0L
    /**
     * True once a frame has been drawn in reduced or constrained mode, after which doFrame only
     * polls until something clears it.
     */
    private var staticDrawn = false
    private var reduced = false
    private var constrained = false
    private var powerCheck = 0L
    /**
     * Starts at -1 so the first sampled quality always differs and triggers resizeGPU.
     */
    private var appliedQuality = -1

    private var dragging = false
    private var activePointer = MotionEvent.INVALID_POINTER_ID
    private var lastX = 0f
    private var lastY = 0f
    private var lastMovementAt = 0L
    private var velocityTracker: VelocityTracker? = null
    /**
     * Event time of the first tap of a pending double tap, or null when none is pending.
     */
    private var firstTapAt: Long? = null
    private var firstTapX = 0f
    private var firstTapY = 0f

    /**
     * These cache the last setVisual arguments so repeated identical calls return early;
     * configured makes the first call always apply.
     */
    private var configured = false
    private var lastScore: Int? = null
    private var lastAvailable = false
    private var lastDanger = false
    private var lastFrame = 0L

    /**
     * Retrying schedule on each pre-draw pass restarts frames when the view becomes visible again,
     * and returning true lets drawing go ahead.
     */
    private val preDraw = ViewTreeObserver.OnPreDrawListener {
        schedule()
        true
    }

    init {
        clipChildren = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        addView(fallback, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        try {
            if (backend == "static") {
                failed = true
            } else {
                // Lets the renderer ask for a frame right away by clearing the static and poll
                // gates.
                val wake = {
                    staticDrawn = false
                    nextCheck = 0L
                    schedule()
                }
                // Renderer errors may arrive off the UI thread; switch to the fallback on it.
                val error: (String) -> Unit = { reason -> post { fail(reason) } }
                gpu = if (Build.VERSION.SDK_INT >= 33 && backend != "gles") {
                    AgslOrb(context, wake, error)
                } else {
                    GlOrb(context, wake, error)
                }
            }
            gpu?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            gpu?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        } catch (e: Exception) {
            // A renderer that throws during construction leaves only the fallback.
            fail(e.javaClass.simpleName)
        }
    }

    fun setVisual(score: Int?, available: Boolean, description: String, danger: Boolean = false) {
        contentDescription = description
        // Danger cancels any pending tap, drag or spin, and onTouchEvent rejects touches while
        // lastDanger is set.
        if (danger) {
            firstTapAt = null
            finishDrag()
            state.stopSpin()
        }
        // contentDescription is still updated above even when this early return skips the rest.
        if (configured &&
            score == lastScore &&
            available == lastAvailable &&
            danger == lastDanger
        ) {
            return
        }
        configured = true
        lastScore = score
        lastAvailable = available
        lastDanger = danger
        state.setScore(score, available, now(), danger)
        // In failed mode doFrame only runs while spinning, so the state is brought up to date here
        // once for the fallback.
        if (failed) state.update(now(), true)
        fallback.invalidate()
        staticDrawn = false
        nextCheck = 0L
        // Resetting lastFrame bypasses the rate throttle so the new visual is drawn on the next
        // frame.
        lastFrame = 0L
        schedule()
    }

    fun setRunning(value: Boolean) {
        running = value
        if (!value) {
            firstTapAt = null
            finishDrag()
            state.stopSpin()
            removeCallbacks(staticPollCallback)
        }
        if (!value) {
            // Dropping the posted callback and clearing scheduled together keeps schedule() able
            // to post again on the next start.
            Choreographer.getInstance().removeFrameCallback(this)
            scheduled = false
            state.resume()
            lastFrame = 0L
        } else {
            staticDrawn = false
            schedule()
        }
    }

    /**
     * getGlobalVisibleRect returns false when the view is fully clipped, so an off-screen orb
     * stops requesting frames.
     */
    private val visible: Boolean
        get() = isAttachedToWindow &&
            windowVisibility == View.VISIBLE &&
            isShown &&
            getGlobalVisibleRect(rect) &&
            rect.width() > 0 &&
            rect.height() > 0

    private fun schedule() {
        // In failed mode frames are only needed while a spin is animating the fallback.
        if (!running ||
            !visible ||
            (failed && !state.spinning) ||
            scheduled ||
            System.nanoTime() < nextCheck
        ) return
        scheduled = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        scheduled = false
        // A frame that arrives after stopping or hiding ends any spin and does not reschedule;
        // preDraw or setRunning restarts it.
        if (!running || !visible) {
            state.stopSpin()
            state.resume()
            return
        }
        // Re-read motion and power settings at most once per second.
        if (frameTimeNanos - powerCheck > 1_000_000_000L || powerCheck == 0L) {
            powerCheck = frameTimeNanos
            val previous = reduced || constrained
            reduced = isMotionReduced()
            constrained = isPowerConstrained()
            // When the mode flips, clearing staticDrawn makes the new mode draw once before
            // polling.
            if (previous != (reduced || constrained)) {
                staticDrawn = false
                state.resume()
            }
        }
        if (reduced || constrained) state.stopSpin()
        // The fallback is redrawn only while spinning, and frames continue until the spin ends.
        if (failed) {
            if (state.spinning) {
                state.advanceSpin(now())
                fallback.invalidate()
                schedule()
            }
            return
        }
        // Reduced or constrained mode with a frame already drawn skips drawing and only polls,
        // which notices a mode change within about a second.
        if ((reduced || constrained) && staticDrawn) {
            staticPoll()
            return
        }
        // Throttle to the frame rate of the current quality level.
        val rateSlot = if (constrained) 2 else state.quality
        // The interval is 950 ms over the rate rather than a full second, so a frame landing
        // slightly early still passes; at a rate of 30 the minimum gap is about 31.7 ms.
        if (lastFrame != 0L && frameTimeNanos - lastFrame < 950_000_000L / OrbConfig.rates[rateSlot]) {
            schedule()
            return
        }
        val timestamp = now()
        state.advanceSpin(timestamp)
        // AGSL drawing needs a hardware-accelerated canvas, so without one the fallback takes
        // over.
        if (Build.VERSION.SDK_INT >= 33 &&
            gpu is AgslOrb &&
            !isHardwareAccelerated
        ) {
            fail("Hardware canvas unavailable")
            return
        }
        state.update(timestamp, reduced || constrained)
        if (reduced || constrained) fallback.invalidate()
        state.phase(phase, reduced || constrained)
        val gpuStarted = System.nanoTime()
        try {
            when (val backend = gpu) {
                is AgslOrb -> if (Build.VERSION.SDK_INT >= 33) {
                    backend.frame(state, phase, timestamp, reduced || constrained)
                }
                is GlOrb -> backend.frame(state, phase, timestamp, reduced || constrained)
            }
        } catch (e: Exception) {
            fail(e.javaClass.simpleName)
        }
        // Frame gap in seconds, with 16 ms assumed for the first frame after a reset.
        val delta = if (lastFrame == 0L) 0.016 else (frameTimeNanos - lastFrame) / 1_000_000_000.0
        // GlOrb reports its own cost; otherwise the time spent in the frame call is used.
        val submitCost = (gpu as? GlOrb)?.costMs ?: ((System.nanoTime() - gpuStarted) / 1_000_000.0)
        // A late frame counts as at least as expensive as its delay.
        val cost = maxOf(submitCost, if (state.quality < 2 && delta > 0.025) delta * 1_000.0 else 0.0)
        state.sampleCost(cost, delta, constrained, timestamp)
        // A quality change from sampleCost resizes the renderer to its new scale.
        if (appliedQuality != state.quality) resizeGPU()
        lastFrame = frameTimeNanos
        if (reduced || constrained) {
            staticDrawn = true
            staticPoll()
        } else {
            schedule()
        }
    }

    /**
     * nextCheck blocks pre-draw retries for 0.95 s, and the callback after 1 s then passes that
     * deadline; removing first keeps only one pending.
     */
    private fun staticPoll() {
        nextCheck = System.nanoTime() + 950_000_000L
        removeCallbacks(staticPollCallback)
        postDelayed(staticPollCallback, 1_000L)
    }

    /**
     * Lays the renderer out at a reduced size centred in the view; for example, 400x300 at scale
     * 0.5 becomes 200x150, and onLayout then sets scaleX to 2.
     */
    private fun resizeGPU() {
        if (width <= 0 || height <= 0) return
        val scale = OrbConfig.scales[state.quality]
        gpu?.layoutParams = LayoutParams(
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
            Gravity.CENTER,
        )
        appliedQuality = state.quality
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Later resizes also come from doFrame whenever quality changes.
        resizeGPU()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Stretch the down-scaled renderer back to the full view size.
        val orb = gpu
        // Before its first layout the renderer has zero size, and skipping it avoids dividing by
        // zero.
        if (orb != null && orb.width > 0 && orb.height > 0) {
            orb.scaleX = width.toFloat() / orb.width
            orb.scaleY = height.toFloat() / orb.height
        }
    }

    /**
     * Repeat calls do nothing; GlOrb is released before removal, and the state is updated in
     * reduced form so the fallback shows a static frame.
     */
    private fun fail(reason: String) {
        if (failed) return
        failed = true
        Log.w("SafeReturnOrb", "Static fallback: $reason")
        gpu?.let { (it as? GlOrb)?.release(); removeView(it) }
        gpu = null
        state.update(now(), true)
        fallback.invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The orb is centred with a radius of 0.425 of the shorter side; in a 200x200 view the
        // radius is 85, so a touch at (180, 100) gives px ≈ 0.94, inside the circle.
        val square = min(width, height)
        val orbRadius = square * 0.425f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clears any tracker or pointer left over from an unfinished gesture.
                finishDrag()
                if (lastDanger || orbRadius <= 0f) return false
                // A pending first tap is dropped if the timeout has passed or this touch is too
                // far from it.
                firstTapAt?.takeIf {
                    event.eventTime - it > ViewConfiguration.getDoubleTapTimeout() ||
                        hypot(event.x - firstTapX, event.y - firstTapY) > doubleTapSlop
                }?.let { firstTapAt = null }
                val px = (event.x - width / 2f) / orbRadius
                val py = (event.y - height / 2f) / orbRadius
                // Touches outside the circle return false so views beneath receive them.
                if (px * px + py * py > 1f) {
                    firstTapAt = null
                    return false
                }
                activePointer = event.getPointerId(0)
                // Stops parents such as scroll containers from taking over the gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                state.stopSpin()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
                lastMovementAt = event.eventTime
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(activePointer)
                // After the tracked pointer lifts, activePointer is invalid and later moves are
                // declined.
                if (index < 0) return false
                velocityTracker?.addMovement(event)
                val x = event.getX(index)
                val y = event.getY(index)
                val dx = x - lastX
                val dy = y - lastY
                if (!dragging) {
                    // Movement within touch slop keeps the gesture a tap candidate.
                    if (hypot(dx, dy) <= touchSlop) return true
                    dragging = true
                    firstTapAt = null
                }
                if (orbRadius > 0f && (dx != 0f || dy != 0f)) {
                    // Rotation is passed in orb radii, so the same swipe turns the orb equally at
                    // any view size.
                    state.rotate(dx / orbRadius, dy / orbRadius)
                    lastMovementAt = event.eventTime
                }
                lastX = x
                lastY = y
                redrawInteraction()
            }
            MotionEvent.ACTION_UP -> {
                // A fling starts only if the finger was still moving within 90 ms of release and
                // neither reduced motion nor power constraints apply.
                if (dragging && activePointer != MotionEvent.INVALID_POINTER_ID && orbRadius > 0f &&
                    event.eventTime - lastMovementAt <= 90L && !isMotionReduced() && !isPowerConstrained()
                ) {
                    velocityTracker?.let {
                        it.addMovement(event)
                        // Velocity in pixels per second divided by the radius gives radii per
                        // second.
                        it.computeCurrentVelocity(1_000)
                        state.startSpin(
                            vx = it.getXVelocity(activePointer) / orbRadius,
                            vy = it.getYVelocity(activePointer) / orbRadius,
                            now = now(),
                        )
                    }
                    if (state.spinning) redrawInteraction()
                } else if (activePointer != MotionEvent.INVALID_POINTER_ID &&
                    !dragging &&
                    orbRadius > 0f
                ) {
                    // Movement since the down event, in pixels.
                    val move = hypot(event.x - lastX, event.y - lastY)
                    val px = (event.x - width / 2f) / orbRadius
                    val py = (event.y - height / 2f) / orbRadius
                    if (move <= touchSlop && px * px + py * py <= 1f) {
                        state.touch(px, py, now())
                        redrawInteraction()
                        // A second short tap close to the first one triggers the click.
                        if (isClickable &&
                            event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout()
                        ) {
                            val first = firstTapAt
                            if (first != null) {
                                firstTapAt = null
                                performClick()
                            } else {
                                firstTapAt = event.eventTime
                                firstTapX = event.x
                                firstTapY = event.y
                            }
                        } else {
                            firstTapAt = null
                        }
                    } else {
                        firstTapAt = null
                    }
                }
                finishDrag()
            }
            MotionEvent.ACTION_CANCEL -> {
                firstTapAt = null
                finishDrag()
            }
            // Lifting the tracked finger ends the drag, and remaining fingers are ignored for the
            // rest of the gesture.
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == activePointer) finishDrag()
            }
            // A second finger cancels any pending double tap.
            MotionEvent.ACTION_POINTER_DOWN -> firstTapAt = null
            else -> Unit
        }
        return true
    }

    /**
     * Clears the static and poll gates so an interaction is drawn promptly even in reduced mode.
     */
    private fun redrawInteraction() {
        if (failed) fallback.invalidate()
        staticDrawn = false
        nextCheck = 0L
        schedule()
    }

    private fun finishDrag() {
        // Interception is only handed back if this view had requested it on a down.
        if (activePointer != MotionEvent.INVALID_POINTER_ID) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        velocityTracker?.recycle()
        velocityTracker = null
        activePointer = MotionEvent.INVALID_POINTER_ID
        dragging = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The pre-draw listener is what restarts frames after visibility changes while attached.
        viewTreeObserver.addOnPreDrawListener(preDraw)
        schedule()
    }

    override fun onDetachedFromWindow() {
        // running is left as it is, so reattaching resumes through onAttachedToWindow and preDraw.
        firstTapAt = null
        finishDrag()
        state.stopSpin()
        removeCallbacks(staticPollCallback)
        viewTreeObserver.removeOnPreDrawListener(preDraw)
        Choreographer.getInstance().removeFrameCallback(this)
        scheduled = false
        state.resume()
        super.onDetachedFromWindow()
    }

    fun release() {
        // setRunning(false) stops callbacks and the spin before the GL resources are freed.
        setRunning(false)
        (gpu as? GlOrb)?.release()
    }

    /**
     * An animator duration scale of 0 counts as reduced motion, and a missing setting defaults to
     * 1.
     */
    private fun isMotionReduced(): Boolean = Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f

    /**
     * Thermal status is only checked from API 29, where moderate or worse counts as constrained.
     */
    private fun isPowerConstrained(): Boolean = power.isPowerSaveMode ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE)

    /**
     * Time in seconds from the elapsed-realtime clock, used for all state timestamps.
     */
    private fun now(): Double = SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0
}
