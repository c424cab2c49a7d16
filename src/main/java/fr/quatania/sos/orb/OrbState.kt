/*
 * Holds the animated state of an orb: an orientation quaternion turned by drags and decaying
 * spins, a nine-float palette that cross-fades toward a score-derived target, an urgency level
 * that speeds up motion and the heartbeat, and a quality level picked from frame cost. Callers
 * pass `now` in seconds. update advances the elapsed counters, urgency and colors, and setScore
 * calls it first so a new fade starts from the colors currently shown. phase and pulse read the
 * counters that update accumulates, and resume clears lastTime so the next update adds no time.
 */
package fr.quatania.sos.orb

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

internal class OrbState {
    val colors = OrbConfig.unknown.copyOf()
    private val start = colors.copyOf()
    private var target = colors.copyOf()
    /**
     * Negative infinity makes the first update compute a fade progress of 1, so the target is
     * shown at once.
     */
    private var changedAt = Double.NEGATIVE_INFINITY
    private var lastTime = Double.NaN
    /**
     * Quaternion stored as x, y, z, w, starting at identity.
     */
    val rotation = floatArrayOf(0f, 0f, 0f, 1f)
    var touchX = 0f
        private set
    var touchY = 0f
        private set
    private var touchedAt = Double.NEGATIVE_INFINITY
    var elapsed = 0.0
        private set
    var motionElapsed = 0.0
        private set
    var urgency = 0.0
        private set
    private var targetUrgency = 0.0
    var heartbeatCycles = 0.0
        private set
    private var spinX = 0f
    private var spinY = 0f
    private var spinStartedAt = 0.0
    private var spinElapsed = 0.0
    private var spinDuration = 0.0
    var quality = 1
        private set
    private var pressure = 0.0
    private var stable = 0.0
    private var lastQualityChange = Double.NEGATIVE_INFINITY

    /**
     * Stays true until advanceSpin reaches spinDuration; stopSpin ends it by zeroing the duration.
     */
    val spinning get() = spinElapsed < spinDuration

    // Composes the orientation quaternion with a rotation about the axis perpendicular to the drag.
    fun rotate(dx: Float, dy: Float) {
        val angle = hypot(dx, dy)
        if (angle == 0f) return
        // Dividing by the angle turns the axis (dy, -dx) into a unit axis scaled by sin of the
        // half angle.
        val sin = sin(angle * 0.5f) / angle
        val x = dy * sin
        val y = -dx * sin
        val w = cos(angle * 0.5f)
        val ox = w * rotation[0] + rotation[3] * x - rotation[2] * y
        val oy = w * rotation[1] + rotation[3] * y + rotation[2] * x
        val oz = w * rotation[2] + rotation[0] * y - rotation[1] * x
        val ow = w * rotation[3] - rotation[0] * x - rotation[1] * y
        // Renormalizing keeps float drift from building up over many small rotations.
        val length = sqrt(ox * ox + oy * oy + oz * oz + ow * ow)
        rotation[0] = ox / length
        rotation[1] = oy / length
        rotation[2] = oz / length
        rotation[3] = ow / length
    }

    fun startSpin(vx: Float, vy: Float, now: Double) {
        stopSpin()
        val speed = hypot(vx, vy)
        // Slow, NaN or infinite releases leave the spin stopped by the stopSpin call above.
        if (speed < 0.8f || !speed.isFinite()) return

        val cappedSpeed = minOf(speed, 8f)
        spinX = cappedSpeed / speed * vx
        spinY = cappedSpeed / speed * vy
        spinStartedAt = now
        spinElapsed = 0.0
        // Time for the decaying speed to fall to 0.12: a speed of 1 gives ln(8.33) × 0.65 ≈ 1.38
        // s, while 8 gives about 2.73 s, capped to 2.7.
        spinDuration = minOf(2.7, ln(cappedSpeed / 0.12) * SPIN_DECAY_SECONDS)
    }

    // Applies the part of the exponentially decaying spin covered since the last call.
    fun advanceSpin(now: Double) {
        if (!spinning) return

        // The clamp keeps time from running backwards and stops at the end of the spin.
        val next = (now - spinStartedAt).coerceIn(spinElapsed, spinDuration)
        // Integral of exp(-t/0.65) over the step, so the total turn does not depend on frame rate.
        val angle = SPIN_DECAY_SECONDS * (exp(-spinElapsed / SPIN_DECAY_SECONDS) - exp(-next / SPIN_DECAY_SECONDS))
        rotate(spinX * angle.toFloat(), spinY * angle.toFloat())
        spinElapsed = next
    }

    fun stopSpin() {
        spinDuration = 0.0
    }

    fun setScore(score: Int?, centerAvailable: Boolean, now: Double, danger: Boolean = false) {
        val next = palette(score, centerAvailable)
        update(now, false)
        targetUrgency = when {
            danger -> 1.0
            score == null -> 0.65
            else -> maxOf(if (centerAvailable) 0.0 else 0.65, ((90 - score.coerceIn(0, 100)) / 90.0).coerceIn(0.0, 1.0))
        }
        // An unchanged palette leaves any fade in progress untouched.
        if (next.contentEquals(target)) return

        colors.copyInto(start)
        target = next
        changedAt = now
        // An unavailable center or an unknown score jumps straight to the new colors with no fade.
        if (!centerAvailable || score == null) {
            next.copyInto(colors)
            next.copyInto(start)
        }
    }

