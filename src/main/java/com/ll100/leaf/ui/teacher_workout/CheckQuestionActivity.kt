/*
 * An activity that lets a teacher grade one question across several students' answer sheets, with
 * one pager page per sheet. onSafeCreate reads the question entry, sheets, students and test paper
 * context from intent extras, builds the repositories and then sets up the pager. Each page change
 * rebuilds the list of pending inputs for that sheet and rewires the prev and next buttons. The
 * shared answerInputsById map is handed to every list adapter, and its values are what gets
 * submitted. On partial failure the accepted inputs are dropped and recorded and the pager narrows
 * to sheets with failures; on full success the recorded ids are returned as the result, while back
 * press returns the pending ids per sheet instead.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkQuestionCheckRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.BatchResult
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager

import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus

import java.util.ArrayList
import java.util.HashMap

@ContentLayout(R.layout.activity_homework_check)
class CheckQuestionActivity: AuthenticatedActivity() {

  val viewPager: ScrollControlViewPager by bindView(R.id.homework_check_viewpager)
  val totalNumTextView: TextView by bindView(R.id.homework_check_student_num)
  val currentNumTextView: TextView by bindView(R.id.homework_check_student_current)
  val nextButton: Button by bindView(R.id.homework_check_next_button)
  val prevButton: Button by bindView(R.id.homework_check_prev_button)
  val recyclerView: RecyclerView by bindView(R.id.check_list_view)

  /**
   * One pager page per sheet. showRetryDialog reassigns it to narrow the pages after a partly
   * refused batch.
   */
  var answerSheets: List<AnswerSheet> = ArrayList()
    private set
  var workathoners: List<ClassStudent> = ArrayList()
    private set
  /**
   * Keyed by answer input id. Its values are sent by submitCheck, and accepted ids are removed
   * after a partial failure so a retry does not send them again.
   */
  private var answerInputsById: MutableMap<Long, AnswerInput> = HashMap()
  /**
   * Collects the question input ids of accepted inputs across partly refused batches. Entries can
   * be null when a result carries no data.
   */
  private val checkedInputIds = ArrayList<Long?>()
  var suite: ContentBlock? = null
    private set

  lateinit var questionEntry: PaperItem
  lateinit var homework: CoursewareDetail
  lateinit var question: Question
  lateinit var testPaperInfo: TestPaperContext
  lateinit var questionRepo: ItemIdQuery
  lateinit var suiteRepo: SuiteRepo
  lateinit var interpretation: Interpretation

  /**
   * Must run after answerSheets is set. onPageSelected does not fire for the initial page, so
   * showQuestion(0) is called directly, and an empty answerSheets makes that call throw.
   */
  private fun setupViewPager() {
    viewPager.adapter = QuestionPagerAdapter(supportFragmentManager)
    (viewPager.adapter as QuestionPagerAdapter?)?.notifyDataSetChanged()
    viewPager.addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
      override fun onPageSelected(i: Int) {
        showQuestion(i)
      }
    })
    showQuestion(0)
  }

  private fun showQuestion(position: Int) {
    // position indexes answerSheets directly, so it must lie in 0 until answerSheets.size.
    val answerSheet = answerSheets[position]

    currentNumTextView.text = "${position + 1}"
    totalNumTextView.text = "${answerSheets.size}"

    // Pending inputs of the current question, ordered by question input
    val answerInputsPending = answerSheet.answerInputs
      .filter { answerInput -> answerInput.state == AnswerState.pending }
    // Example: pending inputs for questions 7 and 9 with question.id 7 leave only the inputs of
    // question 7, and a sheet with none gives an empty list.
    val answerInputsByQuestion = answerInputsPending.groupBy { it.questionId }
    val currentPageAnswerInputs = answerInputsByQuestion[question.id] ?: listOf()
    val answerInputs = currentPageAnswerInputs.sortedBy { it.questionInputId }

    val adapter = HomeworkCheckAdapter(answerInputs, questionEntry, answerInputsById, questionRepo, suiteRepo)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addItemDecoration(SkipLastItemDecoration(this, 1))

    // The previous button is hidden only on the first page.
    if (position == 0) {
      prevButton.visibility = View.GONE
    } else {
      prevButton.visibility = View.VISIBLE
    }
    prevButton.setOnClickListener {
      viewPager.currentItem = viewPager.currentItem - 1
    }

    // With three sheets, pages 0 and 1 show the next label and advance, and page 2 shows the
    // finish label and submits.
    if (position < (viewPager.adapter!!.count - 1)) {
      nextButton.text = "下一个"
      nextButton.setOnClickListener {
        viewPager.currentItem = viewPager.currentItem + 1
      }
    } else {
      nextButton.text = "完成批改"
      nextButton.setOnClickListener {
        submitCheck()
      }
    }
  }

  /**
   * Sends the homework id, the question id and every value in answerInputsById. Any nonzero
   * errorsCount leads to the retry dialog, otherwise to the completion dialog, and a failed
   * request goes to showError.
   */
  private fun submitCheck() {
    val collection = answerInputsById.values
    showProgress("正在提交批改")

    val checkRequest = HomeworkQuestionCheckRequest()
    checkRequest.setEndpoint()
    checkRequest.putHomework(homework.id)
    checkRequest.putQuestion(question.id)
    checkRequest.putAnswerInputs(collection)
    val response = request(checkRequest)

    response
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        {
          dismissCurrentDialog()

          if (it.errorsCount > 0) {
            showRetryDialog(it)
          } else {
            showCompletionDialog(it)
          }
        },
        { e -> showError(e) }
      )
  }

  inner class QuestionPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getCount(): Int {
      return answerSheets.size
    }

    /**
     * POSITION_NONE makes the pager recreate every fragment on notifyDataSetChanged, which the
     * pages need once showRetryDialog has filtered answerSheets.
     */
    override fun getItemPosition(`object`: Any): Int {
      return PagerAdapter.POSITION_NONE
    }

    override fun getItem(i: Int): Fragment {
      val answerSheet = answerSheets[i]
      // Every sheet's studentId must match a student in workathoners, or the assertion throws.
      val workathoner = workathoners.find { it.student.id == answerSheet.studentId }!!
      return HomeworkCheckFragment.newInstance(questionEntry, answerSheet, workathoner.student.name, suite, testPaperInfo, interpretation)
    }
  }

  private fun showRetryDialog(homeworkCheckBatch: BatchResult) {
    val erroredList = hashMapOf<Long, HashMap<String, List<String>>>()
    homeworkCheckBatch.result.forEach {
      // Statuses outside 200..299 count as failures and their errors are asserted non-null;
      // successful inputs leave the pending map so they are not sent again, and are reported with
      // the last batch's.
      if (it.status !in 200..299) {
        erroredList.put(it.id, it.errors!!)
      } else {
        this.answerInputsById.remove(it.id)
        checkedInputIds.add(it.data?.questionInputId)
      }
    }

    // Keep only the answer sheets that still have failed inputs
    val answerSheets = this.answerSheets.filter {
      // Example: if sheet A holds failed input 11 and every input of sheet B was accepted, only A
      // stays.
      it.answerInputs.any { erroredList.containsKey(it.id) }
    }
    this.answerSheets = answerSheets

    val builder = AlertDialog.Builder(this)
    builder.setCancelable(false)
    builder.setTitle("请重新批改")
    builder.setMessage("您批改成功 ${homeworkCheckBatch.successCount}, 失败 ${homeworkCheckBatch.errorsCount}")

    // Setting currentItem to the page already shown does not fire onPageSelected, so showQuestion
    // is called directly to refresh the list and buttons.
    builder.setPositiveButton("确定") { _: DialogInterface?, _: Int ->
      viewPager.adapter?.notifyDataSetChanged()
      viewPager.currentItem = 0
      showQuestion(viewPager.currentItem)
    }

    showBuilderDialog(builder)
  }

  private fun showCompletionDialog(homeworkCheckBatch: BatchResult) {
    // An event is posted on the default EventBus before the dialog is shown, so it goes out even
    // before the teacher confirms.
    EventBus.getDefault().post(Placeholder())

    val builder = AlertDialog.Builder(this)
    builder.setCancelable(false)
    builder.setTitle("完成批改")
    builder.setMessage("您批改成功 ${homeworkCheckBatch.successCount}, 失败 ${homeworkCheckBatch.errorsCount}")

    builder.setPositiveButton("确定") { _: DialogInterface?, _: Int ->
      val intent = Intent()
      // A result without data adds a null id to the list, which the cast to ArrayList<Int?>
      // permits. Ids checked in earlier, partly refused batches come first.
      val checkedInputIds = this.checkedInputIds + homeworkCheckBatch.result.map { it.data?.questionInputId }
      intent.putIntegerArrayListExtra("checkedQuestionInputIds", checkedInputIds as ArrayList<Int?>?)
      // The constant checkedRequestCode is passed as the result code, and this is what tells the
      // caller the question was finished.
      setResult(CheckTestPaperActivity.checkedRequestCode, intent)
      finish()
    }

    showBuilderDialog(builder)
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    // The extras are cast without checks, so a missing non-null extra or one of the wrong type
    // throws here.
    this.questionEntry = intent.getSerializableExtra("questionEntry") as PaperItem
    this.answerSheets = intent.getSerializableExtra("answerSheets") as List<AnswerSheet>
    this.workathoners = intent.getSerializableExtra("workathoners") as List<ClassStudent>
    this.testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperContext
    this.interpretation = intent.getSerializableExtra("interpretation") as Interpretation
    this.suite = intent.getSerializableExtra("suite") as ContentBlock?
    this.homework = intent.getSerializableExtra("homework") as CoursewareDetail

    this.questionRepo = testPaperInfo.buildQuestionRepo()
    this.suiteRepo = testPaperInfo.buildSuiteRepo()
    // Takes the last match in the index. Both questionEntry.questionId and the match must be
    // non-null.
    this.question = questionRepo.index.findLast(questionEntry.questionId!!)!!
    setToolbarTitle(question.getTypeText())
    // This comes last because showQuestion reads question, questionEntry and both repositories.
    setupViewPager()
  }

  /**
   * Reports, for each sheet still in answerSheets, its pending input ids for every question, not
   * only this one. The result is set before super.onBackPressed finishes the activity, under
   * uncheckedRequestCode.
   */
  override fun onBackPressed() {

    val uncheckedQuestionMapping = hashMapOf<Long, List<Long>>()
    for (answerSheet in this.answerSheets) {
      val answerSheetId = answerSheet.id
      val questionInputIds = answerSheet.answerInputs
        .filter {
          it.state == AnswerState.pending
        }.map {
          it.questionInputId
        }
      uncheckedQuestionMapping[answerSheetId] = questionInputIds
    }

    val intent = Intent()
    intent.putExtra("uncheckedQuestionMapping", uncheckedQuestionMapping)
    intent.putExtra("questionId", question.id)
    setResult(CheckTestPaperActivity.uncheckedRequestCode, intent)

    super.onBackPressed()
  }
}
