package fr.quatania.sos

/**
 * The pages of the settings tab. The menu opens the first four; the protection page opens the
 * button, return-security and audio pages; the Ajax account page is opened from the WKF300 page.
 */
enum class SettingsPage(val title: String) {
    ACCOUNT("Mes informations"),
    CENTER("Centre de télésurveillance"),
    PERMISSIONS("Autorisations"),
    PROTECTION("Paramètres"),
    BLUETOOTH("Bouton Bluetooth"),
    SAFEE_CASE("Safee Case"),
    WKF300("WKF300"),
    RETURN_SECURITY("Retour sécurisé"),
    AUDIO("Sons et audio opérateur"),
    INFORMATION("Informations"),
    DEVELOPER("Développeur"),
    ;

    /** The page Back returns to: the protection page for the pages it opens, else the menu (null). */
    val parent: SettingsPage?
        get() = when (this) {
            BLUETOOTH, SAFEE_CASE, WKF300, RETURN_SECURITY, AUDIO -> PROTECTION
            DEVELOPER -> WKF300
            else -> null
        }
}
