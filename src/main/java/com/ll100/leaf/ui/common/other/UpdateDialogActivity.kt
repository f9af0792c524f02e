/*
 * Screen that offers an app update and installs it. Release data comes either from the
 * "appReleasePack" extra or from the tracker. A mustUpgrade release gets a prompt with no way to
 * skip, and any other release gets an optional one. Choosing update downloads the first entry of
 * newReleases into the app's external "apk" folder while a progress dialog is shown, then opens
 * the package installer. appRelease must be set before the prompt or download methods run, and the
 * dialog fields are shared with onActivityResult and onDestroy.
 */
package com.ll100.leaf.ui.common.other

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.ll100.bang_math.R
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.LaunchActivity
import com.ll100.leaf.utils.FileUtils
import com.ll100.small_coin.model.AppRelease
import com.ll100.small_coin.model.AppVersion
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListenerV1
import com.thin.downloadmanager.ThinDownloadManager
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.io.File
import java.text.DateFormat

@ContentLayout(R.layout.activity_update_dialog)
class UpdateDialogActivity : BaseActivity() {
    /**
     * The current update prompt; it is shown again when the installer returns.
     */
    private var dialog: AlertDialog? = null
    private var downloadDialog: DownloadProgressDialog? = null
    private var appRelease: AppRelease? = null
    private val downloadManager = ThinDownloadManager()

