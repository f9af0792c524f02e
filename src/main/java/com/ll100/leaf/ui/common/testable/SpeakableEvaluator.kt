/*
 * Scores a page of spoken answers and then saves them. Applying the theme wires the left button to
 * a confirm dialog that clears cached audio and shows the summary, wires retry clicks to
 * runEvaluation, and starts an evaluation at once. runEvaluation first calls evaluateQuestions2,
 * which sends each chosen question's recording to a speech engine picked by question type and
 * paperContext.language and gathers one SpeakableResult per question. It then passes those results
 * to processAllQuestions, which builds an Answer for every question's first input, converting
 * local recordings to m4a, and records it in data. Both stages handle questions one at a time, and
 * any error ends the chain and puts the panel into its retry state.
 */
package com.ll100.leaf.ui.common.testable

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.speech.SpeechRecognizerSession
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.vendor.speech.NotEnoughDataException
import com.ll100.leaf.vendor.speech.RecordSession
import com.ll100.leaf.vendor.speech.SentenceScore
import com.ll100.leaf.vendor.speech.SpeechEvaluator
import com.ll100.leaf.vendor.speech.SpeechResult
import com.ll100.leaf.vendor.speech.SpeechScore
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.util.LinkedList

class SpeakableEvaluator(
    private val recordFiles: Map<Long, String>,
    private val page: QuestionEntry,
    private val paperContext: TestableSession,
    val data: TestableAnswerStore,
    private val recordingDir: File,
    private val controller: TestablePageFragment,
    private val index: Int
): SpeakablePanelController() {

    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)

        // Every subscription made here goes into disposeBag, so it shares that bag's lifetime.
        panel.subscribeClick(panel.evaluatorLeftButton) {
            val title = "是否重做该大题？"
            val message = " 放弃后将不保存"
            val positive = "确定"
            val negative = "取消"
            val disposable = controller.containerActivity.createConfirmObservable(title, message, positive, negative).map {
                it == 0
            }.doOnNext {
                controller.clearAudioCache()
                controller.showSummary()
            }.subscribe()
            disposable.addToComposite(disposeBag)
        }

        // A retry click runs the whole evaluation again, including questions that already have
        // saved audio but still have a local recording.
        val disposable = panel.observeClicks(
            QuestionSpeakablePanel.ButtonState.retry
        ).subscribe({
            runEvaluation(controller)
        }, {
            // ignore
        })
        disposable.addToComposite(disposeBag)

        // Evaluation starts as soon as the theme is applied, without waiting for a click.
        runEvaluation(controller)
    }

    /**
     * Builds the Answer for one input from the result that matches its questionId. With no match,
     * the score, text and raw data stay null. The Observable emits once the audio is ready or
     * fails.
     */
    fun prepareUserInput(ffmpeg: FFmpeg, input: QuestionInput2, speakableResults: List<SpeakableResult>): Observable<Answer> {
        val userInput = Answer(input)
        val questionId = input.questionId
        val firstOrNull = speakableResults.firstOrNull { it.questionId == questionId }
        // The 0 to 100 engine score becomes a two-place fraction rounded half-even, for example
        // 87.5 gives 0.875, which rounds to 0.88.
        userInput.answerMatchRate = firstOrNull?.score?.divide(BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN)
        userInput.answerText = firstOrNull?.text
        userInput.rawData = firstOrNull?.rawData

        val latestAnswerInput = controller.paperPageData.getAnswerByInputId(input.id)
        // When the latest stored answer already has an uploaded audio URL, no conversion is done
        // and the answer carries only the score and text.
        if ((latestAnswerInput?.answerAudioUrl) != null) {
            return Observable.just(userInput)
        }

        val outputFile = FileUtils.createTempFileIn(".m4a", recordingDir)
        val outputPath = outputFile.absolutePath

        val audioFile = recordFiles[questionId]
        // A missing recording fails the whole processAllQuestions chain, and runEvaluation then
        // shows the retry state.
        if (audioFile == null) {
            return Observable.error(LeafException("音频文件缺失, 需要重新跟读. 请先检查录音权限是否开启, 或者磁盘空间是否已满."))
        } else {
            // localAudioUrl is set only after conversion emits, so a failed conversion leaves the
            // answer unrecorded.
            return RecordSession.convertToM4a(ffmpeg, audioFile, outputPath).map {
                userInput.localAudioUrl = outputPath
                userInput
            }
        }
    }

    /**
     * Parses paragraph-evaluation output: the "result" field of the JSON holds a second JSON
     * string that Gson reads as a SpeechResult. The result is given the source audio file and
     * generated with 0.94 before its score is read. An empty string, which the evaluate methods
     * emit on NotEnoughDataException, gives a result with every field null.
     */
    private fun parseEvaluation(jsonString: String, audioFile: String, question: Question): SpeakableResult {
        if (jsonString.isEmpty()) return SpeakableResult(question.id, null, null, null)
        val json = JSONObject(jsonString)
        val resultString = json.getString("result")
        val result = GsonHelper.fromJson2<SpeechResult>(resultString, SpeechResult::class.java)
        result.tmpPcmFile = File(audioFile)
        result.generate(BigDecimal(0.94))
        return SpeakableResult(question.id, BigDecimal(result.score), null, jsonString)
    }

    fun evaluateQuestions2(): Observable<List<SpeakableResult>> {
        // A question is sent for scoring when it has no stored answers, when any stored answer
        // lacks an audio URL, or when a local recording still exists for it.
        val evaluteQuestions = page.questionList.filter { question ->
            // 没有作答记录、有未上传音频的作答或仍有本地录音时才评测
            val latestAnswers = controller.paperPageData.getAnswersForQuestions(listOf(question))
            latestAnswers.isEmpty() || latestAnswers.any { null == it.answerAudioUrl } || recordFiles[question.id] != null
        }

        val questionObservables = evaluteQuestions.map { question ->
            val audioFile = recordFiles[question.id]
            // This return is non-local, because map is inline. It leaves evaluateQuestions2 with a
            // single error and drops the Observables already built for earlier questions.
            if (FileUtils.getFileSize(audioFile) < 0) {
                return Observable.error(LeafException("未找到音频文件"))
            }

            // Speech questions are recognized, not scored: their results carry text but no score.
            if (question.type == QuestionType.speech) {
                when (paperContext.language) {
                    "chinese" -> {
                        recognizeChineseSpeech(audioFile!!).map { rawData ->
                            SpeakableResult(question.id, null, rawData, null)
                        }
                    }
                    "english" -> {
                        // The recognized text is kept as the answer text and the full JSON as
                        // rawData, while Chinese recognition keeps only the text.
                        recognizeEnglishSpeech(audioFile!!).map { jsonString ->
                            if (jsonString.isEmpty()) return@map SpeakableResult(question.id, null, null, null)
                            val json: JSONObject = JSONObject(jsonString)
                            val jsonObject = json.getJSONObject("result")
                            val recognition = jsonObject.getString("recognition")
                            SpeakableResult(question.id, null, recognition, jsonString)
                        }
                    }
                    else ->
                        Observable.create<String> { it.onError(LeafException("不支持该学科")) }.map { rawData ->
                            SpeakableResult(question.id, null, rawData, null)
                        }
                }
            } else if (question.type == QuestionType.dialog) {
                // Dialog questions are scored by choice recognition against the first input's
                // evaluation answers.
                evaluateChoice(audioFile!!, question.inputs.first().evaluationAnswers).map { jsonString ->
                    if (jsonString.isEmpty()) return@map SpeakableResult(question.id, null, null, null)
                    val json: JSONObject = JSONObject(jsonString)
                    val resultString = json.getString("result")
                    val result = GsonHelper.fromJson2<SentenceScore>(resultString, SentenceScore::class.java)
                    // The overall score is read from the nested "result" JSON, using 0.94.
                    SpeakableResult(question.id, result.getOverall(BigDecimal(0.94)), null, jsonString)
                }
            } else if (question.type == QuestionType.shengtong_open) {
                evaluateShengtongOpen(audioFile!!, question).map { jsonString ->
                    if (jsonString.isEmpty()) return@map SpeakableResult(question.id, null, null, null)
                    val json = JSONObject(jsonString)
                    val resultString = json.getString("result")
                    val result = GsonHelper.fromJson2<SpeechScore>(resultString, SpeechScore::class.java)
                    SpeakableResult(question.id, result.getOverall(BigDecimal(0.94)), null, jsonString)
                }
            } else {
                // Every other type gets paragraph evaluation, with a core type chosen by language.
                // A language other than chinese or english gives an error Observable, which fails
                // the whole concat.
                when (paperContext.language) {
                    "chinese" -> {
                        evaluateParagraph(audioFile!!, question.inputs.first().evaluationAnswers, "para.eval.cn").map { jsonString ->
                            parseEvaluation(jsonString, audioFile, question)
                        }
                    }
                    "english" -> {
                        evaluateParagraph(audioFile!!, question.inputs.first().evaluationAnswers, "para.eval").map { jsonString ->
                            parseEvaluation(jsonString, audioFile, question)
                        }
                    }
                    else ->
                        Observable.create<String> { it.onError(LeafException("不支持该学科")) }.map { rawData ->
                            SpeakableResult(question.id, null, rawData, null)
                        }
                }
            }
        }

        // concat subscribes to each question's Observable only after the one before it completes,
        // so engine calls never overlap. toList emits one list in page order, and the first error
        // aborts the rest.
        return Observable.concat(questionObservables).toList().toObservable()
    }

    fun recognizeChineseSpeech(path: String): Observable<String> {
        val session = SpeechRecognizerSession(controller.requireContext(), path)
        return session.recognize()
    }

    fun evaluateChoice(path: String, correctAnswers: List<String>): Observable<String> {
        // Reference texts are joined with "|" after each "[ANY]" is replaced with "anarchy".
        val referenceTexts = correctAnswers.joinToString("|") {
            it.replace("[ANY]", "anarchy")
        }
        // Runs on the io scheduler and delivers on the main thread. NotEnoughDataException becomes
        // an empty string, which callers turn into an all-null result, while every other error
        // passes through.
        return SpeechEvaluator(controller.containerActivity).evaluate("choice.rec", referenceTexts, 0, path, index).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { throwable ->
            if (throwable is NotEnoughDataException) {
                Observable.just("")
            } else {
                Observable.error(throwable)
            }
        })
    }

    fun recognizeEnglishSpeech(path: String): Observable<String> {
        return SpeechEvaluator(controller.containerActivity).evaluate("asr.rec", "", 0, path, index).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { throwable ->
            if (throwable is NotEnoughDataException) {
                // An empty result here is treated in evaluateQuestions2 as an unanswered
                // question.
                Observable.just("")
            } else {
                Observable.error(throwable)
            }
        })
    }

    /**
     * Shared by both paragraph languages. coreType alone selects the Chinese or English
     * evaluation.
     */
    fun evaluateParagraph(path: String, correctAnswers: List<String>, coreType: String): Observable<String> {
        val referenceTexts = correctAnswers.joinToString("|") {
            it.replace("[ANY]", "anarchy")
        }
        return SpeechEvaluator(controller.containerActivity).evaluate(coreType, referenceTexts, 0, path, index).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { throwable ->
            if (throwable is NotEnoughDataException) {
                Observable.just("")
            } else {
                Observable.error(throwable)
            }
        })
    }

    /**
     * Unlike the other evaluate calls, this one passes the question's shengtongOpenType and
     * keypoints, not a fixed 0.
     */
    fun evaluateShengtongOpen(path: String, question: Question): Observable<String> {
        val correctAnswers = question.inputs.first().evaluationAnswers
        val referenceTexts = correctAnswers.joinToString("|") {
            it.replace("[ANY]", "anarchy")
        }
        return SpeechEvaluator(controller.containerActivity).evaluate("open.eval", referenceTexts, question.shengtongOpenType, path, index, question.keypoints).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { throwable ->
            if (throwable is NotEnoughDataException) {
                Observable.just("")
            } else {
                Observable.error(throwable)
            }
        })
    }

    /**
     * Disables the control button and hides the left button for the whole run. The error branch is
     * the only place that enables and shows them again.
     */
    fun runEvaluation(controller: TestablePageFragment) {
        panel.showPrompt("正在处理请稍后")
        panel.evaluatorControlButton.isEnabled = false
        panel.hideLeftButton()

        // FFmpeg is obtained only after every question has been scored, so a scoring failure never
        // touches conversion.
        val disposable = evaluateQuestions2().flatMap { speakableResults ->
            val ffmpeg = FFmpeg.getInstance(controller.containerActivity.applicationContext)
            return@flatMap processAllQuestions(ffmpeg, speakableResults)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // On success the cached recordings are cleared and the paper is reset. The recording
            // map this object was built with is not changed here.
            controller.clearAudioCache()
            controller.resetPaper()
        }, { error ->
            controller.containerActivity.showError(error)
            // Switching buttonTag to retry routes the next control-button click to the retry
            // subscription set up in applyTheme.
            panel.buttonTag = QuestionSpeakablePanel.ButtonState.retry
            panel.promptText = "处理失败请重试"
            panel.evaluatorControlButton.isEnabled = true
            panel.showLeftButton("重新答题")
        })
        disposable.addToComposite(disposeBag)
    }

    /**
     * Goes over every question on the page, not only the ones evaluateQuestions2 scored. Questions
     * without a result get null score fields and keep their stored audio URL.
     */
    fun processAllQuestions(ffmpeg: FFmpeg, speakableResults: List<SpeakableResult>): Observable<Unit> {
        val tasks: LinkedList<Observable<Answer>> = LinkedList()
        page.questionList.forEach { question ->
            val task = Observable.create<Answer> { emitter ->
                val inputs = question.inputs
                prepareUserInput(ffmpeg, inputs.first(), speakableResults).subscribe({ userInput ->
                    data.recordUserInput(userInput)
                    emitter.onNext(userInput)
                    emitter.onComplete()
                }, { error ->
                    emitter.onError(error)
                })
            }
            tasks.add(task)
        }

        // The collected answers are dropped and only completion is signalled, as one Unit.
        return Observable.concat(tasks).toList().toObservable().map { }
    }
}
