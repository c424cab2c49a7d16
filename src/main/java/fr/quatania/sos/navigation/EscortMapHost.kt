/*
 * Hosts a map view with one overlay arrow view for the user's position, and draws route, zone and
 * destination layers from EscortNavigationData. The owner calls render with each new state, and
 * setActive and release drive the map's lifecycle. render stores the values and then runs
 * updateData, updatePosition and updateCamera. Each of those returns early until the style has
 * loaded, and loadStyle replays them once it has. The arrow is a plain view placed over the map by
 * projecting displayedPosition to screen coordinates, so it is moved after every camera change and
 * every animation frame. Map state changes reach the owner through tileState as the strings
 * loading, ready and failed, each reported once per change.
 */
package fr.quatania.sos.navigation

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import fr.quatania.sos.R
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Length of the arrow's glide between fixes, also used as the camera ease duration, so the two
 * move together.
 */
private const val POSITION_ANIMATION_MS = 950

fun escortBaseMapStyle(light: Boolean): String =
    if (light) "asset://navigation/style-light.json" else "asset://navigation/style.json"

/**
 * The tilted view uses zoom 16.4 and tilt 55; the flat view uses zoom 16 and tilt 0.
 */
internal fun cameraPosition(point: NavPoint, tilted: Boolean, bearing: Double): CameraPosition =
    CameraPosition.Builder()
        .target(LatLng(point.lat, point.lng))
        .zoom(if (tilted) 16.4 else 16.0)
        .bearing(bearing)
        .tilt(if (tilted) 55.0 else 0.0)
        .build()

