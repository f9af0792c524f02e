/*
 * Lets a teacher publish homework: pick coursewares and target classes or students, set a stage, a
 * publish time and a deadline, and send it all to the server in one batch. The coursewares and
 * targets arrive through the launching intent and are replaced by results from the picker
 * activities. The adapter's data observer keeps the estimated time and the vip warning in step
 * with the courseware list. Publishing first validates locally, then chains a schoolbook request
 * into a batch request, and reports any server validation errors inline.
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
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.BatchWorkathonRequest
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.widget.NoStopDatePickerDialog
import com.ll100.leaf.utils.DateFormatUtils
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult
import org.joda.time.DateTime
import java.util.ArrayList
import java.util.HashMap
import kotlin.Unit

@ContentLayout(R.layout.activity_teacher_workathon_preview)
class PublishMainActivity : AuthenticatedActivity(), CompoundButton.OnCheckedChangeListener {

    val studentItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_student_item)
    val publishedTimeItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_published_time_item)
    val studentNumberTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_number)
    val publishedTimeTextView: TextView by bindView(R.id.teacher_workathon_preview_published_time_item_time)
    val remarkEditText: EditText by bindView(R.id.teacher_workathon_preview_remark)
    val coursewareRecycleView: RecyclerView by bindView(R.id.teacher_workathon_preview_list)
    val deadlineTimeItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_deadline_item)
    val deadlineTextView: TextView by bindView(R.id.teacher_workathon_preview_deadline_item_time)
    val stageItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_student_stage_item)
    val stageTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_stage_text)
    val switcher: SwitchCompat by bindView(R.id.cart_test_paper_switcher)
    val estimateTimeTextView: TextView by bindView(R.id.teacher_workathon_preview_estimate_time_text)
    val estimateTimeSection: RelativeLayout by bindView(R.id.teacher_workathon_preview_estimate_time_section)
    val increaseTextView: TextView by bindView(R.id.teacher_publish_add_text)
    val publishButton: MaterialButton by bindView(R.id.publish_button)
    val dividerView: View by bindView(R.id.divider_view)
    val workathonErrorText: TextView by bindView(R.id.estimate_time_error_text)
    val selectStudentErrorText: TextView by bindView(R.id.student_select_error_text)
    val deadlineAtErrorText: TextView by bindView(R.id.deadline_at_error_text)
    val vipWarningView: LinearLayout by bindView(R.id.question_content_container)

    /**
     * Filled from the intent in onSafeCreate and handed to the adapter, the courseware picker,
     * ClazzListActivity and the batch request.
     */
    var chosenCoursewares = ArrayList<ChoseCourseware>()
    /**
     * A target with an empty studentships list stands for a whole class; otherwise only the listed
     * students get the homework.
     */
    var publishTargets = ArrayList<PublishTarget>()
    /**
     * Follows the switcher and is sent as the allow-display-correct flag of the batch request.
     */
    var notifyEnabled = true
    var publishedTime = DateTime.now()
    /**
     * Holds the stage value sent to the server, not the label shown in stageTextView.
     */
    var selectedStage = "home"
    /**
     * Stays null until the teacher picks a deadline or simple mode presets one; publishing is
     * blocked while it is null.
     */
    var deadlineTime: DateTime? = null
    /**
     * -1 means no subject is known; it is set from the courseware picker's result and reset when
     * the list empties.
     */
    var subjectId : Long = -1

    var validationErrors = ValidationErrors()

    companion object {
        // Codes passed to startActivityForResult and checked again in onActivityResult.
        val coursewaresRequestCode = 0
        val publishTargetsRequestCode = 1
    }
    
    lateinit var publishCoursewareRecycleAdapter: ChoseCoursewareAdapter

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setToolbarTitle("布置作业")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // A missing courseware extra falls back to an empty list, but a missing publishTargets
        // extra fails the cast on the next line.
        chosenCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware> ?: ArrayList()
        publishTargets = intent.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>

        refreshPublishedTimeText()

        publishButton.setOnClickListener {
            publish()
        }

        // Dialog items are the keys of Assignment.homeworkStages; choosing the key "考试" opens an
        // extra confirmation dialog before the stage changes.
        stageItem.setOnClickListener { view: View ->
            val stages = Assignment.homeworkStages
            val items = stages.map { it.key }.toTypedArray()
            val showTestDialog = AlertDialog.Builder(this)
            showTestDialog.setItems(items, { dialogInterface: DialogInterface, index: Int ->
                when(val selectStage = items[index]) {
                    "考试"-> {
                        showExamStageDialog(selectStage, stages)
                    }

                    else -> {
                        updateStage(selectStage, stages)
                    }

                }
            })
            showTestDialog.show()
        }
        
        // The initial stage value "home" and its label are set directly, without going through
        // updateStage.
        selectedStage = "home"
        stageTextView.text = "课后"

        publishedTimeItem.setOnClickListener {
            // The publish time cannot be set before the present moment.
            showDateTimePicker(publishedTime, DateTime.now(), {
                publishedTime = it
                refreshPublishedTimeText()
            })
        }

        val deadlineItems = ArrayList<String>()
        // Computed once here, so the first dialog item's date and weekday text stay fixed while
        // the screen is open.
        val customDeadlineTime = createDefaultDeadline()
        deadlineItems.add(DateFormatUtils.formatDateChina(customDeadlineTime.toDate(), DateFormatUtils.dateTimePattern) + " (${DateFormatUtils.formatDateChina(customDeadlineTime.toDate(), "EEEE")})")
        deadlineItems.add("自定义")
        // In simple mode a deadline is preset, so validation never reports it missing.
        if (accountState.isSimpleMode) {
            resetDeadline()
        }
        deadlineTimeItem.setOnClickListener { view: View ->
            val showDeadLineDialog = AlertDialog.Builder(this).setTitle("请选择截止时间")
            showDeadLineDialog.setItems(deadlineItems.toTypedArray(), { dialogInterface: DialogInterface, i: Int ->
                when (i) {
                    0 -> resetDeadline()
                    1 -> {
                        // A custom deadline starts from the current deadline or now, and cannot
                        // fall before the publish time.
                        showDateTimePicker(deadlineTime ?: DateTime.now(), publishedTime, {
                            deadlineTime = it
                            refreshDeadlineText()
                        })
                    }
                }
            })

            showDeadLineDialog.show()
        }

        publishCoursewareRecycleAdapter = ChoseCoursewareAdapter(chosenCoursewares) // list 納入 Adapter
        // After the user confirms, the entry at position is removed from chosenCoursewares and the
        // list is redrawn; returning true consumes the long press.
        publishCoursewareRecycleAdapter.setOnItemLongClickListener { adapter, view, position ->
            createConfirmObservable("提示", "是否删除本条作业", "是", "否").subscribe {
                chosenCoursewares.removeAt(position)
                publishCoursewareRecycleAdapter.notifyDataSetChanged()
            }
            true
        }

        switcher.setOnCheckedChangeListener(this)

        increaseTextView.setOnClickListener {
            startActivityForResult<PublishCoursewareContainerActivity>(coursewaresRequestCode, "teacherships" to publishTargets.map { it.teachershipInfo }, "choseCoursewares" to chosenCoursewares)
        }

        coursewareRecycleView.adapter = publishCoursewareRecycleAdapter
        coursewareRecycleView.layoutManager = LinearLayoutManager(this)
        // Every notifyDataSetChanged, whether from a deletion or from the picker's result, runs
        // this observer.
        publishCoursewareRecycleAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                refreshEstimateTime()

                val data = publishCoursewareRecycleAdapter.data
                if (data.isEmpty()) {
                    subjectId = -1
                }

                // Any courseware carrying the "vip" teacher badge shows the vip warning; otherwise
                // it is hidden.
                val containVip = data.any {it.courseware.teacherBadges.contains("vip")}

                if (containVip) {
                    vipWarningView.visibility = View.VISIBLE
                } else {
                    vipWarningView.visibility = View.GONE
                }

                super.onChanged()
            }

        })
        // With no coursewares yet, the picker opens on its own after 500 ms.
        if (chosenCoursewares.isEmpty()) {
            Handler().postDelayed({
                increaseTextView.callOnClick()
            }, 500)
        }

        updateWorkathonSummary()

        studentItem.setOnClickListener {
            launchClazzList(publishTargets)
        }

        refreshEstimateTime()
    }

    /**
     * Validation runs first; when it fails, the inline errors are shown and no request is sent.
     */
    fun publish() {
        if (!validatePublish()) {
            showValidationErrors()
            return
        }

        showProgress("正在发布作业, 请稍后")
        val schoolbookRequest = SchoolbookRequest()
        schoolbookRequest.useSchoolbookEndpoint()
        // The schoolbook request always uses the first target's teachership, so it needs a
        // non-empty publishTargets, which validation guarantees.
        schoolbookRequest.setTeachership(publishTargets.first().teachershipInfo.teachership.id)
        request(schoolbookRequest).flatMap {
            // Whole-class targets become clazz ids and the rest become student ids. For example,
            // class A with no studentships plus class B with 3 chosen students gives clazzIds [A]
            // and studentIds with the 3 ids.
            val classesAll = publishTargets.filter { it.studentships.isEmpty() }.map {
                it.teachershipInfo
            }
            val classesAllClazzIds = classesAll.map {
                it.clazz.id
            }
            val allStudentIds = publishTargets.filter { it.studentships.isNotEmpty() }
                    .flatMap { it.studentships }.map { it.id }

            val workathonRequest = BatchWorkathonRequest()
            workathonRequest.setBatchPath()
            workathonRequest.setRemark(remarkEditText.text.toString())
            workathonRequest.setPublishedAt(publishedTime.toDate())

            // Validation has already rejected a null deadline before this point.
            workathonRequest.setDeadlineAt(deadlineTime!!.toDate())

            workathonRequest.setStage(selectedStage)
            workathonRequest.setClazzIds(classesAllClazzIds)
            workathonRequest.setStudentIds(allStudentIds)
            workathonRequest.setHomeworks(chosenCoursewares)
            workathonRequest.setAllowDisplayCorrect(notifyEnabled)
            request(workathonRequest)

        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissCurrentDialog()
                    notifyPublished(it)

                    // The activity closes only once the success dialog reports back.
                    PublishSuccessDialog(this).showForPublish(publishTargets, chosenCoursewares) {
                        finish()
                    }

                }, {
                    dismissCurrentDialog()
                    // Server-side validation errors are shown both as an alert with the first
                    // message and inline under the matching fields.
                    if (it is ClientRequestInvalidException) {
                        validationErrors = it.errors
                        showAlertDialog(validationErrors.firstErrorMessage(), "无法布置")
                        showValidationErrors()
                    } else {
                        showError(it)
                    }
                })
    }

    /**
     * Clears earlier errors so that fields fixed since the last attempt no longer show one;
     * returns true only when none of the three checks added an error.
     */
    private fun validatePublish() : Boolean {
        validationErrors.clear()

        if (publishTargets.size == 0) {
            validationErrors.add("workathoners", "尚未选择", "学生尚未选择")
        }

        if (chosenCoursewares.size == 0) {
            validationErrors.add("coursewares", "尚未选择", "作业尚未选择")
        }

        if (deadlineTime == null) {
            validationErrors.add("deadline_at", "尚未设置", "截止时间尚未设置")
        }

        return !validationErrors.isNotEmpty()
    }

    private fun showValidationErrors() {
        // Each error text shows only the first message stored under its key and is hidden when
        // that key has no error.
        if (validationErrors.hasError("workathoners")) {
            selectStudentErrorText.visibility = View.VISIBLE
            selectStudentErrorText.text = validationErrors.errors["workathoners"]?.first().toString()
        } else {
            selectStudentErrorText.visibility = View.GONE
        }

        if (validationErrors.hasError("coursewares")) {
            workathonErrorText.visibility = View.VISIBLE
            // The section is forced visible because refreshEstimateTime hides it when the list is
            // empty, which is exactly when this error appears.
            estimateTimeSection.visibility = View.VISIBLE
            workathonErrorText.text = validationErrors.errors["coursewares"]?.first().toString()
        } else {
            workathonErrorText.visibility = View.GONE
        }

        if (validationErrors.hasError("deadline_at")) {
            deadlineAtErrorText.visibility = View.VISIBLE
            deadlineAtErrorText.text = validationErrors.errors["deadline_at"]?.first().toString()
        } else {
            deadlineAtErrorText.visibility = View.GONE
        }
    }

    private fun refreshDeadlineText() {
        // Any new deadline clears the missing-deadline error.
        deadlineAtErrorText.visibility = View.GONE
        deadlineTextView.text = DateFormatUtils.formatDateChina(deadlineTime!!.toDate(), DateFormatUtils.dateTimePattern)
    }

    private fun updateWorkathonSummary() {
        // Builds one string such as "  ClassA(3人)  ClassB(40人)", using the chosen students' count
        // or the class's full size.
        studentNumberTextView.text = publishTargets.joinToString(  "") {
            val studentCount =
                    if (it.studentships.isNotEmpty()) {
                        "(${it.studentships.size}人)"
                    } else {
                        "(${it.teachershipInfo.clazz.studentshipsCount}人)"
                    }
            "  ${it.teachershipInfo.clazz.fullname}$studentCount"
        }
    }

    private fun showDatePicker(current: DateTime, minDate: DateTime?, callback: (DateTime)->Unit) {
        // Android's DatePicker months are 0-based while Joda's are 1-based, hence the -1 here and
        // the +1 in the callback; the time of day comes from now and is replaced later.
        val dialog = NoStopDatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            callback(DateTime.now().withDate(year, month + 1, dayOfMonth))
        }, current.year, current.monthOfYear - 1, current.dayOfMonth)
        if (minDate != null) {
            // Only dates can be limited here; a time before minDate on the same day is still
            // accepted by the time picker.
            dialog.datePicker.minDate = minDate.millis
        }
        dialog.show()
    }

    private fun showDateTimePicker(current: DateTime, minDate: DateTime?, callback: (DateTime) -> Unit) {
        // The two dialogs are chained: the date is picked first, then a 24-hour time picker sets
        // the hour and minute and zeroes the seconds and milliseconds.
        showDatePicker(current, minDate, { date ->
            TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { timePicker, h, m ->
                callback.invoke(date.withTime(h, m, 0, 0))
            }, current.hourOfDay, current.minuteOfHour, true).show()
        })
    }

    private fun refreshPublishedTimeText() {
        publishedTimeTextView.text = DateFormatUtils.formatDate(publishedTime.toDate(), DateFormatUtils.dateTimePattern)
    }

    // Next day at 8:00, moved to Monday when that day falls on a weekend
    fun createDefaultDeadline(): DateTime {
        val dateTime = DateTime.now().plusDays(1).withTime(8, 0, 0, 0)
        val deadlineTime: DateTime
        // Joda numbers the days 1 to 7 from Monday. For example, on a Friday the next day is
        // Saturday (6) at 8:00, and adding 2 days gives Monday at 8:00.
        when(dateTime.dayOfWeek) {
            6 -> {deadlineTime = dateTime.plusDays(2)}
            7 -> {deadlineTime = dateTime.plusDays(1)}
            else -> {deadlineTime = dateTime}
        }
        return deadlineTime
    }


    private fun updateStage(selectStage: String, stages: HashMap<String, String>) {
        stageTextView.setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        stageTextView.text = selectStage
        // Looks up the server value for the chosen label; a label missing from the map would be
        // stored as the text "null".
        selectedStage = stages[selectStage].toString()
    }

    private fun resetDeadline() {
        deadlineTime = createDefaultDeadline()
        refreshDeadlineText()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with no data, such as a back press that sets none, leave the current state
        // unchanged.
        if (data == null) return

        // The list is refilled in place and then notified, so the data observer updates the
        // estimate and the vip warning.
        if (resultCode == coursewaresRequestCode) {
            chosenCoursewares.clear()
            chosenCoursewares.addAll(data.getSerializableExtra("choseCoursewares") as List<ChoseCourseware>)
            subjectId = data.getLongExtra("subjectId", -1)
            publishCoursewareRecycleAdapter.notifyDataSetChanged()
        }

        // updateWorkathonSummary is called by hand because no observer watches publishTargets.
        if (resultCode == publishTargetsRequestCode) {
            val newPublishTargets = data.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>
            publishTargets.clear()
            publishTargets.addAll(newPublishTargets)
            updateWorkathonSummary()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        notifyEnabled = isChecked
    }

    /**
     * The current coursewares and subjectId go along with the targets to ClazzListActivity.
     */
    private fun launchClazzList(publishTargets: ArrayList<PublishTarget>) {
        startActivityForResult<ClazzListActivity>(PublishMainActivity.publishTargetsRequestCode, "selectPublishTargets" to publishTargets, "choseCoursewares" to chosenCoursewares, "subjectId" to subjectId)
    }

    fun refreshEstimateTime() {
        val data: List<ChoseCourseware> = publishCoursewareRecycleAdapter.data
        // An empty list hides the estimate and shows the divider in its place.
        if (data.isEmpty()) {
            estimateTimeTextView.visibility = View.GONE
            estimateTimeSection.visibility = View.GONE
            dividerView.visibility = View.VISIBLE

            return
        }

        estimateTimeSection.visibility = View.VISIBLE
        estimateTimeTextView.visibility = View.VISIBLE
        workathonErrorText.visibility  = View.GONE
        dividerView.visibility = View.GONE

        val estimatedTime = data.map { choseCourseware ->
            val coursewareDetail = choseCourseware.courseware
            val coursewareInfo = choseCourseware.partition
            // A partition's estimate takes precedence over the whole courseware's. The sum is in
            // seconds, so for example 125 seconds is shown as 2 分 5 秒.
            val estimateTime = coursewareInfo?.estimateTime ?: coursewareDetail.estimateTime
            estimateTime

        }.sum()

        val estimatedMinute = estimatedTime / 60
        val estimatedSecond = estimatedTime % 60
        estimateTimeTextView.text = "预估时间 $estimatedMinute 分 $estimatedSecond 秒"
    }

    /**
     * Tracks one analytics event per homework of each returned assignment, then posts an
     * EmptyPlaceholder event on the default EventBus.
     */
    fun notifyPublished(workathons: ArrayList<Assignment>) {
        workathons.forEach {workathon ->
            workathon.homeworks.forEach {
                mixpanel.trackEventWithProps("老师布置作业项", it, it.schoolbook, workathon, workathon.clazz)
            }
        }

        EventBus.getDefault().post(EmptyPlaceholder())
    }

    fun showExamStageDialog(selectedStage: String, stages: HashMap<String, String>) {
        val builder = AlertDialog.Builder(this)
        val examStagePrompt = layoutInflater.inflate(R.layout.dialog_exam_stage, null)

        builder.setTitle("已选择考试模式")
        builder.setView(examStagePrompt)

        val checkBox = examStagePrompt.findViewById<MaterialCheckBox>(R.id.agree_checkbox)
        val confirmedButton = examStagePrompt.findViewById<Button>(R.id.exam_confirm_button)
        val dialog = builder.create()
        showDialog(dialog)
        dialog.setCanceledOnTouchOutside(false)

        // The checkbox starts unchecked, so the confirm button only becomes enabled once it is
        // ticked.
        checkBox.isChecked = false
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                confirmedButton.background = ContextCompat.getDrawable(this, R.drawable.publish_success_confirm_button)
                confirmedButton.isEnabled = true
            }else {
                confirmedButton.background = ContextCompat.getDrawable(this, R.drawable.dialog_confirm_button_disable)
                confirmedButton.isEnabled = false
            }
        }

        confirmedButton.setOnClickListener {
            // The click is ignored unless the checkbox is ticked, even if the button was somehow
            // left enabled.
            if (!checkBox.isChecked) {
                return@setOnClickListener
            }
            updateStage(selectedStage, stages)
            dismissCurrentDialog()
        }
    }
}
