// Stand-in for the centre's REST API (port 6083: accounts, lists, transactions, feedback) and its media server (port 6071).
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

class CentreAccount(
    val id: Int, val mobile: String, var password: String, var f_name: String?, var l_name: String?, var email_id: String?,
    var nationality: Int, var gender: Int, var age: Int, var profile_image: String?, val user_type: String, val referenceId: String?
)

class CentreFeedback(val id: Int, val user_id: Int, val invoice_id: Int, val rating: Int, val feedback: String)

/** The centre's kept state, loaded afresh from the data files by [installCentre]. A test may raise [appVersion]. */
object Centre {
    private val gson = Gson()
    lateinit var data: File
    /** The newest app version that app_versions offers. */
    var appVersion = 0
    val users = mutableListOf<CentreAccount>()
    val feedbacks = mutableListOf<CentreFeedback>()
    val codes = mutableMapOf<String, String>()    // mobile -> OTP sent
    val checked = mutableMapOf<String, String>()  // mobile -> OTP checked, until used
    val tokens = mutableMapOf<String, Int>()      // bearer token -> user id (0: guest)
    val images = mutableMapOf<String, ByteArray>() // uploaded profile images by name
    val applications = mutableListOf<Map<String, Any?>>()

    fun load(dir: File) {
        data = dir
        appVersion = list("app_versions.json").maxOf { it["version"].asInt }
        users.clear(); users += gson.fromJson(File(dir, "users.json").readText(), Array<CentreAccount>::class.java)
        feedbacks.clear(); feedbacks += gson.fromJson(File(dir, "feedbacks.json").readText(), Array<CentreFeedback>::class.java)
        listOf(codes, checked, tokens, images).forEach { it.clear() }
        applications.clear()
    }

    fun list(name: String): List<JsonObject> = JsonParser.parseString(File(data, name).readText()).asJsonArray.map { it.asJsonObject }

    fun user(mobile: String?) = users.find { it.mobile == mobile }

    /** True once, when [otp] is the code checked for [mobile]. */
    fun useCode(mobile: String, otp: String?) = otp != null && checked[mobile] == otp && checked.remove(mobile) != null

    fun token(userId: Int): Map<String, Any> {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = userId
        return mapOf("access_token" to t, "token_type" to "bearer", "expires_in" to 86399)
    }

    /** The user as login and register_user answer it: no password, country and gender names added. */
    fun profile(a: CentreAccount): JsonObject = gson.toJsonTree(a).asJsonObject.apply {
        remove("password")
        addProperty("countryName", list("countries.json").find { it["id"].asInt == a.nationality }?.str("en_name") ?: "")
        addProperty("genderName", when (a.gender) { 1 -> "Male"; 2 -> "Female"; else -> "" })
    }

    /** The transactions of the customer with this mobile, marked rated when a feedback names them. */
    fun transactionsOf(mobile: String?) = list("transactions.json").filter { it.str("MobileNo") == mobile }.onEach { t ->
        val rated = feedbacks.any { it.invoice_id == t["InvoiceId"].asInt }
        t.addProperty("feedBackStatus", if (rated) "FeedBack Added" else "FeedBack Not Added")
    }

    fun statistics(userId: Int?, mobile: String?): Map<String, Any> {
        val mine = transactionsOf(mobile)
        val year = mine.maxOfOrNull { it.str("DateCreated").take(4) } ?: ""
        val monthly = mine.filter { it.str("DateCreated").startsWith(year) }.groupBy { it.str("DateCreated").substring(5, 7).toInt() }
            .toSortedMap().map { (m, ts) ->
                mapOf("month_name" to Month.of(m).getDisplayName(TextStyle.FULL, Locale.ENGLISH), "month_value" to m, "total_transactions" to ts.size)
            }
        val ratings = feedbacks.filter { it.user_id == userId }.map { it.rating }
        return mapOf("monthly_transactions" to monthly, "happiness" to if (ratings.isEmpty()) 0.0 else Math.round(ratings.average() * 200) / 10.0) +
            listOf("AlTwar", "AlBarsha", "Traffic").associateWith { branch ->
                mine.filter { it.str("Branch") == branch }.groupBy { it.str("EDepartmentName") }.map { (name, ts) ->
                    mapOf("departmentName" to name, "departmentNameArabic" to ts[0].str("DepartmentName"),
                        "totalCount" to ts.size, "totalQuantity" to ts.sumOf { it["Quantity"].asInt })
                }
            }
    }
}

