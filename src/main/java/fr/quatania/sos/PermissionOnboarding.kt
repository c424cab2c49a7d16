package fr.quatania.sos

/**
 * The steps of the permission onboarding, in the order they are shown: the intro video once, the
 * welcome page, each permission, then the closing page.
 */
enum class PermissionOnboardingStep {
    INTRO_VIDEO,
    WELCOME,
    LOCATION_WHILE_IN_USE,
    LOCATION_ALWAYS,
    NOTIFICATIONS,
    BLUETOOTH,
    MICROPHONE,
    CAMERA,
    BATTERY,
    FINISH,
}

/**
 * What the system grants right now, read by MainActivity.readOnboardingPermissionState, and
 * whether the onboarding was completed once.
 */
data class OnboardingPermissionState(
    val locationWhileInUseGranted: Boolean = false,
    val locationAlwaysGranted: Boolean = false,
    val bluetoothGranted: Boolean = false,
    val microphoneGranted: Boolean = false,
    val cameraGranted: Boolean = false,
    val notificationsGranted: Boolean = false,
    val batteryOptimizationChecked: Boolean = false,
    val completed: Boolean = false,
) {
    /** Precise location, "always" location and notifications: the app cannot protect without them. */
    val criticalPermissionsGranted: Boolean
        get() = locationWhileInUseGranted && locationAlwaysGranted && notificationsGranted

    internal fun isGranted(step: PermissionOnboardingStep): Boolean = when (step) {
        PermissionOnboardingStep.LOCATION_WHILE_IN_USE -> locationWhileInUseGranted
        PermissionOnboardingStep.LOCATION_ALWAYS -> locationAlwaysGranted
        PermissionOnboardingStep.NOTIFICATIONS -> notificationsGranted
        PermissionOnboardingStep.BLUETOOTH -> bluetoothGranted
        PermissionOnboardingStep.MICROPHONE -> microphoneGranted
        PermissionOnboardingStep.CAMERA -> cameraGranted
        PermissionOnboardingStep.BATTERY -> batteryOptimizationChecked
        PermissionOnboardingStep.INTRO_VIDEO,
        PermissionOnboardingStep.WELCOME,
        PermissionOnboardingStep.FINISH -> true
    }
}

private val criticalOnboardingSteps = setOf(
    PermissionOnboardingStep.LOCATION_WHILE_IN_USE,
    PermissionOnboardingStep.LOCATION_ALWAYS,
    PermissionOnboardingStep.NOTIFICATIONS,
)

/** The first permission step, in onboarding order, that the system does not grant; null when all are. */
internal fun firstMissingOnboardingStep(state: OnboardingPermissionState): PermissionOnboardingStep? =
    PermissionOnboardingStep.entries.firstOrNull { !state.isGranted(it) }

/** The first of the indispensable steps still missing; null when all of them are granted. */
internal fun firstMissingCriticalOnboardingStep(state: OnboardingPermissionState): PermissionOnboardingStep? =
    PermissionOnboardingStep.entries.firstOrNull { it in criticalOnboardingSteps && !state.isGranted(it) }

/** One line on the permissions' health, for the settings row and the history. */
internal fun permissionHealthLabel(state: OnboardingPermissionState): String {
    val missing = PermissionOnboardingStep.entries.count { !state.isGranted(it) }
    return when {
        !state.criticalPermissionsGranted -> "Autorisations indispensables manquantes"
        missing == 0 -> "Toutes les autorisations sont actives"
        else -> "Autorisations indispensables actives, $missing à compléter"
    }
}
