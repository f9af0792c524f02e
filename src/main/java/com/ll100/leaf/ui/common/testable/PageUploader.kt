/*
 * Batches answer uploads per question input, so only the newest revision of each input is sent and
 * an edit made during an upload waits for the next batch. queueChangedPages reads revised inputs
 * from the answer store and queues those newer than the batch in flight. upload moves the whole
 * pending map into the processing map and runs the upload action on it. Success records the items,
 * drops their inputs from the store and starts the next batch. Failure puts items back in the
 * queue and sets the failed state. A one-permit semaphore guards map swaps and requeues, and
 * stateSubject publishes each state change.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.model.Answer
import java.util.Date
import java.util.concurrent.Semaphore

class PageUploader(val data: TestableAnswerStore, private val uploadAction: (List<Answer>) -> io.reactivex.Observable<String>) {
  enum class UploadState {
    pending,
    uploading,
    failed
  }

  /**
   * Replays only the latest state, so a new subscriber gets the current one at once; the state
   * setter pushes every assignment here.
   */
  val stateSubject = io.reactivex.subjects.ReplaySubject.createWithSize<UploadState>(1)
  var state : UploadState = UploadState.pending
    set(value) {
      field = value
      stateSubject.onNext(value)
    }

  private val disposables = io.reactivex.disposables.CompositeDisposable()
  /**
   * Keyed by questionInputId, holding at most one item per input: the highest revision queued so
   * far.
   */
  var pendingItems = linkedMapOf<Long, UploadItem>()
    private set
  var processingItems = linkedMapOf<Long, UploadItem>()
    private set
  val uploadedItems: MutableList<UploadItem> = arrayListOf()
  /**
   * One permit, so it works as a non-reentrant mutex; code in this class takes it before calling
   * queueItem, which does not lock.
   */
  val lock = Semaphore(1)

  init {
    // The property initializer does not call the setter, so the first pending state is emitted
    // here.
    stateSubject.onNext(state)
  }

  fun queueItem(uploadItem: UploadItem) {
    val old = pendingItems[uploadItem.questionInputId]
    val oldRevision = old?.revision ?: -1
    // Example: with revision 2 pending, revision 3 replaces it and revision 2 or 1 is dropped;
    // with nothing pending, the baseline of -1 admits revision 0 and up.
    if (oldRevision < uploadItem.revision) {
      pendingItems[uploadItem.questionInputId] = uploadItem
    }
  }

  fun upload(pageActivity: TestablePaperActivity) {
    if (pendingItems.isEmpty()) return
    if (state == UploadState.uploading) return

    lock.acquire()
    // A fresh pending map means edits queued during the upload never touch the batch being sent.
    processingItems = pendingItems
    pendingItems = linkedMapOf()
    // live view of the map that is being uploaded
    val items = processingItems.values
    for (item in items) {
      item.status = UploadItem.UploadStatus.uploaded
    }
    state = UploadState.uploading
    lock.release()

    val answers = items.map { it.userInput }
    val subscription = uploadAction(answers)
      .subscribe(EmptyStringConsumer, object : io.reactivex.functions.Consumer<Throwable> {
          override fun accept(error: Throwable) {
            lock.acquire()
            for (item in items) {
              item.recordDate(Date())
              item.status = UploadItem.UploadStatus.failed
              item.recordError(error)

              // a newer pending item supersedes the failed one; otherwise requeue it
              val old = pendingItems[item.questionInputId]
              if (old == null) {
                // The requeued item is not sent again until upload is next called.
                queueItem(item)
              } else {
                item.status = UploadItem.UploadStatus.retry
                item.attachPrevious(old)
              }
            }
            state = UploadState.failed

            if (error is AnswerSheetTokenInvalidException) {
              pageActivity.showErrorAndFinish(error)
            }
            lock.release()
            processingItems.clear()
          }
        },
        object : io.reactivex.functions.Action {
          override fun run() {
            for (item in items) {
              item.recordDate(Date())
              item.status = UploadItem.UploadStatus.uploaded
              data.discardRevisedInput(item.questionInputId, item.revision)
              uploadedItems.add(item)
            }
            processingItems.clear()
            state = UploadState.pending
            // Sends anything queued while this batch was in flight; it returns at once if nothing
            // is pending.
            upload(pageActivity)
          }
        }
      )

    subscription.addToComposite(disposables)
  }

  fun resetAndAwait() : io.reactivex.Observable<String> {
    lock.acquire()
    pendingItems.clear()
    lock.release()

    // completes once no upload is in progress
    return io.reactivex.Observable.create(object: io.reactivex.ObservableOnSubscribe<String> {
      override fun subscribe(emitter: io.reactivex.ObservableEmitter<String>) {
        stateSubject.subscribe(object :io.reactivex.functions.Consumer<UploadState> {
            override fun accept(current: UploadState) {
              // Tests the state field, not the emitted value; since the subject replays, an idle
              // uploader completes right after subscription.
              if (state == UploadState.pending || state == UploadState.failed) {
                emitter.onNext("OK")
                emitter.onComplete()
              }
            }
          }
          , ErrorForwardingConsumer(emitter)
        )
      }
    })
  }

  fun queueChangedPages(pageActivity: TestablePaperActivity) {
    val map = data.userInputs
    if (map.isEmpty()) return

    lock.acquire()
    for ((key, value) in map) {
      val old = processingItems[key]
      val oldRevision = old?.revision ?: -1

      // Example: the item being uploaded holds revision 3 for a key, so user revision 3 is skipped
      // and 4 is queued, then checked again against pending.
      if (oldRevision < value.revision) {
        queueItem(UploadItem(value))
      }
    }
    lock.release()

    upload(pageActivity)
  }

  private object EmptyStringConsumer : io.reactivex.functions.Consumer<String> {
    override fun accept(v: String?) {
    }
  }
  private class ErrorForwardingConsumer(private val emitter: io.reactivex.ObservableEmitter<String>): io.reactivex.functions.Consumer<Throwable> {
    override fun accept(e: Throwable) {
      emitter.onError(e)
    }
  }
}
