/*
 * Hosts a three-tab picker whose pages are created from the type, semester and subject passed in
 * the launching intent, and turns the ids gathered for the chosen source into a new quiz. The
 * toolbar menu action sends one of two requests, a redo request when type is "redo" and a
 * strengthen request otherwise, after checking that the list matching tag is not empty. Only that
 * one id list goes into the request. On success the returned QuizGeneration opens ExamPageActivity
 * in testing mode, and this activity finishes.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ErrorbagRedoQuizzesRequest
import com.ll100.leaf.client.StrengthenErrorbagQuizzes
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.QuizGeneration
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.SubmitQuizFragment
import com.ll100.leaf.ui.common.testable.ViewMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_errorbag_selection_container)
class SelectQuestionContainerActivity : AuthenticatedActivity() {
    val viewPager: ViewPager by bindView(R.id.errorbag_viewpager)
    val tabLayout: TabLayout by bindView(R.id.errorbag_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)

    /**
     * Read from the required "type" extra; only the exact value "redo" routes the menu action to
     * createRedoExam.
     */
    lateinit var type: String
    lateinit var unitListFragment: StatsFragment
    lateinit var subject: Subject2
    /**
     * Optional; when absent, both requests get a null semester id.
     */
    private var semester: Exam? = null
    lateinit var coursewareListFragment: CoursewareListFragment
    lateinit var categoryListFragment: CategoryListFragment2
    private var currentPosition: Int = 0

    /**
     * Lateinit with no assignment in this class, so it must be set before the menu action runs, or
     * both create methods throw when they first read it.
     */
    lateinit var tag: SourceType
    /**
     * Only the list that matches tag is sent; the other two are ignored even when they are filled.
     */
    val unitIds = mutableListOf<Long>()
    val coursewareIds = mutableListOf<Long>()
    val categoryIds = mutableListOf<Long>()

    enum class SourceType {
        unit,
        courseware,
        category
    }

    /**
     * Validation looks only at the list selected by tag. For example, tag = courseware with an
     * empty coursewareIds shows the alert and returns, while empty unitIds and categoryIds pass
     * the checks.
     */
    private fun createRedoExam() {
        if (unitIds.isEmpty()) {
            if (tag == SourceType.unit) {
                showAlertDialog("尚未选择题目")
                return
            }
        }
        if (coursewareIds.isEmpty()) {
            if (tag == SourceType.courseware) {
                showAlertDialog("尚未选择题目")
                return
            }
        }
        if (categoryIds.isEmpty()) {
            if (tag == SourceType.category) {
                showAlertDialog("尚未选择题目")
                return
            }
        }
        // The progress dialog stays up until the success handler dismisses it.
        showProgress("正在创建新试卷...")
        val req = ErrorbagRedoQuizzesRequest()
        req.setPath()
        req.setSubject(subject.id)
        req.setHeading(null)
        req.setSemesterId(semester?.id)

        // Category is the fallback, so any tag other than unit or courseware sends categoryIds.
        if (SelectQuestionContainerActivity.SourceType.unit == tag) {
            req.setUnitIds(unitIds)
        } else {
            if (SelectQuestionContainerActivity.SourceType.courseware == tag) {
                req.setCoursewareIds(coursewareIds)
            } else {
                req.setCategoryIds(categoryIds)
            }
        }

        // The result is delivered on the main thread because the handler starts an activity and
        // touches dialogs. Errors go to showError instead.
        request(req).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { n: QuizGeneration ->
            val exam = n
            val intent = Intent(this, ExamPageActivity::class.java)
            intent.apply {
                putExtra("exam", exam)
                putExtra("mode", ViewMode.testing)
                putExtra("subjectCode", subject.code)
                putExtra("previewFragmentClass", SubmitQuizFragment::class.java)
            }
            intent.putExtra("intentInBottomOutBottom", true)
            startActivity(intent)
            // Slides the exam screen in from the bottom with no exit animation; this must follow
            // startActivity to take effect.
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            this@SelectQuestionContainerActivity.dismissCurrentDialog()
            // Finishing removes the picker, so leaving the exam does not return to it.
            finish()
        }, Consumer<Throwable> { this@SelectQuestionContainerActivity.showError(it) })
    }

    /**
     * Follows the same checks and result handling as createRedoExam but builds a
     * StrengthenErrorbagQuizzes request.
     */
    private fun createExam() {
        if (unitIds.isEmpty()) {
            if (tag == SourceType.unit) {
                showAlertDialog("尚未选择题目")
                return
            }
        }
        if (coursewareIds.isEmpty()) {
            if (tag == SourceType.courseware) {
                showAlertDialog("尚未选择题目")
                return
            }
        }
        if (categoryIds.isEmpty()) {
            if (tag == SourceType.category) {
                showAlertDialog("尚未选择题目")
                return
            }
        }
        showProgress("正在创建新试卷...")
        val strengthen = StrengthenErrorbagQuizzes()
        strengthen.resolvePath()
        strengthen.setSubject(subject.id)
        strengthen.setHeading(null)
        strengthen.setSemesterId(semester?.id)

        if (SelectQuestionContainerActivity.SourceType.unit == tag) {
            strengthen.setUnitIds(unitIds)
        } else {
            if (SelectQuestionContainerActivity.SourceType.courseware == tag) {
                strengthen.setCoursewareIds(coursewareIds)
            } else {
                // Category ids are passed through setQuestionCategoryIds here, unlike the redo
                // request's setCategoryIds.
                strengthen.setQuestionCategoryIds(categoryIds)
            }
        }

        request(strengthen).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { n: QuizGeneration ->
            val exam = n
            val intent = Intent(this, ExamPageActivity::class.java)
            intent.apply {
                putExtra("exam", exam)
                putExtra("mode", ViewMode.testing)
                putExtra("subjectCode", subject.code)
                putExtra("previewFragmentClass", SubmitQuizFragment::class.java)
            }
            intent.putExtra("intentInBottomOutBottom", true)
            startActivity(intent)
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            this@SelectQuestionContainerActivity.dismissCurrentDialog()
            finish()
        }, Consumer<Throwable> { this@SelectQuestionContainerActivity.showError(it) })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        // The extras and "type" are required; a missing one throws here.
        val extras = intent.extras!!
        type = extras.getString("type")!!
        currentPosition = extras.getInt("currentPosition", 0)
        // A safe cast, so a missing or wrongly typed semester becomes null, while the subject cast
        // below throws instead.
        semester = extras.getSerializable("semester") as? Exam
        subject = extras.getSerializable("subject") as Subject2
        // Falls back to a default menu label when the caller passes none.
        val menuString = extras.getString("menuString") ?: "开始强化"


        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setupToolbar()

        setToolbarTitle("选择题目")

        // These must be created before the adapter is attached, because getItem returns these
        // fields directly.
        unitListFragment = StatsFragment.newInstance(type, semester, subject)
        coursewareListFragment = CoursewareListFragment.newInstance(type, semester, subject)
        categoryListFragment = CategoryListFragment2.newInstance(type, semester, subject)

        viewPager.adapter = TabPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        // Applied after setupWithViewPager so the tab strip and pager start on the same page; an
        // index past the last tab is handled by ViewPager.
        viewPager.currentItem = currentPosition

        // type is checked each time the menu action fires, choosing between the redo and
        // strengthen requests.
        setMenuAction(menuString) {
            if (type == "redo") {
                createRedoExam()
            } else {
                createExam()
            }
        }


    }

    inner class TabPagerAdapter(fm: androidx.fragment.app.FragmentManager) :
        FragmentPagerAdapter(fm) {
        private val titles = arrayOf("同步", "综合", "题型")

        /**
         * Position 0 maps to the unit list, 1 to courseware, and any other position to the
         * category list.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return unitListFragment
            } else if (position == 1) {
                return coursewareListFragment
            } else {
                return categoryListFragment
            }
        }

        /**
         * The count comes from titles, giving three pages to match the three fragments.
         */
        override fun getCount(): Int = titles.size

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        // No adapter state is saved
        override fun saveState(): Parcelable? = null
    }


}
