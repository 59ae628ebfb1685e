// Stand-in for MPAndroidChart's ChartAnimator (charts draw at once, so it holds nothing).
package com.github.mikephil.charting.animation

class ChartAnimator
