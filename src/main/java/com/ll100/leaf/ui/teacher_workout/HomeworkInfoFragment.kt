/*
 * Shows a teacher every student assigned a homework in a two-column grid, lets the teacher re-sort
 * it, and opens a student's work when a cell is tapped. onLoadData copies the homework, students,
 * papers and total score from the hosting HomeworkMainActivity, then builds the sort rules, the
 * grid adapter and the bound data, in that order, because each step reads what the one before it
 * set up. Papers are indexed by student id so the comparators can look up each result. Sorting
 * reorders the workathoners list in place, and a separate pass numbers students by the accuracy
 * ordering.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ll100.bang_math.R
import com.ll100.leaf.client.HomeworkPaperAnswerSheetsSubmittedRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.ViewMode
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.ComparatorChain
import com.ll100.leaf.utils.ScreenUtils
import com.xw.repo.VectorCompatTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.math.BigDecimal
import java.util.Collections
import java.util.Comparator
import java.util.LinkedList
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_homework_info)
class HomeworkInfoFragment : BaseLeafFragment() {
  val workathonerGridView: ExpandableGridView by bindView(R.id.workathon_workathoner_grid_view)
  val sortWorkathonerTextView: TextView by bindView(R.id.sort_workathoner_spinner)
  val scoreRuleTextView: VectorCompatTextView by bindView(R.id.score_ruler_dialog_text)
  val dividerView: View by bindView(R.id.divider_view)
  val scrollView: NestedScrollView by bindView(R.id.scroll_view)

  var testPaperInfo: TestPaperContext? = null
  var answerSheet: AnswerSheet? = null
  var interpretation: Interpretation? = null
  lateinit var homework: CoursewareDetail
  lateinit var workathon: Assignment
  var workathoners: List<ClassStudent> = ArrayList()
  var homeworkPapers: MutableList<HomeworkPaperStatistic> = ArrayList()
  /**
   * Keyed by each paper's workathonerId but read with ClassStudent.id, so the two ids must match;
   * a student without an entry is treated as having no score and no finish time.
   */
  var homeworkPaperMap = HashMap<Long, HomeworkPaperStatistic>()

  /**
   * Insertion order matters: dialog positions and applySort(0) both index into this key order.
   */
  var workathonerSortRules = LinkedHashMap<String, Comparator<ClassStudent>>()
  /**
   * Passed to the adapter when it is built, then cleared and refilled by updateRankings.
   */
  private val rankingByWorkathonerId = HashMap<Long, Int>()

  /**
   * Ascending by score; a missing paper or null score counts as -1, so it falls below any real
   * score of 0 or more.
   */
  inner class ScoreComparator : java.util.Comparator<ClassStudent> {
    override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
      val paper1 = homeworkPaperMap[w1.id]
      val paper2 = homeworkPaperMap[w2.id]

      val score1 = paper1?.score ?: BigDecimal("-1")
      val score2 = paper2?.score ?: BigDecimal("-1")

      return score1.compareTo(score2)
    }
  }

  /**
   * Swaps the arguments to ScoreComparator, so the highest score comes first and students without
   * a score come last.
   */
  inner class ReverseScoreComparator : java.util.Comparator<ClassStudent> {
    override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
      return ScoreComparator().compare(w2, w1)
    }
  }

  inner class RankComparator : java.util.Comparator<ClassStudent> {
    /**
     * Builds a string key from the grade; a grade with no second part gets "0" appended, so all
     * keys have the same shape, and a missing paper is graded from accuracy -1.
     */
    fun toRankKey(p1: HomeworkPaperStatistic?): String {
      val grade = AccuracyFormatter.toGrade(p1?.accuracy ?: BigDecimal(-1), homework.coursewareStandard)
      return "${grade.first}${grade.second ?: "0"}"
    }

    override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
      val paper1 = homeworkPaperMap[w1.id]
      val paper2 = homeworkPaperMap[w2.id]

      // Keys are compared as plain strings, so the order is lexicographic rather than numeric.
      return toRankKey(paper1).compareTo(toRankKey(paper2))
    }
  }

  /**
   * A null name compares as an empty string, so unnamed students sort before named ones.
   */
  inner class NameComparator : java.util.Comparator<ClassStudent> {
    override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
      val name1 = w1.student.name ?: ""
      val name2 = w2.student.name ?: ""
      return name1.compareTo(name2)
    }
  }

  inner class FinishedComparator : java.util.Comparator<ClassStudent> {
    override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
      val paper1 = homeworkPaperMap[w1.id]
      val paper2 = homeworkPaperMap[w2.id]
      val finished1 = if (paper1?.finishedAt != null) 1 else 0
      val finished2 = if (paper2?.finishedAt != null) 1 else 0


      // The arguments are reversed, so finished students (1) come before unfinished ones (0); for
      // example, a finished w1 against an unfinished w2 gives 0.compareTo(1) = -1.
      return finished2.compareTo(finished1)
    }
  }

  lateinit var workathonersGridAdapter: WorkathonerGridAdapter

  private fun setupWorkathonerGrid() {
    val rankMode = homework.coursewareStandard
    // Throws if totalScore is not a decimal number string, so it must be set before this runs.
    val totalScore = BigDecimal(this.totalScore)

    workathonersGridAdapter = WorkathonerGridAdapter(workathoners, userBaseActivity, homework, homeworkPapers, rankMode, totalScore, rankingByWorkathonerId) { homeworkPaper ->

      when {
        homework.isTestPaper -> {
          // Opening a test paper is allowed only when the class may see published scores;
          // otherwise an alert is shown.
          if (homework.isAllowClazzPublishedScore) {
            openHomeworkPaper(homeworkPaper)
          } else {
            userBaseActivity.showAlertDialog("无法查看学生作业详情")
          }
        }
        homework.isRepeatText -> {
          val intent = Intent(userBaseActivity, RepeatTextActivity::class.java)
          intent.putExtra("homeworkPaper", homeworkPaper)
          intent.putExtra("workathon", workathon)
          intent.putExtra("homework", homework)
          startActivity(intent)
        }
        homework.isSpeechText -> {
          val intent = Intent(userBaseActivity, SpeechTextActivity::class.java)
          intent.putExtra("homeworkPaper", homeworkPaper)
          intent.putExtra("workathon", workathon)
          intent.putExtra("homework", homework)
          startActivity(intent)
        }
      }
    }


    workathonerGridView.adapter = workathonersGridAdapter
    workathonerGridView.numColumns = 2
  }

  private var totalScore: String? = null

  private fun setupSortRules() {
    // Chains apply in order: finished students first, then higher score, then name as the
    // tie-breaker.
    workathonerSortRules[ACCURACY_SORT] = ComparatorChain<ClassStudent>(FinishedComparator(),ReverseScoreComparator(), NameComparator())
    workathonerSortRules[SCORE_SORT] = ComparatorChain<ClassStudent>(FinishedComparator(),ReverseScoreComparator(), NameComparator())
    workathonerSortRules[NAME_SORT] = ComparatorChain<ClassStudent>(NameComparator())

    // Rank sorting is offered only for the two grade-based rank modes.
    if (homework.coursewareStandard == RankMode.shanghai_rank ||
        homework.coursewareStandard == RankMode.rank) {
      workathonerSortRules[RANK_SORT] = ComparatorChain<ClassStudent>(FinishedComparator(),RankComparator(), NameComparator())
    }

    val adapterKeys = LinkedList(workathonerSortRules.keys)
    val sortAdapter = ArrayAdapter(userBaseActivity, R.layout.spinner_gray_item, adapterKeys)
    sortAdapter.setDropDownViewResource(R.layout.spinner_checked_item)

    // The picked index is passed to applySort, which looks it up in the same key order used to
    // build the items.
    sortWorkathonerTextView.setOnClickListener({
      val items = workathonerSortRules.keys.toTypedArray()
      AlertDialog.Builder(userBaseActivity).setItems(items, DialogInterface.OnClickListener({ _, which ->
        applySort(which)
        updateRankings()
      })).show()
    })
  }

  private fun showRulerDialog() {
    val mBuilder = androidx.appcompat.app.AlertDialog.Builder(userBaseActivity)
    val dialog = mBuilder.create()
    // The Shanghai rank mode gets its own layout; every other mode uses the generic ruler layout
    // with the plus grades drawn as superscripts.
    if (homework.coursewareStandard == RankMode.shanghai_rank) {
      val dialogView = userBaseActivity.layoutInflater.inflate(R.layout.sh_ruler_dialog, null)
      val dismiss = dialogView.findViewById<Button>(R.id.score_ruler_dismiss)
      dismiss.setOnClickListener(DismissClickListener(dialog))
      dialog.setView(dialogView)
    } else {
      val dialogView = userBaseActivity.layoutInflater.inflate(R.layout.ruler_dialog, null)
      val dismiss = dialogView.findViewById<Button>(R.id.score_ruler_dismiss)

      val aPlusTextView = dialogView.findViewById<TextView>(R.id.a_plus_text)
      aPlusTextView.text = Html.fromHtml("A<small><sup>+</sup></small>")

      val bPlusTextView = dialogView.findViewById<TextView>(R.id.b_plus_text)
      bPlusTextView.text = Html.fromHtml("B<small><sup>+</sup></small>")

      dismiss.setOnClickListener(DismissClickListener(dialog))
      dialog.setView(dialogView)
    }

    // Not cancelable, so the dismiss button is the only way to close the dialog.
    dialog.setCancelable(false)

    dialog.show()

    // The window attributes are set after show() so the dialog is 80% of the screen width, e.g.
    // 864 px on a 1080 px screen.
    val lp = dialog.window!!.attributes
    lp.width = (ScreenUtils.getScreenWidth(userBaseActivity) * 0.8).toInt()
    dialog.window!!.attributes = lp
  }

  private fun openHomeworkPaper(homeworkPaper: HomeworkPaperStatistic) {
    userBaseActivity.showProgress("获取数据中...")

    // The progress dialog is closed whether the request succeeds or fails; on success the sheet is
    // stored first so the intent carries the one just fetched.
    fetchAnswerSheet(homeworkPaper)
      .doAfterTerminate({ userBaseActivity.dismissCurrentDialog() })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        bindAnswerSheet(it)
        val intent = Intent(userBaseActivity, TestPaperPageActivity::class.java)
        intent.putExtra("testPaperPartitionId", homework.testPaperPartitionId)
        intent.putExtra("answerSheet", answerSheet)
        intent.putExtra("interpretation", interpretation)
        intent.putExtra("homeworkPaper", homeworkPaper)
        intent.putExtra("homeworkId", homework.id)
        intent.putExtra("testPaperInfo", testPaperInfo)
        intent.putExtra("mode", ViewMode.view)
        startActivity(intent)
      }, { userBaseActivity.showError(it) })
  }

  /**
   * Converts a dialog position into a sort label, shows the label, and tells the adapter which
   * value to display.
   */
  private fun applySort(which: Int) {
    val fields = workathonerSortRules.keys.toTypedArray()
    val key = fields[which]
    sortWorkathonerTextView.text = key

    // An unknown label maps to an empty sort type.
    workathonersGridAdapter.setSortType(when (key) {
      SCORE_SORT -> "score"
      RANK_SORT -> "rank"
      ACCURACY_SORT -> "percent"
      NAME_SORT -> "name"
      else -> ""
    })

    // Sorts the shared workathoners list in place, so the grid shows the new order after the
    // notify.
    Collections.sort(workathoners, workathonerSortRules[key])
    workathonersGridAdapter.notifyDataSetChanged()
  }

  /**
   * Ranks always follow the accuracy ordering, whatever sort is currently shown.
   */
  private fun updateRankings() {
    rankingByWorkathonerId.clear()
    val sorted = ArrayList<ClassStudent>()
    sorted.addAll(workathoners)
    Collections.sort(sorted, workathonerSortRules[ACCURACY_SORT])
    // Ranks are 1-based and distinct, so tied students still get consecutive numbers; three
    // students sorted A, B, C get ranks 1, 2 and 3.
    sorted.forEachIndexed { index, workathoner ->
      rankingByWorkathonerId[workathoner.id] = index + 1
    }
    workathonersGridAdapter.notifyDataSetChanged()
  }

  fun bindData() {
    // A later paper with the same workathonerId overwrites an earlier one.
    for (homeworkPaper in homeworkPapers) {
      homeworkPaperMap[homeworkPaper.workathonerId] = homeworkPaper
    }
    workathonersGridAdapter.setRecords(homeworkPapers)
    workathonersGridAdapter.setTotalScore(BigDecimal(totalScore))
    // Position 0 is the first rule inserted, the accuracy sort, which becomes the default order.
    applySort(0)
    updateRankings()
  }

  fun fetchAnswerSheet(homeworkPaper: HomeworkPaperStatistic): Observable<AnswerSheet> {
    val req = HomeworkPaperAnswerSheetsSubmittedRequest().apply {
      setPath()
      setHomeworkPaper(homeworkPaper.id)
    }

    return userBaseActivity.request(req)
  }

  fun bindAnswerSheet(answerSheet: AnswerSheet) {
    this.answerSheet = answerSheet
  }

  override fun onLoadData() {
    // Assumes the host is HomeworkMainActivity; any other host throws a ClassCastException.
    val activity = this.activity as HomeworkMainActivity

    homework = activity.homework
    workathon = activity.workathon
    workathoners = activity.workathoners
    homeworkPapers = activity.homeworkPapers
    testPaperInfo = activity.testPaperInfo
    interpretation = activity.interpretation
    totalScore = activity.getTotalScore()

    // bindData uses both the sort rules and the adapter, so it has to run last.
    setupSortRules()
    setupWorkathonerGrid()
    bindData()

    scoreRuleTextView.setOnClickListener { showRulerDialog() }
    scrollView.setOnScrollChangeListener { _, _, y: Int, _, _ ->  //y：scroll y axis of the change
      if (y > 0) {
        activity.swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      } else {
        activity.swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.GONE
      }
    }
  }

  companion object {
    private val SCORE_SORT = "按分数排序"
    private val NAME_SORT = "按姓名排序"
    private val RANK_SORT = "按等级排序"
    private val ACCURACY_SORT = "按正确率排序"

    fun newInstance(): HomeworkInfoFragment {
      return HomeworkInfoFragment()
    }
  }
}
