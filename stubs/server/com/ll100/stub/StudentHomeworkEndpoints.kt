// Part of the stand-in backend (see StubBackend): the student's homework tab — the homework list of the student's
// class, the test-paper answer sheets (start, resume, tape, submit, revise; objective answers scored against the stored
// ones), and the records of the listening, reference and speaking homework: the papers, sheets and records that her
// teacher reads and marks (TeacherHomeworkEndpoints).
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json
import com.ll100.stub.StubBackend.Reply
import java.math.BigDecimal
import java.math.RoundingMode

object StudentHomeworkEndpoints {
    private fun StubBackend.list(name: String): JsonArray = state.getAsJsonArray(name) ?: JsonArray().also { state.add(name, it) }

    private fun StubBackend.items(name: String): List<JsonObject> = list(name).map { it.asJsonObject }

    private fun array(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun notFound() = Reply(404, "{\"reason\":\"not found\"}")

    fun now(): String = java.time.OffsetDateTime.now(java.time.ZoneOffset.ofHours(8))
        .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private fun StubBackend.nextId(): Long {
        val next = state.get("homework_next_id")?.asLong ?: 1380L
        state.addProperty("homework_next_id", next + 1)
        return next
    }

    private fun userId(call: StubBackend.Call) = call.user!!.get("id").asLong

    /** the teacher's stored test papers (test_paper_infos), each as a courseware listing its questions' ids */
    private fun StubBackend.storedPapers() = items("test_paper_infos").map { info -> info.getAsJsonObject("test_paper").deepCopy().apply {
        addProperty("type", "TestPaper"); add("question_ids", array(info.getAsJsonArray("questions").map { it.asJsonObject.get("id") }))
    } }

    /** every courseware wherever the seed holds it: the homework ones (the class's and the teacher's seeded ones and stored papers), the self-study ones where that data is present, and the teacher's material ones (a test paper with its total) */
    private fun StubBackend.coursewares() = items("homework_coursewares") + items("study_coursewares") + items("teacher_homework_coursewares") +
        storedPapers() + items("coursewares").map { c -> materialInfo(c)?.getAsJsonObject("test_paper") ?: TeacherMaterialEndpoints.courseware(this, c) }

    /** a material test paper without a token of its own, as its own route answers it */
    private fun StubBackend.materialInfo(c: JsonObject) = if (c.get("type").asString == "TestPaper" && !c.has("token")) TeacherMaterialEndpoints.testPaperInfo(this, c) else null

    fun StubBackend.coursewareByToken(token: String?, type: String) =
        coursewares().firstOrNull { it.get("token").asString == token && it.get("type").asString == type }

    private fun StubBackend.question(id: Long) = (items("homework_questions") + items("study_questions") + items("storehouse_questions").map { it.getAsJsonObject("question") } +
        items("test_paper_infos").flatMap { info -> info.getAsJsonArray("questions").map { it.asJsonObject } }).first { it.get("id").asLong == id }

    /** a stored workathon item holds the workathon as the app reads it under "workathon" */
    private fun assignment(item: JsonObject): JsonObject = item.getAsJsonObject("workathon") ?: item

    private fun StubBackend.homework(id: Long): JsonObject? = items("workathons")
        .flatMap { w -> assignment(w).getAsJsonArray("homeworks").map { it.asJsonObject } }.firstOrNull { it.get("id").asLong == id }

    private fun StubBackend.paperOf(userId: Long, homeworkId: Long) =
        items("homework_papers").firstOrNull { it.get("student_id").asLong == userId && it.get("homework_id").asLong == homeworkId }

    /** the student's paper of a homework, the one her teacher reads too: made at publishing, else now, for the workathoner she is */
    private fun StubBackend.paperFor(userId: Long, homeworkId: Long) = paperOf(userId, homeworkId) ?: JsonObject().apply {
        addProperty("id", nextId()); addProperty("homework_id", homeworkId)
        add("workathoner_id", TeacherHomeworkEndpoints.workathonItem(this@paperFor, homeworkId)!!.getAsJsonArray("workathoners")
            .map { it.asJsonObject }.first { it.get("student_id").asLong == userId }.get("id"))
        addProperty("student_id", userId); addProperty("accuracy", "0")
        list("homework_papers").add(this)
    }

    /** the student's paper of a homework, finished */
    private fun StubBackend.finishPaper(userId: Long, homeworkId: Long, spentTime: Long, accuracy: BigDecimal, score: BigDecimal?, wrong: Int): JsonObject {
        val paper = paperFor(userId, homeworkId)
        paper.addProperty("finished_at", now())
        paper.addProperty("spent_time", spentTime)
        paper.addProperty("accuracy", accuracy.toPlainString())
        score?.let { paper.addProperty("score", it.toPlainString()) }
        paper.addProperty("unrevised_count", wrong)
        paper.addProperty("revised", wrong == 0)
        paper.addProperty("submission_count", (paper.get("submission_count")?.asInt ?: 0) + 1)
        return paper
    }

    private fun finished(paper: JsonObject?) = paper != null && paper.has("finished_at")

    private fun unrevised(paper: JsonObject?) = finished(paper) && paper!!.get("revised")?.asBoolean == false

    /** The student's homework list: each workathon of the class with the student's papers, filtered and paged after the row the app names. */
    fun workathonerInfos(b: StubBackend, call: StubBackend.Call): Reply {
        val userId = userId(call)
        val clazzId = call.user!!.getAsJsonObject("account").getAsJsonObject("student_extra").getAsJsonObject("primary_clazz")?.get("id")?.asLong
        val subjectId = call.query("workathon[subject_id]")
        val all = (if (clazzId == null) emptyList() else b.workathonsOf(clazzId).filter { TeacherHomeworkEndpoints.givenTo(it, userId) }).map { assignment(it) }.filter { w -> subjectId == null || w.get("subject_id").asString == subjectId }
        fun homeworkIds(w: JsonObject) = w.getAsJsonArray("homeworks").map { it.asJsonObject.get("id").asLong }
        val unfinished = all.sumOf { w -> homeworkIds(w).count { !finished(b.paperOf(userId, it)) } }
        val unrevisedCount = all.sumOf { w -> homeworkIds(w).count { unrevised(b.paperOf(userId, it)) } }
        val filtered = all.filter { w ->
            when (call.query("filter")) {
                "unfinished" -> homeworkIds(w).any { !finished(b.paperOf(userId, it)) }
                "unrevised" -> homeworkIds(w).any { unrevised(b.paperOf(userId, it)) }
                else -> true
            }
        }
        // a row's id is its workathon's
        val page = b.page(filtered, call.query("before_row_id"), call.query("limit")?.toIntOrNull() ?: 10) { it.get("id").asString }
        return json(JsonObject().apply {
            add("list", array(page.map { w ->
                JsonObject().apply {
                    addProperty("id", w.get("id").asLong)
                    add("workathon", w.deepCopy())
                    add("homework_papers", array(homeworkIds(w).mapNotNull { b.paperOf(userId, it) }))
                    addProperty("row_id", w.get("id").asString)
                }
            }))
            add("extra", JsonObject().apply {
                addProperty("unfinished_homework_papers_count", unfinished)
                addProperty("unrevised_homework_papers_count", unrevisedCount)
            })
        })
    }

    private fun questionIds(paper: JsonObject) = paper.getAsJsonArray("question_ids").map { it.asLong }

    /** the stored right answer of each input: input id -> (question id, answer); a question checked by hand has none */
    private fun StubBackend.rightAnswers(questionIds: List<Long>): Map<Long, Pair<Long, String?>> = questionIds.flatMap { qid ->
        val q = question(qid)
        q.getAsJsonArray("inputs").map { it.asJsonObject }.map {
            it.get("id").asLong to (qid to (if (q.get("manual_check")?.asBoolean == true) null else it.getAsJsonArray("correct_answers")[0].asString))
        }
    }.toMap()

    /** the answers a form carries, as the app names them: i_<input id>[answer_text]; attachments as i_<id>[attachments_attributes][][file] */
    private fun formAnswers(call: StubBackend.Call): Map<String, String> = call.form.keys
        .mapNotNull { k -> Regex("^i_(\\d+)\\[answer_text]$").find(k)?.let { it.groupValues[1] to call.form(k).orEmpty() } }.toMap()

    private fun formAttachments(call: StubBackend.Call): Map<String, List<String>> = call.form.keys
        .mapNotNull { k -> Regex("^i_(\\d+)\\[attachments_attributes]\\[]\\[file]$").find(k)?.let { it.groupValues[1] to call.form[k]!! } }.toMap()

    /** the pictures a form uploads for an input replace the ones it had */
    private fun keepAttachments(sheet: JsonObject, call: StubBackend.Call) {
        val attachments = sheet.getAsJsonObject("attachments") ?: JsonObject().also { sheet.add("attachments", it) }
        formAttachments(call).forEach { (id, paths) -> attachments.add(id, array(paths.map { com.google.gson.JsonPrimitive(it) })) }
    }

    /** a paper's score of the sheet's answers: (right inputs, objective inputs, wrong question ids) */
    private fun StubBackend.score(sheet: JsonObject, answers: JsonObject): Triple<Int, Int, List<Long>> {
        val rights = rightAnswers(questionIds(coursewareOfSheet(sheet)))
        val objective = rights.filter { it.value.second != null }
        val wrong = objective.filter { (id, right) -> answers.get(id.toString())?.asString != right.second }
        return Triple(objective.size - wrong.size, objective.size, wrong.map { it.value.first }.distinct())
    }

    private fun StubBackend.coursewareOfSheet(sheet: JsonObject) =
        coursewares().first { it.get("type").asString == "TestPaper" && it.get("id").asLong == sheet.get("test_paper_id").asLong }

    /** a sheet's answers by question input id: a draft keeps them as given, a submitted sheet in its scored inputs */
    private fun answersOf(sheet: JsonObject): JsonObject = sheet.getAsJsonObject("answers") ?: JsonObject().apply {
        sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }.forEach { i -> i.get("answer_text")?.let { add(i.get("question_input_id").asString, it) } }
    }

