/*
 * Shows one line chart per report in a RecyclerView, each titled with the report name. The init
 * block drops reports with no data and trims the rest to at most six entries, storing them in
 * mDataSetfiltered, which getItemCount and onBindViewHolder read instead of mDataSet.
 * onBindViewHolder hands the trimmed entries to setChart, which builds x-axis labels from entry
 * names, plots values by index, and colors head entries green and tail entries red. Filtering runs
 * only once, in init, so later changes to mDataSet do not reach the list.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Report
import com.dalralio.altwarcentre.models.ReportData
import com.dalralio.altwarcentre.utils.PercentageFormatter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class DashboardEmpPercentageAdapter(
    internal var ct: Context,
    internal var mDataSet: ArrayList<Report>,
    internal var language: String
): RecyclerView.Adapter<DashboardEmpPercentageAdapter.ViewHolder>() {

    /**
     * Holds only reports with non-empty data, so positions index this list, not mDataSet.
     */
    internal var mDataSetfiltered: ArrayList<Report>

    init {
        // Keep only the leading and trailing entries of each report for the chart
        val tempList=ArrayList<Report>()
        for (report in mDataSet) {
            // Reports with null or empty data are dropped, so getItemCount can be smaller than
            // mDataSet.size.
            if(!report.data.isNullOrEmpty()){
                // A new Report and list are built rather than editing the input, so the reports in
                // mDataSet keep their full data lists.
                val reportDataList=ArrayList<ReportData>()
                val newReport=Report()
                newReport.reportName=report.reportName

                // Six or more entries keep the first three and the last three, e.g. ten entries
                // give indices 0,1,2,7,8,9. The branches for five, four and three entries end up
                // keeping all entries in order: five gives 0,1,2,3,4, four gives 0,1,2,3 and three
                // gives 0,1,2.
                if(report.data!!.size >= 6){
                    for(i in 0..2){
                        reportDataList.add(report.data!![i])
                    }
                    for(i in 3 downTo 1){
                        reportDataList.add(report.data!![report.data!!.size-i])
                    }
                }else if(report.data!!.size == 5){
                    for(i in 0..2){
                        reportDataList.add(report.data!![i])
                    }
                    for(i in 2 downTo 1){
                        reportDataList.add(report.data!![report.data!!.size-i])
                    }
                }else if(report.data!!.size == 4){
                    for(i in 0..1){
                        reportDataList.add(report.data!![i])
                    }
                    for(i in 2 downTo 1){
                        reportDataList.add(report.data!![report.data!!.size-i])
                    }
                }else if(report.data!!.size == 3){
                    for(i in 0..1){
                        reportDataList.add(report.data!![i])
                    }
                    reportDataList.add(report.data!![report.data!!.size-1])
                }else if(report.data!!.size == 2){
                    reportDataList.add(report.data!![0])
                    reportDataList.add(report.data!![1])
                }else{
                    // Only a single entry reaches here because empty lists were skipped above, so
                    // every kept report has at least one entry.
                    reportDataList.add(report.data!![0])
                }

                newReport.data=reportDataList
                tempList.add(newReport)
            }
        }
        mDataSetfiltered=tempList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_dashboard_emp_monthly, parent, false)
        return ViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return mDataSetfiltered.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(language=="en"){
            holder.tvTitle.text= mDataSetfiltered[position].reportName
            // The data!! holds because init gives every kept report a non-empty list.
            setChart(holder.lineChart, mDataSetfiltered[position].data!!)
        }else{
            holder.tvTitle.text= mDataSetfiltered[position].reportName
            setChart(holder.lineChart,  mDataSetfiltered[position].data!!)
        }
    }

    /**
     * Looks up the title and chart views once per inflated row, so rebinding reuses them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val lineChart: LineChart = itemView.findViewById(R.id.lineChart)
    }

    /**
     * Plots reportData in list order with x equal to the index, so x runs from 0 to size-1 and
     * IndexAxisValueFormatter maps each x back to its label. It expects at least one entry, which
     * init guarantees for bound data.
     */
    fun setChart(chart: LineChart, reportData: ArrayList<ReportData>) {
        val xAxisLabel = ArrayList<String>()
        val values = ArrayList<Entry>()

        for ((index, value) in reportData.withIndex()) {
            val yVals = value.value.toFloat()
            values.add(Entry(index.toFloat(), yVals))
            // Names of ten or more characters are cut to their first ten, e.g. a 14-character name
            // keeps characters 0 to 9 followed by two dots. Shorter names are kept whole and also
            // get the two dots.
            if(value.name.length>=10){
                xAxisLabel.add(value.name.substring(0, 10)+"..")
            }else{
                xAxisLabel.add(value.name+"..")
            }
        }

        val xAxis = chart.getXAxis()
        xAxis.spaceMin = 0.2f
        xAxis.spaceMax = 0.2f
        // Asks for one label per entry. With granularity 1 the axis places no labels between whole
        // indices, where the formatter has no label to show.
        xAxis.labelCount=reportData.size
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.labelRotationAngle=-45F
        xAxis.valueFormatter = IndexAxisValueFormatter(xAxisLabel)
        xAxis.granularity = 1f

        val yAxis = chart.getAxisLeft()
        // The bottom of the left axis is set to the last entry's value, e.g. values 40, 30, 20
        // give a minimum of 20.
        yAxis.axisMinimum=reportData[reportData.size-1].value.toFloat()

        val yAxisRight = chart.getAxisRight()
        yAxisRight.isEnabled = false

        chart.axisRight.setDrawLabels(false)
        chart.axisRight.setDrawZeroLine(true)

        val set1 = LineDataSet(values, "DataSet 1")
        // Colors follow the trimming in init. Six points get three green head entries and three
        // red tail entries, five get three green and two red, four get two of each, and three get
        // two green and one red.
        if(values.size==6){
            set1.setColors(
                Color.GREEN,Color.GREEN,Color.GREEN,Color.RED,Color.RED,Color.RED
            )
            set1.setCircleColors(Color.GREEN,Color.GREEN,Color.GREEN,Color.RED,Color.RED,Color.RED)
        }else if(values.size==5){
            set1.setColors(
                Color.GREEN,Color.GREEN,Color.GREEN,Color.RED,Color.RED
            )
            set1.setCircleColors(Color.GREEN,Color.GREEN,Color.GREEN,Color.RED,Color.RED)
        }else if(values.size==4){
            set1.setColors(
                Color.GREEN,Color.GREEN,Color.RED,Color.RED
            )
            set1.setCircleColors(Color.GREEN,Color.GREEN,Color.RED,Color.RED)
        }else if(values.size==3){
            set1.setColors(
                Color.GREEN,Color.GREEN,Color.RED
            )
            set1.setCircleColors(Color.GREEN,Color.GREEN,Color.RED)
        }else{
            set1.setColors(
                Color.GREEN,Color.RED
            )
            set1.setCircleColors(Color.GREEN,Color.RED)
        }

        set1.lineWidth = 2f

        set1.circleRadius = 5f

        set1.setDrawCircleHole(false)

        set1.valueTextSize = 10f
        set1.valueTextColor=Color.BLACK
        set1.setDrawFilled(false)
        set1.valueFormatter=PercentageFormatter()

        val dataSets = ArrayList<LineDataSet>()
        dataSets.add(set1)
        val data = LineData(dataSets)

        chart.data = data
        chart.description.isEnabled = false
        chart.legend.isEnabled=false
        chart.setPinchZoom(true)


        chart.xAxis.enableGridDashedLine(5F, 5F, 0F)
        chart.axisRight.enableGridDashedLine(5F, 5F, 0F)
        chart.axisLeft.enableGridDashedLine(5F, 5F, 0F)

        // This is called after chart.data is set because the visible range is measured against the
        // loaded data. At most 4 x units show at once, so six points (x from 0 to 5) need
        // horizontal scrolling.
        chart.setVisibleXRangeMaximum(4f)

        chart.animateY(500)
        chart.invalidate()
    }

}
