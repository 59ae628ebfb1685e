package com.dalralio.altwarcentre.fragments

import android.view.View
import androidx.fragment.app.Fragment

/** Fragment.requireView(), which the fragments call, arrived after the AndroidX fragment 1.0.0 used here. */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")
