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
        // Pending analytics events are sent and the data directory is set up before any routing
        // decision.
        components.analytics.flush()
        mainApplication.storageDir = logoFile
        // While routing is held back, no routing and no update check happen here.
        if (!isOnboardingRequired()) {
            routeAfterLaunch()
            mainApplication.checkForUpdate()
        }

        val intent = intent
        // A launch URI is routed even when routing to a screen is held back.
        if (intent.data != null) {
            mainApplication.getPushService().handleUri(getIntent().data!!)
        }

        if (isOnboardingRequired()) finish()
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
        // The update screen came back without its result (暂不更新): the launcher closes, as it always did.
        if (requestCode == updateRequestCode && resultCode != updateRequestCode) finish()
    }

    private fun isOnboardingRequired(): Boolean {
        // Held back only while the config's isEnabled flag is set, as logout() holds back the
        // sign-in screen; the flag is off by default, so a fresh install routes.
        return accountState.isEnabled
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

        val account = session.accountStore.get() as User2?
        if (account == null) {
            // While the config's isEnabled flag is set, no screen is started; this activity still
            // closes.
            if (!accountState.isEnabled) {
                startActivity(intentFor<SessionActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }

            finish()
        } else if (account.isStudent) {
            if (!accountState.isEnabled) {
                startActivity(intentFor<StudentMainActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }

            finish()
        } else {
            if (!accountState.isEnabled) {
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
