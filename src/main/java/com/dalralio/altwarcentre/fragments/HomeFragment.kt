/*
 * Builds the home screen: a set of tiles that open other screens, an options menu for language and
 * sharing, and the profile picture. Login state and user type come from the default preferences
 * and decide whether a tile opens its screen or shows an alert. The location tile depends on the
 * fine location permission. When that permission is missing, the flow continues in
 * onRequestPermissionsResult, which opens the locations screen, offers a retry dialog, or points
 * the user to app settings. Choosing a language stores the locale and restarts the host activity.
 */
package com.dalralio.altwarcentre.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.CentreLocationsActivity
import com.dalralio.altwarcentre.activities.DepartmentsActivity
import com.dalralio.altwarcentre.activities.DocumentCategoriesActivity
import com.dalralio.altwarcentre.activities.JoinUsActivity
import com.dalralio.altwarcentre.activities.MyprofileActivity
import com.dalralio.altwarcentre.activities.StatisticsActivity
import com.dalralio.altwarcentre.activities.StatisticsHomeActivity
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.ManagePermissions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.fragment_home.*

import java.util.Locale

class HomeFragment : Fragment(){

    private var menu: Menu? = null
    private lateinit var managePermissions: ManagePermissions
    /**
     * Tags the location permission request; onRequestPermissionsResult ignores any result that
     * carries a different code.
     */
    private val PERMISSION_REQUEST_CODE = 123

