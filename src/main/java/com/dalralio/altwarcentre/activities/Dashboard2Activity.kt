/*
 * Collects report filters (year, month range, summary type, branch or employee) through dropdown
 * spinners and forwards them to Dashboard3Activity as string extras. Each spinner shows a label
 * list, and its listener copies the entry at the same index from a parallel value list into a
 * selected field. Those fields start with the same placeholder values the index-0 labels map to,
 * so the Next button can tell untouched spinners apart. Picking an employee takes a trip to
 * ReportUsersActivity, whose result replaces the single user spinner entry and sets the user and
 * department ids.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.dalralio.altwarcentre.R
import com.google.android.material.snackbar.Snackbar
import com.jaredrummler.materialspinner.MaterialSpinner

class Dashboard2Activity : AppCompatActivity() {

    /**
     * Sent with the user-picker launch and compared against the result code when that picker
     * returns.
     */
    private val REQUEST_SELECT_USER = 200
    var years: ArrayList<String> = ArrayList()
    /**
     * Month numbers as strings, indexed the same as the monthFrom and monthTo labels, so spinner
     * position 3 (March) yields "3".
     */
    var monthValues: ArrayList<String> = ArrayList()
    var monthFrom: ArrayList<String> = ArrayList()
    var monthTo: ArrayList<String> = ArrayList()
    var summaryTypes: ArrayList<String> = ArrayList()
    /**
     * Codes sent to the next screen, matched by index to summaryTypes; position 0 yields "0",
     * which the Next check treats as unselected.
     */
    var summaryTypeValues: ArrayList<String> = ArrayList()
    /**
     * Ids parallel to branchNames by index; index 0 is the "0" placeholder for the "Branch" label.
     */
    var branchIds: ArrayList<String> = ArrayList()
    var branchNames: ArrayList<String> = ArrayList()

    /**
     * These hold values from the parallel value lists, not the labels shown on screen.
     */
    var selectedYear: String = ""
    var selectedMonthFrom: String = ""
    var selectedMonthTo: String = ""
    var selectedSummaryType: String = ""
    var selectedBranchId: String = ""
    var selectedUserId: String = ""
    var selectedDepartmentId: String = ""

    /**
     * Keeps exactly one entry: the "Employee" label at first, then the picked user's name.
     */
    var users: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard2)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(resources.getString(R.string.operation))
        setSupportActionBar(toolbar)

        // Index 0 of each label list is a prompt, and selectedYear is read straight from this
        // list, so "Year" itself marks no year chosen.
        this.years.add("Year")
        this.years.add("2019")
        this.years.add("2018")
        this.years.add("2017")

        // The range is inclusive, giving 13 entries (0 to 12) to match the prompt plus twelve
        // month labels.
        for (i in 0..12)
            this.monthValues.add(i.toString())

        this.monthFrom.add("Month From")
        this.monthFrom.add("January")
        this.monthFrom.add("February")
        this.monthFrom.add("March")
        this.monthFrom.add("April")
        this.monthFrom.add("May")
        this.monthFrom.add("June")
        this.monthFrom.add("July")
        this.monthFrom.add("August")
        this.monthFrom.add("September")
        this.monthFrom.add("October")
        this.monthFrom.add("November")
        this.monthFrom.add("December")

        this.monthTo.add("Month To")
        this.monthTo.add("January")
        this.monthTo.add("February")
        this.monthTo.add("March")
        this.monthTo.add("April")
        this.monthTo.add("May")
        this.monthTo.add("June")
        this.monthTo.add("July")
        this.monthTo.add("August")
        this.monthTo.add("September")
        this.monthTo.add("October")
        this.monthTo.add("November")
        this.monthTo.add("December")

        this.summaryTypeValues.add("0")
        this.summaryTypeValues.add("Department")
        this.summaryTypeValues.add("OverallB")
        this.summaryTypeValues.add("Employee")
        this.summaryTypeValues.add("Services")
        this.summaryTypeValues.add("EmpWise")
        this.summaryTypeValues.add("EmpPer")

        this.summaryTypes.add("Summary Type")
        this.summaryTypes.add("Department Wise Summary")
        this.summaryTypes.add("Overall Branch Summary")
        this.summaryTypes.add("Employee Wise Summary")
        this.summaryTypes.add("Services Wise Summary")
        this.summaryTypes.add("Employee Transaction Summary")
        this.summaryTypes.add("Green - Red Zone")

        this.branchIds.add("0")
        this.branchIds.add("33a6f8e7-9113-405e-b071-533b2a9f942e")
        this.branchIds.add("b21ae184-e646-4133-ad0a-782434ee8a85")
        this.branchIds.add("62a91fcd-ba00-470b-adc8-875ba50ed82a")
        this.branchIds.add("d7f25230-01b9-4ad3-b6c9-b60e7139f7a4")
        this.branchIds.add("e2978620-5b95-462d-bc59-e2afe2605957")

        this.branchNames.add("Branch")
        this.branchNames.add("Ajman")
        this.branchNames.add("Al Twar Center")
        this.branchNames.add("Al Barsha Traffic")
        this.branchNames.add("Al Barsha Mall")
        this.branchNames.add("Umm Al-Quwain")

        this.users.add("Employee")

        val spYear: MaterialSpinner = findViewById(R.id.spYear)
        spYear.setItems(this.years)

        val spMonthFrom: MaterialSpinner = findViewById(R.id.spMonthFrom)
        spMonthFrom.setItems(this.monthFrom)

        val spMonthTo: MaterialSpinner = findViewById(R.id.spMonthTo)
        spMonthTo.setItems(this.monthTo)

        val spSummaryType: MaterialSpinner = findViewById(R.id.spSummaryType)
        spSummaryType.setItems(this.summaryTypes)

        val spBranch: MaterialSpinner = findViewById(R.id.spBranch)
        spBranch.setItems(this.branchNames)

        val spUser: MaterialSpinner = findViewById(R.id.spUser)
        spUser.setItems(this.users)

        spYear.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(spinner: MaterialSpinner, position: Int, id: Long, item: Any) {
                // Year needs no separate value list because its labels are the values.
                this@Dashboard2Activity.selectedYear = this@Dashboard2Activity.years.get(position)
            }
        })

        spMonthFrom.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(spinner: MaterialSpinner, position: Int, id: Long, item: Any) {
                // For example, choosing "May" at position 5 stores "5".
                this@Dashboard2Activity.selectedMonthFrom = this@Dashboard2Activity.monthValues.get(position)

            }
        })

        spMonthTo.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(spinner: MaterialSpinner, position: Int, id: Long, item: Any) {
                this@Dashboard2Activity.selectedMonthTo = this@Dashboard2Activity.monthValues.get(position)
            }
        })

        spSummaryType.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(spinner: MaterialSpinner, position: Int, id: Long, item: Any) {
                // Position 5 ("Employee Transaction Summary") stores "EmpWise", which shows the
                // user card; "OverallB" hides both cards; every other code, including the "0"
                // prompt, shows the branch card.
                this@Dashboard2Activity.selectedSummaryType = this@Dashboard2Activity.summaryTypeValues.get(position)
                if (this@Dashboard2Activity.selectedSummaryType == "EmpWise") {
                    this@Dashboard2Activity.findViewById<CardView>(R.id.cvUser).setVisibility(View.VISIBLE)
                    this@Dashboard2Activity.findViewById<CardView>(R.id.cvBranch).setVisibility(View.GONE)
                } else if (this@Dashboard2Activity.selectedSummaryType == "OverallB") {
                    this@Dashboard2Activity.findViewById<CardView>(R.id.cvUser).setVisibility(View.GONE)
                    this@Dashboard2Activity.findViewById<CardView>(R.id.cvBranch).setVisibility(View.GONE)
                } else {

                    this@Dashboard2Activity.findViewById<CardView>(R.id.cvUser).setVisibility(View.GONE)
                    this@Dashboard2Activity.findViewById<CardView>(R.id.cvBranch).setVisibility(View.VISIBLE)
                }

            }
        })

        spBranch.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(spinner: MaterialSpinner, position: Int, id: Long, item: Any) {
                // Stores the id, not the name, so choosing "Ajman" at position 1 stores the first
                // real id.
                this@Dashboard2Activity.selectedBranchId = this@Dashboard2Activity.branchIds.get(position)
            }
        })

        // Tapping the user spinner opens the user picker instead of the drop-down
        spUser.setOnTouchListener(object : View.OnTouchListener {
            // Only the finger lift starts the picker, so one tap launches it once rather than on
            // both down and up.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_UP) {
                    val intent = Intent(this@Dashboard2Activity.applicationContext, ReportUsersActivity::class.java)
                    startActivityForResult(intent, REQUEST_SELECT_USER)
                }
                // Consuming every event keeps the spinner's own drop-down from opening.
                return true
            }

        })

        // Set after the listeners so each field matches the index-0 entry of its list; the checks
        // in the Next handler rely on these exact strings.
        this.selectedYear = "Year"
        this.selectedMonthFrom = "0"
        this.selectedMonthTo = "0"
        this.selectedSummaryType = "0"
        this.selectedBranchId = "0"
        this.selectedUserId = "0"
        this.selectedDepartmentId = "00000000-0000-0000-0000-000000000000"

        val btnNext: Button = findViewById(R.id.btNext)
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // The first check needs year, both months and summary type; months are not
                // compared with each other, so a From later than To passes.
                if (this@Dashboard2Activity.selectedYear == "Year" || this@Dashboard2Activity.selectedMonthFrom == "0"
                    || this@Dashboard2Activity.selectedMonthTo == "0" || this@Dashboard2Activity.selectedSummaryType == "0") {
                    Snackbar.make(this@Dashboard2Activity.findViewById<LinearLayout>(R.id.llContent), this@Dashboard2Activity.resources.getString(R.string.please_select_all_options), Snackbar.LENGTH_LONG).show()
                } else if (this@Dashboard2Activity.selectedSummaryType != "EmpWise" && this@Dashboard2Activity.selectedSummaryType != "OverallB" && this@Dashboard2Activity.selectedBranchId == "0") {
                    // A branch is required unless the type is employee-wise or overall branch, the
                    // two types that hide the branch card.
                    Snackbar.make(this@Dashboard2Activity.findViewById<LinearLayout>(R.id.llContent), this@Dashboard2Activity.resources.getString(R.string.please_select_all_options), Snackbar.LENGTH_LONG).show()
                } else if (this@Dashboard2Activity.selectedSummaryType == "EmpWise" && this@Dashboard2Activity.selectedUserId == "0") {
                    // Employee-wise reports need a picked user; selectedUserId stays "0" until a
                    // result arrives.
                    Snackbar.make(this@Dashboard2Activity.findViewById<LinearLayout>(R.id.llContent), this@Dashboard2Activity.resources.getString(R.string.please_select_all_options), Snackbar.LENGTH_LONG).show()
                } else {
                    // All seven values go as string extras, including branch and department
                    // defaults when those filters do not apply.
                    val intent = Intent(this@Dashboard2Activity.applicationContext, Dashboard3Activity::class.java)
                    intent.putExtra("selectedYear", this@Dashboard2Activity.selectedYear)
                    intent.putExtra("selectedMonthFrom", this@Dashboard2Activity.selectedMonthFrom)
                    intent.putExtra("selectedMonthTo", this@Dashboard2Activity.selectedMonthTo)
                    intent.putExtra("selectedSummaryType", this@Dashboard2Activity.selectedSummaryType)
                    intent.putExtra("selectedBranchId", this@Dashboard2Activity.selectedBranchId)
                    intent.putExtra("selectedUserId", this@Dashboard2Activity.selectedUserId)
                    intent.putExtra("selectedDepartmentId", this@Dashboard2Activity.selectedDepartmentId)

                    startActivity(intent)

                }
            }

        })

    }

    /**
     * Replaces the user spinner entry with the picked name and stores the picked user and
     * department ids; any exception in this block is caught and ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {

            // The comparison is with resultCode, so this branch runs only when the picker finishes
            // with 200 as its result code.
            if (resultCode == REQUEST_SELECT_USER) {
                // Removing before adding keeps the list at one entry, so index 0 always names the
                // current pick.
                this@Dashboard2Activity.users.removeAt(0)

                // Names longer than 20 characters are cut to their first 20, so
                // "Abcdefghijklmnopqrstuvw" shows as "Abcdefghijklmnopqrst".
                this@Dashboard2Activity.users.add(data!!.getStringExtra("selectedUserName")!!.take(20))

                var spUser: MaterialSpinner = findViewById(R.id.spUser)
                // Selects index 0 so the spinner points at the new single entry.
                spUser.setSelectedIndex(0)

                // The department id comes along with the user and replaces the default sent to the
                // next screen.
                this@Dashboard2Activity.selectedUserId = data.getStringExtra("selectedUserId")!!
                this@Dashboard2Activity.selectedDepartmentId = data.getStringExtra("selectedDepartmentId")!!
            }

        } catch (ex: Exception) {

        }
    }

}
