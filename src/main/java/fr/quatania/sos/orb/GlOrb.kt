/*
 * Draws an animated orb by running a full-screen fragment shader into a TextureView from its own
 * GL thread. The caller's frame writes the latest uniform values into a locked array and posts at
 * most one pending draw, which copies them out and uploads them. Surface availability, resizing
 * and destruction are handled on that thread: it builds the EGL context and program when the
 * texture appears and tears them down on destruction, failure or release. A successful setup
 * reaches ready on the UI thread, and errors reach failure.
 */
package fr.quatania.sos.orb

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.TextureView
import java.nio.ByteBuffer
import java.nio.ByteOrder

@SuppressLint("ViewConstructor")
internal class GlOrb(context: Context, private val ready: () -> Unit, private val failure: (String) -> Unit) : TextureView(context),
    TextureView.SurfaceTextureListener {
    /**
     * All EGL and GL calls run here, because the context is made current on this thread only.
     */
    private val thread = HandlerThread("SafeReturnOrbGPU").apply { start() }
    private val handler = Handler(thread.looper)
    private var display = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT
    private var surface = EGL14.EGL_NO_SURFACE; private var program = 0; private var vertexShader = 0; private var fragmentShader = 0
    private var widthPx = 0; private var heightPx = 0
    private var queued = false; private var released = false
    // size, phase, breath, three palettes, touch, touch age, touch strength, quality, heartbeat, rotation
    private val values = FloatArray(27)
    /**
     * A render-thread copy, so uniforms are uploaded without holding the lock while frame keeps
     * writing.
     */
    private val snapshot = FloatArray(27)
    /**
     * Uniform handles in the order of the names looked up at setup, and in the order drawFrame
     * uploads them.
     */
    private val locations = IntArray(12)
    /**
     * Written on the render thread and volatile so that other threads can read it.
     */
    @Volatile var costMs = 0.0
        private set
    // one oversized triangle that covers the whole viewport
    private val vertices = ByteBuffer.allocateDirect(24).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(floatArrayOf(-1f,-1f,3f,-1f,-1f,3f)); position(0) }

    init { isOpaque = false; surfaceTextureListener = this }

    /**
     * Expects phase to have at least five entries and rotation at least four. Reduced mode zeroes
     * touch strength and urgency.
     */
    fun frame(state: OrbState, phase: FloatArray, now: Double, reduced: Boolean) {
        synchronized(values) {
            if (released) return
            values[0]=width.toFloat(); values[1]=height.toFloat(); for(i in 0 until 4) values[2+i]=phase[i]
            values[6]=phase[4]; state.colors.copyInto(values,7); values[16]=state.touchX; values[17]=state.touchY; values[18]=state.touchAge(now)
            values[19]=if(reduced)0f else OrbState.TAP_STRENGTH; values[20]=OrbConfig.details[state.quality]
            values[21]=state.pulse(reduced); values[22]=if(reduced) 0f else state.urgency.toFloat(); state.rotation.copyInto(values,23)
            // When a draw is already queued, only the values change, so bursts of ticks collapse
            // into one pending drawFrame.
            if (queued) return; queued = true
        }
        handler.post(drawFrame)
    }
    private val drawFrame = Runnable {
        // Clearing queued under the same lock as the copy means a frame arriving afterwards posts
        // a new draw instead of being lost.
        synchronized(values) { values.copyInto(snapshot); queued=false }
        // Frames that arrive before setup or after destroy are dropped.
        if (program == 0 || surface == EGL14.EGL_NO_SURFACE) return@Runnable
        try {
            val started = System.nanoTime()
            GLES20.glViewport(0,0,widthPx,heightPx); GLES20.glUseProgram(program)
            GLES20.glUniform2f(locations[0],widthPx.toFloat(),heightPx.toFloat())
            // Offset 2 reads snapshot[2..5] as a vec4. The three palettes follow at offsets 7, 10
            // and 13.
            GLES20.glUniform4fv(locations[1],1,snapshot,2); GLES20.glUniform1f(locations[2],snapshot[6])
            GLES20.glUniform3fv(locations[3],1,snapshot,7); GLES20.glUniform3fv(locations[4],1,snapshot,10); GLES20.glUniform3fv(locations[5],1,snapshot,13)
            GLES20.glUniform2f(locations[6],snapshot[16],snapshot[17]); GLES20.glUniform1f(locations[7],snapshot[18])
            GLES20.glUniform1f(locations[8],snapshot[19]); GLES20.glUniform1f(locations[9],snapshot[20]); GLES20.glUniform2f(locations[10],snapshot[21],snapshot[22])
            GLES20.glUniform4fv(locations[11],1,snapshot,23); GLES20.glEnableVertexAttribArray(0)
            GLES20.glVertexAttribPointer(0,2,GLES20.GL_FLOAT,false,0,vertices); GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,3)
            // A failed swap or GL error throws into the catch, which tears down EGL and reports
            // the exception class name from this thread.
            if (!EGL14.eglSwapBuffers(display, surface)) error("EGL swap"); if (GLES20.glGetError() != GLES20.GL_NO_ERROR) error("GL draw")
            // For example, 2,500,000 ns elapsed gives 2.5 ms.
            costMs = (System.nanoTime()-started)/1_000_000.0
        } catch (e: Exception) { destroy(); failure(e.javaClass.simpleName) }
    }
    /**
     * On a compile error the shader is deleted and its info log becomes the thrown message.
     */
    private fun compile(type: Int, source: String): Int {
        val id = GLES20.glCreateShader(type)
        try { GLES20.glShaderSource(id,source); GLES20.glCompileShader(id); val ok = IntArray(1); GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) error(GLES20.glGetShaderInfoLog(id)); return id } catch (e: Exception) { GLES20.glDeleteShader(id); throw e }
    }
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, w: Int, h: Int) { handler.post {
        if (released) return@post
        // The context must become current on this thread before any GLES20 call below.
        try { widthPx=w; heightPx=h; display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY); check(EGL14.eglInitialize(display,null,0,null,0))
            val attributes = intArrayOf(EGL14.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,EGL14.EGL_RED_SIZE,8,EGL14.EGL_GREEN_SIZE,8,EGL14.EGL_BLUE_SIZE,8,EGL14.EGL_ALPHA_SIZE,8,EGL14.EGL_NONE)
            val configs = arrayOfNulls<EGLConfig>(1); val count = IntArray(1); check(EGL14.eglChooseConfig(display,attributes,0,configs,0,1,count,0)&&count[0]>0)
            eglContext = EGL14.eglCreateContext(display,configs[0],EGL14.EGL_NO_CONTEXT,intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION,2,EGL14.EGL_NONE),0)
            surface = EGL14.eglCreateWindowSurface(display,configs[0],texture,intArrayOf(EGL14.EGL_NONE),0); check(EGL14.eglMakeCurrent(display,surface,surface,eglContext))
            vertexShader = compile(GLES20.GL_VERTEX_SHADER,"attribute vec2 position; void main(){gl_Position=vec4(position,0.,1.);}")
            fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, context.assets.open("orb/orb.frag").bufferedReader().use { it.readText() })
            program = GLES20.glCreateProgram(); GLES20.glAttachShader(program,vertexShader); GLES20.glAttachShader(program,fragmentShader)
            // Attribute 0 is bound before linking to match the index used by glVertexAttribPointer
            // in drawFrame.
            GLES20.glBindAttribLocation(program,0,"position"); GLES20.glLinkProgram(program); val ok=IntArray(1); GLES20.glGetProgramiv(program,GLES20.GL_LINK_STATUS,ok,0)
            if(ok[0]==0) error(GLES20.glGetProgramInfoLog(program)); val names = arrayOf("uResolution","uPhase","uBreath","uPaletteA","uPaletteB","uPaletteC","uTouch","uTouchAge","uTouchStrength","uQuality","uHeartbeat","uRotation")
            // ready is posted to the UI thread only after every location is stored.
            for (i in names.indices) locations[i] = GLES20.glGetUniformLocation(program,names[i]); post { ready() }
        } catch (e: Exception) { destroy(); failure(e.message?.take(240) ?: "EGL init") }
    } }
    /**
     * Applied on the render thread so that the new size stays ordered with pending draws.
     */
    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, w: Int, h: Int) { handler.post { widthPx=w; heightPx=h } }
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    /**
     * Returning false leaves releasing the SurfaceTexture to this code. If the thread has already
     * quit, post fails and the texture is released directly.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean { if (!handler.post { destroy(); texture.release() }) texture.release(); return false }
    /**
     * Resets every handle afterwards, so a second call skips the EGL work and drawFrame sees
     * program 0 and returns.
     */
    private fun destroy() {
        if (display != EGL14.EGL_NO_DISPLAY) { if(program!=0)GLES20.glDeleteProgram(program); if(vertexShader!=0)GLES20.glDeleteShader(vertexShader); if(fragmentShader!=0)GLES20.glDeleteShader(fragmentShader)
            EGL14.eglMakeCurrent(display,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_CONTEXT); if(surface!=EGL14.EGL_NO_SURFACE)EGL14.eglDestroySurface(display,surface); if(eglContext!=EGL14.EGL_NO_CONTEXT)EGL14.eglDestroyContext(display,eglContext); EGL14.eglTerminate(display); EGL14.eglReleaseThread() }
        program=0; vertexShader=0; fragmentShader=0; display=EGL14.EGL_NO_DISPLAY; surface=EGL14.EGL_NO_SURFACE; eglContext=EGL14.EGL_NO_CONTEXT
    }
    /**
     * Teardown and quitSafely are queued behind work already posted, so a pending draw finishes
     * first.
     */
    fun release() { synchronized(values) { if (released) return; released = true }; handler.post { destroy(); thread.quitSafely() } }
}
