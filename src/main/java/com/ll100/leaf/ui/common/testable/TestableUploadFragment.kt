/*
 * Shows a dialog for uploading a paper's answer pages, with a tabbed pager built from unfinished
 * and already uploaded items. Once the view exists it takes the host activity's PageUploader,
 * fills the pager from that uploader's item maps, and keeps the action button disabled while the
 * upload state is uploading. A TestablePlaceholder event from EventBus rebuilds the pager from
 * fresh snapshots, and pressing the button asks the uploader to queue the activity's changed
 * pages.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.utils.EventBusUtils
import kotterknife.bindOptionalView
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TestableUploadFragment: DialogFragment() {

    val toolbar by bindOptionalView<Toolbar>(R.id.toolbar)
    val toolbarTitle by bindView<TextView>(R.id.toolbar_title)
    val viewPager by bindView<ViewPager>(R.id.viewpager_container)
    val tabLayout by bindView<TabLayout>(R.id.upload_tab_layout)
    val actionButton by bindView<MaterialButton>(R.id.homework_start_button)
    /**
     * Both are set in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var uploadManager: PageUploader
    internal lateinit var parentActivity: TestablePaperActivity

    private fun populatePager() {
        // Processing items come before pending ones; the map values and the uploaded collection
        // are copied into new lists at call time, so later changes need another call.
        val dataSet = uploadManager.processingItems.values + uploadManager.pendingItems.values
        viewPager.adapter = TestablePagerAdapter(childFragmentManager, dataSet, uploadManager.uploadedItems.toList())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registration spans onCreate to onDestroy, so events can arrive before the view and
        // uploader exist.
        EventBusUtils.registerIfNeeded(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_testable_upload, container, false)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(event: TestablePlaceholder) {
        // Events before onViewCreated are dropped, since the uploader is not yet known.
        if (!this::uploadManager.isInitialized) return
        populatePager()
        viewPager.adapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assumes the host activity is a TestablePaperActivity; any other host throws a
        // ClassCastException here.
        parentActivity = activity as TestablePaperActivity
        uploadManager = parentActivity.uploadManager

        toolbarTitle.text = "上传答案"
        toolbar?.setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        populatePager()

        // Tabs are built after the adapter is set so they match its pages.
        tabLayout.setupWithViewPager(viewPager)

        uploadManager.stateSubject
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<PageUploader.UploadState> {
                    // Runs on the main thread because it touches the button; every state but
                    // uploading enables it.
                    actionButton.isEnabled = it != PageUploader.UploadState.uploading
                }, ErrorIgnoringConsumer)

        actionButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                uploadManager.queueChangedPages(parentActivity)
            }
        })
    }

    /**
     * Swallows stream errors so RxJava does not raise OnErrorNotImplementedException for this
     * subscription.
     */
    internal object ErrorIgnoringConsumer: io.reactivex.functions.Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }
}