    private fun showUpdateDialog() {
        val editor = components.preferences.edit()
        // The optional path clears any stored target revision; only the forced path writes one.
        editor.remove(VersionBroadcastReceiver.targetRevisionKey)
        editor.apply()

        // When there are no newer releases, the screen closes with
        // LaunchActivity.updateRequestCode as its result code and shows no prompt.
        if (appRelease!!.newReleases.isEmpty()) {
            setResult(LaunchActivity.updateRequestCode)
            finish()
            return
        }

        dialog = AlertDialog.Builder(this).create()
        dialog!!.setMessage(formatReleaseNotes(appRelease!!.newReleases))
        dialog!!.setCancelable(false)
        dialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "更新") { _, _ ->
            dialog!!.dismiss()
            startDownload()
        }
        dialog!!.setTitle("检查到新版本")
        // Declining only closes this screen and does not touch the stored preferences.
        dialog!!.setButton(DialogInterface.BUTTON_NEGATIVE, "暂不更新") { dialog, _ ->
            dialog.cancel()
            finish()
        }
        dialog!!.show()
    }

    fun setAppRelease(release: AppRelease?) {
        appRelease = release
    }

    /**
     * Each version becomes a block with its version, a localized publish date, a blank line, the
     * changelog and a trailing blank line, and the blocks are joined with newlines. trimMargin
     * strips each line up to the '|'.
     */
    private fun formatReleaseNotes(newReleases: List<AppVersion>) =
        newReleases.joinToString(separator = "\n") {
            """
            |版本: ${it.version}
            |发布日期: ${DateFormat.getDateInstance().format(it.publishedOn)}
            |
            |${it.changelogs}
            |
            """.trimMargin()
        }


    private fun prepareDestinationUri(remoteUrl: Uri): Uri {
        // This name is used when the URL has no last path segment.
        val filename = remoteUrl.lastPathSegment ?: "leaf-latest.apk"

        val cacheDir = getExternalFilesDir("apk")

        // Every earlier file in the folder is deleted, so only the new APK remains; the safe calls
        // skip cleanup when the folder or its listing is unavailable.
        cacheDir?.listFiles()?.forEach {
            FileUtils.deleteFile(it)
        }

        return Uri.parse("$cacheDir/$filename")
    }

    private fun startDownload() {
        // Only the first new release is downloaded. Both prompts reach this point only when
        // newReleases is not empty.
        val url = appRelease!!.newReleases.first().downloadUrl
        val downloadUri = Uri.parse(url)
        val destinationUri = prepareDestinationUri(downloadUri)

        downloadDialog = DownloadProgressDialog(this)
        downloadDialog!!.setCancelable(false)
        downloadDialog!!.show()

        val downloadRequest = DownloadRequest(downloadUri)
        downloadRequest.setRetryPolicy(DefaultRetryPolicy())
        downloadRequest.setDestinationURI(destinationUri)
        downloadRequest.setPriority(DownloadRequest.Priority.HIGH)
        downloadRequest.setStatusListener(object : DownloadStatusListenerV1 {
            override fun onDownloadComplete(downloadRequest: DownloadRequest?) {
                downloadDialog!!.dismiss()
                // The installer is given the same destination the download was written to.
                installApk(destinationUri)
            }

            override fun onDownloadFailed(downloadRequest: DownloadRequest?, errorCode: Int, errorMessage: String?) {
                if (downloadDialog != null && downloadDialog!!.isShowing) {
                    downloadDialog!!.dismiss()
                }

                // Once the user confirms the alert, the screen closes; errors from the alert are
                // ignored.
                createAlertDialogObservable("加载更新内容失败, 请关闭程序并检查网络!")
                        .subscribe(Consumer { finish() }, Consumer<Throwable> { })
            }

            override fun onProgress(downloadRequest: DownloadRequest?, totalBytes: Long, downloadedBytes: Long, progress: Int) {
                downloadDialog!!.updateProgress(progress)
            }
        })
        downloadManager.add(downloadRequest)
    }

    private fun fetchReleaseInfo() {
        showProgress("加载中, 请稍后....")
        components.tracker
                .getEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { release: AppRelease? ->
                    dismissCurrentDialog()

                    setAppRelease(release)

                    showUpdatePromptFor()
                }, Consumer { e: Throwable? ->
                    dismissCurrentDialog()
                    // Confirming this alert runs the whole fetch again, so it repeats until a
                    // fetch succeeds.
                    createAlertDialogObservable("无法加载，请检查网络后重试")
                            .subscribe(Consumer { fetchReleaseInfo() })
                })
    }

    private fun showUpdatePromptFor() {
        if (appRelease!!.mustUpgrade) {
            showMustUpgradeDialog()
        } else {
            showUpdateDialog()
        }
    }

    private fun showMustUpgradeDialog() {
        val sharedPreferences = components.preferences

        dialog = AlertDialog.Builder(this).create()
        dialog!!.setTitle("必须更新才能使用")
        dialog!!.setCancelable(false)

        val releases = appRelease!!.newReleases
        if (releases.isEmpty()) {
            // With a forced upgrade but no releases, "0" is stored as the target revision and the
            // only button retries the fetch.
            val editor = sharedPreferences.edit()
            editor.putString(VersionBroadcastReceiver.targetRevisionKey, "0")
            editor.apply()
            dialog!!.setMessage("无法加载新版本数据，请稍后重试或去官方网站下载最新版本")
            dialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "重试") { _, _ ->
                dialog!!.dismiss()
                fetchReleaseInfo()
            }
        } else {
            val editor = sharedPreferences.edit()
            // The newest release's revision is stored so the forced upgrade target is kept.
            editor.putString(VersionBroadcastReceiver.targetRevisionKey, releases.first().revision)
            editor.apply()
            dialog!!.setMessage(formatReleaseNotes(releases))
            dialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "更新") { _, _ ->
                dialog!!.dismiss()
                startDownload()
            }
        }

        dialog!!.show()
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        // The safe cast yields null when the extra is missing or of another type, and that case
        // falls back to a network fetch.
        val pack = intent.getSerializableExtra("appReleasePack") as? AppRelease
        when {
            pack != null -> {
                appRelease = pack
                showUpdatePromptFor()
            }
            else -> fetchReleaseInfo()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs when the installer (request 0) returns, whatever the codes. If both dialogs
        // exist, the progress dialog is hidden and the prompt is shown again so the user can
        // retry.
        if (downloadDialog != null && dialog != null) {
            downloadDialog!!.dismiss()
            dialog?.show()
        } else {
            showAlertDialog("加载更新内容失败, 请关闭程序并检查网络!")
        }
    }

    override fun onDestroy() {
        // Both dialogs are dismissed so that no dialog window outlives the activity.
        dialog?.dismiss()
        downloadDialog?.dismiss()
        super.onDestroy()
    }

    // swallows every key, so the update prompt cannot be left with the back key
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    fun installApk(destinationUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val file = File(destinationUri.path)
        val uri = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                FileProvider.getUriForFile(this, getString(R.string.file_provider), file)
            }
            else -> Uri.fromFile(file)
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivityForResult(intent, 0)
    }
}
