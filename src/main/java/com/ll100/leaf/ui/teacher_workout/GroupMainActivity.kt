/*
 * Lets a teacher pick students of one class through a tabbed pager, with one tab per student
 * group, and hands the chosen studentships back to the calling screen. On creation it reads the
 * class id, the already selected students and the teachership from the intent extras, builds the
 * pager over the shared `groups` list, and then loads the groups and studentships in parallel.
 * Once both have arrived, the lists are refilled and a "全部" tab is put first. Results from child
 * screens edit `groups` in place, and `submitSelection` turns the chosen profiles into
 * studentships, returns them and finishes.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzGroupsRequest
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.model.ClazzStudent
import com.ll100.leaf.model.Group
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.Teachership
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_studentship_group_list)
open class GroupMainActivity : AuthenticatedActivity() {
    val viewPager by bindView<ViewPager>(R.id.group_viewpager)
    val tabLayout by bindView<TabLayout>(R.id.group_tab_layout)
    val studentSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)
    val countTextView by bindView<TextView>(R.id.teachership_detail_text)

    /**
     * Stays 0 until it is read from the extras, and it is used by both requests and by every tab
     * fragment.
     */
    var clazzId: Long = 0
    var teachership: Teachership? = null

    lateinit var groupTabAdapter: GroupTabAdapter
    /**
     * The adapter holds this same list object, so every change to it must be followed by
     * `notifyDataSetChanged` for the tabs to match.
     */
    val groups = ArrayList<Group>()
    val students = ArrayList<StudentProfile>()
    var selectedStudents = ArrayList<StudentProfile>()
    /**
     * The full studentship list of the class, which backs the "全部" tab and is used to map selected
     * profiles back to studentships on submit.
     */
    val studentships: MutableList<ClazzStudent> = ArrayList()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setupToolbar()

        // The extras must be present, because `!!` throws otherwise. The selected list cast is
        // unchecked, while `as?` leaves `teachership` null if it is missing or of another type.
        clazzId = intent.extras!!.getLong("clazzId", 0)
        selectedStudents = intent.extras!!.getSerializable("selectedStudents") as ArrayList<StudentProfile>
        intent.extras!!.getLong("groupId")
        teachership = intent.extras!!.getSerializable("teachership") as? Teachership

        // The adapter is built before `loadData`, so the lateinit `groupTabAdapter` is set by the
        // time `addAllStudentsGroup` runs.
        setupTabs()
        loadData()
        setMenuAction("新建分组") {
            openCreateGroup()
        }
    }

    private fun setupTabs() {
        // Detaching the old adapter before attaching a new one makes the pager drop the old pages,
        // which is how the tabs are rebuilt after a deletion.
        viewPager.adapter = null
        groupTabAdapter = GroupTabAdapter(supportFragmentManager, groups)
        viewPager.adapter = groupTabAdapter
        tabLayout.setupWithViewPager(viewPager)
        groupTabAdapter.notifyDataSetChanged()
    }

    // Puts a tab holding every studentship of the class in front of the loaded groups
    fun addAllStudentsGroup() {
        val allStudentsGroup = Group()
        allStudentsGroup.name = "全部"
        allStudentsGroup.studentships = studentships
        // Index 0 makes it the first tab, so loaded groups A, B show as 全部, A, B.
        groups.add(0, allStudentsGroup)
        groupTabAdapter.notifyDataSetChanged()
    }

    open fun loadData() {
        // `zip` waits for one result from each request and pairs them, and a failure in either
        // goes to the error consumer. The combiner refills the existing lists instead of replacing
        // them, so the adapter keeps its reference, and "OK" only signals that both results have
        // arrived.
        Observable.zip(fetchGroups().observeOn(AndroidSchedulers.mainThread()), fetchStudentships().observeOn(AndroidSchedulers.mainThread()), BiFunction { groups: ArrayList<Group>, studentships: ArrayList<ClazzStudent> ->
            this.groups.clear()
            students.clear()
            this.groups.addAll(groups)
            students.addAll(studentships.map { it.student })
            this.studentships.clear()
            this.studentships.addAll(studentships)
            "OK"
        }).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Any> {
                addAllStudentsGroup()
            }, Consumer<Throwable> {
                this.showError(it)
            })
    }

    fun fetchGroups(): Observable<ArrayList<Group>> {
        return request(ClazzGroupsRequest().apply {
            setGroupsPath()
            setClazzId(clazzId)
        })
    }

    fun fetchStudentships(): Observable<ArrayList<ClazzStudent>> {
        return request(ClazzStudentshipsRequest().apply {
            setPath()
            setClazz(clazzId)
        })
    }

    /**
     * Each call replaces the button listener, which captures the list and group passed here. With
     * three students the text reads "共选择 3 人".
     */
    fun bindSelectedCount(selectedStudents: List<StudentProfile>, group: Group) {
        countTextView.text = "共选择 ${selectedStudents.size} 人"
        studentSelectedButton.setOnClickListener {
            submitSelection(selectedStudents, group)
        }
    }

    inner class GroupTabAdapter(fm: FragmentManager, private val groups: ArrayList<Group>) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val group = groups[position]
            // Every page receives the activity's current `selectedStudents` list and
            // `teachership`.
            return GroupStudentsFragment.newInstance(clazzId, group, selectedStudents, teachership)
        }

        override fun getCount(): Int {
            return groups.size
        }


        override fun getPageTitle(i: Int): CharSequence? {
            return groups[i].name
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        // The cast is not nullable, so any returned data must carry a "group" extra.
        val group = data.getSerializableExtra("group") as Group
        val adapter = groupTabAdapter
        // `instantiateItem` returns the fragment already shown for the current page, so it can be
        // refreshed directly.
        val fragment = adapter.instantiateItem(viewPager, viewPager.currentItem) as GroupStudentsFragment
        if (resultCode == RESULT_UPDATE) {
            val oldFind: Group? = groups.find { it.id == group.id }
            // The group is matched by id and replaced at the same position, which keeps the tab
            // order.
            val indexOf = groups.indexOf(oldFind)
            groups[indexOf] = group
            groupTabAdapter.notifyDataSetChanged()

            fragment.group = group
            fragment.setupList()

        }
        if (resultCode == RESULT_DELETE) {
            val oldFind: Group? = groups.find { it.id == group.id }
            oldFind?.let { groups.remove(it) }
            setupTabs()
        }
        if (resultCode == RESULT_CREATE) {
            groups.add(group)
            groupTabAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        viewPager.adapter?.notifyDataSetChanged()
        super.onResume()
    }

    fun submitSelection(selectedStudents: List<StudentProfile>, group: Group) {
        if (selectedStudents.isEmpty()) {
            showAlertDialog("请选择学生")
            return
        }
        val intent = Intent()
        intent.putExtra("group", group)
        intent.putExtra("clazzId", clazzId)
        val selectedStudentIds = selectedStudents.map { it.id }
        // The selected profile ids are mapped back to class studentships. For example, ids {2, 5}
        // keep the studentships whose student id is 2 or 5, in the order of `studentships`.
        val selectedStudentships = studentships.filter { selectedStudentIds.contains(it.student.id) }
        intent.putExtra("selectedStudentships", selectedStudentships as ArrayList<ClazzStudent>)
        setResult(PublishMainActivity.publishTargetsRequestCode, intent)
        finish()
    }

    private fun openCreateGroup() {
        // The count includes the "全部" tab, so five groups plus that tab (size 6) stop creation.
        if (groups.size > 5) {
            showAlertDialog("最多只能创建5个分组")
            return
        }
        val pairs = arrayOf("clazzId" to clazzId)
        val intent = intentFor<GroupCreateActivity>(*pairs)
        startActivityForResult(intent, RESULT_UPDATE)
    }

    /**
     * These codes are compared against `resultCode` in `onActivityResult`.
     */
    companion object {
        val RESULT_UPDATE = 101
        val RESULT_DELETE = 102
        val RESULT_CREATE = 103
    }
}
