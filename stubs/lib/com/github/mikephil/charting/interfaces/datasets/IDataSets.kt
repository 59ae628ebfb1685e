// Stand-in for MPAndroidChart's data set interfaces (markers for BarDataSet and LineDataSet).
package com.github.mikephil.charting.interfaces.datasets

interface IBarDataSet

interface ILineDataSet