    fun update(now: Double, reduced: Boolean) {
        // The first call after construction or resume adds no time, and gaps are capped at 0.1 s.
        val dt = if (lastTime.isInfinite() || lastTime.isNaN()) 0.0 else (now - lastTime).coerceIn(0.0, 0.1)
        elapsed += dt
        lastTime = now
        if (reduced) {
            urgency = targetUrgency
        } else {
            val urgencyDelta = urgency - targetUrgency
            val easing = exp(-dt / 0.45)
            // flow is urgency integrated over the step as it eases toward its target.
            val flow = targetUrgency * dt + 0.45 * urgencyDelta * (1.0 - easing)
            urgency = targetUrgency + urgencyDelta * easing
            motionElapsed += dt + 3.2 * flow
            // 48 beats per minute at zero urgency, rising to 120 at urgency 1; the counter wraps
            // into [0, 1).
            heartbeatCycles = (heartbeatCycles + (48.0 * dt + 72.0 * flow) / 60.0) % 1.0
        }
        if (reduced) {
            target.copyInto(colors)
            target.copyInto(start)
            changedAt = Double.NEGATIVE_INFINITY
            return
        }

        val t = if (reduced) 1f else ((now - changedAt) / 0.6f).toFloat().coerceIn(0f, 1f)
        if (t >= 1f) {
            target.copyInto(colors)
            return
        }

        // Smoothstep easing over the 0.6 s fade.
        val eased = t * t * (3f - 2f * t)
        for (i in colors.indices) colors[i] = start[i] + (target[i] - start[i]) * eased
    }

    fun resume() { lastTime = Double.NaN }

    fun touch(x: Float, y: Float, now: Double) {
        touchX = x
        touchY = y
        touchedAt = now
    }

    /**
     * Returns 10 before any touch.
     */
    fun touchAge(now: Double) = (now - touchedAt).coerceIn(0.0, 10.0).toFloat()

    fun phase(out: FloatArray, reduced: Boolean) {
        val time = if (reduced) 0.0 else motionElapsed
        // out needs at least five elements.
        out[0] = sin(time * 0.037).toFloat()
        out[1] = cos(time * 0.029).toFloat()
        out[2] = sin(time * 0.017).toFloat()
        out[3] = cos(time * 0.023).toFloat()
        out[4] = sin(time * 2.0 * PI / 6.7).toFloat()
    }

    // Two-beat heartbeat envelope over one cycle.
    fun pulse(reduced: Boolean): Float {
        if (reduced) return 0f
        // Gaussian peaks at 16% and 38% of the cycle, the second one 0.55 as high.
        val beat = (heartbeatCycles - 0.16) / 0.075
        val echo = (heartbeatCycles - 0.38) / 0.1
        return (exp(-(beat * beat)) + exp(-(echo * echo)) * 0.55).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Quality rises toward 2 after more than 2 s of frames over 13.5 ms, falls toward 0 after more
     * than 12 s under 8 ms, and changes at most once every 10 s.
     */
    fun sampleCost(ms: Double, dt: Double, constrained: Boolean, now: Double) {
        if (constrained) {
            quality = 2
            pressure = 0.0
            stable = 0.0
            lastQualityChange = now
            return
        }
        if (ms > 13.5) {
            pressure += dt
            stable = 0.0
        } else if (ms < 8.0) {
            stable += dt
            pressure = 0.0
        } else {
            pressure = 0.0
            stable = 0.0
        }
        if (now - lastQualityChange < 10.0) return
        if (pressure > 2.0 && quality < 2) {
            quality++
            pressure = 0.0
            stable = 0.0
            lastQualityChange = now
        }
        if (stable > 12.0 && quality > 0) {
            quality--
            stable = 0.0
            pressure = 0.0
            lastQualityChange = now
        }
    }

    companion object {
        const val TAP_STRENGTH = 0.35f
        private const val SPIN_DECAY_SECONDS = 0.65

        fun palette(score: Int?, available: Boolean): FloatArray {
            if (!available) return OrbConfig.colors[0].copyOf()
            if (score == null) return OrbConfig.unknown.copyOf()
            val clamped = score.coerceIn(0, 100)
            // indexOfFirst gives -1 when no anchor reaches the score, and the clamp maps that to
            // the first color.
            val high = OrbConfig.anchors.indexOfFirst { it >= clamped }.coerceAtLeast(0)
            if (high == 0) return OrbConfig.colors[0].copyOf()
            val low = high - 1
            // With anchors 40 and 60, a score of 50 gives 0.5, an even mix of the two colors.
            val amount = (clamped - OrbConfig.anchors[low]).toFloat() / (OrbConfig.anchors[high] - OrbConfig.anchors[low])
            return FloatArray(9) { OrbConfig.colors[low][it] * (1f - amount) + OrbConfig.colors[high][it] * amount }
        }
    }
}
