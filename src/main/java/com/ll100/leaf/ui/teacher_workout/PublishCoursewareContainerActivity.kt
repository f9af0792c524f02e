/*
 * Lets a teacher pick coursewares across four tabs and returns the picks with the subject id. The
 * caller passes the current selection and the teacherships as intent extras. The first
 * teachership's schoolbook is fetched, the cached unit choice for that book is restored, and only
 * then is the pager built. Child screens report their updated selection through onActivityResult
 * with choseResultCode, which refreshes the summary and pushes the list into the visible page.
 * Confirming stores the chosen unit in the session cache and finishes with the selection.
 */
package com.ll100.leaf.ui.teacher_workout

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.UnitKey
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.TeachershipSchoolbook
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.testable.addToComposite
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_workathon_selection_container)
class PublishCoursewareContainerActivity : AuthenticatedActivity() {

    private val tablayout by bindView<TabLayout>(R.id.teacher_homework_tab_layout)
    private val viewPager by bindView<ViewPager>(R.id.teacher_homework_publish_view_pager)
    private val coursewareTimeTextView by bindView<TextView>(R.id.courseware_detail_text)
    private val coursewareEstimateTimeTextView by bindView<TextView>(R.id.homework_redo_text)
    private val coursewareSelectedButton by bindView<MaterialButton>(R.id.courseware_selected_button)

    lateinit var clazz: UserProfile
    private var subjectId: Long = 0L
    private var textbook: Schoolbook? = null
    private var teacherships = mutableListOf<TeachershipInfo>()
    private var choseCoursewares = ArrayList<ChoseCourseware>()
    private var coursewares = ArrayList<Courseware>()
    private var examMode: Boolean = false
    private var unitModuleId: Long? = null
    private var unitId: Long? = null

