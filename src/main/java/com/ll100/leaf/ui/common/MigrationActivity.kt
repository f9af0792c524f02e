/*
 * Shows a progress message and runs CacheMigrator's migration. On success it sets its result to
 * LaunchActivity's migration request code, which LaunchActivity checks as a result code before
 * resuming routing. On failure, a non-cancelable dialog offers either a retry, which runs the
 * migration again, or exit through logout. Each subscription is added to disposables.
 */
package com.ll100.leaf.ui.common

import android.app.AlertDialog
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.testable.addToComposite
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_migration)
class MigrationActivity : BaseActivity() {
    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        showProgress("正在更新新版本数据...")
        runMigrations()
    }

    private fun showMigrationFailureDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("数据迁移失败")
        builder.setMessage("是否要重新迁移，如多次迁移失败请尝试清除数据或者重新安装")
        builder.setNegativeButton("退出程序") { _, _ ->
            logout()
        }

        builder.setPositiveButton("重新迁移") { _, _ ->
            runMigrations()
        }
        showBuilderDialog(builder)
    }

    private fun runMigrations() {
        // Every attempt, the first one and each retry, builds its own CacheMigrator.
        val migrator = CacheMigrator(client, session)

        migrator.migrate(this).subscribe({
            setResult(LaunchActivity.migrationRequestCode)
            finish()
        }, {
            // The current dialog is dismissed before the failure dialog replaces it.
            dismissCurrentDialog()
            showMigrationFailureDialog()
        }).addToComposite(disposables)
    }
}
