/*
 * Restores a test paper attempt from intent extras, including its saved answers, progress scores
 * and remaining exam time, and then starts the spent-time timer. For timed exams it also uploads
 * progress on an interval and submits the paper when time runs out. onPaperReady fills the shared
 * state (answerSheet, paperPageData, spentTime, progressData) that the upload loop and submitPaper
 * read later. Both a submit from a child screen and submitPaper end this activity with
 * submittedResultCode.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.client.AnswerSheetProgressRequest
import com.ll100.leaf.client.AnswerSheetSubmitRequest
import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GsonHelper
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Seconds

class TestPaperPageActivity : TestablePaperActivity() {

    lateinit var testPaperInfo: TestPaperContext
    /**
     * Holds the last progress map known to be on the server; the periodic upload compares it with
     * paperPageData.scores and skips the request when they are equal.
     */
    var progressData: MutableMap<String, Double> = HashMap()

    override fun onPaperReady() {
        answerSheet = getIntentExtra("answerSheet") as AnswerSheet?
        testPaperInfo = getIntentExtra("testPaperInfo")!! as TestPaperContext

        paperId = intent.getLongExtra("homeworkId", -1L)
        partitionId = testPaperInfo.testPaper.id

        val testableType = intent.getStringExtra("testableType")
        if (testableType != null) {
            submitType = GsonHelper.fromJson2<ExamType>(testableType, ExamType::class.java)
        }

        timber.log.Timber.d("TestPaper: %s", testPaperInfo.testPaper.id)

        paperContext = TestableSession.createFromTestPaper(testPaperInfo, this)

        if (answerSheet?.answerInputs != null) {
            paperPageData.indexAnswers(answerSheet!!.answerInputs)
        }

        val workathon = getIntentExtra("workathon") as Assignment?
        val homework = getIntentExtra("homework") as CoursewareDetail?

        spentTime.setExamOrClassroom(workathon != null && workathon.isExamOrClassroom())
        spentTime.setAllowPublishedScore(intent.getBooleanExtra("isAllowStudentsPublishedScore", true))

        paperPageData.schoolbookFlag = schoolbookFlag

        //进度条数据
        if (answerSheet?.progressDataText != null) {
            val type = object : TypeToken<MutableMap<String, Double>>() {}.type
            // The saved progress becomes the upload baseline, and paperPageData.scores gets a
            // separate copy of it, so later edits to scores leave progressData unchanged and the
            // first upload waits for a real change.
            progressData = GsonHelper.fromJson2(answerSheet!!.progressDataText!!, type)
            paperPageData.scores = HashMap(progressData)
        }

        this.spentTimer = spentTime

        // Finds the first still-unfilled answer and its paper entry (-1L if no entry matches);
        // index is reset to 0 unless isPaused reports that entry.
        val firstUnfilled = answerSheet?.answerInputs?.firstOrNull { it.state == AnswerState.unfilled }
        if (firstUnfilled != null) {
            val question = testPaperInfo.testPaperEntries.firstOrNull { it.questionId == firstUnfilled.questionId }
            val testPaperEntryId = question?.id ?: -1L

            if (!isPaused(testPaperEntryId)) {
                index = 0
            }
        }

        // 初始化倒计时钟
        val responseDate = answerSheet?.responseDate
        val startAt = answerSheet?.startAt
        val duration = Seconds.secondsBetween(DateTime(startAt), DateTime(responseDate))
        var remainSeconds = duration.seconds

        if (responseDate != null && startAt != null ) {

            // 剩余时间大于0，继续考试计时器
            if (homework != null && spentTime.isTimed()) {
                // The seconds elapsed since startAt are subtracted from examTime: with examTime
                // 3600 and 1000 seconds elapsed, 2600 remain; at 3600 or more elapsed, the page
                // shows an alert and closes instead.
                remainSeconds = homework.examTime - remainSeconds
                if (remainSeconds > 0) {
                    spentTime.setRemainingSeconds(remainSeconds)
                } else {
                    showAlertAndFinish("考试已结束, 不能答题.")
                }
            }
        }

        if (spentTime.isTimed()) {
            // Timed exams pass spentTime.duration() together with a callback that calls
            // submitPaper; untimed exams start the timer with no arguments.
            this.resetAndStartSpentTimer(spentTime.duration()) {
                submitPaper(homework)
            }
        } else {
            this.resetAndStartSpentTimer()
        }

        // 1. 启动定时器，每隔X秒自动保存进度条数据
        if (spentTime.isTimed()) {
            // Every 20 seconds on the io scheduler, until the activity is finishing or destroyed,
            // this uploads the scores only when they are non-empty and differ from progressData;
            // otherwise it re-emits the current answerSheet without making a request.
            io.reactivex.Observable.interval(20L, TimeUnit.SECONDS).takeUntil {
                isFinishing || isDestroyed
            }.flatMap {
                if (paperPageData.scores.isNotEmpty() &&
                        progressData != paperPageData.scores) {
                    val request = AnswerSheetProgressRequest().also {
                        it.setProgressPath()
                        it.setAnswerSheetId(answerSheet!!.id)
                        it.setHomeworkId(homework!!.id)
                        it.setToken(answerSheet!!.token)
                        it.setProgressDataText(GsonHelper.toJson2(paperPageData.scores))
                    }
                    sendRequest(request)
                } else {
                    io.reactivex.Observable.just(answerSheet!!)
                }
            }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe({ answerSheetdd ->
                if (answerSheetdd.progressDataText != null) {
                    val type = object : TypeToken<MutableMap<String, Double>>() {}.type
                    progressData = GsonHelper.fromJson2(answerSheetdd.progressDataText!!, type)
                }
            }, { })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A child screen's submitted answerSheet and spentTime are passed up to this activity's
        // caller with the same result code.
        if (resultCode == TestPaperActivity.submittedResultCode) {
            val answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
            val spentTime = data.extras!!.getLong("spentTime")
            val intent = Intent()
            intent.putExtra("answerSheet", answerSheet)
            intent.putExtra("spentTime", spentTime)
            setResult(TestPaperActivity.submittedResultCode, intent)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun submitPaper(homework: CoursewareDetail?) {
        showProgress("考试已结束, 请不要关闭页面, 正在提交考试试卷...")

        // The answers are captured once, so the list that is sent is the same list whose local
        // files are cleaned up afterwards.
        val answers = paperPageData.userInputs.values.toMutableList()
        submitPreparer.prepare().flatMap {
            val request = AnswerSheetSubmitRequest().also {
                it.setSubmitPath()
                it.setHomeworkId(homework!!.id)
                it.setAnswerSheetId(answerSheet!!.id)
                it.setToken(answerSheet!!.token)
                it.setSpentTime(spentTime.elapsedSeconds)
                it.addAnswerInputs(answers)
            }
            sendRequest(request)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({ answerSheet ->
            for (answer in answers) {
                removeLocalFiles(answer)
                for (attatch in answer.attachments) {
                    FileUtils.deleteFileByPath(attatch.fileUrl)
                }
            }
            hideProgress()
            showAlert("考试已结束").subscribe({
                val resultIntent = Intent()
                resultIntent.putExtra("answerSheet", answerSheet)
                resultIntent.putExtra("spentTime", answerSheet!!.spentTime)
                setResult(TestPaperActivity.submittedResultCode, resultIntent)
                finish()
            }, { })
        }, { error ->
            hideProgress()
            // An invalid sheet token is sent to handleInvalidToken; every other failure goes to
            // the global handler.
            if (error is AnswerSheetTokenInvalidException) {
                handleInvalidToken(error)
            } else {
                handleErrorGlobally(error)
            }
        })
    }
}