    /**
     * An input of the sheet as the app reads it: while a draft, pending once answered and else unfilled; once submitted,
     * an objective input is scored against the stored answer (its points of the paper's [scores]) and one checked by hand stays pending.
     */
    private fun inputJson(sheet: JsonObject, scores: Map<Long, BigDecimal>, inputId: Long, qid: Long, rightAnswer: String?, text: String?) = JsonObject().apply {
        val submitted = sheet.has("submitted_at")
        addProperty("id", inputId)
        addProperty("question_id", qid)
        addProperty("question_input_id", inputId)
        if (text != null) addProperty("answer_text", text)
        val correct = text == rightAnswer
        addProperty("state", when {
            !submitted -> if (text == null) "unfilled" else "pending"
            rightAnswer == null -> "pending"
            correct -> "correct"
            else -> "wrong"
        })
        if (submitted && rightAnswer != null) addProperty("score", if (correct) scores.getValue(inputId).toPlainString() else "0")
        add("attachments", array((sheet.getAsJsonObject("attachments")?.getAsJsonArray(inputId.toString()) ?: JsonArray()).map { path ->
            JsonObject().apply { addProperty("file_url", path.asString) }
        }))
    }

    /**
     * The answer sheet as the app reads it: a draft's inputs worked out from its answers; a submitted sheet's inputs and
     * score as they were scored and then marked by the teacher, and each question answered wrong a revision item until
     * a revision answers it right.
     */
    private fun StubBackend.renderSheet(sheet: JsonObject): JsonObject {
        val paper = coursewareOfSheet(sheet)
        val rights = rightAnswers(questionIds(paper))
        val answers = answersOf(sheet)
        val submitted = sheet.has("submitted_at")
        val (right, objective, wrongIds) = score(sheet, answers)
        val scores = inputScores(paper)
        val revised = sheet.getAsJsonObject("revised") ?: JsonObject()
        return JsonObject().apply {
            for (k in listOf("id", "token", "test_paper_id", "homework_paper_id", "created_at", "submitted_at", "spent_time", "start_at", "progress_data_text")) sheet.get(k)?.let { add(k, it) }
            add("answer_inputs", if (submitted) sheet.get("answer_inputs") else array(rights.map { (inputId, r) -> inputJson(sheet, scores, inputId, r.first, r.second, answers.get(inputId.toString())?.asString) }))
            if (submitted) add("revision_items", array(wrongIds.map { qid ->
                val inputs = rights.filter { it.value.first == qid }
                val done = inputs.all { (id, r) -> revised.get(id.toString())?.asString == r.second }
                JsonObject().apply {
                    addProperty("id", sheet.get("id").asLong * 100 + qid % 100)
                    addProperty("question_id", qid)
                    addProperty("state", if (done) "revised" else "pending")
                    addProperty("accuracy", if (done) 100 else 0)
                    add("answer_inputs", array(inputs.map { (id, r) -> inputJson(sheet, scores, id, qid, r.second, (revised.get(id.toString()) ?: answers.get(id.toString()))?.asString) }))
                }
            }))
            addProperty("total_score", paper.get("total_score").asString)
            if (submitted) add("score", sheet.get("score")) else addProperty("score", earned(paper, answers).toPlainString())
            if (submitted) add("accuracy", sheet.get("accuracy")) else addProperty("accuracy", if (objective == 0) 0 else right * 100 / objective)
            addProperty("response_date", now())
            addProperty("processing_questions_count", 0)
        }
    }

