/*
 * BarChartRenderer subclass with no overrides, so bars are drawn exactly as the base renderer
 * draws them. It gives a chart a named renderer type that drawing changes can later be added to.
 */
package com.dalralio.altwarcentre.utils

import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

class BarChartCustomRenderer(chart: BarChart, animator: ChartAnimator, viewPortHandler: ViewPortHandler) :
    BarChartRenderer(chart, animator, viewPortHandler)
