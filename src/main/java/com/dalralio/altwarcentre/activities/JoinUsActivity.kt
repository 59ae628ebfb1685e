/*
 * Collects a job application form, optionally prefilled from stored login details, lets the user
 * pick nationality, city and a PDF through other activities, and posts everything as one multipart
 * request. Picker results come back through onActivityResult, keyed by request code, and the
 * chosen PDF is held as an open stream in uploadFile until the send reads it. The send menu item
 * checks the fields and the stream before joinUs runs. joinUs swaps the form for a progress view
 * until the server answers, and a successful reply clears the form.
 */
package com.dalralio.altwarcentre.activities

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.MultipartDataPart
import com.dalralio.altwarcentre.network.VolleyMultipartRequest
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.ManagePermissions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import java.io.InputStream
import java.util.HashMap

class JoinUsActivity : AppCompatActivity() {

    /**
     * Request codes that let onActivityResult tell the country, PDF and city picker results apart;
     * the permission code is handed to ManagePermissions.
     */
    private val REQUEST_SELECT_COUNTRY = 100
    private val REQUEST_SELECT_PDF = 101
    private val REQUEST_SELECT_CITY = 102
    private val PERMISSION_REQUEST_CODE = 125

    private lateinit var managePermissions: ManagePermissions
    /**
     * Stream of the picked PDF. It is null until a pick succeeds and must be non-null before
     * sending, and it is closed on a new pick, by the send, or in onDestroy.
     */
    var uploadFile: InputStream? = null
    val permissionList: List<String> = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_us)
        findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.join_us)
        setSupportActionBar(findViewById(R.id.toolbar))

        val pref = PreferenceHelper.defaultPrefs(applicationContext)
        // Only a stored login prefills the form, and missing keys give empty strings; address,
        // city, position and cover letter are never prefilled.
        if (pref.getBoolean("IS_LOGINED", false)) {
            findViewById<EditText>(R.id.etFName).setText(pref.getString("USER_FNAME", ""))
            findViewById<EditText>(R.id.etLName).setText(pref.getString("USER_LNAME", ""))
            findViewById<EditText>(R.id.etMail).setText(pref.getString("EMAIL_ID", ""))
            findViewById<EditText>(R.id.etNationality).setText(pref.getString("NATIONALITY", ""))
            findViewById<EditText>(R.id.etMobile).setText(pref.getString("MOBILE", ""))
        }
        managePermissions = ManagePermissions(this, null, permissionList, PERMISSION_REQUEST_CODE)

        // Nationality and city are filled from picker activities rather than typed, and the reply
        // arrives in onActivityResult.
        findViewById<EditText>(R.id.etNationality).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@JoinUsActivity, CountriesActivity::class.java)
                startActivityForResult(intent, REQUEST_SELECT_COUNTRY)
            }
        })
        findViewById<EditText>(R.id.etCity).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@JoinUsActivity, CitiesActivity::class.java)
                startActivityForResult(intent, REQUEST_SELECT_CITY)
            }
        })

        findViewById<EditText>(R.id.etFile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // From Android 6.0 the storage permission is checked at runtime, and if
                // checkAndRequestPermissions returns false this tap opens nothing. Older versions
                // open the picker straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (managePermissions.checkAndRequestPermissions()) {
                        // perform action when allow permission success
                        val intent = Intent()
                        intent.type = "application/pdf"
                        intent.action = Intent.ACTION_GET_CONTENT
                        startActivityForResult(
                            Intent.createChooser(intent, "Select Pdf"),
                            REQUEST_SELECT_PDF
                        )
                    }
                } else {
                    val intent = Intent()
                    intent.type = "application/pdf"
                    intent.action = Intent.ACTION_GET_CONTENT
                    startActivityForResult(
                        Intent.createChooser(intent, "Select Pdf"),
                        REQUEST_SELECT_PDF
                    )
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the menu that holds the send item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_join_us, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.bt_send -> {
                // Each of the eight listed fields must be non-empty and a PDF stream must be held.
                // The cover letter may stay empty, and a field of only spaces passes because only
                // the length is checked.
                if (findViewById<EditText>(R.id.etFName).text.length != 0
                    && findViewById<EditText>(R.id.etLName).text.length != 0
                    && findViewById<EditText>(R.id.etMail).text.length != 0
                    && findViewById<EditText>(R.id.etAddress).text.length != 0
                    && findViewById<EditText>(R.id.etMobile).text.length != 0
                    && findViewById<EditText>(R.id.etPosition).text.length != 0
                    && findViewById<EditText>(R.id.etNationality).text.length != 0
                    && findViewById<EditText>(R.id.etCity).text.length != 0
                    && uploadFile != null) {

                    // Email format is checked only after every field is filled, so an empty form
                    // shows the fill-all-fields alert first.
                    if (!Functions.isValidEmail(findViewById<EditText>(R.id.etMail).text)) {
                        Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.valid_email), this)
                        return true
                    }

                    joinUs()
                } else {
                    Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.please_fill_all_fields), this)
                }
                // The send item is consumed in every outcome, so the alert cases never reach the
                // superclass.
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // This check is separate from the chain below, so a country result is also tested
            // against the resultCode branch at the end of that chain.
            if (requestCode == REQUEST_SELECT_COUNTRY) {
                // Backing out of the picker returns no country, and the field keeps its text.
                data?.getStringExtra("selected_country")?.let { findViewById<EditText>(R.id.etNationality).setText(it) }
            }
            if (requestCode == REQUEST_SELECT_CITY) {
                data?.getStringExtra("selected_city")?.let { findViewById<EditText>(R.id.etCity).setText(it) }
            } else if (requestCode == REQUEST_SELECT_PDF) {
                // Without returned data, the previous file and its shown name stay as they are.
                if (data != null) {
                    val uri = data.data
                    // A null Uri or path throws here and ends in the catch's error toast, with
                    // uploadFile unchanged.
                    val uriString: String = uri!!.path!!
                    // show the last path segment as the file name
                    val pathArray = uriString.split("/").toTypedArray()
                    findViewById<EditText>(R.id.etFile).setText(pathArray.get(pathArray.size - 1))
                    // The stream of an earlier pick is closed once the new one is open.
                    uploadFile = contentResolver.openInputStream(data.data!!).also { uploadFile?.close() }
                }
            } else if (resultCode == 64) {
                Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a picked stream that was never sent.
        uploadFile?.close()
    }

    private fun joinUs() {
        // The form stays hidden behind the progress view until one of the two listeners below
        // restores it.
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE
        var volleyMultipartRequest: VolleyMultipartRequest = object : VolleyMultipartRequest(Method.POST, "https://jobs.example:6083/altwar_centre/api/v1/join_us",
            Response.Listener<NetworkResponse> {
                // On success every field is cleared, including the cover letter and the file name,
                // so the form starts empty.
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
                findViewById<EditText>(R.id.etFName).setText("")
                findViewById<EditText>(R.id.etLName).setText("")
                findViewById<EditText>(R.id.etMail).setText("")
                findViewById<EditText>(R.id.etNationality).setText("")
                findViewById<EditText>(R.id.etMobile).setText("")
                findViewById<EditText>(R.id.etAddress).setText("")
                findViewById<EditText>(R.id.etCity).setText("")
                findViewById<EditText>(R.id.etPosition).setText("")
                findViewById<EditText>(R.id.etFile).setText("")
                uploadFile = null    // its stream was read and closed by this send
                findViewById<EditText>(R.id.etCover).setText("")
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.join_us_thankyou), this)
            },
            Response.ErrorListener { error: VolleyError ->
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
                // On error the typed fields are kept and only a generic alert is shown.
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this)
            }) {
            override fun getParams(): MutableMap<String, String> {
                // Form field names sent to the join_us endpoint. Each value is the current text of
                // its field, and the cover letter is included even when empty.
                val params: MutableMap<String, String> = HashMap()
                params["first_name"] = findViewById<EditText>(R.id.etFName).text.toString()
                params["last_name"] = findViewById<EditText>(R.id.etLName).text.toString()
                params["email"] = findViewById<EditText>(R.id.etMail).text.toString()
                params["address"] = findViewById<EditText>(R.id.etAddress).text.toString()
                params["nationality"] = findViewById<EditText>(R.id.etNationality).text.toString()
                params["city"] = findViewById<EditText>(R.id.etCity).text.toString()
                params["position"] = findViewById<EditText>(R.id.etPosition).text.toString()
                params["phone"] = findViewById<EditText>(R.id.etMobile).text.toString()
                params["cover_letter"] = findViewById<EditText>(R.id.etCover).text.toString()
                return params
            }

            override fun getByteData(): MutableMap<String, MultipartDataPart>? {
                // The file part is named from the current time in milliseconds plus ".pdf", so the
                // picked file's own name is not sent. use reads the whole stream into memory and
                // closes it, and the !! relies on the non-null check made before joinUs.
                val params: MutableMap<String, MultipartDataPart> = HashMap()
                params["file"] =
                    MultipartDataPart(
                        System.currentTimeMillis().toString() + ".pdf",
                        uploadFile!!.use { it.readBytes() }
                    )
                return params
            }
        }
        // Sets an initial timeout of zero milliseconds, with Volley's default retry count and
        // backoff multiplier.
        volleyMultipartRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request runs asynchronously on the shared queue, and the listeners above run when it
        // completes.
        VolleySingleton.requestQueue.add(volleyMultipartRequest)
    }
}
