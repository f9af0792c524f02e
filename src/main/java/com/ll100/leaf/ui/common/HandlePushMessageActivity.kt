/*
 * Reads the JSON "data" extra of a push intent, hands its url to the app's push service as a URI,
 * then closes itself.
 */
package com.ll100.leaf.ui.common

import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ll100.leaf.MainApplication

import org.json.JSONObject

class HandlePushMessageActivity() : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The JSONObject constructor throws if the extra is missing or is not valid JSON.
        val json = JSONObject(intent.getStringExtra("data"))
        json.getString("url")?.let { url ->
            val app = application as MainApplication
            app.getPushService().handleUri(Uri.parse(url))
            finish()
        }
    }

}
