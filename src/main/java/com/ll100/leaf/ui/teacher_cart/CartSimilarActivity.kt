/*
 * Shows questions similar to a given question within one schoolbook, leaving out questions the
 * caller already has. onSafeCreate reads the question box, the schoolbook and the other boxes from
 * the intent extras, then posts the first refresh. Each refresh builds a
 * SimilarQuestionListRequest from those values. The response replaces the list adapter, and an
 * empty-view layout is attached when nothing comes back.
 */
package com.ll100.leaf.ui.teacher_cart

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.SimilarQuestionListRequest
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import java.util.ArrayList

@ContentLayout(R.layout.activity_similar_cart)
class CartSimilarActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val recyclerView by bindView<RecyclerView>(R.id.recyclerview)

    lateinit var questionBox: QuestionInterpretation
    lateinit var schoolbook: Schoolbook
    lateinit var question: Question

    /**
     * Holds the boxes whose question ids are excluded from the results; it stays empty unless the
     * intent supplies it.
     */
    private var otherQuestionBoxes: List<QuestionInterpretation> = ArrayList()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(Color.WHITE)
        setToolbarTitle("相似习题")

        // extras!! throws when the intent has no extras. Each non-null cast below throws if its
        // key is missing. The list cast is unchecked, so wrong element types only fail later
        // inside map.
        with(intent.extras!!) {
            questionBox = getSerializable("questionBox") as QuestionInterpretation
            schoolbook = getSerializable("schoolbook") as Schoolbook
            otherQuestionBoxes = getSerializable("otherQuestionBoxes") as List<QuestionInterpretation>
        }

        question = questionBox.question
        recyclerView.layoutManager = LinearLayoutManager(this@CartSimilarActivity)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // A new request is built on every refresh, so changes to the fields above are picked up by
        // the next pull-to-refresh.
        val request = SimilarQuestionListRequest();
        with(request) {
            setEndpoint()
            putQuestion(questionBox.question)
            putSchoolbookId(schoolbook.id)
            // Sends the question ids of the other boxes as the exclusion list; boxes with question
            // ids 5 and 9 give [5, 9], and no boxes give an empty list.
            putWithoutIds(otherQuestionBoxes.map { it.question.id })
        }

        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }.subscribe(
                        { similarQuestions ->
                            run {
                                // A new adapter replaces the previous one on each refresh. It
                                // receives the current question's id together with the results.
                                val adapter = CartSimilarAdapter(similarQuestions, this@CartSimilarActivity, this@CartSimilarActivity.question.id)
                                if (similarQuestions.isEmpty()) {
                                    val inflater = layoutInflater
                                    // The recycler's parent is passed only for layout params;
                                    // attachToRoot is false, so the empty view is not added to it
                                    // directly.
                                    val parent = recyclerView.parent as ViewGroup
                                    adapter.setEmptyView(inflater.inflate(R.layout.similar_empty_view, parent, false))
                                }
                                recyclerView.adapter = adapter
                                adapter.notifyDataSetChanged()
                            }
                        },
                        {
                            showError(it)
                        }
                )
    }

    companion object {
        /**
         * Exposed on the companion so callers can use it without an instance.
         */
        val requestCode = 121
    }
}
