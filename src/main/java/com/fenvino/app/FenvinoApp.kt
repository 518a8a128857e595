package com.fenvino.app

import android.app.Application
import com.fenvino.app.core.AppGraph

/** Wires the hand-rolled singleton dependency container once, before any UI runs. */
class FenvinoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any Activity, so AppGraph is populated before
        // MainActivity reads it.
        AppGraph.init(this)
    }
}
