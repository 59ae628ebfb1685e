// Stand-in for the booking server (port 8090, /qwebbook/rest/schedule/...): open days and slots from
// schedule.json, counted from today; reserved slots are no longer offered.
package standin

import com.google.gson.JsonObject
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

private class BookService(val id: String, val name: String)
private class BookBranch(val id: String, val name: String, val closed: List<String>, val from: String, val to: String,
                         val slot: Long, val services: List<BookService>)
private class Schedule(val days: Long, val branches: List<BookBranch>)
private class Appointment(val publicId: String, val branchId: String, val serviceId: String, val date: String, val time: String,
                          var externalId: String? = null, var customer: JsonObject? = null)

fun installBooking(s: StandInServer) {
    val schedule = s.gson.fromJson(File(s.dataDir, "schedule.json").readText(), Schedule::class.java)
    val appointments = mutableListOf<Appointment>()

    fun times(b: BookBranch, serviceId: String, date: String): List<String> {
        val taken = appointments.filter { it.branchId == b.id && it.serviceId == serviceId && it.date == date }.map { it.time }
        return generateSequence(LocalTime.parse(b.from)) { it.plusMinutes(b.slot) }
            .takeWhile { it.plusMinutes(b.slot) <= LocalTime.parse(b.to) }.map { it.toString() }.filter { it !in taken }.toList()
    }
    fun dates(b: BookBranch, serviceId: String) = (1..schedule.days).map { LocalDate.now().plusDays(it) }
        .filter { it.dayOfWeek.name !in b.closed }.map { it.toString() }.filter { times(b, serviceId, it).isNotEmpty() }

    s.route(8090, "/qwebbook/rest/schedule/") { c ->
        val p = c.path.removePrefix("/qwebbook/rest/schedule/").trimEnd('/').split("/")
        val ids = p.filterIndexed { i, _ -> i % 2 == 1 }
        val branch = if (p[0] == "branches" && ids.isNotEmpty()) schedule.branches.find { it.id == ids[0] } else null
        val service = branch?.services?.find { it.id == ids.getOrNull(1) }
        synchronized(appointments) {
            when (p.filterIndexed { i, _ -> i % 2 == 0 }.joinToString("/")) {
                "branches" -> Reply.json(schedule.branches.map { mapOf("id" to it.id, "name" to it.name) })
                "branches/services" ->
                    if (branch == null) Reply.text("no such branch", 404) else Reply.json(branch.services)
                "branches/services/dates" ->
                    if (service == null) Reply.text("no such branch or service", 404)
                    else Reply.json(dates(branch, service.id).map { mapOf("date" to it) })
                "branches/services/dates/times" ->
                    if (service == null || ids[2] !in dates(branch, service.id)) Reply.text("no such date", 404)
                    else Reply.json(times(branch, service.id, ids[2]).map { mapOf("date" to ids[2], "time" to it) })
                "branches/services/dates/times/reserve" ->
                    if (service == null || ids[2] !in dates(branch, service.id) || ids[3] !in times(branch, service.id, ids[2]))
                        Reply.text("slot not free", 409)
                    else Appointment(UUID.randomUUID().toString().replace("-", ""), branch.id, service.id, ids[2], ids[3]).let {
                        appointments.add(it)
                        s.log("reserved ${it.publicId}: ${branch.name}, ${service.name}, ${it.date} ${it.time}")
                        Reply.json(it)
                    }
                "appointments/confirm" -> {
                    val a = appointments.find { it.publicId == ids[0] }
                    val customer = c.json().getAsJsonObject("customer")
                    when {
                        a == null -> Reply.text("no such appointment", 404)
                        customer?.get("firstName")?.asString.isNullOrEmpty() -> Reply.text("customer missing", 400)
                        else -> {
                            a.customer = customer
                            a.externalId = a.externalId ?: "BK%05d".format(appointments.count { it.externalId != null } + 1)
                            s.log("confirmed ${a.publicId} as ${a.externalId}")
                            Reply.json(a)
                        }
                    }
                }
                else -> Reply.text("no route", 404)
            }
        }
    }
}
