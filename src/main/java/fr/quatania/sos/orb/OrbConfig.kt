package fr.quatania.sos.orb

/**
 * Fixed tuning of the orb: palettes per score, and per quality level (0 best, 2 cheapest) the
 * frame rate, the renderer scale and the shader detail.
 *
 * A palette holds three linear RGB colours: 0..2 the body (uPaletteA), 3..5 the rim (uPaletteB),
 * 6..8 the highlight (uPaletteC).
 */
internal object OrbConfig {
    private val red = floatArrayOf(0.80f, 0.06f, 0.05f, 0.45f, 0.02f, 0.03f, 1.00f, 0.45f, 0.35f)
    private val amber = floatArrayOf(0.95f, 0.45f, 0.03f, 0.55f, 0.20f, 0.01f, 1.00f, 0.80f, 0.35f)
    private val green = floatArrayOf(0.10f, 0.65f, 0.22f, 0.03f, 0.35f, 0.12f, 0.55f, 1.00f, 0.65f)

    /** Grey-blue shown while the score is not known. */
    val unknown = floatArrayOf(0.30f, 0.38f, 0.50f, 0.15f, 0.20f, 0.30f, 0.65f, 0.72f, 0.85f)

    /** Palette reached at each score of [anchors]; index 0 is also the centre-unavailable palette. */
    val colors: List<FloatArray> = listOf(red, amber, green, green)

    /**
     * Ascending scores, one per palette of [colors]; scores between two anchors blend them. The
     * last one is 100 so that every score finds an anchor at or above it.
     */
    val anchors = intArrayOf(30, 60, 90, 100)

    /** Frames per second for each quality level. */
    val rates = intArrayOf(60, 45, 30)

    /** Renderer size as a fraction of the host for each quality level. */
    val scales = floatArrayOf(1f, 0.75f, 0.5f)

    /** Shader detail (uQuality) for each quality level. */
    val details = floatArrayOf(1f, 0.6f, 0.3f)
}
