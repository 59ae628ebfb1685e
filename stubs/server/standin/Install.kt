// Stand-in server: the list of its routes (the centre API, booking, queue and dashboards).
package standin

/** Registers every route of the stand-in server. */
fun install(s: StandInServer) {
    installCentre(s)
    installOperations(s)
}
