package fr.quatania.sos

/** Step of an escort start in progress: first a position fix, then the server's confirmation. */
enum class EscortStartStage {
    LOCATING,
    CONFIRMING,
}
