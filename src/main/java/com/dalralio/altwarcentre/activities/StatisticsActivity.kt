/*
 * Shows a statistics screen for the signed-in user. It reads the user id, mobile number, access
 * token and locale from preferences, then posts the id and mobile to a transaction statistics
 * endpoint through the shared Volley queue. The response listener parses the reply with Gson into
 * monthly totals, three department breakdowns and a happiness score. It hands these to
 * setBarChart, setPieChart and setCircularProgress. The user and language fields are filled in
 * onCreate before getStatistics runs, and the chart builders read language when choosing labels.
 * Two tappable rows open the transactions and feedback screens.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.DepartmentTransactions
import com.dalralio.altwarcentre.models.MonthlyTransaction
import com.dalralio.altwarcentre.models.User
import com.dalralio.altwarcentre.network.VolleySingleton
import com.dalralio.altwarcentre.utils.Functions
import com.dalralio.altwarcentre.utils.PercentFormatter
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject
import java.util.ArrayList

class StatisticsActivity : AppCompatActivity() {

    /**
     * Typefaces are loaded from assets in onCreate, and tfLight is also applied to the pie slice
     * value text in setPieChart.
     */
    protected var tfRegular: Typeface? = null
    protected var tfLight: Typeface? = null
    /**
     * Holds the credentials read from preferences: id and mobile go in the request body and
     * accessToken goes in the bearer header.
     */
    var user = User()
    /**
     * Holds the locale code from preferences: the value "en" selects English month and department
     * names, and any other value selects the alternative labels.
     */
    var language = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)
        findViewById<Toolbar>(R.id.toolbar).setTitle(resources.getString(R.string.statistics))
        setSupportActionBar(findViewById(R.id.toolbar))

        val preferences = PreferenceHelper.defaultPrefs(this)
        // A missing id falls back to -1, but the !! on mobile and token throws if those keys are
        // absent, so the screen only starts once both have been stored.
        user.id = preferences.getInt("USER_ID", -1)
        user.mobile = preferences.getString("MOBILE", null)!!
        user.accessToken = preferences.getString("ACCESS_TOKEN", null)!!
        language  = preferences.getString("LOACLE", "en")!!

        tfRegular = Typeface.createFromAsset(assets, "OpenSans-Regular.ttf");
        tfLight = Typeface.createFromAsset(assets, "OpenSans-Light.ttf");
        // The request is asynchronous, so the typefaces and click listeners below are set up
        // without waiting for the reply.
        getStatistics()

        val tvTransactions = findViewById<TextView>(R.id.tvTransaction)
        tvTransactions.typeface = tfLight
        val tvFeedbacks = findViewById<TextView>(R.id.tvFeedback)
        tvFeedbacks.typeface = tfLight
        val tvFeed = findViewById<TextView>(R.id.tvFeed)
        tvFeed.typeface = tfRegular

        val btnTransaction = findViewById<LinearLayout>(R.id.llTransactions)
        // Each row opens its list screen on tap, with baseContext as the intent's context.
        btnTransaction.setOnClickListener(View.OnClickListener {
            val intent = Intent(baseContext, TransactionsActivity::class.java)
            startActivity(intent)
        })

        val btnFeedback = findViewById<LinearLayout>(R.id.llFeedbacks)
        btnFeedback.setOnClickListener(View.OnClickListener {
            val intent = Intent(baseContext, FeedbacksActivity::class.java)
            startActivity(intent)
        })
    }

    /**
     * Formats the happiness gauge's centre text as the raw value followed by a percent sign, so
     * 87.5 becomes "87.5 %".
     */
    private val FEEDBACK_TEXT_ADAPTER = object :
        CircularProgressIndicator.ProgressTextAdapter {
        override fun formatText(current: Double): String {
            return "$current %"
        }
    }

    /**
     * Shows the loading row, posts id and mobile as a JSON body with a bearer token, and fills the
     * charts from the response.
     */
    fun getStatistics(){
        findViewById<LinearLayout>(R.id.llProgress).setVisibility(View.VISIBLE)
        // Both values are sent as strings, so an id of -1 goes out as "-1".
        val postParam: MutableMap<String?, String?> = HashMap()
        postParam["id"] = user.id.toString()
        postParam["mobile"] = user.mobile.toString()

        val url = "https://api.example:6083/altwar_centre/api/v1/transaction_statistics"
        val transactionStatistics: JsonObjectRequest = object : JsonObjectRequest(Method.POST, url,
            JSONObject(postParam), Response.Listener { response ->
                findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
                // The reply is reparsed as a Gson tree so each member can be converted on its own:
                // monthly_transactions, AlTwar, AlBarsha and Traffic as arrays, and happiness as a
                // single number.
                val res = Gson().fromJson(response.toString(), JsonObject::class.java)
                val monthlyTransactions = Gson().fromJson(res.get("monthly_transactions").toString(), Array<MonthlyTransaction>::class.java)
                val altwarTransactions = Gson().fromJson(res.get("AlTwar").toString(), Array<DepartmentTransactions>::class.java)
                val albarshaTransactions = Gson().fromJson(res.get("AlBarsha").toString(), Array<DepartmentTransactions>::class.java)
                val trafficTransactions = Gson().fromJson(res.get("Traffic").toString(), Array<DepartmentTransactions>::class.java)
                val happiness = Gson().fromJson(res.get("happiness").toString(), Double::class.java)
                // The bar chart is always drawn, and an empty month list still gives twelve
                // zero-height bars.
                setBarChart(findViewById(R.id.chart1), monthlyTransactions)

                // Each department section stays hidden unless its array has entries; only then are
                // its row and divider shown and its pie drawn.
                if(altwarTransactions.isNotEmpty()){
                    findViewById<LinearLayout>(R.id.llAltwar).visibility = View.VISIBLE
                    findViewById<View>(R.id.dividerAltwar).visibility = View.VISIBLE
                    setPieChart(findViewById(R.id.chart2), altwarTransactions)
                }

                if(albarshaTransactions.isNotEmpty()){
                    findViewById<LinearLayout>(R.id.llAlbarsha).visibility = View.VISIBLE
                    findViewById<View>(R.id.dividerAlbarsha).visibility = View.VISIBLE
                    setPieChart(findViewById(R.id.chart3), albarshaTransactions)
                }

                if(trafficTransactions.isNotEmpty()){
                    findViewById<LinearLayout>(R.id.llTraffic).visibility = View.VISIBLE
                    findViewById<View>(R.id.dividerTraffic).visibility = View.VISIBLE
                    setPieChart(findViewById(R.id.chart4), trafficTransactions)
                }
                // Happiness is shown against a fixed maximum of 100, so the value is read as a
                // percentage.
                setCircularProgress((happiness), 100.0)
            }, Response.ErrorListener {
                findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
                // On failure, a generic error alert titled with the app name is shown and no chart
                // is drawn.
                Functions.showNormalAlert(resources.getString(R.string.app_name), resources.getString(R.string.error_message), this@StatisticsActivity)
            }) {

            // Adds the access token as a bearer Authorization header on every attempt of this
            // request.
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = "Bearer "+user.accessToken
                return params
            }

            // Declares the body as JSON to match the JSONObject built from postParam.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // Replaces the default retry policy while keeping Volley's default retry count and backoff
        // multiplier.
        transactionStatistics.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The request goes on the app-wide queue, and Volley runs the listeners later on the main
        // thread, where they touch views.
        VolleySingleton.requestQueue.add(transactionStatistics)
    }

    /**
     * Styles the bar chart and fills twelve bars, one per calendar month, from the month totals.
     */
    fun setBarChart(chart: BarChart, array: Array<MonthlyTransaction>){
        chart.description.isEnabled = false
        chart.setNoDataText(resources.getString(R.string.no_data_found))
        chart.setNoDataTextColor(resources.getColor(R.color.colorPrimary))
        chart.setMaxVisibleValueCount(12)
        chart.setPinchZoom(false)
        chart.setDrawBarShadow(false)
        chart.setDrawGridBackground(false)

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)

        val rightAxis = chart.axisRight
        rightAxis.isEnabled = false
        chart.axisRight.setDrawLabels(false)
        chart.axisRight.setDrawZeroLine(true)
        chart.animateY(800)

        val l: Legend = chart.legend
        l.isEnabled = false

        val values = java.util.ArrayList<BarEntry>()
        // The labels are indexed 0 to 11 to match the bar x positions, and any language other than
        // "en" uses the second set.
        val xVals = if (language == "en") arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun","Jul","Aug","Sep","Oct","Nov","Dec")
        else arrayOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر")

        xAxis.labelCount = 12
        xAxis.labelRotationAngle = -45f
        xAxis.valueFormatter = IndexAxisValueFormatter(xVals)
        // A granularity of 1 keeps labels on whole indices, so each bar gets exactly one month
        // name.
        xAxis.granularity = 1f
        val leftAxis = chart.axisLeft
        leftAxis.axisMinimum = 0f

        for (i in 0 until 12) {
            if(array.isNotEmpty()){
                // Month values are 1-based, so bar i takes the first entry whose monthValue is
                // i+1; for example, bar 0 shows month 1. A month with no entry gives 0.
                values.add(BarEntry(i.toFloat(), (array.find { it.monthValue == i+1 }?.totalTransactions ?: 0).toFloat()))
            }
            else values.add(BarEntry(i.toFloat(), 0f))
        }

        var set1: BarDataSet
        // If the chart already holds a data set, its values and colours are replaced in place and
        // the chart is told to recompute. Otherwise a fresh set is built.
        if (chart.data != null && chart.data.dataSetCount > 0) {
            set1 = chart.data.getDataSetByIndex(0) as BarDataSet
            set1.setColors(*ColorTemplate.COLORFUL_COLORS)
            set1.values = values
            (chart.data as BarData).notifyDataChanged()
            chart.notifyDataSetChanged()
            chart.invalidate()
        }
        else {
            set1 = BarDataSet(values, "Data Set")
            set1.setColors(*ColorTemplate.VORDIPLOM_COLORS)
            set1.setDrawValues(false)
            val dataSets: ArrayList<IBarDataSet> = java.util.ArrayList<IBarDataSet>()
            dataSets.add(set1)
            val data = BarData(dataSets)
            chart.setData(data)
            // Fit bars widens the x range by half a bar on each side, so the first and last bars
            // are not clipped.
            chart.setFitBars(true)
            chart.invalidate()
        }
    }

    /**
     * Draws one department's share of transactions as a pie with percentage values and a centred
     * bottom legend.
     */
    fun setPieChart(chart: PieChart, array: Array<DepartmentTransactions>){
        // In percent mode the chart rescales slice values against the sum of the slices actually
        // drawn, so after small slices are dropped the rest still add up to 100.
        chart.setUsePercentValues(true)
        chart.getDescription().setEnabled(false)
        chart.setExtraOffsets(5f, 10f, 5f, 5f)
        chart.setDragDecelerationFrictionCoef(0.95f)
        chart.setDrawHoleEnabled(false)
        chart.setHoleColor(Color.WHITE)
        chart.setTransparentCircleColor(Color.WHITE)
        chart.setTransparentCircleAlpha(110)
        chart.setHoleRadius(58f)
        chart.setTransparentCircleRadius(61f)
        chart.setDrawCenterText(true)
        chart.setRotationAngle(0f)
        chart.setRotationEnabled(true)
        chart.setHighlightPerTapEnabled(true)

        val l = chart.getLegend()
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setWordWrapEnabled(true)
        l.setDrawInside(false)
        l.xEntrySpace = 7f
        l.yEntrySpace = 0f
        l.yOffset = 10f

        chart.setDrawEntryLabels(false)
        chart.animateX(800)

        val entries = ArrayList<PieEntry>()
        // This total of all quantities is the denominator for each share. A zero total makes every
        // share NaN, which fails the > 5 test, so no slices are added.
        var totalTransactions: Double = 0.0
        for(departmentTransaction in array){
            totalTransactions += departmentTransaction.totalQuantity
        }
        // Slices of 5% or less are left out
        for (i in array.indices){
            // For example, quantities 50, 30 and 3 give a total of 83 and shares of about 60.2,
            // 36.1 and 3.6, so the third department gets no slice.
            val yValue = (array[i].totalQuantity / totalTransactions).toFloat() * 100
            if(yValue>5){
                // The legend label uses departmentName when language is "en" and
                // departmentNameArabic otherwise, and no icon is attached.
                entries.add(PieEntry(yValue, if(language == "en") array[i % array.size].departmentName
                else array[i % array.size].departmentNameArabic, null))
            }
        }

        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f

        // The palettes are joined so slices cycle through a long list of distinct colours before
        // any colour repeats.
        val colors = ArrayList<Int>()
        for (c in ColorTemplate.VORDIPLOM_COLORS) colors.add(c)
        for (c in ColorTemplate.JOYFUL_COLORS) colors.add(c)
        for (c in ColorTemplate.COLORFUL_COLORS) colors.add(c)
        for (c in ColorTemplate.LIBERTY_COLORS) colors.add(c)
        for (c in ColorTemplate.PASTEL_COLORS) colors.add(c)
        colors.add(ColorTemplate.getHoloBlue())

        dataSet.colors = colors
        // This later assignment overrides the 3f slice space set above, so the drawn slices touch.
        dataSet.sliceSpace = 0f;

        val data = PieData(dataSet)
        data.setValueFormatter(PercentFormatter(chart))
        data.setValueTextSize(11f)
        data.setValueTextColor(resources.getColor(R.color.colorPrimary))
        data.setValueTypeface(tfLight)
        chart.setData(data)
        // Clears any highlighted slice left from earlier data before redrawing.
        chart.highlightValues(null)
        chart.invalidate()
    }

    /**
     * Sets the happiness gauge to current out of max, and attaches the percent text adapter each
     * time it is called.
     */
    fun setCircularProgress(current: Double, max: Double){
        findViewById<CircularProgressIndicator>(R.id.circularProgress).setProgress(current, max)
        findViewById<CircularProgressIndicator>(R.id.circularProgress).setProgressTextAdapter(FEEDBACK_TEXT_ADAPTER)
    }
}
