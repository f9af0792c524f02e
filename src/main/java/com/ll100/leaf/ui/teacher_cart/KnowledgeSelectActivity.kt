/*
 * Lets the user tick knowledge points of one schoolbook in a tree and returns the ticked points to
 * the caller. The schoolbook and the caller's earlier selection come from the intent. Each refresh
 * requests the schoolbook's flat knowledge list. organizeKnowledges then links children to parents
 * and keeps the roots, buildEntity wraps each root recursively into KnowledgeItems, and
 * showEntities installs a new tree adapter. The "确定" action rebuilds the selection from the
 * adapter data and returns it.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.SchoolbookKnowledgeRequest
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList

@ContentLayout(R.layout.activity_knowledge_select)
class KnowledgeSelectActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val recyclerView by bindView<RecyclerView>(R.id.recyclerview)
    /**
     * After organizeKnowledges it holds only root points; deeper points are reached through each
     * point's knowledges list.
     */
    val knowledges: MutableList<KnowledgePoint> = ArrayList()
    /**
     * Top-level items only, cleared and refilled on every load; the adapter is built from this
     * same list.
     */
    var entities = LinkedList<SelectableItem>()
    var adapter: CoursewareTreeAdapter? = null

    lateinit var schoolbook: Schoolbook

    /**
     * Starts as the caller's selection, used to pre-tick items, and is overwritten with the
     * confirmed selection on "确定".
     */
    var selectedKnowledges: MutableList<KnowledgePoint> = ArrayList()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("知识点")
        setStatusBarColor(Color.WHITE)

        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        // The cast is unchecked, and a missing extra makes it throw, so callers must pass a list
        // under "knowledges".
        selectedKnowledges = intent.getSerializableExtra("knowledges") as MutableList<KnowledgePoint>

        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuAction("确定") {
            // Before the first load finishes the adapter is null, so the list is cleared and an
            // empty selection is returned.
            updateSelectedKnowledges(adapter?.data)
            val intent = Intent()
            intent.putExtra("knowledges", selectedKnowledges as Serializable)
            // The result code is requestCode rather than RESULT_OK, so the caller has to compare
            // resultCode against this value.
            setResult(KnowledgeSelectActivity.requestCode, intent)
            finish()
        }
    }

    fun updateSelectedKnowledges(items: List<SelectableItem>?) {
        selectedKnowledges.clear()
        items?.forEach {
            if (it.isSelected) {
                // Every selected item is cast to KnowledgeItem; another SelectableItem type in
                // the adapter would throw here.
                selectedKnowledges.add((it as KnowledgeItem).knowledge)
            }
        }
    }

    override fun onRefresh() {
        loadKnowledges()
    }

    fun loadKnowledges() {
        val schoolbookKnowledgeRequest = SchoolbookKnowledgeRequest()
        with(schoolbookKnowledgeRequest) {
            setPath()
            setSchoolbookId(schoolbook.id)
        }
        request(schoolbookKnowledgeRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .map { organizeKnowledges(it) }
                .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
                .map {
                    // Clearing first keeps repeated refreshes from appending duplicate roots.
                    entities.clear()
                    for (knowledge in knowledges) {
                        // Roots start at level 1 and each child adds one; a chain A, B, C yields
                        // levels 1, 2, 3.
                        val knowledgeEntity = buildEntity(knowledge, 1)
                        entities.add(knowledgeEntity)
                    }
                }
                .subscribe({ showEntities() }, { this.showError(it) })
    }

    private fun buildEntity(knowledge: KnowledgePoint, level: Int): KnowledgeItem {
        // Preselection uses contains, so it relies on KnowledgePoint equality with the objects passed
        // in by the caller.
        val knowledgeEntity = KnowledgeItem(knowledge, selectedKnowledges.contains(knowledge), level)
        addSubEntities(knowledge, level, knowledgeEntity)
        return knowledgeEntity
    }

    private fun addSubEntities(knowledge: KnowledgePoint, level: Int, knowledgeEntity: KnowledgeItem) {
        for (subKnowledge in knowledge.knowledges) {
            val subEntity = KnowledgeItem(subKnowledge, selectedKnowledges.contains(subKnowledge), level + 1)
            knowledgeEntity.addSubItem(subEntity)
            // Recurses depth-first, so each KnowledgeItem holds its whole subtree before it is
            // returned.
            addSubEntities(subKnowledge, level + 1, subEntity)
        }
    }


    fun showEntities() {
        // A fresh adapter is created per load, so tick state not yet written to selectedKnowledges
        // is lost on refresh.
        adapter = CoursewareTreeAdapter(entities)
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    // links children to their parents and keeps the top-level knowledges
    fun organizeKnowledges(knowledges: ArrayList<KnowledgePoint>) {
        // The parameter shadows the field: this.knowledges is the roots field, and plain
        // knowledges is the response. Each item is matched against every item, so the work grows
        // with the square of the list size. For ids 1, 2, 3 with parentIds 0, 1, 2, the roots are
        // [1], 1 gets child 2, and 2 gets child 3. An item whose nonzero parentId matches no id
        // ends up in neither the roots nor any child list.
        this.knowledges.clear()
        for (item in knowledges) {
            knowledges.filter {
                it.parentId == item.id
            }.forEach {
                item.knowledges.add(it)
            }

            if (item.parentId == 0L) {
                this.knowledges.add(item)
            }
        }
    }

    companion object {
        /**
         * Also used as the result code when returning the selection.
         */
        val requestCode = 105
    }
}
