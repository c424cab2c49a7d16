package fr.quatania.sos.orb

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrbTest {

    @Test
    fun composedOrbShowsFallbackUnderItsShader() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            OrganicOrb(42, centerAvailable = true, "Protection 42 %", Modifier.size(240.dp))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The shader source is read and compiled on the orb's own thread; its result is posted back.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        val host = find(activity.window.decorView)
        assertEquals("Protection 42 %", host.contentDescription)
        // The fallback always lies underneath; the AGSL renderer stays above it only if
        // orb/orb.agsl was found and compiled (a failure removes it).
        assertEquals(2, host.childCount)
        assertTrue(host.getChildAt(0) is FallbackOrb)
        assertTrue(host.getChildAt(1) is AgslOrb)
    }

    @Test
    fun paletteFollowsScoreAndAvailability() {
        val state = OrbState()
        assertArrayEquals(OrbConfig.unknown, state.colors, 0f)

        // Center unavailable: the low palette shows at once, whatever the score.
        state.setScore(95, centerAvailable = false, now = 1.0)
        assertArrayEquals(OrbConfig.colors[0], state.colors, 0f)

        // Back to available: the high palette fades in over 0.6 s.
        state.setScore(95, centerAvailable = true, now = 2.0)
        state.update(2.3, reduced = false)
        val halfway = state.colors.copyOf()
        state.update(2.7, reduced = false)
        assertArrayEquals(OrbConfig.colors[2], state.colors, 0f)
        assertTrue(halfway[0] < OrbConfig.colors[0][0] && halfway[0] > OrbConfig.colors[2][0])

        // A score between two anchors blends their palettes; an unknown score shows at once.
        val mid = OrbState.palette(45, true)
        assertEquals((OrbConfig.colors[0][1] + OrbConfig.colors[1][1]) / 2f, mid[1], 1e-5f)
        state.setScore(null, centerAvailable = true, now = 3.0)
        assertArrayEquals(OrbConfig.unknown, state.colors, 0f)
    }

    private fun find(view: View): OrbHost {
        if (view is OrbHost) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            runCatching { return find(view.getChildAt(i)) }
        }
        throw NoSuchElementException("OrbHost")
    }
}
