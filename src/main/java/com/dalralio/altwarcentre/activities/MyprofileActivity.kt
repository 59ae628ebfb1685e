/*
 * Shows the signed-in user's profile, read from preferences into editable fields, and lets the
 * user change nationality, gender, age, names, email and profile picture. The user field is the
 * shared state: onCreate fills it from preferences, the country picker result and the gender
 * dialog set its ids, and the update menu item copies the text fields into it before updateUser
 * posts it as JSON with a bearer token. A picked image takes a separate path: onActivityResult
 * previews it, and uploadImage decodes it and sends it as a multipart request with the stored
 * mobile number, then saves the returned file name in preferences.
 */
package com.dalralio.altwarcentre.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.MultipartDataPart
import com.dalralio.altwarcentre.models.ResponseMessage
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleyMultipartRequest
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.dalralio.altwarcentre.utils.PreferenceHelper.get
import com.dalralio.altwarcentre.utils.PreferenceHelper.set
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_my_profile.*

import java.io.File
import java.io.FileInputStream
import java.util.Locale

import org.json.JSONObject

class MyprofileActivity : AppCompatActivity(){

    /**
     * Holds the profile being edited; nationalityId and genderId change only through the pickers,
     * while names, email and age are read from the fields when the update item is chosen.
     */
    val user = User()
    /**
     * Request code given to startActivityForResult when opening CountriesActivity.
     */
    private val  REQUEST_SELECT_COUNTRY = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_my_profile)
        toolbar.setTitle(resources.getString(R.string.my_profile))
        setSupportActionBar(toolbar)
        val prefs = PreferenceHelper.defaultPrefs(this)
        // The non-null assertions here and below throw inside onCreate if the lookup yields null
        // for id, nationality id, gender id or age.
        user.id=prefs["USER_ID"]!!
        user.fName=prefs["USER_FNAME"]
        user.lName=prefs["USER_LNAME"]
        user.mobile=prefs["MOBILE"]
        user.emailId=prefs["EMAIL_ID"]
        user.nationalityId=prefs["NATIONALITY_ID"]!!
        user.countryName=prefs["NATIONALITY"]
        user.genderId=prefs["GENDER_ID"]!!
        user.genderName=prefs["GENDER"]
        user.age=prefs["USER_AGE"]!!
        user.profileImage=prefs["PROFILE_IMAGE"]
        user.accessToken=prefs["ACCESS_TOKEN"]

        etFName.setText(user.fName)
        etLName.setText(user.lName)
        etMobile.setText(user.mobile)
        etMail.setText(user.emailId)
        etNationality.setText(user.countryName)
        // The stored gender name is compared with the English word "Male"; any other value, null
        // included, shows the female label.
        etGender.setText(if(user.genderName.equals("Male")) resources.getString(R.string.male) else resources.getString(R.string.female))
        etAge.setText(user.age.toString())

        // The stored image file name is appended to the base path, and the avatar drawable is
        // shown as the placeholder while Glide loads it.
        val profile_image ="http://app-server.example:6071/mobileApp/profile_images/"+user.profileImage
        Glide.with(this).load(profile_image)
            .placeholder(R.drawable.iv_avatar).into(ivProfile)


        // The picker crops to a 1:1 square and caps the result at 240 by 240 pixels; the file
        // comes back through onActivityResult with RESULT_OK.
        llProfileImage.setOnClickListener { view ->
            ImagePicker.with(this)
                .crop(1f, 1f)
                .compress(512)
                .maxResultSize(240, 240)
                .start()
        }
        // CountriesActivity returns the country name and id as extras, which onActivityResult
        // writes to the field and to user.nationalityId.
        etNationality.setOnClickListener{
            val intent = Intent(this,CountriesActivity::class.java)
            startActivityForResult(intent,REQUEST_SELECT_COUNTRY)
        }

        etGender.setOnClickListener{
            val genderOptions= resources.getStringArray(R.array.gender_options)
            // The dialog opens with the first option checked; each click updates itemSelected, and
            // only the OK button reads it.
            var itemSelected:Int=0
            val alertBuilder:AlertDialog.Builder=AlertDialog.Builder(this)
            alertBuilder.setSingleChoiceItems(genderOptions,itemSelected,{dialog,index->
                itemSelected = index
            })
                .setPositiveButton(resources.getString(R.string.ok),{dialog, which ->
                    // gender ids are 1-based, the option indexes 0-based
                    user.genderId=itemSelected+1
                    // Picking index 1, for example, shows the second label and sets genderId to 2;
                    // the English gender name is derived from genderId only when the profile is
                    // updated.
                    etGender.setText(genderOptions[itemSelected])
                })
                .setNegativeButton(resources.getString(R.string.cancel),null)
                .show()
        }
        tvLogOut.setOnClickListener{

            // Only the login flag is cleared here; the other stored profile keys stay in
            // preferences.
            prefs["IS_LOGINED"]=false

            Functions.setLocale(Locale("en"),applicationContext)
            val intent = Intent(baseContext, LogOutActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the current task, so Back cannot return to
            // the profile after logging out.
            intent.flags= Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
            startActivity(intent)

        }
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // menu_profile supplies the bt_update item that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_profile,menu)
        return super.onCreateOptionsMenu(menu)

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.bt_update->{
                // Mobile is not read back from its field, and updateUser does not send it.
                user.fName=etFName.text.toString()
                user.lName=etLName.text.toString()
                user.emailId=etMail.text.toString()
                user.countryName=etNationality.text.toString()
                // genderId 1 gives "Male"; 2, or any other id, gives "Female".
                user.genderName=if(user.genderId == 1) "Male" else "Female"
                // a cleared age is not a number, and the profile is not updated without one
                val age=etAge.text.toString().toIntOrNull()
                // An entry such as "37" becomes 37, while "" or "3a" gives null. The alert is then
                // shown and true consumes the click, so no request is sent.
                if(age == null) {
                    Functions.showNormalAlert(resources.getString(R.string.app_name),resources.getString(R.string.please_fill_all_fields),this)
                    return true
                }
                user.age=age
                updateUser()


                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    /**
     * Handles both the country picker and the image picker; any exception here, such as a null
     * data intent hitting an assertion, only shows the error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {

            if (resultCode == REQUEST_SELECT_COUNTRY)
            {

                etNationality.setText(data!!.getStringExtra("selected_country"))
                // A missing id extra falls back to 0.
                user.nationalityId=data.getIntExtra("selected_country_id",0)

            }
            else if(resultCode== Activity.RESULT_OK) {
                // The preview is set before the upload runs, so it stays even if the upload later
                // fails.
                ivProfile.setImageURI(data!!.data)
                // The assertion throws if the picker returned no file, and the catch below turns
                // that into the toast.
                val imageFile = ImagePicker.getFile(data)!!
                uploadImage(imageFile)
            }
            else if (resultCode == ImagePicker.RESULT_ERROR) {
                Toast.makeText(this,"Error occurred",Toast.LENGTH_SHORT).show()
            }
        }catch (ex:Exception)
        {
            Toast.makeText(this,"Error occurred",Toast.LENGTH_SHORT).show()
        }

    }
    private fun uploadImage(imageFile:File)
    {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = false
        options.inSampleSize = Functions.calculateInSampleSize(options,240,240)
        // use closes the stream once decoding finishes; decodeStream returns null if the file
        // can't be decoded as an image.
        val selectedImage = FileInputStream(imageFile).use { BitmapFactory.decodeStream(it, null, options) }

        val prefs= PreferenceHelper.defaultPrefs(this)
        // Read once here and captured by getParams when the request builds its form fields.
        val mobile: String =prefs["MOBILE"]!!
        val multipartRequest = object :VolleyMultipartRequest(Request.Method.POST, "https://app-server.example:6083/altwar_centre/api/v1/upload_profile_image",Response.Listener<NetworkResponse> { response ->
                try {
                    val gson= Gson()
                    val rs=String(response.data)
                    val responseMessage:ResponseMessage= gson.fromJson(rs,ResponseMessage::class.java)
                    // The server's responseBody becomes the stored image name that onCreate uses
                    // to build the avatar URL the next time the screen opens; the in-memory user
                    // is not changed.
                    prefs["PROFILE_IMAGE"]=responseMessage.responseBody
                }
                catch (e:Exception)
                {
                    e.printStackTrace()
                    Functions.showNormalAlert(resources.getString(R.string.app_name),resources.getString(R.string.error_message),this)
                }
            },Response.ErrorListener { error ->
                Functions.showNormalAlert(resources.getString(R.string.app_name),resources.getString(R.string.error_message),this)
            }){
            // Text form fields sent next to the file part; only the mobile number is included.
            override fun getParams(): MutableMap<String, String> {
                val params= HashMap<String,String>()
                params["mobile"]=mobile

                return params
            }

            override fun getByteData(): MutableMap<String, MultipartDataPart>? {
                val params= HashMap<String, MultipartDataPart>()
                // The part's file name is the current time in milliseconds followed by .jpg.
                val imagename = System.currentTimeMillis()
                params["file"] = MultipartDataPart("$imagename.jpg", Functions.getFileDataFromDrawable(selectedImage))
                return params
            }


        }
        multipartRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Volley runs the request off the main thread and delivers the listener callbacks on the
        // main thread.
        VolleySingleton.requestQueue.add(multipartRequest)

    }
    /**
     * Any view's window token would do here; etAge is simply a view in this window.
     */
    fun closeKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etAge.windowToken, 0)
    }
    /**
     * Hides the form and shows progress until either listener restores the content view.
     */
    fun updateUser(){
        closeKeyboard()
        llProgress.visibility= View.VISIBLE
        llContent.visibility= View.GONE
        val postParam=HashMap<String,String?>()

        postParam["id"]=user.id.toString()
        // The fields were just copied from EditText text in onOptionsItemSelected, so these
        // assertions hold on that path.
        postParam["f_name"]=user.fName!!
        postParam["l_name"]=user.lName!!
        postParam["email_id"]=user.emailId!!
        // Ids and age are sent as strings; genderId 2, for example, is sent as "2".
        postParam["nationality"]=user.nationalityId.toString()
        postParam["gender"]=user.genderId.toString()
        postParam["age"]=user.age.toString()


        // The map becomes the JSON body, so each key here is a top-level field of the request.
        val request = object: JsonObjectRequest(Request.Method.POST,"https://app-server.example:6083/altwar_centre/api/v1/update_user", JSONObject(postParam),
            Response.Listener { response ->
                llProgress.visibility= View.GONE
                llContent.visibility= View.VISIBLE
                Functions.showNormalAlert(resources.getString(R.string.app_name),resources.getString(R.string.profile_updated),this)
            },
            Response.ErrorListener { error ->
                llProgress.visibility= View.GONE
                llContent.visibility= View.VISIBLE
                Functions.showNormalAlert(resources.getString(R.string.app_name),resources.getString(R.string.error_message),this)
            }){
            // Declares the body as JSON, overriding the content type Volley declares by default.
            override fun getBodyContentType(): String {
                return "application/json"
            }

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String,String>()
                // Uses the access token loaded from preferences in onCreate.
                params.put("Authorization", "Bearer "+user.accessToken)
                return params
            }

        }
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.requestQueue.add(request)
    }


}
