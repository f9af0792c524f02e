/*
 * Shows the about screen: the toolbar gets the app name, the layout's version text has its
 * placeholders filled from the package info, and tapping the feedback row opens an email app. The
 * debug section is made visible only for accounts in debug mode.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import org.jetbrains.anko.email
import kotterknife.bindView

@ContentLayout(R.layout.activity_user_about)
class AboutActivity : BaseActivity(), View.OnClickListener {
    val aboutDebugLinearLayout: LinearLayout by bindView(R.id.user_about_debug_ll)
    val aboutFeedBackRelativeLayout: RelativeLayout by bindView(R.id.user_about_feedback_rl)
    val versionTextView: TextView by bindView(R.id.user_about_version)


    override fun onSafeCreate(savedInstanceState: Bundle?) {
        val fmt = "${getString(R.string.app_name)}"
        setToolbarTitle(fmt)
        // The layout's own text is the template, so it is read before being overwritten below.
        val version = versionTextView.text.toString()
        val info = components.packageInfo2
        // Fill the version placeholders of the layout text
        val newVersion = version.replace("${'$'}{VERSION}", info.versionName).replace("${'$'}{BUILD}", info.versionCode.toString())
        // For example, "V${VERSION} build ${BUILD}" with versionName 2.1 and versionCode 35
        // becomes "V2.1 build 35".
        versionTextView.text = newVersion
        aboutFeedBackRelativeLayout.setOnClickListener(this)
        if (accountState.isDebugMode) {
            aboutDebugLinearLayout.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.user_about_feedback_rl -> {
                sendFeedbackEmail()
            }
        }
    }

    private fun sendFeedbackEmail() {
        // Anko's email returns false when no app can handle the mailto intent, which triggers the
        // toast.
        val result = email("", "", "")
        if (!result) {
            val noMailProgramToast = Toast.makeText(this, "手机没有Email程序", Toast.LENGTH_SHORT)
            noMailProgramToast.show()
        }
    }
}
