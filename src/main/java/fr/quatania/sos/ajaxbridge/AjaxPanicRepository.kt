/*
 * Encodes the pressPanicButton request with AjaxProto and sends it as an authenticated call
 * through AjaxGrpcClient. Success returns SUCCESS, and every failure is thrown as
 * AjaxBridgeException. The external-source overloads find the space if none is given, check only
 * that source is not blank, and then delegate.
 */
package fr.quatania.sos.ajaxbridge

class AjaxPanicRepository(
    private val client: AjaxGrpcClient,
    private val selectedSpaceIdProvider: (() -> String?)? = null,
) {
    suspend fun pressPanicButton(spaceId: String, latitude: Double? = null, longitude: Double? = null): AjaxPanicStatus {
        val locator = AjaxProto.message(AjaxProto.stringField(1, spaceId))
        // The location is sent only when both coordinates are present. One null coordinate drops
        // both.
        val location = if (latitude != null && longitude != null) AjaxProto.message(AjaxProto.doubleField(1, latitude), AjaxProto.doubleField(2, longitude)) else ByteArray(0)
        val request = AjaxProto.message(
            AjaxProto.messageField(1, locator),
            if (location.isEmpty()) ByteArray(0) else AjaxProto.messageField(2, location),
        )
        val root = AjaxProto.parse(client.unary(PRESS_PANIC_PATH, request, authenticated = true))
        // Any field 1 in the reply means success, whatever it contains.
        if (AjaxProto.bytes(root, 1) != null) return AjaxPanicStatus.SUCCESS
        // The failure reason is the number of the first field inside field 2. For example, number
        // 3 gives SPACE_NOT_FOUND. A missing or empty field 2 gives null, which maps to ERROR.
        val failure = AjaxProto.bytes(root, 2)?.let(AjaxProto::parse).orEmpty().firstOrNull()
        val status = when (failure?.number) {
            2 -> AjaxPanicStatus.PERMISSION_DENIED
            3 -> AjaxPanicStatus.SPACE_NOT_FOUND
            5 -> AjaxPanicStatus.HUB_NOT_ALLOWED
            else -> AjaxPanicStatus.ERROR
        }
        throw AjaxBridgeException(status, status.userLabel())
    }

    suspend fun triggerPanicFromExternalSource(source: String, location: AjaxPanicLocation?): AjaxPanicStatus {
        // A missing provider, or one that returns null or blank, is rejected before any network
        // call.
        val spaceId = selectedSpaceIdProvider?.invoke()
        if (spaceId.isNullOrBlank()) {
            throw AjaxBridgeException(AjaxPanicStatus.SPACE_NOT_FOUND, "Espace Ajax non selectionne")
        }
        return triggerPanicFromExternalSource(source, spaceId, location)
    }

    suspend fun triggerPanicFromExternalSource(source: String, spaceId: String, location: AjaxPanicLocation?): AjaxPanicStatus {
        // A blank source throws IllegalArgumentException, not AjaxBridgeException.
        require(source.isNotBlank()) { "source required" }
        return pressPanicButton(spaceId = spaceId, latitude = location?.latitude, longitude = location?.longitude)
    }

    private companion object {
        const val PRESS_PANIC_PATH = "/systems.ajax.api.mobile.v2.space.SpaceService/pressPanicButton"
    }
}
