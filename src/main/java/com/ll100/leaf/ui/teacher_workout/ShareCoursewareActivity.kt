/*
 * Builds a share screen for one homework within an assignment. It reads the assignment, student
 * list and paper statistics from the launching intent, fills in summary figures and shows finished
 * students in two rankings. homeworkPaperMap is filled from the papers in onSafeCreate and is read
 * by all four inner comparators, so it must be complete before either sort runs. Tapping rows in
 * the lower list adds or removes students in checkedStudents. The button then sends those students
 * and the homework id in a ShowcaseCreateRequest and opens the returned URL in
 * ShareWebViewContainerActivity.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ShowcaseCreateRequest
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.FileLink
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.utils.ComparatorChain
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import lib.common.layout.ContentLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import java.math.BigDecimal
import java.util.Collections
import java.util.Date

@ContentLayout(R.layout.activity_share_courseware)
class ShareCoursewareActivity : AuthenticatedActivity() {

    val topThreeRecycle: RecyclerView by bindView(R.id.top_three_recycle)
    val excellentRecycle: RecyclerView by bindView(R.id.excellent_homeworks_recycle)
    val coursewareNameTextView: TextView by bindView(R.id.about_name_text)
    val subjectNameTextView: TextView by bindView(R.id.version_text)
    val averageScoreTextView: TextView by bindView(R.id.average_score_text)
    val notSubmitTextView: TextView by bindView(R.id.not_submit_count)
    val notPassCountTextView: TextView by bindView(R.id.below_pass_count)
    val teachershipSelectedButton: MaterialButton by bindView(R.id.clazz_selected_button)
    val topThreeSection: LinearLayout by bindView(R.id.top_three_section)
    val excellentSection: LinearLayout by bindView(R.id.user_about_debug_ll)
    val secondaryTitle: TextView by bindView(R.id.courseware_secondary_title)

    /**
     * Taken from the intent extra, with 0 when the extra is absent.
     */
    var homeworkId: Long = 0
    lateinit var homework: CoursewareDetail
    lateinit var workathon: Assignment
    lateinit var totalScore: String
    private var workathoners: MutableList<ClassStudent> = mutableListOf()
    private var homeworkPapers: MutableList<HomeworkPaperStatistic> = mutableListOf()

    var homeworkPaperMap: HashMap<Long, HomeworkPaperStatistic> = hashMapOf() // workathoner_id => HomeworkPaper

    /**
     * Cleared on create and changed only by row taps in the lower list; getCheckedStudents hands
     * out this same list rather than a copy, so callers see and can alter the live selection.
     */
    private var checkedStudents: ArrayList<ClassStudent> = arrayListOf()
    fun getCheckedStudents(): ArrayList<ClassStudent> {
        return checkedStudents
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("分享作业")

        homeworkId = intent.getLongExtra("homeworkId", 0)
        workathon = intent.getSerializableExtra("workathon") as Assignment
        // The homework must be in workathon.homeworks with a matching id, otherwise the !! throws
        // a NullPointerException and creation fails.
        homework = workathon.homeworks.find { it.id == homeworkId }!!
        totalScore = intent.getStringExtra("totalScore")
        workathoners = intent.getSerializableExtra("workathoners") as MutableList<ClassStudent>
        homeworkPapers = intent.getSerializableExtra("homeworkPapers") as MutableList<HomeworkPaperStatistic>
        checkedStudents.clear()

        coursewareNameTextView.text = homework.coursewareName
        subjectNameTextView.text = workathon.subjectName

        // One entry per student id; if two papers share a workathonerId, the later one in the list
        // replaces the earlier.
        for (homeworkPaper in homeworkPapers) {
            homeworkPaperMap[homeworkPaper.workathonerId] = homeworkPaper
        }

        val partitionName = homework.partitionName
        val coursewareSubhead = homework.coursewareSubhead
        // When both are present the line reads, for example, subhead "Unit 1" and partition "A"
        // joined as "Unit 1 - A"; a null part is dropped from the join.
        if (partitionName.isNullOrBlank() && coursewareSubhead.isNullOrBlank()) {
            secondaryTitle.visibility = View.GONE
        } else {
            secondaryTitle.visibility = View.VISIBLE
            secondaryTitle.text = listOfNotNull(coursewareSubhead, partitionName).joinToString(" - ")
        }

        // Two filters on purpose: only finished papers with a score feed the average and the
        // below-pass count, while any finished paper qualifies its student for the rankings.
        val finishedHomeworkPapers = homeworkPapers.filter { it.isFinished() && it.score != null }
        val normalFinishedHomeworkPapers = homeworkPapers.filter { it.isFinished() }
        val normalFinishedWorkathonerIds = normalFinishedHomeworkPapers.map { it.workathonerId }
        // Keeps the students whose id matches a finished paper, then sorts them for the top-three
        // list.
        val indexedFinishedWorkathoners = workathoners
                .filter { normalFinishedWorkathonerIds.contains(it.id) }
                .toMutableList()
        // Comparators in order: non-overdue first, then higher score, then shorter spent time,
        // then earlier finish.
        Collections.sort(indexedFinishedWorkathoners, ComparatorChain(
                *arrayOf<Comparator<ClassStudent>>(OverdueComparator(), ScoreComparator(), SpentTimeComparator(), FinishedAtComparator())
        ))

        if (finishedHomeworkPapers.isNotEmpty()) {
            // Averages accuracy rather than score, e.g. accuracies 80 and 91 give 85.5 and show
            // "85.5%".
            val averageScore = finishedHomeworkPapers.map { it.accuracy.toDouble() }.average()
            averageScoreTextView.text = String.format("%.1f", averageScore) + "%"
        } else {
            averageScoreTextView.text = "无人提交"
        }

        // The lower section is shown only for repeat-text or speech-text homework.
        if (!homework.isRepeatText) {
            if (!homework.isSpeechText) {
                excellentSection.visibility = View.GONE
            } else {
                // 口语朗读
                excellentSection.visibility = View.VISIBLE
            }
        } else {
            excellentSection.visibility = View.VISIBLE
        }

        // Runs after the homework-type check, so an empty ranking hides both sections whatever the
        // type.
        if (indexedFinishedWorkathoners.isEmpty()) {
            topThreeSection.visibility = View.GONE
            excellentSection.visibility = View.GONE
        }

        // take copies up to three entries into a new list, so re-sorting
        // indexedFinishedWorkathoners below does not reorder the top three.
        val topThreeWorkathoners = indexedFinishedWorkathoners.take(3)
        val topAdapter = TopWorkathonerAdapter(topThreeWorkathoners, homeworkPapers, totalScore)
        topThreeRecycle.adapter = topAdapter
        topThreeRecycle.layoutManager = LinearLayoutManager(this)

        // The same students sorted again with score leading and overdue moved to the last
        // tie-breaker, so an overdue high scorer can rank above an on-time lower scorer here.
        Collections.sort(indexedFinishedWorkathoners, ComparatorChain(
                *arrayOf<Comparator<ClassStudent>>(ScoreComparator(), SpentTimeComparator(), FinishedAtComparator(), OverdueComparator())
        ))
        val adapter = ExcellentWorkathonerAdapter(indexedFinishedWorkathoners, homeworkPapers)
        excellentRecycle.adapter = adapter
        excellentRecycle.layoutManager = LinearLayoutManager(this)

        // Each tap toggles the student in checkedStudents and swaps the check icon on the tapped
        // row to match.
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val workathoner: ClassStudent = adapter.data[position] as ClassStudent
                val view = view.findViewById<ImageView>(R.id.check_button)
                // contains and remove depend on ClassStudent equality to find the earlier tapped
                // entry.
                if (checkedStudents.contains(workathoner)) {
                    checkedStudents.remove(workathoner)
                    view.setImageDrawable(ContextCompat.getDrawable(this@ShareCoursewareActivity, R.drawable.select_uncheck))
                } else {
                    checkedStudents.add(workathoner)
                    view.setImageDrawable(ContextCompat.getDrawable(this@ShareCoursewareActivity, R.drawable.select_check))
                }
            }
        })

        // Counts scored finished papers with accuracy under 60, e.g. accuracies 45, 59.9 and 60
        // give 2.
        notPassCountTextView.text = finishedHomeworkPapers.count { it.accuracy < BigDecimal(60) }.toString()
        // Students minus finished papers with at least one processed item, e.g. 30 students and 26
        // such papers give 4.
        notSubmitTextView.text = (workathoners.size - homeworkPapers.count { it.isFinished() && it.processedCount > 0 }).toString()

        // Sends whatever is currently checked; an empty selection is sent as is.
        teachershipSelectedButton.setOnClickListener {
            showProgress("预览生成中....")
            val request = ShowcaseCreateRequest()
            request.setShowcasesPath()
            request.setHomeworkId(homeworkId)
            request.setWorkathoners(checkedStudents)

            // doFinally closes the progress dialog on success and on error, and observeOn moves
            // the result onto the main thread before an activity is started.
            this.request(request)
                    .doFinally(object : Action { override fun run() { dismissCurrentDialog() } })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<FileLink> {
                        override fun accept(it: FileLink) {
                            val intent = Intent(this@ShareCoursewareActivity, ShareWebViewContainerActivity::class.java)
                            intent.putExtra("url", it.url)
                            intent.putExtra("coursewareName", homework.coursewareName)
                            intent.putExtra("clazzName", workathon.clazz.fullname)
                            // The date format pattern comes from DateFormatUtils.datePattern.
                            intent.putExtra("publishedAt", DateFormatUtils.formatDate(workathon.publishedAt, DateFormatUtils.datePattern))
                            startActivity(intent)
                        }
                    }, object : Consumer<Throwable> {
                        override fun accept(e: Throwable) {
                            showError(e)
                        }
                    })
        }
    }

    /**
     * Sorts higher scores first: a missing paper or score counts as -1, so it falls behind any
     * score of zero or more. With 90 and 75, 75.compareTo(90) is negative, so 90 comes first.
     */
    inner class ScoreComparator : Comparator<ClassStudent> {
        override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
            val p1 = homeworkPaperMap[w1.id]
            val p2 = homeworkPaperMap[w2.id]
            val score1 = p1?.score ?: BigDecimal("-1")
            val score2 = p2?.score ?: BigDecimal("-1")
            return score2.compareTo(score1)
        }
    }

    /**
     * Shorter spent time first; a missing paper counts as 0 and so sorts ahead of any positive
     * time.
     */
    inner class SpentTimeComparator : Comparator<ClassStudent> {
        override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
            val p1 = homeworkPaperMap[w1.id]
            val p2 = homeworkPaperMap[w2.id]
            val spentTime1 = p1?.spentTime ?: 0L
            val spentTime2 = p2?.spentTime ?: 0L
            return if (spentTime1 < spentTime2) -1 else if(spentTime1 == spentTime2) 0 else 1
        }
    }

    inner class OverdueComparator : Comparator<ClassStudent> {
        override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
            val p1 = homeworkPaperMap[w1.id]
            val p2 = homeworkPaperMap[w2.id]
            // A missing paper counts as overdue. Since Boolean false sorts before true, comparing
            // overdue1 to overdue2 places non-overdue entries ahead of overdue ones.
            val overdue1 = if (p1 != null) p1.overdue else true
            val overdue2 = if (p2 != null) p2.overdue else true
            return overdue1.compareTo(overdue2)
        }
    }

    /**
     * Earlier finish first; a missing paper or finish time takes the current time at comparison,
     * which places it after past finish times.
     */
    inner class FinishedAtComparator : Comparator<ClassStudent> {
        override fun compare(w1: ClassStudent, w2: ClassStudent): Int {
            val p1 = homeworkPaperMap[w1.id]
            val p2 = homeworkPaperMap[w2.id]
            val finishedAt1 = p1?.finishedAt ?: Date()
            val finishedAt2 = p2?.finishedAt ?: Date()
            return finishedAt1.compareTo(finishedAt2)
        }
    }
}
