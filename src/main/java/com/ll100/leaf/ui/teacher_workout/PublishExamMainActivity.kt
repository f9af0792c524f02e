/*
 * Shows a form where a teacher publishes one exam: it takes the courseware and the publish targets
 * from the launching intent, then lets the teacher pick stage, start time, duration and deadline
 * through dialogs that write into mutable fields. The courseware and class picker screens report
 * back through onActivityResult, which replaces the stored courseware or target list and refreshes
 * the matching text. publishExam checks the fields first. Only when every field passes does it
 * request the schoolbook for the first target's teachership and then send one batch request.
 * Success records analytics, posts an event and shows a success dialog; server validation errors
 * appear beside the matching fields.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.BatchWorkathonRequest
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.widget.NoStopDatePickerDialog
import com.ll100.leaf.utils.DateFormatUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import java.io.Serializable

@ContentLayout(R.layout.activity_teacher_publish_exam)
class PublishExamMainActivity : AuthenticatedActivity() {
    /**
     * Each view property is a getter with no backing field, so every access calls findViewById
     * again.
     */
    val studentItem: RelativeLayout get() = findViewById(R.id.teacher_workathon_preview_student_item)
    val publishedTimeItem: RelativeLayout get() = findViewById(R.id.teacher_workathon_preview_published_time_item)
    val studentNumberTextView: TextView get() = findViewById(R.id.teacher_workathon_preview_student_item_number)
    val publishedTimeTextView: TextView get() = findViewById(R.id.teacher_workathon_preview_published_time_item_time)
    val remarkEditText: EditText get() = findViewById(R.id.teacher_workathon_preview_remark)
    val deadlineTimeItem: RelativeLayout get() = findViewById(R.id.teacher_workathon_preview_deadline_item)
    val deadlineTextView: TextView get() = findViewById(R.id.teacher_workathon_preview_deadline_item_time)
    val stageItem: RelativeLayout get() = findViewById(R.id.teacher_workathon_preview_student_stage_item)
    val stageTextView: TextView get() = findViewById(R.id.teacher_workathon_preview_student_item_stage_text)
    val estimateTimeTextView: TextView get() = findViewById(R.id.teacher_workathon_preview_estimate_time_text)
    val increaseTextView: TextView get() = findViewById(R.id.teacher_publish_add_text)
    val publishButton: MaterialButton get() = findViewById(R.id.publish_button)
    val dividerView: View get() = findViewById(R.id.divider_view)
    val workathonErrorText: TextView get() = findViewById(R.id.estimate_time_error_text)
    val selectStudentErrorText: TextView get() = findViewById(R.id.student_select_error_text)
    val examTimeErrorText: TextView get() = findViewById(R.id.exam_time_error_text)
    val deadlineAtErrorText: TextView get() = findViewById(R.id.deadline_at_error_text)
    val vipWarningView: LinearLayout get() = findViewById(R.id.question_content_container)
    val coursewareTitleText: TextView get() = findViewById(R.id.courseware_title_text)
    val examTimeSection: RelativeLayout get() = findViewById(R.id.teacher_workathon_preview_published_length_item)
    val examTimeText: TextView get() = findViewById(R.id.teacher_workathon_preview_published_length_item_time)
    val reminderButton: ImageView get() = findViewById(R.id.reminder_button)
    val reminderFinishButton: ImageView get() = findViewById(R.id.reminder_finish_button)

    /**
     * The single courseware for the exam; it is null until one arrives from the intent or the
     * courseware picker, and publishing is refused while it is null.
     */
    var choseCourseware: ChoseCourseware? = null

    /**
     * Seconds, set by refreshChoseCourseware from the partition or the courseware; it stands in
     * for the duration when examDuration is unset.
     */
    var estimateTime: Int = 0
    /**
     * Exam length in seconds, set only by the duration picker as whole minutes times 60; while it
     * is null, publishing is refused.
     */
    var examDuration: Int? = null

    /**
     * Null until a deadline is chosen; refreshDeadlineView and the publish request dereference it
     * with !!.
     */
    var deadlineTime: DateTime? = null
    /**
     * Defaults to the moment the screen is created, and also serves as the earliest day offered by
     * the deadline picker.
     */
    var publishedTime = DateTime.now()
    /**
     * Holds the stage key sent to the server, not the display name shown in stageTextView.
     */
    var stage = "classroom"
    /**
     * Stays -1 until the courseware picker returns a subject; it is forwarded to the class list
     * screen.
     */
    private var subjectId = -1L
    /**
     * Cleared and refilled by isFormValid, replaced by server errors after a rejected publish, and
     * read by showValidationErrors.
     */
    var errors: ValidationErrors = ValidationErrors()

    /**
     * Each target is either a whole class (empty studentships) or a set of chosen students in that
     * class.
     */
    var publishTargets: ArrayList<PublishTarget> = arrayListOf()

    companion object {
        // These values are the request codes used to start the child screens, and onActivityResult
        // compares the result code against them.
        private val RESULT_CHOSE_COURSEWARES = 0
        private val RESULT_PUBLISH_TARGETS = 1

        // Makes the private courseware code reachable from outside the class.
        fun getCoursewaresResultCode(): Int {
            return RESULT_CHOSE_COURSEWARES
        }
    }

    /**
     * Reads the intent extras, wires every click handler and fills the views once, so the form
     * shows its defaults before any input.
     */
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("布置考试")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // A missing or differently typed extra falls back to an empty list, leaving
        // choseCourseware null; only the first courseware is kept.
        choseCourseware = (intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware> ?: arrayListOf()).firstOrNull()


        publishTargets = intent.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>
        refreshPublishedTime()

        publishButton.setOnClickListener { publishExam() }

        // 设置考试模式
        stageItem.setOnClickListener {
            // The dialog lists the map's keys, and the chosen index is mapped back through the
            // same key array, so the name passed on is always one of the keys.
            val stages = Assignment.examStages
            AlertDialog.Builder(this).setItems(stages.keys.toTypedArray()) { _, which ->
                val name = stages.keys.toTypedArray()[which]
                applyStage(name, stages)
            }.show()
        }

        // 默认随堂考
        this.stage = "classroom"
        // The default is set directly rather than through applyStage, so the text keeps its layout
        // colour until the teacher picks a stage.
        this.stageTextView.setText("随堂考")

        publishedTimeItem.setOnClickListener {
            // The lower bound of now limits only the date picker, so an earlier hour on today's
            // date can still be chosen.
            showTimePicker(publishedTime, DateTime.now()) {
                publishedTime = it
                refreshPublishedTime()
            }
        }


        reminderButton.setOnClickListener {
            buildExamModeRemindDialog()
        }
        reminderFinishButton.setOnClickListener {
            buildFinishTimeRemindDialog()
        }

        setupEstimateTimePicker()

        // Index 0 is the computed default deadline; index 1 ("自定义") opens a picker that starts at
        // the current deadline or now and allows no day before the publish time.
        deadlineTimeItem.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("请选择截止时间")
                    .setItems(buildDeadlineOptions().toTypedArray()) { _, which ->
                        if (which == 0) {
                            applyDefaultDeadline()
                        } else {
                            showTimePicker(deadlineTime ?: DateTime.now(), publishedTime) {
                                deadlineTime = it
                                refreshDeadlineView()
                            }
                        }
                    }
                    .show()
        }

        increaseTextView.setOnClickListener {
            val requestCode = getCoursewaresResultCode()
            // Sends the exam-mode flag, the teacherships of the current targets, and the current
            // courseware as a list of zero or one elements.
            intentFor<PublishCoursewareContainerActivity>("isExamMode" to true, "teacherships" to publishTargets.map { it.teachershipInfo }, "choseCoursewares" to (if (choseCourseware != null) listOf(choseCourseware) else emptyList()) as Serializable).apply {
                startActivityForResult(this, requestCode)
            }
        }

        // With no courseware in the intent, the exam-mode explanation opens by itself half a
        // second after creation.
        if (choseCourseware == null) {
            Handler().postDelayed({
                reminderButton.callOnClick()
            }, 500)
        }

        studentItem.setOnClickListener {
            openClazzList(publishTargets)
        }
        refreshPublishTargetsText()

        refreshChoseCourseware()
    }

    /**
     * The dialog is not cancelable, so only the confirm button closes it.
     */
    private fun buildFinishTimeRemindDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("结束时间说明")
        val message = getString(R.string.exam_finish_time_remind)
        builder.setMessage(message)
        // 添加"确定" 按钮
        builder.setPositiveButton("确定") { _: DialogInterface?, _: Int -> }
        showBuilderDialog(builder)
    }

    /**
     * This works like the finish-time dialog but shows the exam-mode text.
     */
    private fun buildExamModeRemindDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("考试模式说明")
        val message = getString(R.string.publish_exam_remind)
        builder.setMessage(message)
        // 添加"确定" 按钮
        builder.setPositiveButton("确定") { _: DialogInterface?, _: Int -> }
        showBuilderDialog(builder)
    }

    private fun openClazzList(publishTargets: ArrayList<PublishTarget>) {
        // Passes the current targets as the preselection, together with the courseware wrapped in
        // a list and the subject id.
        intentFor<ClazzListActivity>("selectPublishTargets" to publishTargets, "choseCoursewares" to listOf(choseCourseware) as Serializable, "subjectId" to subjectId).apply {
            startActivityForResult(this, RESULT_PUBLISH_TARGETS)
        }
    }

    /**
     * Joda months run 1–12 and DatePicker months run 0–11, hence the -1 and +1; March is 3 in
     * DateTime and 2 in the picker. The picked date is returned at midnight.
     */
    private fun showDatePicker(current: DateTime, minDate: DateTime?, callback: (DateTime) -> Unit) {
        NoStopDatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val date = DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0)
            callback(date)
        }, current.year, current.monthOfYear - 1, current.dayOfMonth).apply {
            if (minDate != null) {
                this.datePicker.minDate = minDate.millis
            }
            show()
        }
    }

    /**
     * Asks for a date first, then a time in a 24-hour dialog preset to the current hour and
     * minute; seconds and milliseconds are zeroed.
     */
    private fun showTimePicker(current: DateTime, minDate: DateTime?, callback: (DateTime) -> Unit) {
        showDatePicker(current, minDate) { date ->
            TimePickerDialog(this, { view, hourOfDay, minute ->
                val time = date.withTime(hourOfDay, minute, 0, 0)
                callback(time)
            }, current.hourOfDay, current.minuteOfHour, true).show()
        }
    }

    /**
     * The order of the options matters: the deadline click handler treats index 0 as the default
     * and every other index as custom.
     */
    private fun buildDeadlineOptions(): List<String> {
        val optionStrings = arrayListOf<String>()

        val defaultDeadline = computeDefaultDeadline()
        optionStrings.add("${DateFormatUtils.formatDateChina(defaultDeadline.toDate(), DateFormatUtils.dateTimePattern)} (${DateFormatUtils.formatDateChina(defaultDeadline.toDate(), "EEEE")})")
        optionStrings.add("自定义")

        return optionStrings
    }

    private fun refreshDeadlineView() {

        deadlineAtErrorText.visibility = View.GONE
        // This is only called right after deadlineTime is assigned. It also hides the deadline
        // error, since a deadline now exists.
        deadlineTextView.text = DateFormatUtils.formatDateChina(deadlineTime!!.toDate(), DateFormatUtils.dateTimePattern)
    }

    /**
     * For each of the four field keys, shows the first message under the matching field or hides
     * that field's error text; server errors stored in errors are read the same way.
     */
    private fun showValidationErrors() {
        if (errors.hasError("workathoners")) {
            selectStudentErrorText.visibility = View.VISIBLE
            selectStudentErrorText.text = errors.errors["workathoners"]?.first().toString()
        } else {
            selectStudentErrorText.visibility = View.GONE
        }

        if (errors.hasError("coursewares")) {
            workathonErrorText.visibility = View.VISIBLE
            workathonErrorText.text = errors.errors["coursewares"]?.first().toString()
        } else {
            workathonErrorText.visibility = View.GONE
        }

        if (errors.hasError("deadline_at")) {
            deadlineAtErrorText.visibility = View.VISIBLE
            deadlineAtErrorText.text = errors.errors["deadline_at"]?.first().toString()
        } else {
            deadlineAtErrorText.visibility = View.GONE
        }

        if (errors.hasError("exam_time")) {
            examTimeErrorText.visibility = View.VISIBLE
            examTimeErrorText.text = errors.errors["exam_time"]?.first().toString()
        } else {
            examTimeErrorText.visibility = View.GONE
        }
    }

    private fun refreshPublishTargetsText() {
        // Builds "  name(N人)" for each target, where N is the number of chosen students if any,
        // otherwise the class's full studentship count; a class with 3 chosen students gives "
        // name(3人)".
        val publishTargetsString = publishTargets.joinToString(separator = "") {
            val studentSize = if (it.studentships.isNotEmpty()) {
                "(${it.studentships.size}人)"
            } else {
                "(${it.teachershipInfo.clazz.studentshipsCount}人)"
            }
            "  ${it.teachershipInfo.clazz.fullname}${studentSize}"
        }
        studentNumberTextView.text = publishTargetsString
    }

    private fun refreshPublishedTime() {
        publishedTimeTextView.text = DateFormatUtils.formatDate(publishedTime.toDate(), DateFormatUtils.dateTimePattern)
    }

    /**
     * Sets the display name in dark gray and stores the map value for that name as the stage key.
     */
    private fun applyStage(name: String, stages: HashMap<String, String>) {
        stageTextView.setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        stageTextView.text = name
        stage = stages[name].toString()
    }

    private fun applyDefaultDeadline() {
        deadlineTime = computeDefaultDeadline()
        refreshDeadlineView()
    }

    /**
     * Adds the picked duration, or else the estimate, in seconds to the publish time, then moves a
     * weekend result to Monday with the same time of day. For example, Friday 23:30 plus 3600
     * gives Saturday 00:30, which becomes Monday 00:30.
     */
    fun computeDefaultDeadline(): DateTime {
        var deadline = publishedTime.plusSeconds(examDuration ?: estimateTime)
        when (deadline.dayOfWeek) {
            DateTimeConstants.SATURDAY -> deadline = deadline.plusDays(2)
            DateTimeConstants.SUNDAY -> deadline = deadline.plusDays(1)
        }
        return deadline
    }

    /**
     * The picker offers 1 to 300 minutes, so index i means i+1 minutes; picking index 44 stores
     * 2700 seconds and shows "45 分钟". The preselection converts the current seconds back, so 1800
     * selects index 29.
     */
    fun setupEstimateTimePicker() {
        examTimeSection.setOnClickListener {
            val pickerView: OptionsPickerView<Int> = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v -> // 返回的分别是三个级别的选中位置
                examDuration = (options1 + 1) * 60
                examTimeText.text = "${options1 + 1} 分钟"
            }).apply {
                setOutSideCancelable(true)
                setCancelText("取消")
                setCancelColor(ContextCompat.getColor(this@PublishExamMainActivity, R.color.teacher_theme))
                setSubmitText("确定")
                setSubmitColor(ContextCompat.getColor(this@PublishExamMainActivity, R.color.color_danger))
                setSelectOptions((examDuration ?: estimateTime) / 60 - 1)
            }.build()
            val items = (1..300).toList()
            pickerView.setPicker(items)
            pickerView.show()
        }
    }

    /**
     * All four checks run every time, so every missing field is reported at once; the result is
     * true only when no error was added.
     */
    private fun isFormValid(): Boolean {
        errors.clear()
        if (publishTargets.size == 0) {
            errors.add("workathoners", "尚未选择", "学生尚未选择")
        }
        if (choseCourseware == null) {
            errors.add("coursewares", "尚未选择", "作业尚未选择")

        }
        if (deadlineTime == null) {
            errors.add("deadline_at", "尚未设置", "截止时间尚未设置")
        }
        if (examDuration == null) {
            errors.add("exam_time", "尚未设置", "考试时长尚未设置")
        }

        return !errors.isNotEmpty()
    }

    fun publishExam() {
        if (!isFormValid()) {
            showValidationErrors()
            return
        }

        // Validation has already ensured at least one target, so first() has an element to read.
        showProgress("正在发布考试, 请稍后")
        val schoolbookRequest = SchoolbookRequest().apply {
            useSchoolbookEndpoint()
            setTeachership(publishTargets.first().teachershipInfo.teachership.id)
        }
        request(schoolbookRequest).flatMap { schoolbook: Schoolbook ->
            val withStudentsPublishTargets = publishTargets.filter { it.studentships.isNotEmpty() }
            val publishTargetInfos = publishTargets.filter { it.studentships.isEmpty() }.map {
                it.teachershipInfo
            }
            val publishClazzIds = publishTargetInfos.map { it.clazz.id };
            val publishStudentIds = withStudentsPublishTargets.flatMap { it.studentships }.map { it.id };

            val batchRequest = BatchWorkathonRequest().apply {
                setBatchPath()
                setRemark(this@PublishExamMainActivity.remarkEditText.text.toString())
                setPublishedAt(this@PublishExamMainActivity.publishedTime.toDate())
                setDeadlineAt(this@PublishExamMainActivity.deadlineTime!!.toDate())
                setStage(this@PublishExamMainActivity.stage)
                setClazzIds(publishClazzIds)
                setStudentIds(publishStudentIds)
                setExamTime(examDuration!!)
                setAllowDisplayCorrect(true)
                setHomeworks(listOf(choseCourseware!!))
            }

            request(batchRequest)

        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ examedAssignments: ArrayList<Assignment> ->
            dismissCurrentDialog()
            recordPublishedWorkathons(examedAssignments)

            val publishSuccessDialog = PublishSuccessDialog(this)
            publishSuccessDialog.showForPublish(publishTargets, arrayListOf(choseCourseware!!)) {
                finish()
            }
        }, { e: Throwable ->
            dismissCurrentDialog()

            when (e) {
                is ClientRequestInvalidException -> {
                    // Server-side errors replace the local ones: the first message appears in an
                    // alert, then every field's message appears inline.
                    errors = e.errors
                    showAlertDialog(errors.firstErrorMessage(), "无法布置")
                    showValidationErrors()
                }
                else -> showError(e)
            }
        })
    }

    /**
     * A child screen that finishes without result data leaves all state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        if (resultCode == RESULT_CHOSE_COURSEWARES) {
            choseCourseware = (data.getSerializableExtra("choseCoursewares") as List<ChoseCourseware>).firstOrNull()
            // Falls back to -1 when the picker sends no subject id.
            subjectId = data.getLongExtra("subjectId", -1)
            refreshChoseCourseware()
        }
        if (resultCode == RESULT_PUBLISH_TARGETS) {
            val selectPublishTargets = data.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>
            // Clearing and refilling keeps the same list object instead of assigning a new one.
            publishTargets.clear()
            publishTargets.addAll(selectPublishTargets)
            refreshPublishTargetsText()
        }
    }

    /**
     * Tracks one analytics event for each homework of each returned assignment, then posts one
     * EmptyPlaceholder on the default EventBus.
     */
    fun recordPublishedWorkathons(workathons: ArrayList<Assignment>) {
        for (it in workathons) {
            for (homework in it.homeworks) {
                mixpanel.trackEventWithProps("老师布置作业项", homework, homework.schoolbook, it, it.clazz)
            }
        }
        EventBus.getDefault().post(EmptyPlaceholder())
    }

    /**
     * The courseware error is hidden even when no courseware is set; with a null courseware the
     * earlier title and estimate texts stay as they were.
     */
    fun refreshChoseCourseware() {
        workathonErrorText.visibility = View.GONE
        if (choseCourseware == null) {
            return
        }
        coursewareTitleText.text = choseCourseware!!.courseware.name

        // The VIP warning shows only when the courseware's teacher badges contain "vip".
        vipWarningView.visibility = if (choseCourseware!!.courseware.teacherBadges.contains("vip")) View.VISIBLE else View.GONE

        // A partition's estimate takes precedence over the courseware's estimate; 754 seconds is
        // shown as "预估时间 12 分 34 秒".
        estimateTime = choseCourseware!!.partition?.estimateTime ?: choseCourseware!!.courseware.estimateTime
        val minutes = estimateTime / 60
        val seconds = estimateTime % 60
        estimateTimeTextView.text = "预估时间 $minutes 分 $seconds 秒"
    }
}
