/*
 * Lets a teacher choose which classes, and optionally which students and group inside each class,
 * receive a published homework or exam, then passes that choice on. Intent extras seed the
 * selection, coursewares, subject id and exam mode; onRefresh loads the teacher's class records
 * and groups them by subject name into subjectGroups, which the adapter reads directly. The
 * adapter reports selection changes through replaceTargets and opens GroupMainActivity for
 * per-class detail, whose answer comes back in onActivityResult. selectedTargets is one list
 * instance shared with the adapter, so every change mutates it in place and then refreshes the
 * rows and the summary.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.TeacherTeachershipInfos
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Group
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.TeachershipInfo
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.internals.AnkoInternals
import kotterknife.bindView
import java.io.Serializable
import java.util.LinkedList

@ContentLayout(R.layout.fragment_teacher_clazz)
class ClazzListActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView:RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout:SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)
    val teachershipDetailTextView: TextView by bindView(R.id.teachership_detail_text)
    val studentSizeTextView: TextView by bindView(R.id.homework_redo_text)
    val teachershipSelectedButton:MaterialButton by bindView(R.id.clazz_selected_button)
    private var coursewares: ArrayList<CoursewareRef>? = null

    private var adapter: TeachershipGroupAdapter? = null
    var teachershipInfos: MutableList<TeachershipInfo> = mutableListOf()
    /**
     * Each pair is a subject name with the class records for that subject, rebuilt on every
     * refresh.
     */
    val subjectGroups: MutableList<Pair<String, List<TeachershipInfo>>> = LinkedList()
    var selectedTargets = mutableListOf<PublishTarget>()
    private var subjectId = -1L
    private var isExamMode = false

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setupToolbar()
        setToolbarTitle("选择班级")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // If the extra is missing or is not an ArrayList, the selection starts empty. It must be
        // assigned before setupAdapter, because the adapter keeps a reference to this exact list.
        selectedTargets = (intent.getSerializableExtra("selectPublishTargets") as? ArrayList<PublishTarget>) ?: ArrayList()
        coursewares = (intent.getSerializableExtra("choseCoursewares") as? List<CoursewareRef>)?.let { ArrayList(it) }
        subjectId = intent.getLongExtra("subjectId", -1L)
        isExamMode = intent.getBooleanExtra("isExamMode", false)

        // Initialize RecyclerView and Adapter
        setupAdapter()

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the spinner until the view is laid out. onRefresh is called by hand
        // because setting isRefreshing from code does not trigger the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        updateSummary()

        // The button's behaviour is fixed once, here. With a preselection it returns the edited
        // targets to the caller, using publishTargetsRequestCode as the result code. Otherwise it
        // continues into the publish screen.
        if (selectedTargets.isNotEmpty()) {
            teachershipSelectedButton.setOnClickListener {
                val resultIntent = Intent().apply {
                    putExtra("publishTargets", selectedTargets as Serializable)
                }
                setResult(PublishMainActivity.publishTargetsRequestCode, resultIntent)
                finish()
            }
        } else {
            teachershipSelectedButton.setOnClickListener {
                publishTargets(selectedTargets)
            }
        }
    }

    private fun setupAdapter() {
        adapter = TeachershipGroupAdapter(
            subjectGroups,
            selectedTargets,
            subjectId,
            { targets, _ -> replaceTargets(targets) },
            { teachershipInfo -> openGroupActivity(teachershipInfo) }
        )
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun publishTargets(targets: List<PublishTarget>) {
        // The guard checks the shared selection rather than the targets argument. The button
        // always passes that same list.
        if (selectedTargets.isEmpty()) {
            showAlertDialog("请选择需要布置作业的学生或班级")
            return
        }
        // Both branches send the same extras and differ only in the target screen. A null
        // coursewares list is sent as an empty list.
        val intent = if (isExamMode) {
            AnkoInternals.createIntent(this, PublishExamMainActivity::class.java, arrayOf("publishTargets" to targets as Serializable, "choseCoursewares" to (coursewares ?: ArrayList<CoursewareRef>())))
        } else {
            AnkoInternals.createIntent(this, PublishMainActivity::class.java, arrayOf("publishTargets" to targets as Serializable, "choseCoursewares" to (coursewares ?: ArrayList<CoursewareRef>())))
        }
        startActivityForResult(intent, 0)
        finish()
    }

    override fun onRefresh() {
        val req = TeacherTeachershipInfos().apply { usePathTeachershipInfos() }
        request(req)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { infoList ->
                    subjectGroups.clear()
                    teachershipInfos.clear()
                    teachershipInfos.addAll(infoList)
                    // groupBy keeps the order in which subjects first appear. For example, infos
                    // [Math A, English B, Math C] become [("Math", [A, C]), ("English", [B])].
                    subjectGroups.addAll(teachershipInfos.groupBy { it.teachership.subjectName }.toList())

                    // Safe to dereference because the refresh is posted only after setupAdapter
                    // has run.
                    adapter!!.notifyDataSetChanged()
                    swipeRefreshLayout.isRefreshing = false
                },
                { error ->
                    swipeRefreshLayout.isRefreshing = false
                    // A failed load closes the screen instead of showing an empty list.
                    showErrorAndFinish(error)
                }
            )
    }

    private fun openGroupActivity(teachershipInfo: TeachershipInfo) {
        // A class with no existing target opens with no students selected and group id 0.
        val target = selectedTargets.firstOrNull { it.teachershipInfo.teachership.id == teachershipInfo.teachership.id }
        val selectedStudents = target?.studentships ?: mutableListOf()
        val selectedGroupId = target?.group?.id ?: 0L
        val requestCode = PublishMainActivity.publishTargetsRequestCode

        // "teachership" comes from the existing target, so it is null for an unselected class and
        // is then left out of the extras.
        val params = arrayOf(
            "teachership" to target?.teachershipInfo?.teachership,
            "clazzId" to teachershipInfo.clazz.id,
            "selectedStudents" to selectedStudents.map { it.student },
            "groupId" to selectedGroupId
        )

        // Only non-null values are put into the extras
        val bundle = Bundle()
        for (param in params) {
            if (param.second != null) {
                bundle.putAll(bundleOf(param.first to param.second!!))
            }
        }
        val intent = AnkoInternals.createIntent(this, GroupMainActivity::class.java, arrayOf()).putExtras(bundle)

        startActivityForResult(intent, requestCode)
    }


    /**
     * Classes chosen whole count their full studentshipsCount. Classes with chosen students count
     * only those students. For example, one whole class of 30 plus one class with 5 picked
     * students gives "2 classes" and "35 students".
     */
    private fun updateSummary() {
        val selectedHasStudentTargets = selectedTargets.filter { it.studentships.isNotEmpty() }
        val selectedHasNoStudentTargets = selectedTargets.filter { it.studentships.isEmpty() }
        val sumCountFromClazzes: Int = selectedHasNoStudentTargets
            .map { it.teachershipInfo.clazz }
            .map { it.studentshipsCount }
            .sum()
        val sumCountFromStudents: Int = selectedHasStudentTargets
            .flatMap { it.studentships }
            .size
        val sumCount = sumCountFromClazzes + sumCountFromStudents
        teachershipDetailTextView.text = "已选择 ${selectedTargets.size} 个班级"
        studentSizeTextView.text = "共 $sumCount 个学生"
    }

    private fun replaceTargets(targets: List<PublishTarget>) {
        selectedTargets.clear()
        selectedTargets.addAll(targets)
        // Only the rows change, not their number, so a range update over every subject row is
        // enough.
        adapter!!.notifyItemRangeChanged(0, subjectGroups.size)
        updateSummary()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            PublishMainActivity.publishTargetsRequestCode -> {
                // Dispatches on resultCode, not requestCode: any child that answers with
                // publishTargetsRequestCode lands here, both GroupMainActivity and a forwarded result
                // from the publish flow. data, extras, group and the matching clazz must all be
                // present or this throws.
                val clazzId = data!!.extras!!.getLong("clazzId")
                val group = data.extras!!.getSerializable("group") as com.ll100.leaf.model.Group
                val studentships = data.extras!!.getSerializable("selectedStudentships") as MutableList<ClazzStudent>
                val teachershipInfo = teachershipInfos.firstOrNull { it.clazz.id == clazzId }!!

                // Removing before adding leaves exactly one target for this teachership. It
                // replaces any earlier choice, even one made through the adapter.
                selectedTargets.removeAll { it.teachershipInfo.teachership.id == teachershipInfo.teachership.id }
                selectedTargets.add(PublishTarget(teachershipInfo, studentships, group))

                adapter!!.notifyDataSetChanged()
                updateSummary()
            }
        }
    }

}
