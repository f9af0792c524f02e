/*
 * Lets a teacher pick one knowledge point of a schoolbook from a tree that keeps only points with
 * error statistics, and returns it to the caller. Start-up reads the schoolbook, class, semester
 * stats and optional current point from intent extras, then triggers a refresh. Each refresh
 * fetches the knowledge list and the per-knowledge statistics together, links children to parents,
 * picks roots and rebuilds the selectable item tree behind a new adapter. The confirm menu action
 * reads the selection back from the adapter and finishes with the chosen point.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SchoolbookKnowledgeRequest
import com.ll100.leaf.client.TeacherKnowledgeStatRecords
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.KnowledgeStatistic
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.teacher_cart.SelectableItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import java.io.Serializable
import java.util.LinkedList
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_knowledge_select)
class KnowledgeSelectActivity : AuthenticatedActivity(),
        SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val recyclerView by bindView<RecyclerView>(R.id.recyclerview)

    /**
     * Parentless points chosen by filterRootKnowledges; cleared and refilled on every refresh.
     */
    val rootKnowledges = mutableListOf<KnowledgePoint>()
    var statByKnowledges = arrayListOf<KnowledgeStatistic>()
    lateinit var schoolbook: Schoolbook
    lateinit var clazz: Clazz
    lateinit var statBySemester: QuestionStatBySemester

    /**
     * One item per root with its descendants nested as sub-items; the adapter is built over this
     * same list.
     */
    internal val entities = LinkedList<SelectableItem>()
    var adapter: FilterCoursewareAdapter? = null
    internal var knowledges = mutableListOf<KnowledgePoint>()
    /**
     * Starts as the point passed in and is replaced on confirm by a selected item, if any; items
     * with the same id are created already selected.
     */
    var selectedKnowledge: KnowledgePoint? = null


    /**
     * Roots are built with level 1 and their whole subtree is nested beneath them.
     */
    private fun createEntity(knowledge: KnowledgePoint, level: Int): KnowledgeFilterItem {
        val entity = KnowledgeFilterItem(knowledge, knowledge.id == selectedKnowledge?.id, level)

        //为了完善知识点树 在搜索一遍知识点
        addSubEntities(knowledge, level, entity)
        return entity
    }

    /**
     * Walks knowledge.knowledges depth first, giving each child level + 1, so a root's grandchild
     * ends up at level 3.
     */
    private fun addSubEntities(knowledge: KnowledgePoint, level: Int, knowledgeEntity: KnowledgeFilterItem) {
        knowledge.knowledges.forEach { subKnowledge ->
            val subEntity = KnowledgeFilterItem(subKnowledge, subKnowledge.id == selectedKnowledge?.id, level + 1)
            knowledgeEntity.addSubItem(subEntity)
            addSubEntities(subKnowledge, level + 1, subEntity)
        }
    }

    fun setupAdapter() {

        adapter = FilterCoursewareAdapter(entities)
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    /**
     * Gives every point the points whose parentId is its id and that have a statistic, then keeps
     * as roots the parentId 0 points that have a statistic or at least one such child. Example:
     * root A without stats and child B with stats yields root A holding B; if only B's child C had
     * stats, B would not be attached to A and A would be dropped.
     */
    fun filterRootKnowledges() {
        rootKnowledges.clear()
        val knowledgeIds = statByKnowledges.map { it.knowledgeId }

        for (k in knowledges) {
            knowledges.filter { it.parentId == k.id && knowledgeIds.contains(it.id) }
                    .forEach { k.knowledges.add(it) }
            if (k.parentId == 0L && (knowledgeIds.contains(k.id) || k.knowledges.isNotEmpty())) {
                rootKnowledges.add(k)
            }
        }
    }

    override fun onRefresh() {
        loadData()
    }

    fun loadData() {

        // zip waits for both requests and pairs their results; the combiner only stores them, so
        // an error from either request reaches showError.
        Observable
                .zip(fetchKnowledges(), fetchStatByKnowledges(), BiFunction<ArrayList<KnowledgePoint>, ArrayList<KnowledgeStatistic>, Unit> { k, r ->
                    knowledges = k
                    statByKnowledges = r
                }
                )
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    filterRootKnowledges()
                }
                .doAfterTerminate {
                    swipeRefreshLayout.isRefreshing = false
                }
                .map {
                    // Cleared first so a repeated refresh does not append a second copy of the
                    // tree.
                    entities.clear()
                    rootKnowledges.forEach { root ->
                        val entity = createEntity(root, 1)
                        entities.add(entity)
                    }
                }
                .subscribe(Consumer {
                    setupAdapter()
                }, Consumer { e ->
                    showError(e)
                })
    }

    private fun fetchKnowledges(): Observable<ArrayList<KnowledgePoint>> {
        val request = SchoolbookKnowledgeRequest()
        request.setPath()
        request.setSchoolbookId(schoolbook.id)
        return request(request)
    }

    fun fetchStatByKnowledges(): Observable<ArrayList<KnowledgeStatistic>> {
        // Statistics are scoped to the class, schoolbook, its subject and the semester passed in.
        return request(TeacherKnowledgeStatRecords().also {
            it.usePathKnowledgeStats()
            it.setClazz(clazz)
            it.setSchoolbookId(schoolbook.id)
            it.setSubjectId(schoolbook.subjectId)
            it.setSemesterId(statBySemester.semesterId)
        })
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("选择知识点")
        setStatusBarColor(Color.WHITE)
        // schoolbook, clazz and statBySemester must be present with the right types or these casts
        // throw; knowledge may be absent because of as?.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        selectedKnowledge = intent.getSerializableExtra("knowledge") as? KnowledgePoint
        clazz = intent.getSerializableExtra("clazz") as Clazz
        statBySemester = intent.getSerializableExtra("statBySemester") as QuestionStatBySemester
        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is shown and the first load starts once the view's queued work
        // runs.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        setMenuAction("确定") {
            updateSelection((adapter?.data))
            val intent = Intent()
            // With none passed in and none selected, no knowledge is returned.
            intent.putExtra("knowledge", selectedKnowledge as Serializable?)
            setResult(resultCode, intent)
            finish()
        }
    }

    /**
     * When several items are selected the last one in list order wins; with none selected or a
     * null list, selectedKnowledge keeps its value.
     */
    fun updateSelection(entities: List<SelectableItem>?) {
        entities?.forEach {
            if (it.isSelected) {
                selectedKnowledge = (it as KnowledgeFilterItem).knowledge
            }
        }
    }

    companion object {
        /**
         * Passed to setResult on confirm in place of a standard Activity result constant.
         */
        val resultCode: Int = 105
    }
}
