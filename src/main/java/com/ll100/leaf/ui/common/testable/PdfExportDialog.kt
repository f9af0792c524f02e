/*
 * Shows a non-cancelable progress dialog that waits for a server-side PDF export, downloads it and
 * offers it through a share chooser. onCreate starts fetchExportation, whose Rx chain yields a
 * ready FileUpload either at once or by polling. The main-thread subscriber passes it to
 * downloadExportation, which writes the file to a path from prepareOutputUri. The cancel button, a
 * fetch error, a failed download and a completed download each dismiss the dialog, with the two
 * failures also showing a message.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import androidx.core.content.FileProvider
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ExportationRequest
import com.ll100.leaf.client.RetryLaterException
import com.ll100.leaf.model.FileUpload
import com.ll100.leaf.utils.FileUtils
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListenerV1
import com.thin.downloadmanager.ThinDownloadManager
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class PdfExportDialog(val activity: AuthenticatedActivity, private val originExportation: FileUpload, private val title: String) : AlertDialog(activity) {
  /**
   * One manager per dialog; downloadExportation queues the single PDF request on it.
   */
  private val downloadManager = ThinDownloadManager()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_print_creating)
    // Back presses and outside taps do nothing, so only the cancel button or the end of the fetch
    // or download closes the dialog.
    setCancelable(false)
    val disposer = fetchExportation()
    findViewById<Button>(R.id.revision_dialog_cancel_button).setOnClickListener {
      // Disposing stops the delay, the pending request or a retry wait; a download already queued
      // on downloadManager is not stopped by this.
      disposer.dispose()
      dismiss()
    }
  }

  // Uses the given exportation if it is already generated; otherwise waits 10 seconds
  // and then polls the server until the document is ready.
  private fun fetchExportation(): io.reactivex.disposables.Disposable {
    // If the original upload is not pending, it is emitted at once and take(1) completes before
    // the delay or the request is ever subscribed. Otherwise the filter drops it, and the request
    // runs only after the delayed empty source completes.
    return io.reactivex.Observable.just(originExportation)
      .filter(ExportedNotPendingFilter)
      .concatWith(io.reactivex.Observable.empty<FileUpload>().delay(10, TimeUnit.SECONDS))
      .concatWith(activity.request(ExportationRequest().also { it.useExportationEndpoint(); it.setToken(originExportation.token) }).flatMap(PendingStateMapper).retryWhen(RetryWhenHandler))
      .take(1)
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe(io.reactivex.functions.Consumer<FileUpload> {
        // observeOn puts this branch and the error branch on the main thread, where the dialog is
        // dismissed.
        downloadExportation(it)
      }, io.reactivex.functions.Consumer<Throwable> {
        dismiss()
        activity.showError(it)
      })
  }

  private object ExportedNotPendingFilter: io.reactivex.functions.Predicate<FileUpload> {
    override fun test(it: FileUpload): Boolean {
      // Any state value other than exactly "pending" counts as ready.
      return it.state != "pending"
    }
  }

  private object PendingStateMapper : io.reactivex.functions.Function<FileUpload, io.reactivex.ObservableSource<out FileUpload>> {
    override fun apply(it: FileUpload): io.reactivex.ObservableSource<out FileUpload> {
      // Turns a still-pending reply into a RetryLaterException, so retryWhen treats it as
      // retryable instead of as a result.
      if (it.state == "pending") return io.reactivex.Observable.error(RetryLaterException("文档尚未生成"))
      return io.reactivex.Observable.just(it)
    }
  }

  private object RetryWhenHandler : io.reactivex.functions.Function<io.reactivex.Observable<Throwable>, io.reactivex.ObservableSource<*>> {
    override fun apply(errors: io.reactivex.Observable<Throwable>): io.reactivex.ObservableSource<*> {
      // Each retryable error is delayed, added to a list seeded fresh on every call of apply, and
      // checked against the limit; any other error ends the stream at the first flatMap.
      return errors
        .flatMap(RetryLaterErrorMapper)
        .scan(arrayListOf<Throwable>(), RetryErrorCollector)
        .flatMap(RetryCountLimiter)
    }

    private object RetryLaterErrorMapper : io.reactivex.functions.Function<Throwable, io.reactivex.ObservableSource<out RetryLaterException>> {
      override fun apply(error: Throwable): io.reactivex.ObservableSource<out RetryLaterException> {
        // A RetryLaterException is passed on after 5 seconds, which makes retryWhen
        // re-subscribe to the request. Any other error ends the polling.
        if (error is RetryLaterException) {
          return io.reactivex.Observable.just(error).delaySubscription(5, TimeUnit.SECONDS)
        } else {
          return io.reactivex.Observable.error(error)
        }
      }
    }

    private object RetryErrorCollector : io.reactivex.functions.BiFunction<ArrayList<Throwable>, RetryLaterException, ArrayList<Throwable>> {
      override fun apply(list: ArrayList<Throwable>, error: RetryLaterException): ArrayList<Throwable> {
        // Mutates and returns the same list, so it keeps every RetryLaterException seen in this
        // subscription.
        list.add(error)
        return list
      }
    }

    // Control how many times the request is retried in the case of RetryLaterException,
    // so it does not retry forever while the document stays pending.
    private object RetryCountLimiter : io.reactivex.functions.Function<ArrayList<Throwable>, io.reactivex.ObservableSource<out Int>> {
      override fun apply(times: ArrayList<Throwable>): io.reactivex.ObservableSource<out Int> {
        if (times.size < 10) {
          // After 10 times of checking, if the doc is still pending,
          // we will stop retrying.
          return io.reactivex.Observable.just(1)
        } else {
          // times.size == 10. In this case we retry too often.
          return io.reactivex.Observable.error(times.lastOrNull())
        }
      }
    }
  }

  private fun downloadExportation(exportation: FileUpload) {
    // Throws if the ready upload has no fileUrl.
    val uri = Uri.parse(exportation.fileUrl!!)
    val outputUri = prepareOutputUri()
    val downloadRequest: DownloadRequest = DownloadRequest(uri)
      .setRetryPolicy(DefaultRetryPolicy())
      .setDestinationURI(outputUri)
      .setPriority(DownloadRequest.Priority.HIGH)
      .setStatusListener(object: DownloadStatusListenerV1 {
        override fun onDownloadFailed(request: DownloadRequest, errorCode: Int, errorMessage: String?) {
          dismiss()
          activity.showAlertDialog(errorMessage ?: "")
        }

        override fun onDownloadComplete(request: DownloadRequest) {
          dismiss()
          val file = File(outputUri.path!!)
          val uri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider), file)
          } else { Uri.fromFile(file) }
          val shareIntent = Intent()
          shareIntent.action = Intent.ACTION_SEND
          shareIntent.type = "application/pdf"
          shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
          activity.startActivity(Intent.createChooser(shareIntent, "coursewareName"))
        }


        override fun onProgress(request: DownloadRequest, totalBytes: Long, downloadedBytes: Long, progress: Int) {
        }
      })
    downloadManager.add(downloadRequest)
  }

  private fun prepareOutputUri(): Uri {
    val fileName = "$title.pdf"
    // The app-specific external pdf folder is emptied before each export so only the newest file
    // stays; if the folder is unavailable, nothing is deleted.
    val pdfFolder = activity.getExternalFilesDir("pdf")
    val files = pdfFolder?.listFiles()
    files?.forEach {
      FileUtils.deleteFile(it)
    }
    // Uri.parse of a plain path gives a Uri whose path is that same path, which onDownloadComplete
    // turns back into a File.
    return Uri.parse("$pdfFolder/$fileName")
  }
}
