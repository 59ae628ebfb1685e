// Stand-in for the queue server (port 8080): both systems' branches and their branchStatInfo_<id>
// variables, computed from the tickets in queue.json as of now.
package standin

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Reads queue.json once in installQueue and serves, on port 8080, each system's branch list and
 * per-branch stat variables that statInfo builds from the tickets of the highest day number only,
 * dated that many days after now.
 */
private class QueueBranch(val system: String, val id: String, val name: String, val counters: List<String>, val tickets: List<List<Int?>>)
private class QueueData(val branches: List<QueueBranch>)

/** "yyyyMMdd@HHmm@waiting@issued@waiting seconds@served@transaction seconds@open counters@closed counters" of the branch's last day. */
private fun statInfo(b: QueueBranch): Map<String, String> {
    val day = b.tickets.maxOfOrNull { it[0]!! } ?: 0
    val at = LocalDateTime.now().plusDays(day.toLong())
    val t = b.tickets.filter { it[0] == day }
    val waiting = t.filter { it[2] == null }
    val served = t.filter { it[3] != null }
    val hhmm = at.hour * 100 + at.minute
    val value = listOf(at.format(DateTimeFormatter.BASIC_ISO_DATE), if (hhmm < 100) "%02d".format(hhmm) else "$hhmm",
        waiting.size, t.size, waiting.sumOf { it[1]!! } * 60, served.size, served.sumOf { it[2]!! - it[3]!! } * 60,
        b.counters.count { it == "open" }, b.counters.count { it == "closed" })
    return mapOf("name" to "branchStatInfo_${b.id}", "value" to value.joinToString("@"))
}

fun installQueue(s: StandInServer) {
    val data = s.gson.fromJson(File(s.dataDir, "queue.json").readText(), QueueData::class.java)
    for (system in listOf("qsystem", "opspanel"))
        s.route(8080, "/$system/rest/managementinformation/v2/branches") {
            Reply.json(data.branches.filter { it.system == system }.map { mapOf("id" to it.id, "name" to it.name) })
        }
    s.route(8080, "/rest/entrypoint/variables") { Reply.json(data.branches.filter { it.system == "qsystem" }.map(::statInfo)) }
    s.route(8080, "/opspanel/rest/entrypoint/variables/") { c ->
        data.branches.filter { it.system == "opspanel" }.map(::statInfo).find { it["name"] == c.path.substringAfterLast("/") }
            ?.let { Reply.json(it) } ?: Reply.text("no such variable", 404)
    }
}
