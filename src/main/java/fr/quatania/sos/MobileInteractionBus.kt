/*
 * Routes events from publishers to UI listeners and keeps the latest event of each kind, so a
 * listener attached later still receives it. Each kind has a pending field, a listener property
 * whose setter replays that pending value, and a publish method that stores the event before
 * invoking the current listener. Clear methods drop the stored event, some only when the caller's
 * id matches. Connectivity and SIA fallback events are kept only while in the problem state. Chat
 * keeps an open flag and a de-duplicated message list that are replayed in full.
 */
package fr.quatania.sos

object MobileInteractionBus {
    private var pendingSpeakRequest: SpeakRequest? = null
    private var pendingEscortConnectivity: EscortConnectivityUpdate? = null
    private var pendingSiaFallback: SiaFallbackUpdate? = null
    private var pendingEscortTimeout: EscortTimeoutUpdate? = null
    private var pendingEscortCompleted: EscortCompletedUpdate? = null
    private var pendingEscortRisk: EscortRiskUpdate? = null
    private var pendingProtectionPurged: ProtectionPurgedUpdate? = null
    private var pendingHelpRequestClosed: HelpRequestClosedUpdate? = null
    private var pendingBluButtonUpdate: BluButtonUpdate? = null
    private var pendingSafeeCaseUpdate: SafeeCaseUpdate? = null
    private var pendingWkf300Update: Wkf300Update? = null
    /**
     * Names the session that checkInState belongs to; a different session id discards the
     * accumulated state.
     */
    private var checkInSessionId: String? = null
    private var checkInState = EscortCheckInState()
    private var chatOpened = false
    /**
     * Kept in arrival order and replayed to every newly assigned chat listener.
     */
    private val pendingChatMessages = mutableListOf<MobileChatMessage>()

    /**
     * A new sessionId resets the state before delegating, so calls for "A" then "B" make "B" start
     * fresh. The Boolean result comes straight from EscortCheckInState.update.
     */
    fun resolveEscortCheckIn(
        sessionId: String,
        required: Boolean,
        requestedAt: String?,
        respondedAt: String?,
    ): Boolean {
        if (checkInSessionId != sessionId) {
            checkInSessionId = sessionId
            checkInState = EscortCheckInState()
        }
        return checkInState.update(required, requestedAt, respondedAt)
    }

    var speakListener: ((SpeakRequest) -> Unit)? = null
        set(value) {
            field = value
            // Setting null replays nothing, but reassigning any non-null listener replays the
            // pending request again.
            pendingSpeakRequest?.let { value?.invoke(it) }
        }

    var chatListener: ((MobileChatUpdate) -> Unit)? = null
        set(value) {
            field = value
            // Replays the open signal first, then each stored message with open=false, matching
            // the order publishChatMessage uses.
            if (value != null && chatOpened) {
                value(MobileChatUpdate(open = true))
            }
            if (value != null) {
                pendingChatMessages.forEach { value(MobileChatUpdate(open = false, message = it)) }
            }
        }