class EscortMapHost(
    context: Context,
    initialTarget: NavPoint?,
    initialTilted: Boolean,
    private val lightMap: Boolean = false,
    private val tileState: (String) -> Unit
) : FrameLayout(context) {

    private val dp get() = resources.displayMetrics.density
    private var mapView: MapView? = null
    private var map: MapLibreMap? = null
    private var style: Style? = null
    private var data: EscortNavigationData? = null
    private var position: NavPoint? = null
    private var destination: NavPoint? = null
    private var progress: NavProgress? = null
    private var phoneHeading: Double? = null
    // Where the arrow is currently drawn. It trails position during an animation and equals it
    // otherwise.
    private var displayedPosition: NavPoint? = null
    private var positionAnimation: ValueAnimator? = null

    // Whether the latest position came from a fresh fix. It controls the arrow's opacity,
    // animation and camera following.
    private var gps = false
    // Cleared by a user gesture that moves the camera, and set again by a new recenter token.
    private var follow = true
    private var threeD = true
    // Camera bearing in degrees within [0, 360), eased toward the movement direction by
    // updateCamera.
    private var smoothedBearing = 0.0
    private var cameraInitialized = false
    private var released = false
    private var failed = false
    private var running = false
    private var reportedState: String? = null
    // Last recenter token seen. Its starting value of -1 makes the first render count as a
    // recenter.
    private var recenter = -1
    // Last data pushed to the map sources. It is reset to null when a style reloads, so the new
    // sources get filled.
    private var previousData: EscortNavigationData? = null
    private var lastDrawnDestination: NavPoint? = null
    private var lastCameraPosition: NavPoint? = null
    // Where travelHeading was last measured from. A new heading is taken only after moving far
    // enough from here.
    private var lastHeadingPosition: NavPoint? = null
    private var travelHeading: Double? = null
    // Sensor updates only reposition the arrow; they never move the camera.
    private val headingSensor = PhoneHeadingSensor(context) {
        phoneHeading = it
        if (!released) updateArrow()
    }
    private val stateHandler = Handler(Looper.getMainLooper())
    private val positionArrow = ImageView(context).apply {
        setImageResource(R.drawable.ic_escort_navigation)
        background = InsetDrawable(GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x3B419BFF)
            setStroke(dp.toInt().coerceAtLeast(1), 0xFFDAEAFF.toInt())
        }, (4 * dp).toInt())
        contentDescription = "Votre position GPS"
        isClickable = false; visibility = INVISIBLE
    }

    init {
        setBackgroundColor(if (lightMap) Color.rgb(235, 240, 247) else Color.rgb(13, 24, 37))
        try {
            MapLibre.getInstance(context.applicationContext)
            // Texture mode renders the map through a TextureView.
            val options = MapLibreMapOptions.createFromAttributes(context).textureMode(true)
            // Starts the camera on the initial target, so the first frame is not drawn at the
            // default location.
            if (initialTarget?.valid() == true) options.camera(cameraPosition(initialTarget, initialTilted, 0.0))
            mapView = MapView(context, options).also { view ->
                addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                view.onCreate(null)
                // Load failures and full renders set the failed flag, which render uses to retry
                // the style on the next recenter.
                view.addOnDidFailLoadingMapListener {
                    if (!released) {
                        failed = true
                        report("failed")
                        Log.w("EscortNavigation", "Basemap unavailable")
                    }
                }
                view.addOnDidFinishRenderingMapListener { full ->
                    if (!released && full) {
                        failed = false
                        report("ready")
                    }
                }
                view.getMapAsync { mapLibre ->
                    if (released) return@getMapAsync
                    map = mapLibre
                    mapLibre.uiSettings.apply {
                        isLogoEnabled = false; isAttributionEnabled = false
                        isCompassEnabled = false; isTiltGesturesEnabled = false
                        isRotateGesturesEnabled = true
                    }
                    // Only gestures stop following; camera moves made by this class do not.
                    mapLibre.addOnCameraMoveStartedListener { reason ->
                        if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) follow = false
                    }
                    // The arrow is a view, not a map layer, so it is reprojected whenever the
                    // camera moves.
                    mapLibre.addOnCameraIdleListener { updateArrow() }
                    mapLibre.addOnCameraMoveListener { updateArrow() }
                    loadStyle()
                }
            }
        } catch (error: RuntimeException) {
            failed = true; report("failed")
            Log.w("EscortNavigation", "Native map unavailable")
        }
        // Added after the map view, so it draws above it.
        addView(positionArrow, LayoutParams((46 * dp).toInt(), (46 * dp).toInt()))
        addView(TextView(context).apply {
            text = Html.fromHtml(
                "<a href='https://openfreemap.org/attribution/'>© OpenStreetMap · OpenFreeMap · OpenMapTiles</a>" +
                    " · <a href='https://www.openstreetmap.org/fixthemap'>Corriger</a>"
            )
            movementMethod = LinkMovementMethod.getInstance(); setLinkTextColor(Color.WHITE)
            textSize = 9f; setTextColor(Color.WHITE); setBackgroundColor(0xB3101926.toInt())
            setPadding((6 * dp).toInt(), (3 * dp).toInt(), (6 * dp).toInt(), (3 * dp).toInt())
            contentDescription = "Attributions et correction de la carte OpenStreetMap"
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
    }

    // Posted to the main looper and deduplicated, so tileState sees each state change once, and
    // nothing after release.
    private fun report(state: String) = stateHandler.post {
        if (!released && reportedState != state) { reportedState = state; tileState(state) }
    }

    private fun loadStyle() {
        val mapLibre = map ?: return
        report("loading")
        // The new style has empty sources, so clearing these makes updateData and updatePosition
        // write again instead of skipping.
        previousData = null
        lastDrawnDestination = null
        mapLibre.setStyle(Style.Builder().fromUri(escortBaseMapStyle(lightMap))) { loaded ->
            if (released) return@setStyle
            style = loaded
            try {
                // The overlay sources must exist before the updates fill them; a failure in any
                // step marks the map failed.
                overlays(loaded); updateData(); updatePosition(); updateCamera(true)
            } catch (error: RuntimeException) {
                failed = true; report("failed")
                Log.w("EscortNavigation", "Map overlay unavailable")
            }
        }
    }

    private fun overlays(loaded: Style) {
        // Route and zone layers go below the base map's first symbol layer, keeping street labels
        // on top. Without a symbol layer they are simply appended.
        val anchor = loaded.layers.firstOrNull { it is SymbolLayer }?.id
        fun add(layer: Layer) = if (anchor == null) loaded.addLayer(layer) else loaded.addLayerBelow(layer, anchor)
        listOf("safe", "vigilance", "route", "destination").forEach {
            loaded.addSource(GeoJsonSource("escort-$it", emptyFeatures()))
        }
        add(FillLayer("escort-safe-fill", "escort-safe").withProperties(
            PropertyFactory.fillColor("#20D66B"), PropertyFactory.fillOpacity(0.14f)))
        add(LineLayer("escort-safe-border", "escort-safe").withProperties(
            PropertyFactory.lineColor("#20D66B"), PropertyFactory.lineOpacity(0.75f),
            PropertyFactory.lineWidth(1.5f)))
        add(FillLayer("escort-vigilance-fill", "escort-vigilance").withProperties(
            PropertyFactory.fillColor("#F2AA30"), PropertyFactory.fillOpacity(0.15f)))
        add(LineLayer("escort-vigilance-border", "escort-vigilance").withProperties(
            PropertyFactory.lineColor("#F2AA30"), PropertyFactory.lineOpacity(0.85f),
            PropertyFactory.lineWidth(1.5f)))
        add(LineLayer("escort-route-casing", "escort-route").withProperties(
            PropertyFactory.lineColor("#EAF4FF"), PropertyFactory.lineWidth(9f),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")))
        add(LineLayer("escort-route-blue", "escort-route").withProperties(
            PropertyFactory.lineColor("#168BFF"), PropertyFactory.lineWidth(5.5f),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")))
        // The destination marker and zone labels use addLayer, not the anchor, so they draw above
        // the base map's labels.
        loaded.addLayer(CircleLayer("escort-destination-ring", "escort-destination").withProperties(
            PropertyFactory.circleRadius(8f), PropertyFactory.circleColor("#FFFFFF"),
            PropertyFactory.circleStrokeColor("#19314D"), PropertyFactory.circleStrokeWidth(3f)))
        loaded.addLayer(CircleLayer("escort-destination-center", "escort-destination").withProperties(
            PropertyFactory.circleRadius(3f), PropertyFactory.circleColor("#19314D")))
        listOf("safe", "vigilance").forEach { kind ->
            loaded.addLayer(
                SymbolLayer("escort-$kind-label", "escort-$kind").withProperties(
                    PropertyFactory.textField(if (kind == "safe") "Zone sûre" else "Vigilance"),
                    PropertyFactory.textSize(11f),
                    PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                    PropertyFactory.textColor(if (kind == "safe") "#8CE9AE" else "#FFD783"),
                    PropertyFactory.textHaloColor("#111B2A"), PropertyFactory.textHaloWidth(1.2f)
                )
            )
        }
    }

    fun render(
        next: EscortNavigationData?,
        point: NavPoint?,
        target: NavPoint?,
        routeProgress: NavProgress?,
        fresh: Boolean,
        tilted: Boolean,
        recenterToken: Int
    ) {
        if (released) return
        // A switch between tilted and flat view forces the camera to move even when following is
        // off.
        val dimensionChanged = threeD != tilted
        val previousPosition = position
        data = next
        // Invalid points become null, so the rest of the code only handles valid points or none.
        position = point?.takeIf { it.valid() }
        destination = target?.takeIf { it.valid() }
        headingSensor.setPosition(position)
        progress = routeProgress
        gps = fresh
        threeD = tilted
        // recenterToken is only compared for change. Any new value means a recenter request, and the
        // initial -1 makes the first render count as one.
        val recenterRequested = recenter != recenterToken
        if (recenterRequested) {
            recenter = recenterToken
            follow = true
            // A recenter also retries a failed style load.
            if (failed) loadStyle()
        }
        if (position != previousPosition) {
            val newPosition = position
            val headingOrigin = lastHeadingPosition
            // The travel heading is updated only for fresh fixes that moved more than 4.0, by
            // navDistance, from the last origin. The first such fix only sets the origin and
            // leaves travelHeading null.
            if (fresh && newPosition != null &&
                (headingOrigin == null || navDistance(headingOrigin, newPosition) > 4.0)) {
                travelHeading = headingOrigin?.let { navBearing(it, newPosition) }
                lastHeadingPosition = newPosition
            }
            animatePosition(newPosition)
        }
        // All three updates run on every render, and each returns early while no style is loaded.
        updateData(); updatePosition(); updateCamera(recenterRequested || dimensionChanged)
    }

    private fun updateData() {
        val loaded = style ?: return
        // EscortNavigationData is a data class, so equal content with a new instance also skips
        // the source writes.
        if (previousData == data) return
        previousData = data
        val mapOverlays = data?.mapOverlays
        loaded.getSourceAs<GeoJsonSource>("escort-route")
            ?.setGeoJson(mapOverlays?.routeGeoJson ?: emptyFeatures())
        loaded.getSourceAs<GeoJsonSource>("escort-safe")
            ?.setGeoJson(mapOverlays?.safeZonesGeoJson ?: emptyFeatures())
        loaded.getSourceAs<GeoJsonSource>("escort-vigilance")
            ?.setGeoJson(mapOverlays?.vigilanceGeoJson ?: emptyFeatures())
    }

    private fun updatePosition() {
        val loaded = style ?: return
        // Written only when the destination changes, since the arrow is redrawn separately.
        if (destination != lastDrawnDestination) {
            lastDrawnDestination = destination
            loaded.getSourceAs<GeoJsonSource>("escort-destination")?.setGeoJson(
                destination?.let { JSONObject().put("type", "Point").put("coordinates", coordinates(it)).feature() }
                    ?: emptyFeatures()
            )
        }
        updateArrow()
    }

    private fun animatePosition(newPosition: NavPoint?) {
        positionAnimation?.cancel()
        positionAnimation = null
        val origin = displayedPosition
        // The arrow jumps rather than glides when the host is inactive, the fix is stale, or
        // either end is missing.
        if (!running || !gps || origin == null || newPosition == null) {
            displayedPosition = newPosition; return
        }
        // Per the comment below, the longitude step takes the shorter way round. For a delta of 2
        // from 179, t = 1 gives (179 + 2 + 540) % 360 − 180 = −179.
        val longitudeDelta = bearingDelta(origin.lng, newPosition.lng)
        positionAnimation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = POSITION_ANIMATION_MS.toLong(); interpolator = LinearInterpolator()
            addUpdateListener { value ->
                val t = value.animatedFraction
                // Longitude interpolated along the shortest way and wrapped back into [-180, 180)
                displayedPosition = NavPoint(
                    origin.lat + (newPosition.lat - origin.lat) * t,
                    ((origin.lng + t * longitudeDelta + 540.0) % 360.0) - 180.0
                )
                updateArrow()
            }
        }
        positionAnimation?.start()
    }

    private fun updateArrow() {
        val mapLibre = map
        val point = displayedPosition
        // A zero width means the view has no layout yet, so the projection has nothing to map
        // onto.
        if (mapLibre == null || point == null || released || width == 0) {
            positionArrow.visibility = INVISIBLE; return
        }
        val screen = mapLibre.projection.toScreenLocation(LatLng(point.lat, point.lng))
        val visible = screen.x in 0f..width.toFloat() && screen.y in 0f..height.toFloat()
        positionArrow.visibility = if (visible) VISIBLE else INVISIBLE
        val arrowSize = 46f
        // Centres the 46 dp arrow on the projected point.
        positionArrow.translationX = screen.x - arrowSize * dp / 2f
        positionArrow.translationY = screen.y - arrowSize * dp / 2f
        // The arrow direction comes from the route bearing while off-route is under 80, else the
        // travel heading, else the phone compass.
        val routeMovement = progress?.takeIf { it.offRoute < 80.0 }?.bearing ?: travelHeading ?: phoneHeading
        val target = navigationArrowRotation(mapLibre.cameraPosition.bearing, routeMovement, smoothedBearing)
        // Changes under 0.35 degrees are skipped, so sensor noise does not set the rotation on
        // every update.
        if (abs(bearingDelta(positionArrow.rotation.toDouble(), target.toDouble())) >= 0.35) positionArrow.rotation = target
        // A stale fix shows a dimmed arrow rather than hiding it.
        positionArrow.alpha = if (gps) 1f else 0.45f
    }

    private fun updateCamera(force: Boolean) {
        val mapLibre = map ?: return
        if (style == null || width == 0 || height == 0) return
        // The camera targets the position, else the destination, else the route's first point.
        val point = position ?: destination ?: data?.route?.firstOrNull() ?: return
        if (!point.valid()) return
        // Without force, the camera stays put when not following, when the point has not changed,
        // or when the fix is stale and the camera already has a position.
        if (!force && (!follow || point == lastCameraPosition || !gps && cameraInitialized)) return
        val currentBearing = smoothedBearing
        val routeMovement = progress?.takeIf { it.offRoute < 80.0 }?.bearing
        val target = routeMovement ?: travelHeading ?: currentBearing
        // The first placement snaps to the target. Later ones move 40% of the signed difference,
        // so for a current 350 and a difference of 20 the bearing becomes 358.
        smoothedBearing =
            ((if (!cameraInitialized) target
            else currentBearing + bearingDelta(currentBearing, target) * 0.4) + 360.0) % 360.0
        // The large top padding, 42% of the height, places the followed point in the lower part of
        // the view.
        mapLibre.setPadding((10f * dp).toInt(), (height * 0.42).toInt(), (10f * dp).toInt(), (16 * dp).toInt())
        val camera = cameraPosition(point, threeD, if (follow) smoothedBearing else mapLibre.cameraPosition.bearing)
        // Easing is used only while active and after the first placement; otherwise the camera
        // jumps.
        if (running && cameraInitialized) {
            mapLibre.easeCamera(CameraUpdateFactory.newCameraPosition(camera), POSITION_ANIMATION_MS, false)
        } else mapLibre.moveCamera(CameraUpdateFactory.newCameraPosition(camera))
        cameraInitialized = true; lastCameraPosition = point
        updateArrow()
    }

    fun setActive(active: Boolean) {
        if (released || active == running) return
        running = active; keepScreenOn = active
        if (active) headingSensor.start() else {
            // With running now false, animatePosition snaps the arrow to the current position.
            headingSensor.stop(); animatePosition(position)
        }
        mapView?.let {
            if (active) { it.onStart(); it.onResume(); updateCamera(true) } else { it.onPause(); it.onStop() }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted because a camera move during a size change would use stale dimensions. Zero sizes
        // are ignored.
        if (w > 0 && h > 0) post { if (!released) updateCamera(true) }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Keeps the parent from stealing map drags until the gesture ends with up or cancel.
        parent?.requestDisallowInterceptTouchEvent(event.actionMasked !in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL))
        return super.dispatchTouchEvent(event)
    }

    fun release() {
        if (released) return
        // setActive runs before released is set, because setActive returns early once released is
        // true.
        setActive(false); released = true; style = null; map = null
        stateHandler.removeCallbacksAndMessages(null)
        mapView?.onDestroy(); mapView = null
    }

    // GeoJSON positions are longitude first.
    private fun coordinates(point: NavPoint) = JSONArray().put(point.lng).put(point.lat)
    private fun emptyFeatures() = """{"type":"FeatureCollection","features":[]}"""
    private fun JSONObject.feature() =
        JSONObject().put("type", "Feature").put("geometry", this).put("properties", JSONObject()).toString()
}
