/*
 * Shows a class's groups as tabs, with an extra first tab that holds every student passed in, and
 * hands a chosen set of students back to the caller. The class, the students, the previous
 * selection and the group index all come from the intent. fetchGroups loads the server's groups
 * and rebuilds the pager, and each tab is a GroupFragment. setResultAndFinish returns the chosen
 * students and group index under PublishMainActivity.studentResultCode. A screen that comes back
 * with refreshResultCode triggers a new fetch.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.GroupListRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.Group
import com.ll100.leaf.model.StudentProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.Serializable

@ContentLayout(R.layout.activity_studentship_group_list)
open class GroupMainActivity : BaseActivity() {

    val viewPager: ViewPager by bindView(R.id.group_viewpager)
    val tabLayout: TabLayout by bindView(R.id.group_tab_layout)

    var clazz: Clazz? = null
        private set
    private var groups = arrayListOf<Group>()
    private var students = arrayListOf<StudentProfile>()
    private var selectedStudents = arrayListOf<StudentProfile>()
    /**
     * This is the pager position whose previous selection is restored, and position 0 is the
     * all-students tab.
     */
    private var groupId = -1

    override fun initActivity(savedInstanceState: Bundle?) {
        initToolbar()
        setToolbarTitle("学生列表")
        clazz = intent.extras.getSerializable("clazz") as Clazz
        students = intent.extras.getSerializable("students") as ArrayList<StudentProfile>
        selectedStudents = intent.extras.getSerializable("selectedStudents") as ArrayList<StudentProfile>
        // Bundle.getInt gives 0 for a missing key, which matches the all-students tab.
        groupId = intent.extras.getInt("groupId")
        fetchGroups()
    }

    fun setResultAndFinish(selectedStudents: List<StudentProfile>, groupId: Int) {
        val intent = Intent()
        intent.putExtra("groupId", groupId)
        intent.putExtra("selectedStudents", selectedStudents as Serializable)
        setResult(PublishMainActivity.studentResultCode, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the refresh code triggers a reload; GroupEditActivity sets it after a successful
        // update or delete.
        if (resultCode == refreshResultCode) {
            fetchGroups()
        }
    }

    open fun fetchGroups() {
        val request = GroupListRequest()
        // clazz is set in initActivity before the first fetch, so it is non-null here.
        request.defaults().clazz(clazz!!)
        send(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadGroups(it)
                }, {
                    handleError(it)
                })
    }

    private fun loadGroups(groups: ArrayList<Group>) {
        // The list is refilled in place because the pager adapter reads this same list through the
        // outer instance.
        this.groups.clear()
        this.groups.addAll(groups)

        // This group is built locally rather than fetched. Inserting it at 0 shifts the server's
        // groups by one, so server group k appears as tab k + 1.
        val group = Group()
        group.name = "全部学生"
        group.students = students
        this.groups.add(0, group)

        val fm = supportFragmentManager
        // A new adapter on each load rebuilds the tabs after a refresh.
        val groupPagerAdapter = GroupPagerAdapter(fm)
        viewPager.adapter = groupPagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    inner class GroupPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val students = arrayListOf<StudentProfile>()
            // Only the tab at groupId receives the previous selection; every other tab starts with
            // an empty selection.
            if (groupId == position) {
                students.addAll(selectedStudents)
            }
            return GroupFragment.newInstance(clazz!!, groups[position], groups, students, position)
        }

        override fun getCount(): Int {
            return groups.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return groups[position].name
        }
    }

    companion object {

        /**
         * 101 is the value GroupEditActivity returns and that onActivityResult compares against.
         */
        var refreshResultCode = 101
            private set
    }


}
