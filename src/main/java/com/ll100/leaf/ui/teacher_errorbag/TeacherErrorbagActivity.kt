/*
 * Shows a class's wrong-question records for one schoolbook in three tabs: unit, textbook and
 * knowledge point. On creation it reads the class, semester stat and subject from the intent, then
 * requests record counts per schoolbook. It opens the schoolbook with the highest count and adds a
 * menu action for switching schoolbook. Switching goes through SchoolbookListActivity for a
 * result. Each time a schoolbook is chosen, the pager is rebuilt with a fresh adapter and new
 * fragments.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClazzSchoolbookStatsRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SchoolbookStatistic
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

/**
 * 教师错题本页面
 */
@ContentLayout(R.layout.activity_teacher_errorbag)
class TeacherErrorbagActivity : AuthenticatedActivity() {
    companion object {
        /**
         * Used to start the schoolbook list and to recognise its result in onActivityResult.
         */
        private val REQUEST_CODE_SCHOOLBOOK = 101

        fun getRequestCode(): Int {
            return REQUEST_CODE_SCHOOLBOOK
        }
    }

    val secondaryTitle: TextView by bindView(R.id.secondary_title)
    val tabLayout: TabLayout by bindView(R.id.teacher_errorbag_tab_layout)
    val viewPager: ViewPager by bindView(R.id.teacher_errorbag_viewpager)

    /**
     * clazz and stat are set in onSafeCreate, but filterSchoolbook is set only once
     * selectSchoolbook runs after the request succeeds. Reading filterSchoolbook earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var filterSchoolbook: Schoolbook
    lateinit var pagerAdapter: SubjectPagerAdapter
    lateinit var clazz: Clazz
    lateinit var stat: QuestionStatBySemester

    var subjectId: Long = 0L

    /**
     * Counts the pager adapters built. FragmentPagerAdapter tags its fragments by item id and
     * reuses an existing fragment with the same tag, so a new adapter needs new ids to show its
     * own fragments.
     */
    private var adapterGeneration = 0L

    private fun setupViewPager() {
        pagerAdapter = SubjectPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        // There are only three pages, so a limit of 3 keeps every page alive while the user
        // swipes.
        viewPager.offscreenPageLimit = 3
        tabLayout.setupWithViewPager(viewPager)
    }

    fun addSwitchSchoolbookAction(recordsBySchoolbooks: ArrayList<SchoolbookStatistic>) {
        // filterSchoolbook is read when the action is clicked, so the list screen receives the
        // schoolbook currently shown. The record list it receives is the one captured when the
        // action was added.
        setMenuAction("切换教材", onClickListener = View.OnClickListener {
            startActivityForResult(
                    intentFor<SchoolbookListActivity>(
                            "subjectId" to filterSchoolbook.subjectId,
                            "statBySemester" to stat,
                            "recordsBySchoolbooks" to recordsBySchoolbooks,
                            "clazz" to clazz,
                            "schoolbook" to filterSchoolbook
                    ),
                    TeacherErrorbagActivity.getRequestCode()
            )
        })
    }


    /**
     * Each call replaces the pager adapter, so every schoolbook change creates three new tab
     * fragments.
     */
    fun selectSchoolbook(schoolbook: Schoolbook) {
        filterSchoolbook = schoolbook
        setToolbarTitle(clazz.fullname)
        secondaryTitle.text = filterSchoolbook.fullname
        secondaryTitle.visibility = View.VISIBLE
        setupViewPager()
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // If the clazz or stat extra is missing, the cast fails and throws.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        stat = intent.getSerializableExtra("stat") as QuestionStatBySemester
        // Defaults to 0 when no subjectId extra is given.
        subjectId = intent.getLongExtra("subjectId", 0L)
        showProgress("加载中, 请稍后....")

        // Inside with(), the setters are the request's, so the activity's values are named
        // through this@TeacherErrorbagActivity.
        with(ClazzSchoolbookStatsRequest()) {
            // These calls fill in the request's path, class, semester and subject before it is
            // sent.
            setStatsPath()
            setClazz(this@TeacherErrorbagActivity.clazz)
            setSemesterId(this@TeacherErrorbagActivity.stat.semesterId)
            setSubjectId(this@TeacherErrorbagActivity.subjectId)
            request(this@with)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { recordsBySchoolbooks ->
                                dismissCurrentDialog()
                                // 进入默认教材（记录数最多的教材）
                                val defaultSchoolbook = recordsBySchoolbooks.maxByOrNull { it.count }?.schoolbook ?: return@subscribe
                                // maxByOrNull returns null on an empty list, so a class with no
                                // schoolbook records stops here.
                                selectSchoolbook(defaultSchoolbook)
                                // Reached only when the list is not empty, so the switch action
                                // exists only after a schoolbook has been selected.
                                addSwitchSchoolbookAction(recordsBySchoolbooks)
                            }, {
                        // On failure, the progress dialog is closed and the error is shown. No
                        // schoolbook is selected and no switch action is added.
                        dismissCurrentDialog()
                        showError(it)
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so any non-null Intent returned for this request code is
        // taken as the new choice.
        when (requestCode) {
            REQUEST_CODE_SCHOOLBOOK -> {
                if (data != null) {
                    val schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook
                    selectSchoolbook(schoolbook)
                }
            }
        }
    }

    inner class SubjectPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val pageTitles = listOf("单元", "辅导书", "知识点")
        /**
         * Evaluated while the adapter is being built and increments the activity's counter. The
         * first adapter uses ids 100 to 102, the second uses 200 to 202, and so on.
         */
        private val idBase = ++adapterGeneration * 100
        /**
         * All three fragments are created up front, and getItem returns these same instances.
         * Their order must match pageTitles.
         */
        private val fragments: List<TeacherErrorbagListFragment> = listOf(
                TeacherErrorbagListFragment.newInstance(this@TeacherErrorbagActivity, "unit", clazz),
                TeacherErrorbagListFragment.newInstance(this@TeacherErrorbagActivity, "textbook", clazz),
                TeacherErrorbagListFragment.newInstance(this@TeacherErrorbagActivity, "knowledge", clazz)
        )

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemId(position: Int): Long {
            // Ids based on idBase keep this adapter's fragments apart from those tagged by earlier
            // adapters.
            return idBase + position
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTitles[position]
        }
    }

}
