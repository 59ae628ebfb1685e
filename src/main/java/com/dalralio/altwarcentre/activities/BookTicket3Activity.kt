/*
 * Shows a booking confirmation built entirely from the extras of the intent that started it:
 * customer name, service, branch, date, time and reference id. The labelled reference line is
 * shown as text and also drawn as a 240×240 QR code bitmap. Pressing Back opens the home screen as
 * a new task and clears the existing one.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import kotlinx.android.synthetic.main.activity_book_ticket3.*
import net.glxn.qrgen.android.QRCode

class BookTicket3Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_ticket3)

        /*<<<<<<<<<<<<<<<<<<<<<<   Set top bar title >>>>>>>>>>>>>>>>>>>>>>>>>>>>>*/
        toolbar.setTitle(resources.getString(R.string.appointment))
        setSupportActionBar(toolbar)

        tvName.text = intent.getStringExtra("customer_name")
        tvService.text = intent.getStringExtra("selected_service_name")
        tvLocation.text = intent.getStringExtra("selected_branch_name")
        tvDate.text = intent.getStringExtra("selected_date")
        tvTime.text = intent.getStringExtra("selected_time")

        // A missing reference_id extra shows as "null" after the label, because Kotlin string
        // concatenation prints null that way.
        var referenceText = "Reference Id : " + intent.getStringExtra("reference_id")
        tvReferenceId.text = referenceText


        // The QR code encodes the whole labelled line, including the "Reference Id : " prefix, not
        // just the id.
        var bitmap = QRCode.from(referenceText).withSize(240, 240).bitmap()
        imageView.setImageBitmap(bitmap)


    }

    override fun onBackPressed() {

        val imath_intent = Intent(baseContext, HomeActivity::class.java)
        imath_intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(imath_intent)
    }


}