    /**
     * The result handler loops over this list for both the all-granted and the rationale checks,
     * so any permission added here takes part in both.
     */
    val permissionList = listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, the host activity would not route onCreateOptionsMenu and
        // onOptionsItemSelected to this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = PreferenceHelper.defaultPrefs(requireActivity())
        // Read once when the view is created and captured by every tile listener below, so a
        // change in login state takes effect only after the view is recreated.
        val isLogined = prefs.getBoolean("IS_LOGINED", false);
        llProfile.setOnClickListener(){
            if (isLogined){
                val intent = Intent(this.activity, MyprofileActivity::class.java)
                activity!!.startActivity(intent)
            }else{
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.login_message_account), requireActivity())
            }
        }
        llDepartments.setOnClickListener(){
            val intent = Intent(this.activity, DepartmentsActivity::class.java)
            activity!!.startActivity(intent)
        }
        llStatistics.setOnClickListener(){
            if (isLogined){
                // A missing USER_TYPE also yields "default", so users with no stored type reach
                // StatisticsActivity and every other value reaches StatisticsHomeActivity.
                if (prefs.getString("USER_TYPE", "default") == "default"){
                    val intent = Intent(this.activity, StatisticsActivity::class.java)
                    activity!!.startActivity(intent)
                }else{
                    val intent = Intent(this.activity, StatisticsHomeActivity::class.java)
                    activity!!.startActivity(intent)
                }

            }else{
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.login_message_statistics), requireActivity())
            }
        }
        llDocuments.setOnClickListener(){
            if (isLogined){
                val intent = Intent(this.activity, DocumentCategoriesActivity::class.java)
                activity!!.startActivity(intent)

            }else{
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.login_message_account), requireActivity())
            }
        }
        llJoinUs.setOnClickListener(){
            val intent = Intent(this.activity, JoinUsActivity::class.java)
            startActivity(intent)
        }

        // Created before the location tile can be tapped; it receives PERMISSION_REQUEST_CODE, the
        // code the result handler below matches on.
        managePermissions = ManagePermissions(requireActivity(), this,permissionList,PERMISSION_REQUEST_CODE);

        llLocation.setOnClickListener(){
            // Below Marshmallow there is no runtime permission step, so the locations screen opens
            // directly.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                // A false return starts nothing here, so the locations screen can then open only
                // from onRequestPermissionsResult.
                if (managePermissions.checkAndRequestPermissions()){
                    val intent = Intent(this.activity, CentreLocationsActivity::class.java)
                    activity!!.startActivity(intent)
                }
            }else{
                val intent = Intent(this.activity, CentreLocationsActivity::class.java)
                activity!!.startActivity(intent)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: kotlin.Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Each listed permission starts as granted, and returned results overwrite matching
            // entries, so a listed permission absent from the result counts as granted.
            val perms = HashMap<String, Int>()
            // Initial
            for (p in permissionList)
                perms[p] = PackageManager.PERMISSION_GRANTED

            // An empty result array, as when the request is interrupted, ends handling with no
            // screen and no dialog.
            if (grantResults.isNotEmpty()) {
                // For example, permissions [ACCESS_FINE_LOCATION] with grantResults
                // [PERMISSION_DENIED] sets that entry to denied, so allGranted becomes false and
                // the dialogs below are used.
                for (i in permissions.indices)
                    perms[permissions[i]] = grantResults[i]
                // Check whether any of the requested permissions was denied
                var allGranted = true
                for (p in permissionList) {
                    if (perms[p] == PackageManager.PERMISSION_DENIED) {
                        allGranted = false
                    }
                }
                if (allGranted) {
                    val intent = Intent(this.activity, CentreLocationsActivity::class.java)
                    activity!!.startActivity(intent)

                } else {
                    // Check if we should show request permission rationale for any of the permission
                    var showRationale = false
                    // Becomes true if the system reports that a rationale should be shown for any
                    // listed permission; in that case the retry dialog is offered instead of the
                    // settings prompt.
                    for (p in permissionList) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), p)) {
                            showRationale = true
                        }
                    }

                    if (showRationale) {
                        var msg = resources.getString(R.string.enable_location_message);
                        showDialogOK(msg,
                            DialogInterface.OnClickListener { dialog, which ->
                                when (which) {
                                    // Both buttons share this listener, but only the positive one
                                    // asks again; cancel matches no branch and does nothing.
                                    DialogInterface.BUTTON_POSITIVE -> managePermissions.checkAndRequestPermissions()
                                }
                            })
                    } else {
                        // With no rationale to show after a denial, the settings path is offered
                        // instead of another request.
                        var msg = resources.getString(R.string.location_settings);
                        explain(msg)
                    }
                }
            }
        }
    }

    /**
     * Both buttons receive okListener, so the caller must tell them apart by the which argument.
     */
    private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this.activity)
            .setTitle(resources.getString(R.string.app_name))
            .setMessage(message)
            .setPositiveButton(resources.getString(R.string.ok), okListener)
            .setNegativeButton(resources.getString(R.string.cancel), okListener)
            .create()
            .show()
    }

    /**
     * Offers the application details settings screen for this app's package, where the permission
     * can be granted by hand; cancel has no listener and only closes the dialog.
     */
    private fun explain(msg: String) {
        val title = resources.getString(R.string.app_name)
        val dialog = AlertDialog.Builder(this.activity)
        dialog.setTitle(title)
        dialog
            .setMessage(msg)
            .setPositiveButton(resources.getString(R.string.yes), DialogInterface.OnClickListener { dialogInterface, i ->
                val intent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.dalralio.altwarcentre")
                )
                startActivity(intent)
            })
            .setNegativeButton(resources.getString(R.string.cancel), null)
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_home, menu)
        val locale = Functions.getCurrentLocale(requireActivity())

        // Only the exact language "en" gets the UK flag; "ar", or any other code such as "fr",
        // gets the UAE flag on the first menu item.
        if (locale.language == "en"){
            menu.getItem(0).icon = ContextCompat.getDrawable(requireActivity(), R.drawable.flag_uk_icon)
        }else{
            menu.getItem(0).icon = ContextCompat.getDrawable(requireActivity(), R.drawable.flag_uae_icon)
        }
        // Keeps the inflated menu on the fragment once its icon is set.
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks an item as handled; unknown ids go to the superclass.
        return when (item.itemId) {
            R.id.ic_language -> {
                showLanguageChooser()
                true
            }
            R.id.ic_share -> {
                // A plain-text send intent with the app name as subject; the chooser lets the user
                // pick the app to share with.
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                val shareMessage = "Download Service Hub mobile application\n\n" +
                        "https://play.google.com/store/apps/details?id=com.dalralio.altwarcentre" +
                        "\n\n"+
                        "https://itunes.apple.com/ae/app/altwarcentre/id1450380390"

                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.share_using)))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs every time the fragment becomes visible again, so the picture reloads after
        // returning from the profile screen; the avatar placeholder shows while Glide loads.
        val image = PreferenceHelper.defaultPrefs(requireActivity()).getString("PROFILE_IMAGE", null);
        Glide.with(this).load("http://media.example:6071/mobileApp/profile_images/"+image)
            .placeholder(R.drawable.iv_avatar)
            .into(ivProfile)
    }

    /**
     * The dialog is shown before the listeners are attached; this is harmless because taps are
     * handled only after this method returns.
     */
    fun showLanguageChooser(){
        val builder = AlertDialog.Builder(this.activity)
        val inflater = LayoutInflater.from(this.activity)
        val dialogLayout = inflater.inflate(R.layout.dialog_select_language, null)

        var llArabic = dialogLayout.findViewById<View>(R.id.llArabic) as LinearLayout
        var llEnglish = dialogLayout.findViewById<View>(R.id.llEnglish) as LinearLayout

        builder.setView(dialogLayout)
        val dialog = builder.create()
        dialog.show()
        // Finishing the activity and starting its own intent recreates it, so its resources load
        // under the new locale; the English handler differs only in the language code.
        llArabic.setOnClickListener(){
            val locale = Locale("ar")
            Functions.setLocale(locale, requireActivity())
            dialog.dismiss()
            val intent = requireActivity().getIntent()
            requireActivity().finish()
            startActivity(intent)
        }
        llEnglish.setOnClickListener(){
            val locale = Locale("en")
            Functions.setLocale(locale, requireActivity())
            dialog.dismiss()
            val intent = requireActivity().getIntent()
            requireActivity().finish()
            startActivity(intent)
        }

    }

    /**
     * Creates the fragment with no arguments, because everything it shows is read from preferences
     * at run time.
     */
    companion object {
        fun newInstance() =
            HomeFragment()
    }
}
