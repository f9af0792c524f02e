/*
 * Lets a teacher review and publish a homework assignment for one class, collecting target
 * students, coursewares, publish time, deadline, stage, remark and a notify flag. initActivity
 * reads the class, teachership, subject, preselected students and coursewares from the launching
 * intent, wires the picker dialogs and starts loading the class roster. Students and coursewares
 * are edited in child activities started for a result, and onActivityResult swaps in the lists
 * they return. publish checks those lists and the deadline, sends one request, tracks each created
 * homework, posts an event and offers to close or to open the class list.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.SwitchCompat
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.ClazzStudentsRequest
import com.ll100.leaf.client.WorkathonRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.utils.TimeFormatter

import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants.SATURDAY
import org.joda.time.DateTimeConstants.SUNDAY
import java.io.Serializable

@ContentLayout(R.layout.activity_teacher_workathon_preview)
class PublishMainActivity: BaseActivity(), CompoundButton.OnCheckedChangeListener {
    /**
     * The two codes, 0 and 1, are passed as request codes when the child screens start, and
     * onActivityResult compares the returned result code against them.
     */
    companion object {
        val COURSEWARE_RESULT_CODE = 0
        val STUDENT_RESULT_CODE = COURSEWARE_RESULT_CODE + 1
    }

    /**
     * Read from the intent in initActivity; when subject is null, teachership's subject is passed
     * on in its place.
     */
    var teachership: Teachership? = null
        private set
    var subject: Subject? = null
        private set

    val studentItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_student_item)

    val publishedTimeItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_published_time_item)

    val clazzTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_clazz)


    val studentNumberTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_number)

    val publishedTimeTextView: TextView by bindView(R.id.teacher_workathon_preview_published_time_item_time)


    val remarkEditText: EditText by bindView(R.id.teacher_workathon_preview_remark)

    val coursewareListView: ExpandableHeightListView by bindView(R.id.teacher_workathon_preview_list)

    val deadlineTimeItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_deadline_item)


    val deadlineTextView: TextView by bindView(R.id.teacher_workathon_preview_deadline_item_time)

    val stageTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_stage_text)


    /**
     * Stays null until the teacher picks a deadline, and publish refuses to send while it is null.
     */
    private var deadlineTime: DateTime? = null

    val stageItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_student_stage_item)

    private var coursewareAdapter: CoursewareAdapter? = null
    val switcher: SwitchCompat by bindView(R.id.cart_test_paper_switcher)

    lateinit var clazz: Clazz
    /**
     * Shared with CoursewareAdapter, so it is only edited in place and then followed by
     * notifyDataSetChanged.
     */
    private var choseCoursewares = ArrayList<ChoseCourseware>()
    /**
     * Starts with any students passed in the intent; the roster load then either fills it with the
     * whole class or trims it to students still enrolled.
     */
    private val selectedStudents = ArrayList<StudentProfile>()

    /**
     * -1 until GroupMainActivity returns a group; it is sent back to that screen on the next open.
     */
    private var groupId: Int = -1

    /**
     * Starts true and follows the switch through onCheckedChanged; it is sent as the notice flag
     * when publishing.
     */
    private var shouldNotify = true

    /**
     * Defaults to the moment the screen opens; it also serves as the earliest day the deadline
     * picker allows.
     */
    private var publishedTime: DateTime = DateTime.now()
    private var stage = "home"

    override fun initActivity(savedInstanceState: Bundle?) {
        setTitleText("预览作业")

        setRightButton("发布") {
            publish()
        }
        // The class extra is cast without a fallback, so it must be present, while the other
        // extras may be missing.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        teachership = intent.getSerializableExtra("teachership") as? Teachership
        subject = intent.getSerializableExtra("subject") as? Subject
        selectedStudents.addAll((intent.getSerializableExtra("selectedStudents") as? ArrayList<StudentProfile> ?: listOf()))

        clazzTextView.text = clazz.fullname
        loadStudents(clazz)

        updatePublishedTimeText()
        stageItem.setOnClickListener {

            // Stage labels are the map keys shown in the dialog; the chosen key's value is what
            // gets stored in stage and sent as the kind.
            val stageMap = Assignment.stages()
            val items = stageMap.keys.toTypedArray()
            AlertDialog.Builder(this)
                .setItems(items)
                { dialog, which ->
                    val stageString = items[which]
                    stageTextView.text = stageString
                    stageTextView.setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
                    stage = stageMap[stageString].toString()
                }
                .show()
        }
        // Default stage value and label are set together so the text matches the value before any
        // choice is made.
        stage = "home"
        stageTextView.text = "课后"
        publishedTimeItem.setOnClickListener {
            // Only a date is picked, so the publish time becomes midnight of the chosen day, and
            // days before today are blocked.
            pickDate(publishedTime, DateTime.now()) { pickedDate ->
                publishedTime = pickedDate
                updatePublishedTimeText()

            }
        }
        val timeList = ArrayList<String>()
        // The first option's label is built once here, but choosing it recomputes the default
        // deadline at tap time.
        val defaultDeadline = getDefaultDeadline()
        val timeString1 = TimeFormatter.formatLocalized(defaultDeadline.toDate(), TimeFormatter.deadlinePattern()) + " (" + TimeFormatter.formatLocalized(defaultDeadline.toDate(), "EEEE") + ")"
        timeList.add(timeString1)
        timeList.add("自定义")

        deadlineTimeItem.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("请选择截止时间")
                .setItems(timeList.toTypedArray<CharSequence>())
                { dialog, index ->
                    if (index == 0) {
                        deadlineTime = getDefaultDeadline()
                        updateDeadlineText()
                    } else
                    {
                        val initialDate = deadlineTime ?: DateTime.now()
                        // Custom deadlines cannot fall on a day before the publish date; the
                        // picker opens on the current deadline, or now if none is set.
                        pickDateAndTime(initialDate, publishedTime) { pickedDate ->
                            deadlineTime = pickedDate
                            updateDeadlineText()
                        }
                    }
                }
                .show()
        }

        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware> ?: ArrayList()
        coursewareAdapter = CoursewareAdapter(choseCoursewares)
        coursewareListView.isExpanded = true
        coursewareListView.setOnItemLongClickListener { adapterView, view, index, position ->
            showConfirmDialog("提示", "是否删除本条作业", "是", "否").subscribe {
                choseCoursewares.removeAt(index)
                coursewareAdapter!!.notifyDataSetChanged()
            }
            true
        }


        switcher.setOnCheckedChangeListener(this)
        coursewareListView.adapter = coursewareAdapter

        // Tapping the footer row opens the courseware picker with the current selection and, for
        // the subject, falls back to teachership's subject.
        val footView = LayoutInflater.from(this).inflate(R.layout.teacher_workathon_preview_courseware_list_footview, null) as LinearLayout
        footView.setOnClickListener {
            startActivityForResult<PublishCoursewareContainerActivity>(
                    COURSEWARE_RESULT_CODE,
                    "clazz" to clazz,
                    "subject" to (subject ?: teachership?.subject),
                    "choseCoursewares" to choseCoursewares as Serializable
            )
        }
        coursewareListView.addFooterView(footView)

        // With nothing chosen, the courseware picker opens by itself half a second after setup.
        if (choseCoursewares.isEmpty()) {
            Handler().postDelayed({ footView.performClick() }, 500)
        }

    }

    // Next day at 8:00, moved to Monday when it falls on a weekend
    fun getDefaultDeadline(): DateTime {

        // Example: on a Friday this gives Saturday 8:00, which the Saturday case moves to Monday
        // 8:00; on a Saturday it gives Sunday, moved one day to Monday.
        var defaultDeadline = DateTime.now().plusDays(1).withTime(8, 0, 0, 0)
        when (defaultDeadline.dayOfWeek) {
            SATURDAY -> defaultDeadline = defaultDeadline.plusDays(2)
            SUNDAY -> defaultDeadline = defaultDeadline.plusDays(1)
        }
        return defaultDeadline
    }

    /**
     * Chains a date dialog then a time dialog; the time dialog starts at the initial value's hour
     * and minute in 24-hour form.
     */
    private fun pickDateAndTime(initial: DateTime, minDate: DateTime?, dateTimePicked: (DateTime) -> Unit) {
        pickDate(initial, minDate) { datePicked ->
            TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { timePicker, hour, minutes ->
                val pickedDate = datePicked.withTime(hour, minutes, 0, 0)
                dateTimePicked(pickedDate)
            }, initial.hourOfDay, initial.minuteOfHour, true).show()
        }
    }

    private fun pickDate(initial: DateTime, minDate: DateTime?, dateTimePicked: (DateTime) -> Unit) {
        val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, month, day ->
            val date = DateTime(year, month + 1, day, 0, 0, 0)
            dateTimePicked(date)
        }, initial.year, initial.monthOfYear - 1, initial.dayOfMonth)
        // minDate is applied as a timestamp, so days before the given instant cannot be chosen.
        if (minDate != null) {
            datePickerDialog.datePicker.minDate = minDate.millis
        }
        datePickerDialog.show()
    }

    private fun updatePublishedTimeText() {
        publishedTimeTextView.text = TimeFormatter.format(publishedTime.toDate(), TimeFormatter.publishPattern())
    }

    private fun updateDeadlineText() {
        // Callers assign deadlineTime right before calling this, so it is not null here.
        deadlineTextView.text = TimeFormatter.formatLocalized(deadlineTime!!.toDate(), TimeFormatter.deadlinePattern())
    }

    private fun loadStudents(clazz: Clazz) {
        val request = ClazzStudentsRequest()
        // The roster reply is handled on the main thread because bindEnrollments updates views.
        request.prepare().withClazz(clazz)
        sendRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    bindEnrollments(list)

                }, { error -> showError(error) })
    }

    private fun bindEnrollments(enrollments: List<ClazzStudent>) {
        val students = enrollments.map { it.student }

        // No preselection means every enrolled student is targeted.
        if (selectedStudents.isEmpty()) {
            selectedStudents.addAll(students)
        } else {
            // Keeps only preselected students still in the roster, then opens the group screen
            // with group 0 so the teacher can confirm the choice.
            val _students = selectedStudents.filter { student ->
                students.contains(student)
            }
            selectedStudents.clear()
            selectedStudents.addAll(_students)
            startGroupActivity(students, 0)
        }
        studentNumberTextView.text = selectedStudents.size.toString()

        // The tap handler captures this roster and the groupId current at tap time.
        studentItem.setOnClickListener {
            startGroupActivity(students, groupId)
        }
    }


    /**
     * Passes both the full roster and the current selection so the group screen can show which are
     * chosen.
     */
    private fun startGroupActivity(students: List<StudentProfile>, groupId: Int) {
        startActivityForResult<GroupMainActivity>(
                STUDENT_RESULT_CODE,
                "clazz" to clazz,
                "students" to students as Serializable,
                "selectedStudents" to selectedStudents as Serializable,
                "groupId" to groupId
        )
    }

    /**
     * Checks run in order students, coursewares, deadline, and the first one missing stops
     * publishing with a message.
     */
    fun publish() {
        if (selectedStudents.size == 0) {
            showToast("尚未选择学生")
            return
        }
        if (choseCoursewares.size == 0) {
            showToast("尚未选择作业")
            return
        }
        if (deadlineTime == null)
        {
            showAlertDialog("建议选择第二天的早晨，周五请选择周一早晨", "请选择截止时间")
            return
        }
        // The progress dialog is dismissed only in the success branch below.
        showProgressDialog("正在发布作业，请稍后")


        val workathon = WorkathonRequest()
        workathon.withJson().withClazz(clazz)
                .withText(remarkEditText.text.toString())
                .withPublishedTime(publishedTime)
                .withDeadline(deadlineTime!!)
                .withKind(stage)
                .withCoursewares(choseCoursewares)
                .withShouldSendNotice(shouldNotify)
                .withStudents(selectedStudents)

        sendRequest(workathon)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ workathon ->
                    dismissProgressDialog()
                    onWorkathonPublished(workathon)
                    // The two callbacks either just close this screen or open the class list,
                    // which also closes it.
                    PublishConfirmDialog(this).show(clazz, choseCoursewares, {
                        finish()
                    }, {
                        openClazzList()
                    })
                }, {
                    error -> showError(error)
                })

    }

    /**
     * Records one tracking event per homework in the created assignment, then broadcasts
     * WorkathonPublishedEvent through EventBus.
     */
    fun onWorkathonPublished(workathon: Assignment) {
        for (homework in workathon.homeworks) {
            getTracker().trackEvent("老师布置作业项", workathon, homework, homework.courseware)
        }
        EventBus.getDefault().post(WorkathonPublishedEvent())
    }

    /**
     * Carries the chosen coursewares and teachership on to the class list, then finishes this
     * screen.
     */
    fun openClazzList() {
        startActivity(intentFor<ClazzListActivity>(
                "choseCoursewares" to choseCoursewares as Serializable,
                "publishedTeachership" to teachership,
                "filterBySubject" to (subject ?: teachership?.subject) as Serializable
        ))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data changes nothing.
        if (data == null) {
            return
        }
        // The returned list replaces the shared list in place so the adapter keeps seeing the same
        // instance.
        if (resultCode == COURSEWARE_RESULT_CODE){
            choseCoursewares.clear()
            choseCoursewares.addAll(data.getSerializableExtra("choseCoursewares") as List<ChoseCourseware>)
            coursewareAdapter!!.notifyDataSetChanged()
        }
        // Replaces the selection, remembers the returned group (-1 if absent) and refreshes the
        // shown count.
        if (resultCode == STUDENT_RESULT_CODE){
            selectedStudents.clear()
            selectedStudents.addAll(data.getSerializableExtra("selectedStudents") as List<StudentProfile>)
            groupId = data.getIntExtra("groupId", -1)
            studentNumberTextView.text = selectedStudents.size.toString()
        }
    }


    /**
     * The switch is the only view registered with this listener.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        shouldNotify = isChecked
    }
}