    var escortConnectivityListener: ((EscortConnectivityUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingEscortConnectivity?.let { update -> value?.invoke(update) }
        }

    var siaFallbackListener: ((SiaFallbackUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingSiaFallback?.let { update -> value?.invoke(update) }
        }

    var escortTimeoutListener: ((EscortTimeoutUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingEscortTimeout?.let { update -> value?.invoke(update) }
        }

    var escortCompletedListener: ((EscortCompletedUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingEscortCompleted?.let { update -> value?.invoke(update) }
        }

    var escortRiskListener: ((EscortRiskUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingEscortRisk?.let { update -> value?.invoke(update) }
        }

    var protectionPurgedListener: ((ProtectionPurgedUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingProtectionPurged?.let { update -> value?.invoke(update) }
        }

    var helpRequestClosedListener: ((HelpRequestClosedUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingHelpRequestClosed?.let { update -> value?.invoke(update) }
        }

    var bluButtonListener: ((BluButtonUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingBluButtonUpdate?.let { update -> value?.invoke(update) }
        }

    var safeeCaseListener: ((SafeeCaseUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingSafeeCaseUpdate?.let { update -> value?.invoke(update) }
        }

    var wkf300Listener: ((Wkf300Update) -> Unit)? = null
        set(value) {
            field = value
            pendingWkf300Update?.let { update -> value?.invoke(update) }
        }

    fun publishSpeakRequest(request: SpeakRequest) {
        // Stored before notifying, so a listener attached afterwards still receives it until clearSpeakRequest
        // is called with the same id.
        pendingSpeakRequest = request
        speakListener?.invoke(request)
    }

    fun clearSpeakRequest(requestId: String) {
        // Only a matching id clears it, so a late clear for an older request cannot discard a
        // newer one.
        if (pendingSpeakRequest?.id == requestId) pendingSpeakRequest = null
    }

    fun openChat() {
        chatOpened = true
        chatListener?.invoke(MobileChatUpdate(open = true))
    }

    fun publishChatMessage(message: MobileChatMessage) {
        chatOpened = true
        // A duplicate id is not stored twice, but it is still delivered to the current listener
        // below.
        if (pendingChatMessages.none { it.id == message.id }) pendingChatMessages.add(message)
        // Sends the open signal before the message, so the listener can show the chat before it
        // receives content.
        chatListener?.invoke(MobileChatUpdate(open = true))
        chatListener?.invoke(MobileChatUpdate(open = false, message = message))
    }

    fun publishEscortConnectivity(lost: Boolean, message: String? = null) {
        val update = EscortConnectivityUpdate(
            lost = lost,
            message = message ?: if (lost) {
                "Connexion cloud perdue. Reconnexion automatique en cours."
            } else {
                "Connexion retablie. Retour par le cloud."
            },
        )
        // Only a "lost" update is retained; publishing lost=true then lost=false leaves nothing
        // pending, so a later listener is not shown a stale outage.
        pendingEscortConnectivity = update.takeIf { lost }
        escortConnectivityListener?.invoke(update)
    }

    fun publishSiaFallback(active: Boolean, text: String) {
        val update = SiaFallbackUpdate(active = active, message = text)
        // Same rule as connectivity: an inactive update erases the pending fallback.
        pendingSiaFallback = update.takeIf { active }
        siaFallbackListener?.invoke(update)
    }

    fun clearSiaFallback(
        message: String = "Centre SafeReturn rétabli. Fin du mode dégradé SIA DC-09.",
    ) {
        // Returns with no notification when nothing is pending, so repeated calls notify at most
        // once per active fallback.
        if (pendingSiaFallback == null) return
        pendingSiaFallback = null
        siaFallbackListener?.invoke(SiaFallbackUpdate(active = false, message = message))
    }

    fun publishEscortTimeout(eventId: String) {
        val update = EscortTimeoutUpdate(
            eventId = eventId,
            message = "Heure limite depassee. SOS automatique active avec audio, video et tchat.",
        )
        pendingEscortTimeout = update
        escortTimeoutListener?.invoke(update)
    }

    fun clearEscortTimeout(eventId: String) {
        // Matches on eventId so clearing an earlier timeout leaves a newer pending one in place.
        if (pendingEscortTimeout?.eventId == eventId) pendingEscortTimeout = null
    }

    fun publishEscortCompleted(summary: EscortCompletionSummary) {
        val update = EscortCompletedUpdate(summary)
        pendingEscortCompleted = update
        escortCompletedListener?.invoke(update)
    }

    fun publishEscortRisk(update: EscortRiskUpdate) {
        pendingEscortRisk = update
        escortRiskListener?.invoke(update)
    }

    /**
     * Also resets the check-in session, so the next resolveEscortCheckIn starts from fresh state
     * even with the same sessionId.
     */
    fun clearEscortRisk() {
        pendingEscortRisk = null
        checkInSessionId = null
        checkInState = EscortCheckInState()
    }

    fun clearEscortCompleted() {
        pendingEscortCompleted = null
    }

    /**
     * Each call overwrites the previous purge event; only the latest eventType is replayed.
     */
    fun publishProtectionPurged(eventType: String) {
        val update = ProtectionPurgedUpdate(
            eventType = eventType,
            message = "Le centre a clôturé le traitement. Confirmez votre sécurité avec votre code.",
        )
        pendingProtectionPurged = update
        protectionPurgedListener?.invoke(update)
    }

    fun clearProtectionPurged() {
        pendingProtectionPurged = null
    }

    fun publishHelpRequestClosed(eventId: String) {
        val update = HelpRequestClosedUpdate(
            eventId = eventId,
            message = "Demande d'aide clôturée par le centre.",
        )
        pendingHelpRequestClosed = update
        helpRequestClosedListener?.invoke(update)
    }

    /**
     * Clears only the request named by eventId; a different id leaves the pending closure for late
     * listeners.
     */
    fun clearHelpRequestClosed(eventId: String) {
        if (pendingHelpRequestClosed?.eventId == eventId) pendingHelpRequestClosed = null
    }

    /**
     * Each publish replaces the previous value; this object has no method that clears it, so the
     * last update is replayed to every newly assigned listener.
     */
    fun publishBluButton(update: BluButtonUpdate) {
        pendingBluButtonUpdate = update
        bluButtonListener?.invoke(update)
    }

    /**
     * Same latest-value-wins storage as the Blu button; nothing here ever resets it.
     */
    fun publishSafeeCase(update: SafeeCaseUpdate) {
        pendingSafeeCaseUpdate = update
        safeeCaseListener?.invoke(update)
    }

    /**
     * Latest value only; assigning wkf300Listener replays whatever was last published.
     */
    fun publishWkf300(update: Wkf300Update) {
        pendingWkf300Update = update
        wkf300Listener?.invoke(update)
    }
}