    private fun StubBackend.sheetsOf(call: StubBackend.Call) = items("answer_sheets")
        .filter { it.get("student_id").asLong == userId(call) && it.get("homework_id").asString == call.params["homework"] }

    private fun StubBackend.sheet(call: StubBackend.Call) = sheetsOf(call).firstOrNull { it.get("id").asString == call.params["answer_sheet"] }

    /** a paper's entries as the app reads them: a stored or material paper's own (its headings and scores), else one heading and the total shared equally */
    private fun StubBackend.paperEntries(paper: JsonObject): List<JsonObject> {
        (items("test_paper_infos").firstOrNull { it.getAsJsonObject("test_paper").get("token").asString == paper.get("token").asString }
            ?: items("coursewares").firstOrNull { "courseware-" + it.get("id").asString == paper.get("token").asString }?.let { materialInfo(it) })?.let { info ->
            return info.getAsJsonArray("test_paper_entries").map { e -> e.asJsonObject.deepCopy().apply { addProperty("partition_id", paper.get("id").asLong) } }
        }
        val ids = questionIds(paper)
        val share = paper.get("total_score").asBigDecimal.divide(BigDecimal(ids.size), 1, RoundingMode.HALF_UP)
        return listOf(JsonObject().apply {
            addProperty("id", paper.get("id").asLong * 10); addProperty("type", "heading"); addProperty("level", 2)
            addProperty("partition_id", paper.get("id").asLong)
            add("formatted_content", com.google.gson.JsonParser.parseString(
                "[{\"node\": \"h2\", \"children\": [{\"node\": \"span\", \"content\": \"一、练习题\"}]}]"))
        }) + ids.mapIndexed { i, qid -> JsonObject().apply {
            addProperty("id", paper.get("id").asLong * 10 + i + 1); addProperty("type", "question"); addProperty("question_id", qid)
            addProperty("partition_id", paper.get("id").asLong)
            addProperty("question_no", (i + 1).toString()); addProperty("question_score", share.toPlainString())
        } }
    }

