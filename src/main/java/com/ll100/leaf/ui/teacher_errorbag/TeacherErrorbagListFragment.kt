/*
 * Shows a paged, pull-to-refresh list of question statistics for one class and lets the teacher
 * narrow it by schoolbook, time, wrong rate, category, sort order and one of three filter modes:
 * unit (module then unit), textbook (textbook then courseware), or knowledge point. All filter
 * choices live in fields, and fetchPage copies them into a single request. onRefresh replaces the
 * list with the first page, and loadNextPage appends later pages using the last page's rowId. The
 * pickers are built from separate statistics requests. Each pick clears the choices that depend on
 * it, updates the labels and calls reloadList. Results from the filter and knowledge screens come
 * back through onActivityResult.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_math.R
import com.ll100.leaf.client.QuestionStatRecordRequest
import com.ll100.leaf.client.QuestionStatRecordRequest2
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.client.TeacherTextbookStatRecords
import com.ll100.leaf.client.TeacherUnitStatRecords
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.Rows
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TagCount
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_taught.SpacingItemDecoration
import com.ll100.leaf.ui.student_workout.HomeworkListFragment
import com.ll100.leaf.utils.ScreenUtils
import lib.common.layout.ContentLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.util.LinkedList

/**
 * The fragment is its own refresh listener and load-more listener. It reads filterSchoolbook, stat
 * and subjectId from parent, so parent, filter and clazz must be set by newInstance before
 * onLoadData runs.
 */
