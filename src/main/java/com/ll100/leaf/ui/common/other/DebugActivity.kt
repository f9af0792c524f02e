/*
 * Hidden tools screen that shows the app version and build, toggles debug mode and opens a
 * scan-to-login screen. The layout's version text acts as a template that is filled in when the
 * screen is created. Switching debug mode logs the user out, clears the API token, saves the new
 * flag and then ends the whole process. A login token received back from the scan screen is passed
 * on to this screen's own caller.
 */
package com.ll100.leaf.ui.common.other

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.account.ScanToLoginActivity
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@ContentLayout(R.layout.activity_util)
class DebugActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    val versionTextView: TextView by bindView(R.id.util_version)
    val debugCheckBox: CheckBox by bindView(R.id.util_debug_cb)
    val scanToLoginLayout: RelativeLayout by bindView(R.id.util_scan_to_login)


    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("工具列表")

        // debug checkbox
        debugCheckBox.isChecked = accountState.isDebugMode
        // The box is set from the saved flag before the listener is attached, so showing the
        // current state does not trigger the logout and exit.
        debugCheckBox.setOnCheckedChangeListener(this)

        // version textview
        val template = versionTextView.text.toString()
        val packageInfo = components.packageInfo2
        // Literal ${VERSION} and ${BUILD} markers in the layout text are replaced; for example
        // "v${VERSION} (${BUILD})" with versionName 2.3.1 and versionCode 231 becomes "v2.3.1
        // (231)".
        val version = template.replace("\${VERSION}", packageInfo.versionName).replace("\${BUILD}", packageInfo.versionCode.toString())
        versionTextView.text = version

        // scan to login
        scanToLoginLayout.setOnClickListener {
            startActivityForResult(intentFor<ScanToLoginActivity>(), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The check is on the result code, not the request code; result 1 forwards the
        // perishableToken extra under the same key and closes this screen.
        when (resultCode) {
            1 -> {
                val intent = Intent()
                intent.putExtra("perishableToken", data!!.getStringExtra("perishableToken"))
                setResult(1, intent)
                finish()
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        session.logout()
        api.clearToken()
        accountState.setDebugMode(isChecked)

        // After a one-second delay, every activity in this task affinity is finished and the
        // process exits, so no screen keeps running on the old session.
        Handler().postDelayed({
            finishAffinity()
            System.exit(0)
        }, 1000)
    }
}
