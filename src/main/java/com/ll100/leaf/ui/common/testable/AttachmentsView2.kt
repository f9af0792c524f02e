/*
 * Shows a question's attachments as a horizontal strip and adds new images through a
 * runtime-permission check and the image picker. bind must run first: it sets props, the first
 * question input and the existing attachments, then builds the adapter. A tap either opens a
 * preview or starts the picker, which is launched from the fragment so the fragment receives the
 * result. When uploads arrive, onAttachmentsUploaded appends them, rebuilds the strip and records
 * the whole list as the user's answer.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.content.Intent
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.FileAttachment
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.utils.GlideImageLoader
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.zhihu.matisse.ui.MatisseActivity
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import org.jetbrains.anko.intentFor
import kotterknife.bindView

class AttachmentsView2 : LinearLayout {

    val userBaseActivity: AuthenticatedActivity
    lateinit var questionInput: QuestionInput2
    lateinit var props: QuestionProps
    /**
     * Holds the upper bound on attachments. It is used both to decide whether the last tile opens
     * a preview and to cap how many images the picker allows.
     */
    var maxAttachmentsCount: Int = 0;

    lateinit var attachmentsRecycleAdapter: AttachmentGridAdapter
    var attachments: MutableList<FileAttachment> = mutableListOf()
    val attachmentsRecycleView: RecyclerView by bindView(R.id.gridView)

    val fragment: PageFragment;
    constructor(fragment: PageFragment) : super(fragment.activity) {
        this.fragment = fragment;
        LayoutInflater.from(context).inflate(R.layout.view_question_attachments, this)
        this.userBaseActivity = fragment.parentActivity;
    }

    companion object {
        /**
         * The request code the fragment receives back when the picker started by this view
         * finishes.
         */
        val requestCode = 103
    }

    /**
     * Answered questions reject every tap before any index check, so neither preview nor picking
     * runs once props.answered is set.
     */
    private fun handleItemClick(index: Int, itemCount: Int) {
        if (props.answered) {
            userBaseActivity.showToast("当前状态下不可上传附件")
            return
        }

        // Only the last tile can start the picker. For example, with a maximum of 3 and 3
        // attachments, tapping the last index previews attachment 2 instead of opening the picker.
        if (index == itemCount - 1) {
            if (attachments.size == maxAttachmentsCount) {
                previewAttachment(index)
                return
            }

            requestPermissionAndPickImage()
        } else {
            previewAttachment(index)
        }
    }

    private fun setupRecyclerView() {
        // A new adapter is built on every call. This matters because onAttachmentsUploaded
        // replaces attachments with a new list object rather than changing the old one.
        attachmentsRecycleAdapter = AttachmentGridAdapter(userBaseActivity, props, attachments) { index, itemCount -> handleItemClick(index, itemCount) }
        attachmentsRecycleView.adapter = attachmentsRecycleAdapter
        attachmentsRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.HORIZONTAL, false)
        attachmentsRecycleAdapter.notifyDataSetChanged()
    }

    private fun requestPermissionAndPickImage() {
        val action = AndPermission.with(userBaseActivity)
            .runtime()
            .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        action.onGranted(object : Action<List<String>> {
            override fun onAction(data: List<String>?) {
                Matisse.from(userBaseActivity)
                    .choose(MimeType.ofImage(), true)
                    .showSingleMediaType(true)
                    .countable(true)
                    .capture(true)
                    .captureStrategy(CaptureStrategy(true, userBaseActivity.getString(R.string.file_provider)))
                    .maxSelectable(maxAttachmentsCount - attachments.size)
                    .thumbnailScale(0.85F)
                    .theme(R.style.Attachment)
                    .imageEngine(GlideImageLoader())
                // The picker is started from the fragment so that the fragment receives the result
                val intent = Intent(context, MatisseActivity::class.java)
                fragment.startActivityForResult(intent, requestCode)
            }
        })
        action.onDenied { data -> userBaseActivity.showToast("该操作需要授权相机后才可以使用!") }
        // No request is made, and neither callback runs, until start is called.
        action.start()
    }

    private fun submitUserInput() {
        // The model Answer is built from the first question input and is given this view's
        // attachments list by reference.
        val inputAnswer = com.ll100.leaf.model.Answer(questionInput)
        inputAnswer.attachments = attachments

        fragment.paperPageData.recordUserInput(inputAnswer)
    }

    private fun previewAttachment(index: Int) {
        val attachment = attachments[index]
        fragment.startActivity(
            userBaseActivity.intentFor<ImageDistinctActivity>(
                Pair<String, String>(
                    "fileUrl", "file://" + attachment.fileUrl
                )
            )
        )
    }

    public fun onAttachmentsUploaded(event: AttachmentEvent) {
        // This throws ClassCastException for any event that is not an AttachmentsEvent.
        val attachmentsEvent = event as AttachmentsEvent;
        // Concatenation produces a new list. The strip is rebuilt before submitting, so the
        // adapter and the recorded answer both see the combined list.
        attachments = (attachments + attachmentsEvent.attachments).toMutableList()
        setupRecyclerView()
        submitUserInput()
    }

    fun bind(props: QuestionProps, maxAttachmentsCount: Int) {
        this.props = props
        this.maxAttachmentsCount = maxAttachmentsCount
        // first() throws if the question has no inputs.
        this.questionInput = props.question.inputs.first();

        // If inputLocator is null or finds no input, the view starts with an empty list.
        this.attachments = props.inputLocator?.findInput(questionInput.id)?.attachments ?: mutableListOf()
        this.setupRecyclerView()
    }
}