@ContentLayout(R.layout.fragment_statistic_clazz)
class TeacherErrorbagListFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val sortLayout: LinearLayout by bindView(R.id.sort_layout)
    val sortTextView: TextView by bindView(R.id.sort_text)
    val filterLayout: LinearLayout by bindView(R.id.filter_layout)
    val moduleLayout: RelativeLayout by bindView(R.id.module_layout)
    val moduleText: TextView by bindView(R.id.module_text)
    val unitLayout: RelativeLayout by bindView(R.id.unit_layout)
    val unitText: TextView by bindView(R.id.unit_text)
    val dividerView: View by bindView(R.id.divider_view)
    val filterIcon: ImageView by bindView(R.id.filter_icon)
    /**
     * All five selections go into every fetchPage request, whichever mode is active.
     * bindFilterSelection clears all of them when the parent's schoolbook changes.
     */
    var selectedModule: Textbook? = null
    var selectedUnit: Unit2? = null
    var selectedTextbook: CoursewareCategory? = null
    var selectedCourseware: Courseware? = null
    var selectedKnowledge: KnowledgePoint? = null
    /**
     * Mode string. "unit" and "textbook" are checked explicitly, and any other value is treated as
     * knowledge-point mode. Only newInstance assigns it.
     */
    lateinit var filter: String
    var schoolbook: Schoolbook? = null
    var category: QuestionCategory? = null
    lateinit var clazz: UserProfile
    /**
     * Holds the page request in flight. Both onRefresh and loadNextPage cancel it first, so an
     * older response cannot land after a newer one. Picker data requests are not tracked here.
     */
    private var loadDisposable: Disposable? = null
    lateinit var parent: TeacherErrorbagActivity
    lateinit var recycleAdapter: StatisticAdapter

    private fun cancelPendingLoad() {
        loadDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
    }

    /**
     * Null selections fall back to placeholder labels. Knowledge mode hides the unit row, and
     * nothing in this class shows it again.
     */
    private fun bindFilterLabels() {
        if (filter == "unit") {
            moduleText.text = selectedModule?.name ?: "模块"
            unitText.text = selectedUnit?.name ?: "单元"
        } else if (filter == "textbook") {
            moduleText.text = selectedTextbook?.name ?: "教科书"
            unitText.text = selectedCourseware?.name ?: "课件"
        } else {
            moduleText.text = selectedKnowledge?.name ?: "知识点"
            unitLayout.visibility = View.GONE
        }
    }

    /**
     * Builds one request from the current filter fields, so any change to them takes effect on the
     * next call. A null rowId is passed through as-is for the first page, and loadNextPage passes
     * the last page's rowId. The limit is the same page size that showPage compares against.
     */
    fun fetchPage(rowId: String? = null): Observable<Rows<QuestionStatistic>> {
        return userBaseActivity.request(QuestionStatRecordRequest2().also {
            it.setStatPath()
            it.setClazz(clazz)
            it.filterBySchoolbook(schoolbook)
            it.filterByTagList(selectedModule, selectedUnit)
            it.setLimit(HomeworkListFragment.getPageSize())
            it.filterByCourseware(selectedTextbook, selectedCourseware)
            it.filterBySinceDays(timeFilter)
            it.filterByWrongPercent(wrongPercentFilter)
            it.filterByCategory(category)
            it.setSort(sortBy)
            it.filterByKnowledge(selectedKnowledge)
            it.filterByBeforeRowId(rowId)
            it.setSemesterId(parent.stat.semesterId)
        })
    }

    /**
     * A reset replaces the adapter data, and otherwise non-empty rows are appended. With a page
     * size of 20, a 20-row page calls loadMoreComplete so scrolling can ask again, while a 7-row
     * page calls loadMoreEnd. After a refresh, reset is true, which hides the end footer.
     */
    private fun showPage(reset: Boolean, rows: Rows<QuestionStatistic>) {
        if (reset) {
            recycleAdapter.setNewData(rows.data)
        } else {
            if (rows.data.isNotEmpty()) {
                recycleAdapter.addData(rows.data)
            }
        }

        // A page shorter than the page size means there is nothing more to load
        if (rows.data.size < HomeworkListFragment.getPageSize()) {
            recycleAdapter.loadMoreEnd(reset)
        } else {
            recycleAdapter.loadMoreComplete()
        }
    }

    /**
     * If no page is stored yet, rowId is null and this fetches the first page again. An empty
     * response ends loading without storing a page. An error calls loadMoreFail, which lets the
     * adapter offer another attempt.
     */
    private fun loadNextPage() {
        cancelPendingLoad()
        val rowId = pages.lastOrNull()?.rowId
        loadDisposable = fetchPage(rowId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rows ->
                    if (rows.data.isEmpty()) {
                        recycleAdapter.loadMoreEnd()
                    } else {
                        pages.add(rows)
                        items.addAll(rows.data)
                        showPage(false, rows)
                    }
                }, { error ->
                    recycleAdapter.loadMoreFail()
                    userBaseActivity.showError(error)
                })
    }

    /**
     * pages keeps every fetched page so the next cursor can come from the last one. items holds
     * their rows flattened. onRefresh clears both.
     */
    val items: LinkedList<QuestionStatistic> = LinkedList()
    val pages = LinkedList<Rows<QuestionStatistic>>()

    /**
     * Wires the list, adapter and click handlers. It ends with bindFilterSelection, which fetches
     * the picker data and starts the first reload.
     */
    override fun onLoadData() {
        super.onLoadData()
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        recycleAdapter = StatisticAdapter(items, userBaseActivity)
        recycleAdapter.setLoadMoreView(LoadMoreView())
        recycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = recycleAdapter
        recyclerView.addItemDecoration(SpacingItemDecoration(ScreenUtils.DimensionHelper.dpToPx(userBaseActivity, -25f)))
        filterLayout.setOnClickListener {
            // Sends the current filter values so the filter screen can show them. Request code 0
            // is shared with the knowledge screen, so onActivityResult tells them apart by result
            // code.
            startActivityForResult(userBaseActivity.intentFor<FilterMainActivity>(
                    "schoolbook" to schoolbook,
                    "category" to category,
                    "time" to timeFilter,
                    "wrongPercent" to wrongPercentFilter
            ), 0)
        }
        // The dialog index maps straight into sortOptions, so the labels and keys must stay in the
        // same order.
        sortLayout.setOnClickListener {
            AlertDialog.Builder(userBaseActivity)
                    .setTitle("请选择排序(降序)")
                    .setItems(sortOptions.map { it.second }.toTypedArray()) { dialog, which ->
                        sortBy = sortOptions[which].first
                        sortTextView.text = sortOptions[which].second
                        reloadList()
                    }.show()
        }
        // Starts with the plain icon. onActivityResult switches to the full icon once the filter
        // screen changes a value, and nothing here switches it back.
        filterIcon.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_filter))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh only at the top; the divider shows once the list is scrolled
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScrollVertically
                dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
            }
        })
        swipeRefreshLayout.setOnRefreshListener(this)
        bindFilterLabels()
        bindFilterSelection()
    }

    /**
     * An empty list returns early, which leaves unitLayout with whatever listener it had before.
     * Each call replaces the unit row's click listener with a new picker. The preselected row
     * falls back to 0 when the current courseware is not in the list. Picking always reloads, even
     * if the same courseware is picked again.
     */
    fun showCoursewarePicker(coursewares: List<Courseware>) {
        if (coursewares.isEmpty()) {
            return
        }
        val selectedIndex = coursewares.indexOfFirst { selectedCourseware != null && it.id == selectedCourseware!!.id }
        val builder = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { options1, option2, options3, v ->
            selectedCourseware = coursewares.get(options1)
            bindFilterLabels()
            reloadList()
        })
        builder.setOutSideCancelable(true)
        builder.setCancelText("取消")
        builder.setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
        builder.setSubmitText("确定")
        builder.setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
        builder.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val picker = builder.build<Any>()
        picker.setPicker(coursewares.map { it.name }, null, null)
        unitLayout.setOnClickListener {
            picker.show()
        }
    }

    /**
     * The adapter calls this when the list is scrolled to its end while load-more is enabled.
     */
    override fun onLoadMoreRequested() {
        loadNextPage()
    }

    /**
     * Setting isRefreshing from code does not notify the refresh listener, so onRefresh is called
     * directly. Posting to the layout lets the spinner appear even before the view is laid out.
     */
    fun reloadList() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Load-more is switched off while the first page loads, so an append cannot run against a list
     * that is about to be cleared. On failure the old rows stay, and the spinner and load-more are
     * restored.
     */
    override fun onRefresh() {
        cancelPendingLoad()
        recycleAdapter.setEnableLoadMore(false)
        loadDisposable = fetchPage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rows ->
                    pages.clear()
                    items.clear()
                    pages.add(rows)
                    items.addAll(rows.data)
                    recycleAdapter.setEnableLoadMore(true)
                    userBaseActivity.runOnUiThread {
                        swipeRefreshLayout.isRefreshing = false
                        recycleAdapter.setEnableLoadMore(true)
                        recycleAdapter.notifyDataSetChanged()
                    }
                    showPage(true, rows)
                    // The empty view is set only when the refreshed list has no rows.
                    if (items.isEmpty()) {
                        recycleAdapter.emptyView = userBaseActivity.layoutInflater.inflate(R.layout.errorbag_teacher_empty_view, recyclerView.parent as ViewGroup, false)
                    }
                }, { error ->
                    swipeRefreshLayout.isRefreshing = false
                    recycleAdapter.setEnableLoadMore(true)
                    userBaseActivity.showError(error)
                })
    }

    /**
     * Empty strings are the defaults sent to the request. onActivityResult also falls back to ""
     * when an extra is missing.
     */
    var timeFilter: String = ""
    var wrongPercentFilter: String = ""
    /**
     * Defaults to the key of the first sort option.
     */
    var sortBy = "created_at"
    val sortOptions = listOf(Pair("created_at", "按时间排序"), Pair("clazz_wrong_percent", "按班级错率排序"))

    /**
     * Both launched screens use request code 0, so the result code decides the branch: RESULT_OK
     * for the filter screen, and KnowledgeSelectActivity.resultCode for knowledge selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            val time = intent?.getStringExtra("time") ?: ""
            val wrongPercent = intent?.getStringExtra("wrongPercent") ?: ""
            val newCategory = intent?.getSerializableExtra("category") as? QuestionCategory
            // Reloads only if at least one value changed. For example, the same category and time
            // with a new wrongPercent still reloads, but returning identical values does nothing.
            if (newCategory != category || time != timeFilter || wrongPercent != wrongPercentFilter) {
                category = newCategory
                timeFilter = time
                wrongPercentFilter = wrongPercent
                filterIcon.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_filter_full))
                reloadList()
            }
        }
        if (resultCode == KnowledgeSelectActivity.resultCode) {
            val knowledge = intent?.getSerializableExtra("knowledge")
            // A missing knowledge extra leaves the current selection and the list unchanged.
            if (knowledge != null) {
                selectedKnowledge = knowledge as KnowledgePoint
                bindFilterLabels()
                reloadList()
            }
        }
    }

    /**
     * Syncs with the parent's schoolbook, clearing every dependent selection when it differs. It
     * then loads picker data for the active mode, or in knowledge mode makes the module row open
     * the knowledge selector. It always ends with a reload. The unit and textbook fetches
     * dereference schoolbook with !!, so those modes need a schoolbook set on the parent.
     */
    fun bindFilterSelection() {
        if (schoolbook != parent.filterSchoolbook) {
            schoolbook = parent.filterSchoolbook
            selectedUnit = null
            selectedTextbook = null
            selectedCourseware = null
            selectedModule = null
            selectedKnowledge = null
            bindFilterLabels()
        }

        if (filter == "unit") {
            fetchUnitStats()
        } else if (filter == "textbook") {
            fetchTextbookStats()
        } else {
            moduleLayout.setOnClickListener {
                startActivityForResult(userBaseActivity.intentFor<KnowledgeSelectActivity>(
                        "schoolbook" to schoolbook,
                        "knowledge" to selectedKnowledge,
                        "clazz" to clazz,
                        "statBySemester" to parent.stat
                ), 0)
            }
        }
        reloadList()
    }

    /**
     * Assigned only inside fetchUnitStats, before showModulePicker reads it.
     */
    lateinit var unitModules: List<Textbook>
    var textbooks = emptyList<CoursewareCategory>()
    /**
     * Holds every courseware returned for the chosen textbook, before showTextbookPicker narrows
     * it by textbookId.
     */
    var coursewares = emptyList<Courseware>()

    /**
     * Fetches per-textbook statistics, keeps only their textbooks, and builds the textbook picker
     * from them. This request is not stored in loadDisposable, so cancelPendingLoad does not
     * cancel it.
     */
    fun fetchTextbookStats() {
        userBaseActivity.request(TeacherTextbookStatRecords().also {
            it.usePathTextbookStats()
            it.setClazz(clazz)
            it.setSchoolbookId(schoolbook!!.id)
            it.setSemesterId(parent.stat.semesterId)
            it.setSubjectId(parent.subjectId)
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ statByTextbooks ->
                    textbooks = statByTextbooks.map { it.textbook }
                    showTextbookPicker()
                }, {
                    userBaseActivity.showError(it)
                })
    }

    /**
     * Picking a different textbook clears the courseware, reloads the list, and then fetches
     * courseware statistics to build the courseware picker. Errors from that request are ignored.
     * Picking the current textbook again does nothing. Until a textbook is picked, this class sets
     * no listener on the unit row in this mode.
     */
    fun showTextbookPicker() {
        val selectedIndex = textbooks.indexOfFirst { selectedTextbook != null && it.id == selectedTextbook!!.id }
        val builder = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { options1, option2, options3, v ->
            val newTextbook = textbooks.get(options1)
            if (selectedTextbook != newTextbook) {
                selectedTextbook = newTextbook
                selectedCourseware = null
                bindFilterLabels()
                reloadList()
                userBaseActivity.request(QuestionStatRecordRequest().also {
                    it.setPath()
                    it.setClazz(clazz)
                    it.setSchoolbookId(schoolbook!!.id)
                    it.setSemesterId(parent.stat.semesterId)
                    it.setSubjectId(parent.subjectId)
                    it.setTextbookId(selectedTextbook!!.id)
                }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ statByCoursewares ->
                            coursewares = statByCoursewares.map { it.testPaper }
                            // The local list shadows the field. The field keeps every courseware
                            // returned, while the picker gets only those whose textbookId matches
                            // the chosen textbook.
                            val coursewares = coursewares.filter { it.textbookId == selectedTextbook!!.id }
                            showCoursewarePicker(coursewares)
                        }, {})
            }
        })
        builder.setOutSideCancelable(true)
        builder.setCancelText("取消")
        builder.setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
        builder.setSubmitText("确定")
        builder.setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
        builder.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val picker = builder.build<Any>()
        picker.setPicker(textbooks.map { it.name }, null, null)
        moduleLayout.setOnClickListener {
            picker.show()
        }
    }

    /**
     * Zip waits for both the module list and the tag counts, then prunes modules and their units
     * in place. The subscriber ignores the zipped value and only shows the module picker.
     */
    fun fetchUnitStats() {
        Observable.zip(fetchUnitModules(), fetchTagStats(), { unitModules, statByUnits ->
            val statTags = statByUnits.map { it.tagName }
            // Keeps a module if any of its unit tags equals a stat tag or prefixes it with a dot.
            // Stat tag "u1.1" keeps a module tagged "u1", but "u10" does not, because it does not
            // start with "u1.".
            this.unitModules = unitModules.filter { course ->
                // A module tag covers its units' tags ("u1" covers "u1.1").
                course.unitTagList.any { tag -> statTags.any { it == tag || it.startsWith("$tag.") } }
            }
            // Units use exact tag matching only, unlike the prefix rule for modules. A unit tagged
            // "u1.1" is dropped when the only stat tag is "u1.1.2".
            for (unitModule in this.unitModules) {
                unitModule.units = unitModule.units.filter { unit ->
                    unit.tagList.any(statTags::contains)
                }.toMutableList()
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            showModulePicker()
        }, {
            userBaseActivity.showError(it)
        })
    }

    /**
     * Returns the class's per-tag counts for this schoolbook, semester and subject. Their tagName
     * values drive the pruning in fetchUnitStats.
     */
    fun fetchTagStats(): Observable<ArrayList<TagCount>> {
        return userBaseActivity.request(TeacherUnitStatRecords().also {
            it.usePathUnitStats()
            it.setClazz(clazz)
            it.setSchoolbookId(schoolbook!!.id)
            it.setSemesterId(parent.stat.semesterId)
            it.setSubjectId(parent.subjectId)
        })
    }

    /**
     * Returns the schoolbook's modules with their units, before any pruning.
     */
    private fun fetchUnitModules(): Observable<ArrayList<Textbook>> {
        return userBaseActivity.request(TeacherSchoolbookUnitModulesRequest().also {
            it.setEndpoint()
            it.putSchoolbook(schoolbook!!.id)
        })
    }

    /**
     * Picking a different module clears the unit, reloads, and builds the unit picker from that
     * module's pruned units. Picking the same module changes nothing. The picker replaces the
     * module row's click listener.
     */
    fun showModulePicker() {
        val selectedIndex = unitModules.indexOfFirst { selectedModule != null && it.id == selectedModule!!.id }
        val builder = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { options1, option2, options3, v ->
            val newModule = unitModules.get(options1)
            if (selectedModule != newModule) {
                selectedModule = newModule
                selectedUnit = null
                bindFilterLabels()
                reloadList()
                showUnitPicker(newModule.units)
            }
        })
        builder.setOutSideCancelable(true)
        builder.setCancelText("取消")
        builder.setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
        builder.setSubmitText("确定")
        builder.setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
        builder.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val picker = builder.build<Any>()
        picker.setPicker(unitModules.map { it.name }, null, null)
        moduleLayout.setOnClickListener {
            picker.show()
        }
    }

    /**
     * Unlike showCoursewarePicker, this has no guard for an empty list. Every pick reloads the
     * list, even when the same unit is picked again.
     */
    fun showUnitPicker(units: List<Unit2>) {
        val selectedIndex = units.indexOfFirst { selectedUnit != null && it.id == selectedUnit!!.id }
        val builder = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { options1, option2, options3, v ->
            selectedUnit = units.get(options1)
            bindFilterLabels()
            reloadList()
        })
        builder.setOutSideCancelable(true)
        builder.setCancelText("取消")
        builder.setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
        builder.setSubmitText("确定")
        builder.setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
        builder.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val picker = builder.build<Any>()
        picker.setPicker(units.map { it.name }, null, null)
        unitLayout.setOnClickListener {
            picker.show()
        }
    }

    companion object Factory {
        /**
         * Sets the three lateinit fields directly on the new instance; onLoadData and the requests
         * rely on them being set.
         */
        fun newInstance(teacherErrorbagActivity: TeacherErrorbagActivity, filter: String, clazz: UserProfile): TeacherErrorbagListFragment {
            val fragment = TeacherErrorbagListFragment()
            fragment.parent = teacherErrorbagActivity
            fragment.filter = filter
            fragment.clazz = clazz
            return fragment
        }
    }
}
