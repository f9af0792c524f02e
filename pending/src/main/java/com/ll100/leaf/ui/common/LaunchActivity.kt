package com.ll100.leaf.ui.common

import android.content.Intent
import android.os.Bundle

import androidx.core.content.pm.PackageInfoCompat

import com.ll100.leaf.MainApplication
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import com.ll100.leaf.model.User2

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

import java.io.File

class LaunchActivity : BaseActivity() {
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        // Startup tasks and the data directory are set up before any routing decision.
        getStartupTasks().start()
        mainApplication.setDataDir(logoFile)
        // While onboarding is unfinished, no routing and no update check happen here.
        if (!isOnboardingRequired()) {
            routeAfterLaunch()
            mainApplication.checkForUpdate()
        }

        val intent = intent
        // A launch URI is routed even when onboarding is still required.
        if (intent.data != null) {
            mainApplication.pushServiceRouter.handleUri(getIntent().data!!)
        }

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code, not the request code, is compared; MigrationActivity sets the migration
        // code as its result.
        if (resultCode == migrationRequestCode) {
            routeAfterLaunch()
        }

        if (resultCode == updateRequestCode) {
            routeAfterLaunch()
        }
    }

    private fun isOnboardingRequired(): Boolean {
        // Onboarding counts as done only when status is exactly 1.
        return components.onboarding.status != 1
    }

    private val mainApplication: MainApplication
        get() = components as MainApplication

    private fun checkVersionUpdate(): Boolean {
        val preferences = components.preferences
        val currentRevision = PackageInfoCompat.getLongVersionCode(components.packageInfo2).toString()

        val targetRevision =
            preferences.getString(VersionBroadcastReceiver.targetRevisionKey, null)
                ?: return false

        if (currentRevision != targetRevision) {
            startActivityForResult(intentFor<UpdateDialogActivity>(), updateRequestCode)
            return true
        } else {
            // Once the installed revision matches the target, the key is dropped so the prompt is
            // not shown again.
            val editor = preferences.edit()
            editor.remove(VersionBroadcastReceiver.targetRevisionKey)
            editor.apply()
            return false
        }
    }

    private fun startMigrationIfNeeded(): Boolean {
        val migrator = CacheMigrator(client, session)
        // The version is initialized before needsMigration so the check has a baseline.
        migrator.initializeVersion(this)

        if (migrator.needsMigration(this)) {
            startActivityForResult(intentFor<MigrationActivity>(), migrationRequestCode)
            return true
        }

        return false
    }

    private fun routeAfterLaunch() {
        // Migration runs first, then the update prompt; each returns early and routing resumes
        // from onActivityResult.
        if (startMigrationIfNeeded()) {
            return
        }

        if (checkVersionUpdate()) {
            return
        }

        val account = session.accountHolder.account as User2?
        if (account == null) {
            // When the account flow is already finished, no main screen is started; this activity
            // still closes.
            if (!accountState.isFinished()) {
                startActivity(intentFor<SessionActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }

            finish()
        } else if (account.isStudent) {
            if (!accountState.isFinished()) {
                startActivity(intentFor<StudentMainActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }

            finish()
        } else {
            if (!accountState.isFinished()) {
                startActivity(intentFor<TeacherMainActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }

            finish()
        }

        // Reached only after a main-screen decision, not when migration or the update prompt took
        // over.
        mainApplication.sendUpdateBroadcast()
    }

    val logoFile: File?
        get() {
            // Null when the extra is absent or the file does not exist.
            val logoPath = intent.getStringExtra("logoPath") ?: return null

            val logoFile = File(logoPath)
            if (logoFile.exists()) {
                return logoFile
            }

            return null
        }

    companion object {
        val migrationRequestCode = 302
        val updateRequestCode = 303
    }
}