    /** the points of each input: its share of its question's score in the paper's entries */
    private fun StubBackend.inputScores(paper: JsonObject): Map<Long, BigDecimal> {
        val rights = rightAnswers(questionIds(paper))
        val scores = paperEntries(paper).filter { it.get("type").asString == "question" }.associate { it.get("question_id").asLong to it.get("question_score").asBigDecimal }
        return rights.mapValues { (_, r) -> scores.getValue(r.first).divide(BigDecimal(rights.count { it.value.first == r.first }), 1, RoundingMode.HALF_UP) }
    }

    /** the points of a sheet's objective inputs answered right */
    private fun StubBackend.earned(paper: JsonObject, answers: JsonObject): BigDecimal = inputScores(paper)
        .filterKeys { id -> rightAnswers(questionIds(paper))[id]!!.second.let { it != null && answers.get(id.toString())?.asString == it } }.values.fold(BigDecimal.ZERO, BigDecimal::add)

    /** a test paper courseware with its entries and questions, as the test paper routes answer it (her teacher's too) */
    fun testPaperInfo(b: StubBackend, token: String?): JsonObject? = with(b) {
        val paper = coursewareByToken(token, "TestPaper") ?: return null
        val ids = questionIds(paper)
        val entries = paperEntries(paper)
        JsonObject().apply {
            addProperty("id", paper.get("id").asLong)
            add("test_paper", paper.deepCopy().apply {
                remove("question_ids")
                add("partitions", array(listOf(JsonObject().apply {
                    addProperty("id", paper.get("id").asLong); addProperty("name", paper.get("name").asString)
                    add("total_score", paper.get("total_score")); addProperty("questions_count", ids.size)
                })))
            })
            add("test_paper_entries", array(entries))
            add("suites", JsonArray())
            add("questions", array(ids.map { question(it).deepCopy().apply { remove("unit_id") } }))
            add("interpretation", JsonObject().apply { add("question_details", JsonArray()); add("suite_details", JsonArray()) })
        }
    }

