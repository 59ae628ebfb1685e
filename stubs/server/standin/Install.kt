package standin

/** Registers every route of the stand-in server. */
fun install(s: StandInServer) {
    installCentre(s)
    installOperations(s)
}
