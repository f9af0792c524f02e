/*
 * Shows one assigned homework to a teacher, with paged tabs and a floating menu to publish it
 * again or send a reminder. setupActivity reads the homework and assignment from the intent,
 * registers fragment factories and starts loadData. loadData zips the student and paper-statistics
 * requests, plus the test paper when the homework is one, into the shared lists and the testPaper
 * cache. Only then are the fragments built and bound to the pager. Grading runs through
 * CheckTestPaperActivity, and its result triggers loadData again.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.FragmentPagerAdapter
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import android.view.View
import com.github.clans.fab.FloatingActionButton
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.showToast
import com.ll100.leaf.client.HomeworkPapersRequest
import com.ll100.leaf.client.RemindRequest
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.client.WorkathonersRequest
import com.ll100.leaf.client.HomeworkPapersFetchRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable
import java.util.ArrayList

@ContentLayout(R.layout.activity_workathon_listen_text)
class HomeworkMainActivity : BaseActivity() {

    /**
     * Read from the "homework" intent extra in setupActivity; every request and fragment below is
     * built from it.
     */
    lateinit var homework: CoursewareDetail
    lateinit var workathon: Assignment
    /**
     * Taken from workathon.clazz rather than from its own extra.
     */
    lateinit var clazz: Clazz

    /**
     * Cache filled by setTestPaper; once set, fetchTestPaper returns it without a new request.
     */
    private var testPaper: TestPaper? = null
    /**
     * Contents are replaced in place by updateWorkathonData, and these same list objects are
     * passed to fragments and to the publish and check screens.
     */
    private val workathoners: MutableList<ClassStudent> = mutableListOf()
    private val homeworkPapers: MutableList<HomeworkPaperStatistic> = mutableListOf()

    /**
     * Keys serve as tab titles, in insertion order; values build a fresh fragment each time
     * setupViewPager runs.
     */
    private var fragmentFactories = linkedMapOf<String, () -> Fragment>()
    /**
     * Empty until the first successful loadData, so updateFragments relies on setupViewPager
     * having run.
     */
    private var fragments: Map<String, Fragment> = linkedMapOf()
    /**
     * Each of these getters runs findViewById on every access instead of caching the view.
     */
    val viewPager: ViewPager
        get() = findViewById(R.id.workathon_viewpaper)
    val tabLayout: TabLayout
        get() = findViewById(R.id.workathon_tab)
    val floatingActionMenu: FloatingDraggableActionMenu
        get() = findViewById(R.id.floating_action_button_menu)
    val republishButton: FloatingActionButton
        get() = findViewById(R.id.homework_republish)
    val remindButton: FloatingActionButton
        get() = findViewById(R.id.homework_remind)
    val workathonTestPaperHeader: WorkathonTestPaperHeader
        get() = findViewById(R.id.workathon_test_paper_header)

    /**
     * The extras must be read before setupTitle and setupFragments, which use homework; the
     * factories must exist before loadData's success handler maps them.
     */
    override fun setupActivity(savedInstanceState: Bundle?) {
        super.setupActivity(savedInstanceState)

        // The cast throws if the extra is missing or of another type.
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        workathon = intent.getSerializableExtra("workathon") as Assignment
        clazz = workathon.clazz

        setupTitle()
        setupFragments()

        loadData()

        workathonTestPaperHeader.checkHomeworkButton.setOnClickListener {
            loadHomeworkPapers()
        }

        floatingActionMenu.setClosedOnTouchOutside(true)
        republishButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_publish))
        republishButton.setOnClickListener {
            floatingActionMenu.closeMenu(true)
            startPublishActivity()
        }

        remindButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_remind))
        remindButton.setOnClickListener {
            floatingActionMenu.closeMenu(true)
            // The success branch hides this dialog; the error branch only calls handleError.
            showProgressDialog("")
            sendRequest(RemindRequest().apply { prepare().withHomework(homework) })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        hideProgressDialog()
                        showToast("")
                    }) {
                        handleError(it)
                    }
        }
    }

    private fun startPublishActivity() {
        // A Textbook is made from the courseware's textbook id alone, to fill the CoursewareChoice
        // passed to the publish screen.
        val textbook = Textbook(homework.courseware.textbookId)
        startActivity<PublishMainActivity>(
                "clazz" to clazz,
                "selectedStudents" to workathoners.map { it.student },
                "subject" to workathon.subject,
                "choseCoursewares" to listOf(CoursewareChoice(homework.courseware, null, homework.schoolbook, textbook)) as Serializable
        )
    }

    /**
     * doFinally hides the dialog on both success and error; the event is posted after
     * checkUnfinishedPapers has run.
     */
    private fun loadHomeworkPapers() {
        showProgressDialog("")

        sendRequest(HomeworkPapersRequest().apply { prepare().withHomework(homework) })
                .doFinally { hideProgressDialog() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ homeworkPapers ->
                    checkUnfinishedPapers(homeworkPapers)
                    EventBus.getDefault().post(HomeworkPapersUpdatedEvent())
                }, {
                    handleError(it)
                })
    }

    private fun checkUnfinishedPapers(homeworkPapers: List<HomeworkPaperStatistic>) {
        // A paper counts as unfinished when the student has finished it (finishedAt set) but it is
        // not yet checked (checkedAt null); for example, finishedAt set with checkedAt set is not
        // counted, and finishedAt null is not counted either.
        val unfinishPapers = homeworkPapers.filter { it.finishedAt != null && it.checkedAt == null }
        if (unfinishPapers.isNotEmpty()) {
            // The companion requestCode is used here and again in onActivityResult.
            startActivityForResult<CheckTestPaperActivity>(requestCode,
                    "homework" to homework,
                    "workathoners" to workathoners as Serializable
            )
        } else {
            workathonTestPaperHeader.showGraded()
        }
        // Runs in both branches, with the freshly fetched list rather than the stored one.
        updateFragments(homeworkPapers)
    }

    /**
     * Relies on map order: the first entry is taken as the homework fragment and the last as the
     * test paper fragment; the safe casts make a call a no-op when the type does not match.
     */
    private fun updateFragments(homeworkPapers: List<HomeworkPaperStatistic>) {
        (fragments.values.first() as? HomeworkFragment)?.updateHomeworkPapers(homeworkPapers)
        (fragments.values.first() as? HomeworkFragment)?.refreshView()
        (fragments.values.last() as? TestPaperFragment)?.refreshView()
    }

    /**
     * zip emits once, after every source has emitted; the combiner stores the results, so the
     * subscriber sees the updated lists and test paper. Each successful call rebuilds the pager.
     */
    fun loadData() {
        val homeworkSource =
                if (homework.isTestPaper) {
                    Observable.zip(fetchWorkathoners(), fetchHomeworkPapers(), fetchTestPaper(),
                            Function3<List<ClassStudent>, List<HomeworkPaperStatistic>, TestPaper, String> { workathoners, homeworkPapers, testPaper ->
                                updateWorkathonData(workathoners, homeworkPapers)
                                // This must run before setupViewPager, because
                                // createTestPaperFragment asserts that testPaper is non-null.
                                setTestPaper(testPaper)
                                ""
                            })
                } else {
                    // Without a test paper only two sources are combined, and testPaper stays as
                    // it was.
                    Observable.zip(fetchWorkathoners(), fetchHomeworkPapers(),
                            BiFunction<List<ClassStudent>, List<HomeworkPaperStatistic>, Unit> { workathoners, homeworkPapers ->
                                updateWorkathonData(workathoners, homeworkPapers)
                            }
                    )
                }

        homeworkSource.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    workathonTestPaperHeader.bindWorkathon(workathoners, homeworkPapers, homework, workathon)
                    setupViewPager()
                }) {
                    handleLoadError(it)
                }
    }

    /**
     * Copied into a local so the null check can smart-cast a mutable property.
     */
    private fun fetchTestPaper(): Observable<TestPaper> {
        val testPaper = this.testPaper
        return if (testPaper != null) {
            Observable.just(testPaper)
        } else {
            sendRequest(TestPaperRequest().apply { prepare().withHomework(homework).withTestPaperOf(homework) })
        }
    }

    /**
     * Clears and refills the existing lists rather than swapping in new ones, so holders of these
     * list references see the new contents.
     */
    private fun updateWorkathonData(workathoners: List<ClassStudent>, homeworkPapers: List<HomeworkPaperStatistic>) {
        this.workathoners.clear()
        this.workathoners.addAll(workathoners)

        this.homeworkPapers.clear()
        this.homeworkPapers.addAll(homeworkPapers)
    }

    fun setTestPaper(testPaper: TestPaper?) {
        this.testPaper = testPaper
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Refreshes only when the returned result code equals the companion requestCode value.
        if (resultCode == HomeworkMainActivity.requestCode) {
            refreshAfterResult()
        }
    }

    private fun refreshAfterResult() {
        // loadData is asynchronous, so the filter below reads homeworkPapers as it stands now; the
        // reload replaces the list only when its zip emits.
        loadData()

        val homeworkPapers = homeworkPapers.filter { it.finishedAt != null && it.checkedAt == null }
        if (homeworkPapers.isEmpty()) {
            workathonTestPaperHeader.showGraded()
        }

        updateFragments(this.homeworkPapers)
    }

    private fun setupViewPager() {
        // mapValues keeps the insertion order of the factories, so tab order follows
        // setupFragments.
        fragments = fragmentFactories.mapValues { it.value() }
        viewPager.adapter = HomeworkPagerAdapter(fragments, supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun createHomeworkFragment(): HomeworkFragment {
        return HomeworkFragment.newInstance(homework, workathon, homeworkPapers, workathoners, testPaper)
    }

    private fun createTestPaperFragment(): TestPaperFragment {
        // Only called once loadData has set testPaper; with a null cache this throws.
        return TestPaperFragment.newInstance(homework, workathoners, testPaper!!)
    }

    private fun createCheckFragment(): CheckFragment {
        return CheckFragment.newInstance(homework, workathon, homeworkPapers, workathoners, testPaper)
    }

    /**
     * The homework entry goes first and the check entry last, which updateFragments depends on;
     * the test paper entry is added in between only for test-paper homework.
     */
    private fun setupFragments() {
        fragmentFactories = linkedMapOf("" to { createHomeworkFragment() })

        if (homework.isTestPaper) {
            fragmentFactories.put("", { createTestPaperFragment() })
        }

        fragmentFactories.put("", { createCheckFragment() })
        // The tab strip is made visible only when the map holds more than one entry.
        if (fragmentFactories.size > 1) {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun setupTitle() {
        setTitleText(homework.typeName())
    }

    private fun fetchWorkathoners(): Observable<ArrayList<ClassStudent>> {
        return sendRequest(WorkathonersRequest().apply { prepare().withWorkathon(workathon) })
    }

    private fun fetchHomeworkPapers(): Observable<ArrayList<HomeworkPaperStatistic>> {
        return sendRequest(HomeworkPapersFetchRequest().apply { prepare().withHomework(homework) })
    }

    /**
     * Serves fragments that are already built, indexed by the key order captured at construction.
     */
    inner class HomeworkPagerAdapter(private val fragmentMap: Map<String, Fragment>, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentKeys = fragmentMap.keys.toList()

        override fun getItem(position: Int): Fragment? {
            val fragmentKey = fragmentKeys[position]
            return fragmentMap[fragmentKey]
        }

        override fun getCount() = fragmentMap.size

        override fun getPageTitle(position: Int): CharSequence = fragmentKeys[position]

        /**
         * Reports no saved state.
         */
        override fun saveState(): Parcelable? = null
    }

    companion object {
        /**
         * Mutable and shared by every instance of this activity.
         */
        var requestCode = 100
    }
}
