/*
 * Binds one speak request to a yes/no callback, so each answer reports which request it belongs
 * to.
 */
package fr.quatania.sos

internal class CanSpeakResponder(
    private val onCanSpeakResponse: (SpeakRequest, Boolean) -> Unit,
    private val activeSpeakRequest: SpeakRequest,
) : (Boolean) -> Unit {
    override fun invoke(canSpeak: Boolean) {
        onCanSpeakResponse(activeSpeakRequest, canSpeak)
    }
}
