/*
 * Tests of the home screen's Location tile and the map it opens. With location granted, the tile
 * opens CentreLocationsActivity, whose map gets two markers; each marker's info window shows a
 * title and picture and, when tapped, starts a directions intent. The second test feeds permission
 * replies to HomeActivity by building the reply intent itself and calling the activity's
 * dispatchRequestPermissionsResult by reflection, covering a grant, a denial with a rationale (a
 * dialog that asks again) and a denial without one (a dialog that leads to the app's settings).
 */
package com.dalralio.altwarcentre

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalralio.altwarcentre.activities.CentreLocationsActivity
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class LocationsTest : VolleyTestBase() {
    /**
     * The one permission the tile asks for in both tests.
     */
    private val location = Manifest.permission.ACCESS_FINE_LOCATION

    @Test
    fun grantedLocationOpensTheMapWhoseInfoWindowsLeadToEachCentre() {
        // Granted before home is built, so the tap goes straight to the map screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location)
        val home = home()
        home.findViewById<View>(R.id.llLocation).performClick()
        val locations = launch<CentreLocationsActivity>(nextStarted(home))
        val map = (locations.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map!!
        // Markers are added once the map's data arrives, so both are awaited before reading them.
        waitUntil { map.markers.size == 2 }
        val seen = map.markers.map { marker ->
            map.clickMarker(marker)
            val window = map.infoWindow!!
            // The picture is read before the window is tapped, while the window is still the one
            // this marker opened.
            val picture = shadowOf(window.findViewById<ImageView>(R.id.imageView).drawable).createdFromResId
            window.performClick()
            val directions = nextStarted(locations)
            assertEquals(Intent.ACTION_VIEW, directions.action)
            listOf(window.findViewById<TextView>(R.id.textView).text.toString(), picture, directions.dataString)
        }
        // Each daddr holds latitude then longitude; the expected order follows the order of the
        // markers.
        assertEquals(listOf(listOf("Al Twar Centre", R.drawable.altwar, "http://maps.google.com/maps?daddr=25.2638391, 55.386134"),
            listOf("Al Barsha Mall", R.drawable.albarsha, "http://maps.google.com/maps?daddr=25.1030447, 55.2045281")), seen)
    }

    /** The system's answers to the permission prompt reach the activity as they do on a device. */
    @Test
    fun permissionAnswersOpenTheMapAskAgainOrLeadToTheSettings() {
        val home = home()
        // Optionally taps the tile, takes the last permission request, builds a reply carrying its
        // names and one result, and hands it to the activity the way a system reply arrives; the
        // looper is then stepped so posted work runs.
        fun answer(result: Int, tap: Boolean = true) {
            if (tap) home.findViewById<View>(R.id.llLocation).performClick()
            val request = shadowOf(home).lastRequestedPermission
            val reply = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
            ReflectionHelpers.callInstanceMethod<Unit>(home, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, reply))
            idle()
        }
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(CentreLocationsActivity::class.java.name, nextStarted(home).component!!.className)

        // With a rationale due, a denial shows the enable-location dialog, whose positive button
        // asks again.
        shadowOf(home.packageManager).setShouldShowRequestPermissionRationale(location, true)
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals(home.getString(R.string.enable_location_message), alert())
        val asked = shadowOf(home).lastRequestedPermission
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)
        // A new request object shows the positive button made a fresh permission request.
        assertNotSame(asked, shadowOf(home).lastRequestedPermission)

        shadowOf(home.packageManager).setShouldShowRequestPermissionRationale(location, false)
        // tap = false answers the request the dialog just made instead of tapping the tile again.
        answer(PackageManager.PERMISSION_DENIED, tap = false)
        assertEquals(home.getString(R.string.location_settings), alert())
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)
        val settings = nextStarted(home)
        // The settings screen is opened for this app's own package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.dalralio.altwarcentre", settings.action to settings.dataString)
    }
}
