/*
 * Shows a teacher the details of one published homework: assigner, class, dates, remark, textbook
 * and courseware data, how many students finished, and the average score. onLoadData copies all
 * state from the hosting HomeworkMainActivity into the fragment, and it must run before any bind
 * helper because those helpers read the lateinit fields it sets. If the homework is a test paper,
 * the score and name come from the paper or from one of its partitions; otherwise they come from
 * the courseware. A confirm dialog followed by a server request lets the teacher allow students to
 * see the correct answers, and the answer state is then bound again.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BucketActivity
import com.ll100.leaf.client.HomeworkInfoAllowDisplayCorrectRequest
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.utils.DateFormatUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.fragment_teacher_homework_detail)
class HomeworkDetailFragment : BaseLeafFragment() {
    lateinit var homework: CoursewareDetail
    lateinit var workathon: Assignment
    lateinit var courseware: Courseware

    val assignerNameTextView: TextView by bindView(R.id.homework_detail_assigner_name)
    val clazzFullnameTextView: TextView by bindView(R.id.homework_detail_clazz_fullname)
    val publishedOnTextView: TextView by bindView(R.id.homework_detail_published_on)
    val deadlineOnTextView: TextView by bindView(R.id.homework_detail_deadline_on)
    val remarkTextView: TextView by bindView(R.id.homework_detail_remark)

    val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)
    val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)
    val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)
    val spentTimeTextView: TextView by bindView(R.id.homework_detail_spent_time)

    val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)
    val accessAnswerTextView: TextView by bindView(R.id.access_answer_text)
    val allowDisplayButton: TextView by bindView(R.id.homework_detail_allow_display_button)
    val allowDisplayLayout: LinearLayout by bindView(R.id.allow_display_layout)
    val coursewareNameTextView: TextView by bindView(R.id.homework_detail_courseware_name)

    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)

    val averageScoreText: TextView by bindView(R.id.homework_average_score)
    val averageSection: LinearLayout by bindView(R.id.homework_average_section)

    /**
     * Holds the activity's test paper context; it is read only when the homework is a test paper,
     * and it must be non-null in that case.
     */
    private var testPaperInfo: TestPaperContext? = null

    /**
     * Filled from the activity's workathoners list; its size is the denominator of the finished
     * count.
     */
    private var homeworkQuestions: List<ClassStudent> = ArrayList()
    private var homeworkStudents: List<HomeworkPaperStatistic> = ArrayList()

    /**
     * Used for homework that is not a test paper: the total is a fixed 100, and the whole
     * allow-display row is hidden, even though bindHomeworkInfo ran earlier and may have shown its
     * button.
     */
    private fun bindCoursewareInfo() {
        totalScoreTextView.text = "100"
        coursewareNameTextView.text = courseware.name.toString()

        allowDisplayLayout.visibility = View.GONE
    }

    private fun bindHomeworkInfo() {
        volumeNameTextView.text = homework.schoolbook.fullname
        textbookSeriesTextView.text = homework.textbookName
        coursewareCodeTextView.text = courseware.code

        // Once answers are allowed, the button is hidden and a fixed status text is shown;
        // otherwise the button is offered.
        if (homework.allowDisplayCorrect) {
            allowDisplayButton.visibility = View.GONE
            accessAnswerTextView.text = "已允许"
        } else {
            allowDisplayButton.visibility = View.VISIBLE
        }
    }

    private fun bindTestPaperInfo() {
        // A non-null partition id means the homework covers one partition of the paper, so the
        // total score and name come from the partition with that id; partition!! throws if no
        // partition matches.
        val partitionId = homework.testPaperPartitionId
        val paper = testPaperInfo!!.testPaper
        if (partitionId != null) {
            var partition: TestPaperInfo? = null
            for (element in paper.partitions) {
                if (element.id == partitionId) {
                    partition = element
                    break
                }
            }
            totalScoreTextView.text = partition!!.totalScore.toString()
            coursewareNameTextView.text = paper.name + " " + partition.name
        } else {
            totalScoreTextView.text = paper.totalScore
            coursewareNameTextView.text = paper.name.toString()
        }
    }

    /**
     * Builds the request with its path and this homework's id, then returns the activity's
     * observable of the updated HomeworkDetail.
     */
    private fun requestAllowDisplay(): Observable<HomeworkDetail> {
        val activity: BucketActivity = userBaseActivity
        val request = HomeworkInfoAllowDisplayCorrectRequest()
        with(request) {
            setPath()
            setHomework(homework.id)
        }
        return activity.request(request)
    }

    override fun onLoadData() {
        // The cast fails unless this fragment is hosted by HomeworkMainActivity, whose loaded data
        // it reads.
        val bucketActivity = activity as HomeworkMainActivity

        homework = bucketActivity.homework
        workathon = bucketActivity.workathon
        homeworkQuestions = bucketActivity.workathoners
        homeworkStudents = bucketActivity.homeworkPapers
        testPaperInfo = bucketActivity.testPaperInfo
        courseware = bucketActivity.courseware

        assignerNameTextView.text = workathon.assignerName
        clazzFullnameTextView.text = workathon.clazz.fullname
        if (workathon.remark.isNullOrEmpty()) {
            remarkTextView.text = "无"
        } else {
            remarkTextView.text = workathon.remark
        }


        // 处理页面滚动
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (scrollY > 0) {
                // While the content is scrolled down, the activity's swipe-to-refresh is disabled,
                // so dragging down scrolls the content back instead of starting a refresh; the
                // divider shows only in that state.
                bucketActivity.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                bucketActivity.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })

        publishedOnTextView.text = DateFormatUtils.formatDate(workathon.publishedAt, DateFormatUtils.dateTimePattern)
        deadlineOnTextView.text = DateFormatUtils.formatDateChina(workathon.deadlineAt, DateFormatUtils.dateTimePattern)

        bindHomeworkInfo()
        // Counts finished papers against the class student count; for example, 3 finished papers
        // out of 5 students shows 3/5.
        var finishedStudentNumber = 0
        for (student in homeworkStudents) {
            if (student.isFinished()) {
                finishedStudentNumber += 1
            }
        }
        spentTimeTextView.text = "$finishedStudentNumber/${homeworkQuestions.size}"

        if (homework.isTestPaper) {
            bindTestPaperInfo()
        } else {
            bindCoursewareInfo()
        }

        allowDisplayButton.setOnClickListener {
            // The request is sent only after the teacher confirms. On success, the returned flag
            // is copied into homework and bindHomeworkInfo rebinds the status; failures go to
            // showError.
            userBaseActivity.createConfirmObservable("是否允许查看答案", "学生立即可以查看正确答案, 允许后无法取消", "允许", "取消").subscribe {
                requestAllowDisplay()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<HomeworkDetail> { homeworkDetail ->
                            allowDisplayButton.visibility = View.GONE
                            homework.allowDisplayCorrect = homeworkDetail.homework.allowDisplayCorrect
                            bindHomeworkInfo()
                        }, Consumer<Throwable> { throwable -> userBaseActivity.showError(throwable) })
            }
        }

        // calculate average score.
        val validHomeworks = ArrayList<HomeworkPaperStatistic>()

        // Only finished papers that have a score count, so unfinished or unscored papers do not
        // pull the average down; this filter also means the score!! below never sees null.
        for (paper in homeworkStudents) {
            if (paper.isFinished()) {
                val score = paper.score
                if (score != null) {
                    validHomeworks.add(paper)
                }
            }
        }

        if (!validHomeworks.isEmpty()) {
            // Example: scores of 80, 95 and 90 average to 88.33; if no paper qualifies, the
            // section is hidden.
            val average = validHomeworks.map { it.score!!.toDouble() }.average()
            averageScoreText.text = String.format("%.2f", average)
            averageSection.visibility = View.VISIBLE
        } else {
            averageSection.visibility = View.GONE
        }
    }

    companion object {
        fun newInstance(): HomeworkDetailFragment {
            return HomeworkDetailFragment()
        }
    }
}
