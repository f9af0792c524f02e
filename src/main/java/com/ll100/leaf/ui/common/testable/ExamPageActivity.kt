/*
 * Shows an exam paper built from a QuizGeneration passed in the intent under "exam". When the quiz
 * is not yet created, it polls the server until the quiz leaves the creating state. onPaperReady
 * either binds a session from the extra at once or hands off to generateQuiz, which binds once a
 * ready quiz arrives. Polling waits ten seconds, then requests the quiz, retrying every five
 * seconds while it is still creating, up to a fixed count.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.QuizRequest
import com.ll100.leaf.client.RetryLaterException
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.ProcessingState
import com.ll100.leaf.model.Quiz
import com.ll100.leaf.model.QuizGeneration
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.utils.SpentTimer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit

class ExamPageActivity : TestablePaperActivity() {
    lateinit var quiz: Quiz
    lateinit var quizInfo: QuizGeneration
    lateinit var subjectCode: String

    init {
        ItemIdQuery()
        SuiteRepo()
    }

    /**
     * In testing mode the paper stays open for answering. Otherwise the quiz's saved answers are
     * indexed and the interpretation is built, so the paper shows as finished. The presenter is
     * disabled after its pages are built.
     */
    override fun attachPaperContext(testPaperContext: TestableSession) {
        super.attachPaperContext(testPaperContext)
        if (presenter.mode == ViewMode.testing) {
            isFinished = false
        } else {
            paperPageData.indexAnswers(quiz.answerInputs)
            interpretation?.build()
            isFinished = true
        }
        presenter.buildPages(testPaperContext)
        presenter.enabled = false

        // The language is set on paperContext, not on the testPaperContext argument.
        subjectCode = intent.getStringExtra("subjectCode")
        paperContext.language = subjectCode
    }

    override fun onPaperReady() {
        // The cast fails if the extra is missing or of another type.
        quizInfo = getIntentExtra("exam")!! as QuizGeneration
        quiz = quizInfo.quiz
        paperContext = TestableSession.createFromQuiz(quiz, this)
        // Only testing mode with a quiz that is not still creating binds directly. Review mode
        // always goes through generateQuiz, whose filter passes a ready quiz straight through.
        if (presenter.mode == ViewMode.testing && quizInfo.state != ProcessingState.creating) {
            bindPaperContext(paperContext)
            resetAndStartSpentTimer()
        } else {
            generateQuiz(quizInfo)
            resetAndStartSpentTimer()
        }
    }

    private fun generateQuiz(info: QuizGeneration) {
        showProgress("正在生成题目...")

        // If the passed generation is already ready, take(1) ends the chain on it, so the delay
        // and the request are never subscribed. Otherwise the delayed empty source gives a
        // ten-second pause before the first request.
        Observable.just(info)
            .filter(QuizReadyPredicate)
            .concatWith(Observable.empty<QuizGeneration>().delay(10, TimeUnit.SECONDS))
            .concatWith(
                request(
                    QuizRequest().also {
                        it.setQuizPath()
                        it.setQuizId(info.id)
                    })
                    .flatMap(RetryIfCreatingMapper)
                    .retryWhen(RetryWhenHandler)
            )
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Stores the ready generation back into the intent, so later reads of "exam"
                    // see the ready quiz.
                    intent.putExtra("exam", it)
                    val test = TestableSession.createFromQuiz(it.quiz, this)
                    bindPaperContext(test)
                },
                { showError(it) }
            )
    }

    private object QuizReadyPredicate: Predicate<QuizGeneration> {
        override fun test(it: QuizGeneration): Boolean {
            return it.state != ProcessingState.creating
        }
    }

    /**
     * Turns a still-creating response into RetryLaterException, so retryWhen can resubscribe to
     * the request.
     */
    private object RetryIfCreatingMapper : Function<QuizGeneration, ObservableSource<out QuizGeneration>> {
        override fun apply(it: QuizGeneration): ObservableSource<out QuizGeneration> {
            return if (it.state == ProcessingState.creating) {
                Observable.error(RetryLaterException("试卷尚未生成"))
            } else {
                Observable.just(it)
            }
        }
    }

    private object RetryWhenHandler : Function<Observable<Throwable>, ObservableSource<*>> {
        private object RetryDelayMapper: Function<Throwable, ObservableSource<out RetryLaterException>> {
            override fun apply(error: Throwable): ObservableSource<out RetryLaterException> {
                return if (error is RetryLaterException) {
                    // A retryable error is re-emitted after five seconds, which triggers the next
                    // request. Any other error ends the retries and reaches showError.
                    Observable.just(error).delaySubscription(5, TimeUnit.SECONDS)
                } else {
                    Observable.error(error)
                }
            }
        }

        /**
         * Adds each retryable error to the running list, so the list's size counts retries.
         */
        private object ErrorCollector: BiFunction<ArrayList<Throwable>, RetryLaterException, ArrayList<Throwable>> {
            override fun apply(list: ArrayList<Throwable>, error: RetryLaterException): ArrayList<Throwable> {
                list.add(error)
                return list
            }
        }

        private object RetryCountLimiter: Function<ArrayList<Throwable>, ObservableSource<out Int>> {
            override fun apply(times: ArrayList<Throwable>): ObservableSource<out Int> {
                // For example, once ten errors are collected, the last one is emitted as an error
                // instead of a retry signal.
                return if (times.size < 10) {
                    Observable.just(1)
                } else {
                    Observable.error(times.lastOrNull())
                }
            }
        }

        override fun apply(errors: Observable<Throwable>): ObservableSource<*> {
            return errors
                .flatMap(RetryDelayMapper)
                .scan(ArrayList(), ErrorCollector)
                .flatMap(RetryCountLimiter)
        }
    }
}
