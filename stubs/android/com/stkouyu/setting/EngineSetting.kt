// Stand-in for the stkouyu speech-scoring SDK (a vendor download, not served by any registry): the members this app calls.
package com.stkouyu.setting

import android.content.Context
import com.stkouyu.listener.OnInitEngineListener

/** How the scoring engine is started: engine type, network detection, and who hears the outcome. */
class EngineSetting private constructor() {

    private var type: String = "cloud"
    private var detectNetwork = false
    private var listener: OnInitEngineListener? = null

    internal val initListener: OnInitEngineListener?
        get() = listener

    fun setEngineType(engineType: String) {
        type = engineType
    }

    fun setAutoDetectNetwork(autoDetectNetwork: Boolean) {
        detectNetwork = autoDetectNetwork
    }

    fun setOnInitEngineListener(listener: OnInitEngineListener) {
        this.listener = listener
    }

    companion object {
        private val instance = EngineSetting()

        fun getInstance(context: Context): EngineSetting = instance
    }
}