    private fun StubBackend.testPaperRoutes() {
        route("GET", "/v3/students/test_paper_infos/{token}") { call -> testPaperInfo(this, call.params["token"])?.let { json(it) } ?: notFound() }
        route("GET", "/v3/students/homeworks/{homework}/homework_paper") { call ->
            paperOf(userId(call), call.params["homework"]!!.toLong())?.let { json(it) } ?: notFound()
        }
        route("GET", "/v3/students/homeworks/{homework}/answer_sheets/submitted") { call ->
            sheetsOf(call).lastOrNull { it.has("submitted_at") }?.let { json(renderSheet(it)) } ?: notFound()
        }
        route("GET", "/v3/students/homeworks/{homework}/answer_sheets/draft") { call ->
            sheetsOf(call).lastOrNull { !it.has("submitted_at") }?.let { json(renderSheet(it)) } ?: notFound()
        }
        // her open draft of the homework goes on; a new sheet only when she has none
        route("POST", "/v3/students/homeworks/{homework}/answer_sheets/start") { call ->
            val homework = homework(call.params["homework"]!!.toLong()) ?: return@route notFound()
            sheetsOf(call).lastOrNull { !it.has("submitted_at") }?.let { return@route json(renderSheet(it)) }
            val id = nextId()
            val sheet = JsonObject().apply {
                addProperty("id", id); addProperty("student_id", userId(call)); addProperty("homework_id", homework.get("id").asLong)
                addProperty("homework_paper_id", paperFor(userId(call), homework.get("id").asLong).get("id").asLong)
                addProperty("test_paper_id", homework.get("courseware_id").asLong); addProperty("token", "hs$id")
                addProperty("created_at", now()); addProperty("start_at", now()); add("answers", JsonObject())
            }
            list("answer_sheets").add(sheet)
            json(renderSheet(sheet), 201)
        }
        route("PATCH", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/resume") { call ->
            sheet(call)?.let { json(renderSheet(it)) } ?: notFound()
        }
        // a draft's answers saved on the way (tape) and its progress; a stale token is refused with 409
        for (action in listOf("tape", "progress")) {
            route("PATCH", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/$action") { call ->
                val sheet = sheet(call) ?: return@route notFound()
                if (sheet.has("submitted_at") || call.form("token") != sheet.get("token").asString) return@route Reply(409, "{}")
                formAnswers(call).forEach { (id, text) -> sheet.getAsJsonObject("answers").addProperty(id, text) }
                keepAttachments(sheet, call)
                call.form("progress_data_text")?.let { sheet.addProperty("progress_data_text", it) }
                json(renderSheet(sheet))
            }
        }
        route("POST", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/submit") { call ->
            val sheet = sheet(call) ?: return@route notFound()
            if (sheet.has("submitted_at") || call.form("token") != sheet.get("token").asString) return@route Reply(409, "{}")
            val answers = sheet.getAsJsonObject("answers")
            formAnswers(call).forEach { (id, text) -> answers.addProperty(id, text) }
            keepAttachments(sheet, call)
            sheet.addProperty("submitted_at", now())
            sheet.addProperty("spent_time", call.form("spent_time")?.toLongOrNull() ?: 0)
            val wrongIds = score(sheet, answers).third
            val paper = coursewareOfSheet(sheet)
            val score = earned(paper, answers).stripTrailingZeros()
            val accuracy = TeacherHomeworkEndpoints.accuracy(score, paper.get("total_score").asString)
            finishPaper(userId(call), sheet.get("homework_id").asLong, sheet.get("spent_time").asLong, accuracy, score, wrongIds.size)
            // kept as the teacher reads and marks it: each answer a scored input with an id of its own
            val rights = rightAnswers(questionIds(paper))
            val scores = inputScores(paper)
            sheet.add("answer_inputs", array(rights.map { (inputId, r) ->
                inputJson(sheet, scores, inputId, r.first, r.second, answers.get(inputId.toString())?.asString).apply { addProperty("id", nextId()) } }))
            sheet.remove("answers"); sheet.remove("attachments")
            sheet.addProperty("score", score.toPlainString()); sheet.addProperty("accuracy", accuracy.toPlainString())
            sheet.addProperty("total_score", paper.get("total_score").asString)
            sheet.addProperty("pending_questions_count", rights.values.filter { it.second == null }.map { it.first }.distinct().size)
            json(renderSheet(sheet))
        }
        // a revision round: the answers given again are kept beside the first ones; once every wrong question is
        // answered right the homework is revised
        route("POST", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/revise") { call ->
            val sheet = sheet(call) ?: return@route notFound()
            val revised = sheet.getAsJsonObject("revised") ?: JsonObject().also { sheet.add("revised", it) }
            formAnswers(call).forEach { (id, text) -> revised.addProperty(id, text) }
            val rendered = renderSheet(sheet)
            val open = rendered.getAsJsonArray("revision_items").count { it.asJsonObject.get("state").asString != "revised" }
            paperOf(userId(call), sheet.get("homework_id").asLong)?.let {
                it.addProperty("unrevised_count", open)
                it.addProperty("revised", open == 0)
            }
            json(rendered)
        }
        route("GET", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/interpretation") { _ ->
            json(JsonObject().apply { add("question_details", JsonArray()); add("suite_details", JsonArray()) })
        }
    }

