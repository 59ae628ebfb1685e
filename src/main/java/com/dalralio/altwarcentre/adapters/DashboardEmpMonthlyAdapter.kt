/*
 * Shows one line chart per report in a RecyclerView list, skipping reports whose data is null. The
 * init block builds mDataSetfiltered, and getItemCount and onBindViewHolder read only that list,
 * while mDataSet keeps every report. Each bind sets the title from the report name and passes the
 * report's data to setChart. setChart turns each ReportData into a chart point and a shortened
 * x-axis label, then styles, fills and animates the chart.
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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.ColorTemplate

class DashboardEmpMonthlyAdapter(
    internal var ct: Context,
    internal var mDataSet: ArrayList<Report>,
    internal var language: String,
) : RecyclerView.Adapter<DashboardEmpMonthlyAdapter.ViewHolder>() {
    /**
     * Starts as the same list as mDataSet, but init runs after this initializer and replaces it
     * with the filtered copy.
     */
    internal var mDataSetfiltered: ArrayList<Report> = mDataSet
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_dashboard_emp_monthly, parent, false)
        return ViewHolder(v)
    }

    init {
        // keep only reports that carry chart data
        val data: ArrayList<Report> = ArrayList()
        for (report in mDataSet) {
            // The filter makes the later data!! in onBindViewHolder hold for every bound position.
            if (report.data != null) {
                data.add(report)
            }
        }
        mDataSetfiltered = data
    }

    override fun getItemCount(): Int {
        return mDataSetfiltered.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (language == "en") {
            // Only the exact words " Ser " and " Emp " with spaces on both sides are removed, so
            // "Monthly Emp Report" becomes "Monthly Report". A null reportName throws here.
            holder.tvTitle.text =
                mDataSetfiltered[position].reportName!!.replace(" Ser ", " ")
                    .replace(" Emp ", " ")
            setChart(holder.lineChart,mDataSetfiltered[position].data!!)
        } else {
            holder.tvTitle.text =
                mDataSetfiltered[position].reportName!!.replace(" Ser ", " ")
                    .replace(" Emp ", " ")
            setChart(holder.lineChart,mDataSetfiltered[position].data!!)
        }
    }

    /**
     * Points use their position in data as x, giving 0, 1, 2 and so on. Names of 10 or more
     * characters are cut to their first 10 and every label gets "..", so "Attendance Rate" shows
     * as "Attendance.." and "Sales" as "Sales..".
     */
    fun setChart(chart:LineChart,data:ArrayList<ReportData>) {
        val labels = ArrayList<String>()
        val values: ArrayList<Entry> = ArrayList()

        var i = 0
        for (item in data) {
            val value = item.value.toFloat()
            values.add(Entry(i.toFloat(), value))
            if (item.name.length>=10){
                labels.add(item.name.substring(0,10)+"..")
            }else{
                labels.add(item.name+"..")
            }
            ++i
        }

        chart.xAxis.spaceMin = 0.2f
        chart.xAxis.spaceMax = 0.2f
        // One label per point, with granularity 1, lets IndexAxisValueFormatter map each whole x
        // value to labels at that index.
        chart.xAxis.setLabelCount(data.size)
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.labelRotationAngle = -45f
        chart.xAxis.valueFormatter = IndexAxisValueFormatter(labels)
        chart.xAxis.granularity = 1f
        // The left axis always starts at zero, whatever the values.
        chart.axisLeft.axisMinimum = 0f
        chart.axisRight.isEnabled = false
        chart.axisRight.setDrawLabels(false)
        chart.axisRight.setDrawZeroLine(true)


        val set1 = LineDataSet(values, "DataSet 1")
        set1.setColors(*ColorTemplate.COLORFUL_COLORS)
        set1.setCircleColors(*ColorTemplate.COLORFUL_COLORS)
        set1.lineWidth = 2f
        set1.circleRadius = 5f
        set1.setDrawCircleHole(false)
        set1.valueTextSize = 10f
        set1.valueTextColor = Color.BLACK
        set1.setDrawFilled(false)
        set1.valueFormatter = PercentageFormatter()
        val dataSets: ArrayList<ILineDataSet> = ArrayList()
        dataSets.add(set1) // add the datasets


// create a data object with the datasets
        val chartData = LineData(dataSets)


        chart.data = chartData

        chart.getDescription().setEnabled(false);

        chart.getLegend().setEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        chart.getXAxis().enableGridDashedLine(5f, 5f, 0f);
        chart.axisRight.enableGridDashedLine(5f, 5f, 0f);
        chart.axisLeft.enableGridDashedLine(5f, 5f, 0f);

        // This is called after chart.data is set, so at most 4 x-units (five points) show at once
        // and the rest are reached by scrolling.
        chart.setVisibleXRangeMaximum(4f)
        chart.animateY(500)
        chart.invalidate()
    }





    /**
     * Holds the title and chart views looked up once from list_item_dashboard_emp_monthly.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val lineChart: LineChart = itemView.findViewById(R.id.lineChart)
    }


}
