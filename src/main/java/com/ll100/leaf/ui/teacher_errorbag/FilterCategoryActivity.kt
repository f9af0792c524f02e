/*
 * Lets the user pick a question category for a schoolbook and returns the pick to the caller. On
 * create it reads the schoolbook and current category from the intent, wires the adapter and
 * starts a first load. Each load, whether at start or from a swipe, fetches the categories,
 * rebuilds the shared flat list in place and refreshes the adapter. Tapping an item finishes the
 * activity with the picked category, or with none for the all option.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.SchoolbookQuestionCategoriesRequest
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.LinkedList
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_filter_category)
class FilterCategoryActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    // Views bound lazily by id
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    val recyclerView: RecyclerView by bindView(R.id.recycler)


    lateinit var adapter: FilterCategoryAdapter
    lateinit var schoolbook: Schoolbook
    private var category: QuestionCategory? = null

    /**
     * The adapter holds this same list by reference, so it is cleared and refilled rather than
     * replaced.
     */
    val categoryItems = LinkedList<ErrorCategoryItem>()

    override fun onRefresh() {
        loadCategories()
    }

    fun loadCategories() {
        val request = SchoolbookQuestionCategoriesRequest()
        request.usePath()
        request.setSchoolbook(schoolbook)
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Runs after either success or error, so the spinner stops in both cases.
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe({
                // mutableMapOf keeps insertion order, so groups appear in the order of their first
                // category. For example, A(x), B(y), C(x) gives the rows: all header, null item,
                // header x, A, C, header y, B.
                val categoryMap = mutableMapOf<String, ArrayList<QuestionCategory>>()
                it.forEach {
                    categoryMap[it.group] = categoryMap[it.group] ?: ArrayList<QuestionCategory>().also { it }
                    categoryMap[it.group]!!.add(it)
                }

                categoryItems.clear()
                categoryItems.add(ErrorCategoryItem(true, "全部题型"))
                QuestionCategory().also { it.name = "全部题型" }
                categoryItems.add(ErrorCategoryItem(null))
                for (entry in categoryMap) {
                    categoryItems.add(ErrorCategoryItem(true, entry.key))
                    entry.value.forEach {
                        categoryItems.add(ErrorCategoryItem(it))
                    }
                }
                adapter.notifyDataSetChanged()
            }, {
                this.showError(it)
            })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The hard cast throws if schoolbook is missing; category may be absent and becomes null.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        category = intent.getSerializableExtra("category") as? QuestionCategory

        setToolbarTitle("题型")

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FilterCategoryAdapter(categoryItems, category) { category ->
            val intent = Intent()
            if (category != null) {
                intent.putExtra("category", category)
            }
            // RESULT_CANCELED is sent even after a pick, and FilterMainActivity reads the extra
            // without checking resultCode. A null pick leaves the extra out, which the caller
            // reads back as no category.
            this.setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)

        // Posted so the spinner shows after layout. Setting isRefreshing does not invoke
        // onRefresh, so the load is called directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            loadCategories()
        }
    }

}
