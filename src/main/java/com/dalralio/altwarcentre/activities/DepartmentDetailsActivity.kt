/*
 * Shows one department handed over as JSON in the "department" intent extra. It deserializes the
 * department with Gson, fills the toolbar and text views in English or Arabic depending on the
 * stored locale, loads the logo with Glide, and lists the department's images in a horizontal
 * gallery that moves one item per fling. The services button opens ServiceCategoriesActivity with
 * the department's refId. The book-ticket button opens BookTicket1Activity only when the login
 * flag read during onCreate was true, and shows an alert otherwise.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.DepartmentGalleryAdapter
import com.dalralio.altwarcentre.models.Department
import com.dalralio.altwarcentre.models.DepartmentImages
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_department_details.*

class DepartmentDetailsActivity : AppCompatActivity() {
    private var recyclerView: RecyclerView? = null
    private var mAdapter: DepartmentGalleryAdapter? = null
    var department: Department=Department()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_department_details)


        //get current locale
        val pref = PreferenceHelper.defaultPrefs(this)
        // Only the exact value "en" selects the English texts below; any other stored value,
        // including null, takes the Arabic branch.
        val current_locale = pref.getString("LOACLE", "en")
        var departmentString=intent.getStringExtra("department")
        // The caller must put a JSON-serialized Department under the "department" extra; the
        // parsed object replaces the default-constructed one, and every view below reads from it.
        department=Gson().fromJson(departmentString, Department::class.java)
        if (current_locale.equals("en")){
            toolbar.title = department.titleEnglish
            tvDepartmentName.text=department.departmentNameEnglish
            tvDescription.text=department.descriptionEnglish
        }else{
            toolbar.title = department.titleArabic
            tvDepartmentName.text=department.departmentNameArabic
            tvDescription.text=department.descriptionArabic
        }

        setSupportActionBar(toolbar)
        // The logo path is imageName appended to a fixed base address, and the placeholder icon
        // shows while the image loads.
        Glide.with(this)
            .load("http://portal.example:6071/mobileApp/department_logo/"+department.imageName)
            .placeholder(R.drawable.home_ic_services)
            .into(ivDepartment)


        recyclerView = findViewById(R.id.recyclerView)
        // Horizontal and not reversed, so the gallery starts at the first image and scrolls
        // sideways.
        var mLayoutManager =  LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        recyclerView!!.setLayoutManager(mLayoutManager)

        //set data to recyclerview
        mAdapter = DepartmentGalleryAdapter(this,department.images as ArrayList<DepartmentImages>)
        recyclerView!!.setAdapter(mAdapter)
        // Attaches the snap behaviour once the adapter is in place; attachSnap must run only once
        // per RecyclerView.
        attachSnap(recyclerView!!)


        //get login state
        var isLogin = pref.getBoolean("IS_LOGINED", false)




        llServices.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(baseContext, ServiceCategoriesActivity::class.java)
                // Passes this department's refId to the services screen under the "ref_id" key.
                intent.putExtra("ref_id",department.refId)
                startActivity(intent)
            }
        })


        llBookTicket.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isLogin) {
                    var intent = Intent(baseContext, BookTicket1Activity::class.java)
                    startActivity(intent)
                } else {
                    Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.login_message_book_ticket), this@DepartmentDetailsActivity)
                }
            }


        })


    }

    override fun onResume() {
        super.onResume()
        // Every time the screen returns to the foreground, the vertical scroll is reset to an
        // offset of 50 pixels.
        scrollView.scrollY=50
    }



    // snaps at most one item forward or back per fling
    fun attachSnap(recyclerView: RecyclerView) {
        val snapHelper: SnapHelper = object : LinearSnapHelper() {

            // Moves exactly one position from the centred item, whatever the fling's strength.
            // With the centre at 3 of 6 items, velocityX -200 gives 2, and velocityX 0 or any
            // positive value gives 4.
            override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {


                // When no view is centred, NO_POSITION tells the snap helper not to snap.
                val centerView: View = findSnapView(layoutManager!!) ?: return RecyclerView.NO_POSITION
                val position: Int = layoutManager.getPosition(centerView)
                var targetPosition: Int = -1
                if (layoutManager.canScrollHorizontally()) {
                    targetPosition = if (velocityX < 0) {
                        position - 1
                    } else {
                        position + 1
                    }
                }
                // When both axes can scroll, this vertical result overwrites the horizontal one;
                // when neither can, the target stays -1 and the clamp below turns it into 0.
                if (layoutManager.canScrollVertically()) {
                    targetPosition = if (velocityY < 0) {
                        position - 1
                    } else {
                        position + 1
                    }
                }
                val firstItem = 0
                val lastItem: Int = layoutManager.getItemCount() - 1
                // Keeps the target between 0 and itemCount-1, so a forward fling on the last of 6
                // items gives min(5, 6) = 5. With an empty list, lastItem is -1, so the result is
                // -1, which equals NO_POSITION.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem))
                return targetPosition

            }


        }

        // This installs the helper as the RecyclerView's fling listener; attaching a second snap
        // helper to the same view throws IllegalStateException.
        snapHelper.attachToRecyclerView(recyclerView)

    }

}