private fun JsonObject.str(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

/** An answer in the app's ResponseMessage form, with [code] also as the HTTP status. */
private fun message(code: Int, body: String) = Reply.json(mapOf("response_code" to code, "response_body" to body), code)

fun installCentre(s: StandInServer) {
    Centre.load(s.dataDir)
    /** A route on 6083; with [auth], only for a bearer token that token or guest_login issued. */
    fun api(path: String, auth: Boolean = false, handler: (Call) -> Reply) = s.route(6083, path) { c ->
        synchronized(Centre) { if (auth && !Centre.tokens.containsKey(c.bearer())) message(401, "Unauthorized") else handler(c) }
    }
    val v1 = "/altwar_centre/api/v1/"

    api(v1 + "send_otp") { c ->
        val mobile = c.fields()["mobile"] ?: return@api message(400, "Mobile missing")
        val code = Random.nextInt(1000, 10000).toString()
        Centre.codes[mobile] = code
        s.log("OTP for $mobile: $code")
        message(200, "OTP sent")
    }
    api(v1 + "check_otp") { c ->
        val f = c.fields()
        val mobile = f["mobile"] ?: ""
        if (f["otp"] == null || Centre.codes[mobile] != f["otp"]) return@api message(401, "Incorrect OTP")
        Centre.codes.remove(mobile)
        Centre.checked[mobile] = f["otp"]!!
        message(200, "OTP verified")
    }
    api(v1 + "register_user") { c ->
        val f = c.fields()
        val mobile = f["mobile"] ?: ""
        if (mobile.isEmpty() || Centre.user(mobile) != null) return@api message(409, "Mobile already registered")
        if (!Centre.useCode(mobile, f["otp"])) return@api message(401, "OTP not verified")
        val a = CentreAccount((Centre.users.maxOfOrNull { it.id } ?: 0) + 1, mobile, f["password"] ?: "", f["f_name"], f["l_name"], f["email_id"],
            f["nationality"]?.toIntOrNull() ?: 0, f["gender"]?.toIntOrNull() ?: 0, f["age"]?.toIntOrNull() ?: 0, "default.jpg", "default", null)
        Centre.users += a
        Reply.json(Centre.profile(a))
    }
    api(v1 + "login") { c ->
        val f = c.fields()
        val a = Centre.user(f["mobile"])
        if (a == null || a.password != f["password"]) message(401, "Invalid mobile or password") else Reply.json(Centre.profile(a))
    }
    api(v1 + "token") { c ->
        val f = c.form()
        val a = Centre.user(f["username"])
        if (f["grant_type"] != "password" || a == null || a.password != f["password"]) Reply.json(mapOf("error" to "invalid_grant"), 400)
        else Reply.json(Centre.token(a.id))
    }
    api(v1 + "guest_login") { Reply.json(Centre.token(0)) }
    api(v1 + "update_password") { c ->
        val f = c.fields()
        val a = Centre.user(f["mobile"]) ?: return@api message(404, "No user with this mobile")
        if (f["password"].isNullOrEmpty() || !Centre.useCode(a.mobile, f["otp"])) return@api message(401, "OTP not verified")
        a.password = f["password"]!!
        message(200, "Password updated")
    }
    api(v1 + "update_user", auth = true) { c ->
        val f = c.fields()
        val a = Centre.users.find { it.id.toString() == f["id"] } ?: return@api message(404, "No such user")
        f["f_name"]?.let { a.f_name = it }
        f["l_name"]?.let { a.l_name = it }
        f["email_id"]?.let { a.email_id = it }
        f["nationality"]?.toIntOrNull()?.let { a.nationality = it }
        f["gender"]?.toIntOrNull()?.let { a.gender = it }
        f["age"]?.toIntOrNull()?.let { a.age = it }
        Reply.json(Centre.profile(a))
    }
    api(v1 + "upload_profile_image") { c ->
        val a = Centre.user(c.fields()["mobile"]) ?: return@api message(404, "No user with this mobile")
        val file = c.parts()["file"]?.takeIf { it.fileName != null } ?: return@api message(400, "File missing")
        val name = "user_${a.id}_${file.fileName}"
        Centre.images[name] = file.data
        a.profile_image = name
        message(200, name)
    }

    api(v1 + "app_versions") { Reply.json(listOf(mapOf("platform" to "android", "version" to Centre.appVersion))) }
    api("/centre/api/v1/countries") { Reply.json(Centre.list("countries.json")) }
    api("/api/v1/departments", auth = true) { Reply.json(Centre.list("departments.json")) }
    api(v1 + "service_categories", auth = true) { c ->
        Reply.json(Centre.list("service_categories.json").filter { it.str("ref_id") == c.fields()["ref_id"] })
    }
    api("/service_centre/api/v1/services", auth = true) { c ->
        val f = c.fields()
        Reply.json(Centre.list("services.json").filter { it.str("department_id") == f["department_id"] && it.str("category_name") == f["category_name"] })
    }
    api("/service_centre/api/v1/service_details", auth = true) { c ->
        val row = Centre.list("services.json").find { it.str("id") == c.fields()["ID"] } ?: return@api message(404, "No such service")
        Reply.json(mapOf("service_name" to row.str("service_name_english"), "service_name_arabic" to row.str("service_name_arabic"),
            "service_details" to row.str("service_details"), "service_details_arabic" to row.str("service_details_arabic"),
            "total_amount" to row["total_amount"].asInt, "is_fixed" to row.str("is_fixed")))
    }
    api(v1 + "contacts", auth = true) { Reply.json(Centre.list("contacts.json")) }
    api("/sample_app/api/v1/document_categories", auth = true) { Reply.json(Centre.list("document_categories.json")) }
    api("/sample_app/api/v1/documents", auth = true) { c ->
        val f = c.fields()
        Reply.json(Centre.list("documents.json").filter { it.str("user_id") == f["user_id"] && it.str("category_id") == f["category_id"] })
    }

    api(v1 + "transactions", auth = true) { c -> Reply.json(Centre.transactionsOf(c.fields()["mobile"])) }
    api(v1 + "transaction_statistics", auth = true) { c ->
        val f = c.fields()
        Reply.json(Centre.statistics(f["id"]?.toIntOrNull(), f["mobile"]))
    }
    api(v1 + "send_feedback", auth = true) { c ->
        val f = c.fields()
        val rating = f["rating"]?.toIntOrNull() ?: 0
        if (rating !in 1..5) return@api message(400, "Rating must be 1 to 5")
        Centre.feedbacks += CentreFeedback((Centre.feedbacks.maxOfOrNull { it.id } ?: 0) + 1, f["user_id"]?.toIntOrNull() ?: 0,
            f["invoice_id"]?.toIntOrNull() ?: 0, rating, f["feedback"] ?: "")
        message(200, "Feedback saved")
    }
    api(v1 + "feedbacks", auth = true) { c ->
        val id = c.fields()["id"]?.toIntOrNull()
        Reply.json(Centre.feedbacks.filter { it.user_id == id }.reversed())
    }
    api(v1 + "join_us") { c ->
        val f = c.fields()
        val file = c.parts()["file"]?.takeIf { it.fileName != null }
        if (f["first_name"].isNullOrBlank() || file == null) return@api message(400, "Name and file needed")
        Centre.applications += f + mapOf("file_name" to file.fileName, "file" to file.data)
        s.log("Job application from ${f["first_name"]} ${f["last_name"]} for ${f["position"]}: ${file.fileName} (${file.data.size} bytes)")
        message(200, "Application received")
    }
    api(v1 + "send_booking_info", auth = true) { c ->
        val f = c.fields()
        s.log("Booking info to ${f["mobile"]} / ${f["email_id"]}: ${f["message"]}")
        message(200, "Booking info sent")
    }

    s.route(6071, "/mobileApp/") { c ->
        val rest = c.path.removePrefix("/mobileApp/")
        val uploaded = synchronized(Centre) { Centre.images[rest.removePrefix("profile_images/")] }
        when {
            rest.startsWith("profile_images/") && uploaded != null -> Reply(200, "image/jpeg", uploaded)
            ".." in rest -> Reply.text("not found", 404)
            else -> Reply.file(File(s.dataDir, "media/$rest"))
        }
    }
}
