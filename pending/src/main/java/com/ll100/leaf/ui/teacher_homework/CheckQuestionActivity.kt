/*
 * Lets a teacher grade one question's pending inputs across several answer sheets, with one
 * student per pager page. onInit reads the question, sheets, students and homework from the intent
 * and builds the pager, and each page change rebinds the shared inputs list, which is handed
 * pendingInputs. Finishing sends every collected correction in one CheckRequest. If any fail, the
 * successful ones leave pendingInputs, their ids are remembered, the sheets shrink to those still
 * failing, and grading restarts at page 0. Closing returns either the checked ids or, on back,
 * each sheet's pending input ids to CheckTestPaperActivity.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView

import lib.common.layout.ContentLayout
import kotterknife.bindView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CheckRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.BatchResult
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.model.UserInputStatus
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.ArrayList
import java.util.HashMap

@ContentLayout(R.layout.activity_homework_check)
class CheckQuestionActivity : BaseActivity() {
    /**
     * Optional; it is passed unchanged to every page fragment.
     */
    var suite: ContentBlock? = null
    val viewPager by bindView<ScrollControlViewPager>(R.id.homework_check_viewpager)
    val totalNumTextView by bindView<TextView>(R.id.homework_check_student_num)
    val currentNumTextView by bindView<TextView>(R.id.homework_check_student_current)
    val nextButton by bindView<Button>(R.id.homework_check_next_button)
    val prevButton by bindView<Button>(R.id.homework_check_prev_button)
    val recyclerView by bindView<RecyclerView>(R.id.check_list_view)
    lateinit var questionEntry: PaperItem
    lateinit var homework: CoursewareDetail
    lateinit var question: Question
    /**
     * Both the pager's page count and showQuestion index into this list, and showRetryDialog
     * replaces it with a filtered copy.
     */
    var answerSheets: List<AnswerSheet> = ArrayList()
    /**
     * Every answer sheet needs a student here whose id matches its studentId, or getItem throws.
     */
    var workathoners: List<ClassStudent> = ArrayList()
    // Corrections collected by the inputs list, keyed by user input id
    private var pendingInputs = HashMap<Long, UserInput>()
    // Question input ids that succeeded in earlier retry rounds
    private val checkedInputIds = ArrayList<Long>()

    override fun onInit(savedInstanceState: Bundle?) {
        super.onInit(savedInstanceState)
        // The extra keys must match the launching screen, and a missing non-null extra makes its
        // cast throw.
        questionEntry = intent.getSerializableExtra("questionEntry") as PaperItem
        answerSheets = intent.getSerializableExtra("answerSheets") as List<AnswerSheet>
        workathoners = intent.getSerializableExtra("workathoners") as List<ClassStudent>
        suite = intent.getSerializableExtra("suite") as ContentBlock?
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        // The paper item must carry a question; every page filters inputs by this question's id.
        question = questionEntry.question!!
        setHeaderTitle(question.typeText)
        setupViewPager()
    }

    private fun setupViewPager() {
        viewPager.setAdapter(QuestionPagerAdapter(getSupportFragmentManager()))
        val adapter = viewPager.getAdapter()
        adapter?.notifyDataSetChanged()

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showQuestion(position)
            }
        })

        // The page listener does not fire for the page shown first, so the first sheet is bound by
        // hand; an empty sheet list throws here.
        showQuestion(0)
    }

    private fun showQuestion(index: Int) {
        val answerSheet = answerSheets[index]
        currentNumTextView.text = "${(index + 1)}"
        totalNumTextView.text = "${answerSheets.size}"
        // Only pending inputs are listed, grouped so that this question's group can be picked out.
        val map = answerSheet.userInputs
                .filter { it.status == UserInputStatus.pending }
                .groupBy { it.questionId }

        // The shown sheet must have at least one pending input for this question, or the lookup
        // throws. The same pendingInputs map is shared by every page, so corrections survive
        // paging.
        val adapter = InputsAdapter(map[question.id]!!, questionEntry, pendingInputs)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.addItemDecoration(DividerItemDecoration(this, 1))
        if (index == 0) {
            prevButton.visibility = View.GONE
        } else {
            prevButton.visibility = View.VISIBLE
        }
        // The listeners are replaced on every page change, so they always act on the current pager
        // state.
        prevButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1)
            }
        })

        // With 3 sheets the count is 3: indexes 0 and 1 get a next button, and index 2 (not less
        // than 2) gets the finish button.
        if (index < viewPager.getAdapter()!!.getCount() - 1) {
            nextButton.text = "下一个"
            nextButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1)
                }
            })
        } else {
            nextButton.text = "完成批改"
            nextButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    submitCorrections()
                }
            })
        }
    }

    private fun submitCorrections() {
        // This holds corrections from all pages, not only the current one.
        val corrections = pendingInputs.values

        showProgress("正在提交批改")
        val request = CheckRequest()
        request.setup()
            .setRefer(homework)
            .setRefer(question)
            .setCorrections(corrections)

        sendRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { b ->
                    hideProgress()
                    // Any failure leads to the retry dialog; a count of zero ends grading.
                    if (b.errorsCount > 0) {
                        showRetryDialog(b)
                    } else {
                        showFinishDialog(b)
                    }
                },
                { handleError(it) }
            )
    }

    private fun showFinishDialog(b: BatchResult) {
        val dialog = AlertDialog.Builder(this)
        dialog.setCancelable(false)
        dialog.setTitle("完成批改")
        dialog.setMessage("您批改成功 ${b.successCount}，失败 ${b.errorsCount}")
        dialog.setPositiveButton("确定", { di, _ ->
            val intent = Intent()
            // Every result item needs non-null data. Ids from earlier retry rounds are included.
            val checkedQuestionInputIds = b.result.map { it.data!!.questionInputId }
            // The ids stored in earlier retry rounds are joined with this round's ids, so the
            // caller gets every checked input.
            intent.putIntegerArrayListExtra("checkedQuestionInputIds", ArrayList(checkedInputIds + checkedQuestionInputIds) as ArrayList<Int>)
            setResult(CheckTestPaperActivity.checkedResultCode, intent)
            finish()
        })
        showDialog(dialog)
    }

    private fun showRetryDialog(b: BatchResult) {
        // Failed results are keyed by their item id, which is matched below against user input
        // ids.
        val errors = HashMap<Long, HashMap<String, List<String>>>()
        for (item in b.result) {
            // A status outside 200..299, such as 422, counts as a failure, and a status such as
            // 201 counts as a success.
            if (item.status !in 200..299) {
                errors[item.id] = item.errors!!
            } else {
                // A successful correction is dropped so that the next submit resends only the
                // failed ones, and its question input id is kept for the final result.
                pendingInputs.remove(item.id)
                checkedInputIds.add(item.data!!.questionInputId)
            }
        }
        // Keep only the answer sheets that still have failed inputs
        answerSheets = answerSheets.filter { answerSheet ->
            answerSheet.userInputs.any { errors.containsKey(it.id) }
        }

        val dialog = AlertDialog.Builder(this)
        dialog.setCancelable(false)
        dialog.setTitle("请重新批改")
        dialog.setMessage("您批改成功 ${b.successCount}，失败 ${b.errorsCount}")
        dialog.setPositiveButton("确定", { _, _ ->
            val adapter = viewPager.getAdapter()
            // getItemPosition returns POSITION_NONE, so this rebuilds every page for the filtered
            // sheet list.
            adapter?.notifyDataSetChanged()
            viewPager.setCurrentItem(0)
            // If the pager is already on page 0, setCurrentItem fires no page change, so the list
            // and buttons are rebound here.
            showQuestion(0)
        })
        showDialog(dialog)
    }

    inner class QuestionPagerAdapter : androidx.fragment.app.FragmentPagerAdapter {
        constructor(fm: FragmentManager) : super(fm)

        override fun getItem(position: Int): Fragment {
            val answerSheet = answerSheets[position]
            // Each sheet's student must be present and have a non-null student, otherwise this
            // throws.
            val workathoner = workathoners.find { it.student!!.id == answerSheet.studentId }
            return QuestionReviseFragment.newInstance(questionEntry, answerSheet, workathoner!!, suite)
        }

        override fun getCount(): Int {
            return answerSheets.size
        }

        /**
         * Every existing page counts as changed, so notifyDataSetChanged recreates them all.
         */
        override fun getItemPosition(obj: Any): Int {
            return androidx.viewpager.widget.PagerAdapter.POSITION_NONE
        }

        /**
         * Fragments are tagged by the sheet id, so after filtering a position does not reuse a
         * fragment made for a different sheet.
         */
        override fun getItemId(position: Int): Long {
            return answerSheets[position].id
        }
    }

    override fun onBackPressed() {
        // Maps each remaining sheet id to the question input ids whose status is still pending, as
        // loaded.
        val unFinish = HashMap<Long, List<Int>>()
        for (item in answerSheets) {
            val pendingMap = item.userInputs.filter { it.status == UserInputStatus.pending }
            unFinish.put(item.id, pendingMap.map { it.questionInputId })
        }
        val intent = Intent()
        intent.putExtra("uncheckedQuestionMapping", unFinish)
        intent.putExtra("questionId", question.id)
        // The caller uses this result code and the question id to tell this exit from a finished
        // grading.
        setResult(CheckTestPaperActivity.uncheckedResultCode, intent)
        super.onBackPressed()
    }

}
