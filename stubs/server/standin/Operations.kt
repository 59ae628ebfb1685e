// Stand-in for the centre's operation dashboards (6083) and the billing users API (6075), computed from
// operations.json and employees.json; also installs the booking and queue stand-ins.
package standin

import java.io.File
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

private class OpBranch(val id: String, val code: String, val name: String)
private class OpData(val branches: List<OpBranch>, val departments: Map<String, String>, val transactions: List<List<Any>>)
private class Employee(val id: String, val firstName: String, val lastName: String, val username: String, val departmentId: String) {
    val fullName get() = "$firstName $lastName"
}
private class Row(val branch: String, val year: Int, val month: Int, val user: Employee, val service: String, val count: Int)

private fun monthName(m: Int, style: TextStyle = TextStyle.FULL) = Month.of(m).getDisplayName(style, Locale.US)
private fun point(name: String, month: Int?, value: Any, total: Int? = null) =
    mapOf("Name" to name, "MonthName" to month?.let { monthName(it) }, "Value" to value.toString(), "EmpTotal" to total?.toString())
private fun report(name: String, data: List<Any>) = mapOf("reportName" to name, "data" to data)
private fun monthly(rows: List<Row>, months: IntRange) =
    months.map { m -> point(monthName(m, TextStyle.SHORT), m, rows.filter { it.month == m }.sumOf { it.count }) }
/** Each group's share (%) of the rows' count, largest first. */
private fun shares(rows: List<Row>, month: Int?, key: (Row) -> String): List<Any> {
    val total = rows.sumOf { it.count }
    return rows.groupBy(key).mapValues { e -> e.value.sumOf { it.count } }.entries.sortedByDescending { it.value }
        .map { point(it.key, month, "%.1f".format(Locale.US, it.value * 100.0 / total), it.value) }
}

fun installOperations(s: StandInServer) {
    installBooking(s)
    installQueue(s)
    val employees = s.gson.fromJson(File(s.dataDir, "employees.json").readText(), Array<Employee>::class.java).toList()
    val data = s.gson.fromJson(File(s.dataDir, "operations.json").readText(), OpData::class.java)
    val rows = data.transactions.map { t ->
        val (y, m) = t[1].toString().split("-").map { it.toInt() }
        Row(t[0].toString(), y, m, employees.first { it.username == t[2] }, t[3].toString(), (t[4] as Number).toInt())
    }
    val years = rows.map { it.year }.distinct().sorted().takeLast(3)

    /** Per branch with transactions: monthly counts of the data's last three years. */
    fun summary(rs: List<Row>) = data.branches.mapNotNull { b ->
        val mine = rs.filter { it.branch == b.code }
        if (mine.isEmpty()) null else mapOf("branchName" to b.name,
            "data" to years.map { y -> mapOf("year" to "$y", "data" to monthly(mine.filter { it.year == y }, 1..12)) })
    }
    for (app in listOf("centre", "altwar_centre")) {
        s.route(6083, "/$app/api/v1/dashboard_main") { Reply.json(summary(rows)) }
        s.route(6083, "/$app/api/v1/dashboard_dept_wise") { c ->
            val dept = c.fields()["mapping_id"]
            Reply.json(summary(rows.filter { it.user.departmentId == dept }))
        }
    }

    s.route(6083, "/app/api/v1/dashboard_operation") { c ->
        val f = c.fields()
        val year = f["year"]?.toIntOrNull()
        val months = (f["month_from"]?.toIntOrNull() ?: 0)..(f["month_to"]?.toIntOrNull() ?: 0)
        if (year == null || months.first !in 1..12 || months.last !in 1..12) return@route Reply.text("year and months needed", 400)
        val inRange = rows.filter { it.year == year && it.month in months }
        val branch = data.branches.find { it.id == f["branch_id"] }
        val inBranch = inRange.filter { it.branch == branch?.code }
        fun perMonth(tag: String, key: (Row) -> String) = months.mapNotNull { m ->
            inBranch.filter { it.month == m }.takeIf { it.isNotEmpty() }
                ?.let { report("${monthName(m)} $year $tag Transactions", shares(it, m, key)) }
        }
        val reports = when (f["type"]) {
            "Department" -> inBranch.groupBy { it.user.departmentId }.toSortedMap(compareBy { it.toInt() })
                .map { (d, rs) -> report(data.departments[d] ?: d, monthly(rs, months)) }
            "OverallB" -> data.branches.mapNotNull { b ->
                inRange.filter { it.branch == b.code }.takeIf { it.isNotEmpty() }?.let { report(b.name, monthly(it, months)) }
            }
            "EmpWise" -> inRange.filter { it.user.id == f["report_user_id"] }.groupBy { it.branch }.map { (code, rs) ->
                report("${rs[0].user.fullName} - ${data.branches.first { it.code == code }.name}", monthly(rs, months))
            }
            "Employee" -> perMonth("Emp") { it.user.fullName }
            "Services" -> perMonth("Ser") { it.service }
            "EmpPer" -> if (inBranch.isEmpty()) emptyList() else listOf(report(
                "${branch!!.name}, ${monthName(months.first)} - ${monthName(months.last)} $year", shares(inBranch, null) { it.user.fullName }))
            else -> return@route Reply.text("unknown summary type", 400)
        }
        Reply.json(reports)
    }

    s.route(6075, "/billing.api/api/getrecords/getallusers") { Reply.json(employees) }
}