    /**
     * The listening and reference homework: a record of the time spent finishes the student's paper of the homework
     * (nothing in it is scored); the speaking homework: the entries the speech engine scored on the phone, and the
     * recording (multipart "raw_audio"), make a record whose score is the mean of its entries' scores, and finish the
     * paper with that score; the last record comes back as the submitted one.
     */
    private fun StubBackend.recordRoutes() {
        // the texts by token, the homework's and the self-study ones
        for ((path, type) in listOf("listen_texts" to "ListenText", "references" to "Reference", "repeat_texts" to "RepeatText", "speech_texts" to "SpeechText")) {
            route("GET", "/v3/students/$path/{token}") { call -> coursewareByToken(call.params["token"], type)?.let { json(it) } ?: notFound() }
        }
        for (kind in listOf("listen_text_records", "reference_records")) {
            route("POST", "/v3/students/homeworks/{homework}/$kind") { call ->
                val homework = homework(call.params["homework"]!!.toLong()) ?: return@route notFound()
                val paper = finishPaper(userId(call), homework.get("id").asLong, call.form("spent_time")?.toLongOrNull() ?: 0,
                    BigDecimal(100), null, 0)
                list("homework_records").add(JsonObject().apply {
                    addProperty("kind", kind); addProperty("user_id", userId(call)); addProperty("homework_id", homework.get("id").asLong)
                    addProperty("spent_time", call.form("spent_time")); call.form("played_time")?.let { addProperty("played_time", it) }
                })
                json(JsonObject().apply { addProperty("homework_paper_id", paper.get("id").asLong); addProperty("finished", true) }, 201)
            }
        }
        // the records of the student's paper of the homework, which her teacher plays too
        fun recordsOf(call: StubBackend.Call) = items("speakable_records")
            .filter { it.get("homework_paper_id").asLong == paperOf(userId(call), call.params["homework"]!!.toLong())?.get("id")?.asLong }
        route("GET", "/v3/students/homeworks/{homework}/speakable_records/submitted") { call ->
            recordsOf(call).lastOrNull()?.let { json(it) } ?: notFound()
        }
        route("POST", "/v3/students/homeworks/{homework}/speakable_records") { call ->
            val homework = homework(call.params["homework"]!!.toLong()) ?: return@route notFound()
            val entries = StudentStudyEndpoints.entriesOf(call)
            if (entries.size() == 0) return@route StubBackend.unprocessable("entries", "没有录音")
            val mean = entries.mapNotNull { it.asJsonObject.get("score")?.takeIf { s -> !s.isJsonNull }?.asString?.toDoubleOrNull() }
                .ifEmpty { listOf(0.0) }.average().let { BigDecimal(it).setScale(1, RoundingMode.HALF_UP) }
            val spent = call.form("spent_time")?.toLongOrNull() ?: 0
            val paper = finishPaper(userId(call), homework.get("id").asLong, spent, mean, mean, 0)
            val record = JsonObject().apply {
                addProperty("id", nextId()); addProperty("homework_paper_id", paper.get("id").asLong); addProperty("courseware_id", homework.get("courseware_id").asLong)
                addProperty("created_at", now()); addProperty("spent_time", spent)
                addProperty("score", mean.toPlainString()); addProperty("accuracy", mean.toPlainString())
                call.form("raw_audio")?.let { addProperty("raw_audio_url", "http://" + call.headers["host"] + it) }
                add("entries", entries)
            }
            list("speakable_records").add(record)
            json(record, 201)
        }
    }

    fun register(b: StubBackend) {
        b.testPaperRoutes()
        b.recordRoutes()
    }
}