    /**
     * The four pages are fixed. getItem dereferences textbook with !!, so this adapter must only
     * be created after the schoolbook has loaded. As an inner class it reads the activity's
     * unitModuleId, unitId, choseCoursewares and examMode at the moment each page is created.
     * Pages 2 and 3 use the same fragment and differ only by the "school" or "my" argument.
     */
    inner class CoursewarePagerAdapter(fm: FragmentManager, private val textbook: Schoolbook?, private val clazz: UserProfile, private val subjectId: Long) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> TeacherWorkoutUnitModuleListFragment.newInstance(clazz, textbook!!, unitModuleId, unitId, choseCoursewares, subjectId, examMode)
                1 -> PublishTextbookListFragment.newInstance(clazz, textbook!!, choseCoursewares, subjectId, examMode)
                2 -> PublishTextbookFragment.newInstance(clazz, textbook!!, choseCoursewares, subjectId, "school", examMode)
                else -> PublishTextbookFragment.newInstance(clazz, textbook!!, choseCoursewares, subjectId, "my", examMode)
            }
        }

        override fun getCount(): Int = 4

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "同步"
                1 -> "综合"
                2 -> "学校"
                else -> "我的"
            }
        }
    }

    companion object {
        /**
         * Result code that child screens set when returning an updated selection. onActivityResult
         * only reacts to this value.
         */
        var choseResultCode = 101
            get() = field
            private set
    }

    @SuppressLint("SetTextI18n")
    fun updateSummary(choseCoursewares: ArrayList<ChoseCourseware>) {
        // totalTime is treated as seconds. Each item uses its partition's estimate when a
        // partition exists and otherwise the whole courseware's estimate. For example, 90 plus 60
        // gives 150, which is shown as 2 分 30 秒.
        var totalTime = 0
        choseCoursewares.forEach { totalTime += it.partition?.estimateTime ?: it.courseware.estimateTime }

        val minutes = totalTime / 60
        val seconds = totalTime % 60
        coursewareTimeTextView.text = "已选择 ${choseCoursewares.size} 项"
        coursewareEstimateTimeTextView.text = "预估时间 $minutes 分 $seconds 秒"
    }

    /**
     * Only builds the observable for the teachership's schoolbook. onSafeCreate subscribes to it.
     */
    fun fetchTextbook(teachership: Teachership): Observable<Schoolbook> {
        val request = TeachershipSchoolbook()
        request.usePathSchoolbook()
        request.setTeachership(teachership)
        return this.request(request)
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The activity requires extras. first() below throws if the teacherships list is empty.
        val arguments = intent.extras!!
        choseCoursewares = (arguments.getSerializable("choseCoursewares") as? ArrayList<ChoseCourseware>) ?: arrayListOf()
        coursewares.addAll(choseCoursewares.map { it.courseware })
        teacherships = arguments.getSerializable("teacherships") as ArrayList<TeachershipInfo>
        examMode = arguments.getBoolean("isExamMode", false)
        // Only the first teachership decides clazz and subjectId for the whole screen.
        val first = teacherships.first()
        clazz = first.clazz
        subjectId = first.teachership.subjectId

        // The summary is shown at once from the passed-in selection, before the schoolbook
        // arrives.
        updateSummary(choseCoursewares)
        val retrieval = fetchTextbook(first.teachership)
        retrieval
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ textbook ->
                this.textbook = textbook
                // The pager is built only on success. If the fetch fails, the error is shown and
                // the tabs stay empty.
                restoreUnitFromCache()
            }, {
                showError(it)
            })

        coursewareSelectedButton.setOnClickListener {
            confirmSelection()
        }
    }

    private fun restoreUnitFromCache() {
        val textbook = this.textbook
        if (textbook == null) {
            showErrorAndFinish(LeafException("暂无可用教材"))
            return
        }
        // With no cached entry for this book, both ids stay null and the first tab opens with no
        // preselected unit.
        val cachedUnit = session.homeworkUnitSelection.getValue(textbook.toCacheKey())
        unitModuleId = cachedUnit?.unitModuleId
        unitId = cachedUnit?.unitId
        setupViewPager()
    }

    private fun setupViewPager() {
        val adapter = CoursewarePagerAdapter(supportFragmentManager, textbook, clazz, subjectId)
        viewPager.adapter = adapter
        // A limit of 3 keeps all four pages alive. This lets instantiateItem in onActivityResult
        // hand back the existing fragment instead of a new one.
        viewPager.offscreenPageLimit = 3
        adapter.notifyDataSetChanged()
        tablayout.setupWithViewPager(viewPager)
    }

    fun confirmSelection() {
        if (choseCoursewares.isEmpty()) {
            showAlertDialog("尚未选择题目")
            return
        }
        // This overwrites the ids restored from the cache with the fragment's current choice. If
        // no fragment carries this tag, both become null and nothing is cached below.
        val unitFragment = supportFragmentManager.findFragmentByTag("PublishUnitModuleContainerFragment") as? TeacherWorkoutUnitModuleListFragment
        unitModuleId = unitFragment?.selectedUnitModuleId
        unitId = unitFragment?.selectedUnitId
        val textbook = this.textbook
        val selectedUnitId = unitId
        val selectedUnitModuleId = unitModuleId
        if (textbook != null && selectedUnitId != null && selectedUnitModuleId != null) {
            val unitKey = UnitKey(
                unitId = selectedUnitId,
                unitModuleId = selectedUnitModuleId,
                schoolbookId = textbook.id
            )
            // The same unit key is stored under the textbook key and under a per-subject key, so
            // it can be looked up either way.
            session.homeworkUnitSelection.put2(textbook.toCacheKey(), unitKey)
            session.homeworkUnitSelection.put2("SUBJECT-$subjectId", unitKey)
        }
        finishWithResult()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //返回结果
        if (resultCode == choseResultCode) {
            // The returned list replaces the whole selection rather than merging with it.
            choseCoursewares = data!!.getSerializableExtra("choseCoursewares") as ArrayList<ChoseCourseware>
            updateSummary(choseCoursewares)
            // instantiateItem returns the already attached fragment for the current page, which
            // must implement ClazzesCallback or the cast throws.
            val fragment = viewPager.adapter?.instantiateItem(viewPager, viewPager.currentItem) as ClazzesCallback
            fragment.onClazzesLoaded(choseCoursewares)
        }
    }

    override fun onBackPressed() {
        // A confirmation is only asked for when something is selected.
        if (choseCoursewares.isEmpty()) {
            super.onBackPressed()
        } else {
            createConfirmObservable("退出页面", "退出后所选课件数据将丢失", "确定", "取消")
                .map { it == 0 }
                .doOnNext {
                    super.onBackPressed()
                }
                .subscribe().addToComposite(disposables)
        }
    }

    fun finishWithResult() {
        val data = Intent()
        data.putExtra("choseCoursewares", choseCoursewares)
        data.putExtra("subjectId", subjectId)
        // The result code is PublishMainActivity.coursewaresRequestCode. The caller receives the
        // selection plus subjectId.
        setResult(PublishMainActivity.coursewaresRequestCode, data)
        finish()
    }
}
