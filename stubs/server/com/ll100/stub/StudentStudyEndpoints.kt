// Part of the stand-in backend (see StubBackend): the student's self-study tab — schoolbooks, textbooks, units, unit
// texts, coursewares, the progress computed from what the student submitted, and the speaking records.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json
import com.ll100.stub.StubBackend.Reply

object StudentStudyEndpoints {
    private fun StubBackend.list(name: String): List<JsonObject> =
        (state.getAsJsonArray(name) ?: JsonArray().also { state.add(name, it) }).map { it.asJsonObject }

    private fun array(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    /** the scored entries of an uploaded speaking record, as the app sends them (entries_attributes[i][...]) */
    fun entriesOf(call: StubBackend.Call): JsonArray {
        val entries = JsonArray()
        var i = 0
        while (call.form.keys.any { it.startsWith("entries_attributes[$i]") }) {
            val prefix = "entries_attributes[$i]"
            entries.add(JsonObject().apply {
                addProperty("origin_position", call.form("$prefix[origin_position]"))
                for (k in listOf("origin_time", "origin_duration", "record_time", "record_duration"))
                    call.form("$prefix[$k]")?.toDoubleOrNull()?.let { addProperty(k, it) }
                addProperty("score", call.form("$prefix[score]"))
                add("details", array((call.form["$prefix[details][][word]"] ?: emptyList()).mapIndexed { j, word ->
                    JsonObject().apply { addProperty("word", word); addProperty("score", call.form["$prefix[details][][score]"]?.getOrNull(j)) }
                }))
            })
            i++
        }
        return entries
    }

    private fun notFound() = Reply(404, "{\"reason\":\"not found\"}")

    /**
     * A schoolbook's unit texts, one seeded set ("unit_texts") for the students' and the teachers' routes: each names its
     * unit by a tag ("unit_tag") and is given, as "unit_id", the id of the unit carrying that tag among [modules], the
     * unit modules the route's screen lists ("study_unit_modules" for students, "unit_modules" for teachers).
     */
    fun unitTexts(b: StubBackend, modules: String, schoolbook: String?): JsonArray {
        val units = b.list(modules).filter { it.get("schoolbook_id").asString == schoolbook }.flatMap { m -> m.getAsJsonArray("units").map { it.asJsonObject } }
        return array(b.list("unit_texts").filter { it.get("schoolbook_id").asString == schoolbook }.map { text -> text.deepCopy().apply {
            units.firstOrNull { u -> u.getAsJsonArray("tag_list").any { it == text.get("unit_tag") } }?.let { add("unit_id", it.get("id")) }
        } })
    }

    private fun StubBackend.courseware(id: Long?) = list("study_coursewares").firstOrNull { it.get("id").asLong == id }

    // the teacher's homework screens ask these student paths for their homework's texts too
    private fun StubBackend.coursewareByToken(token: String?, type: String) = (list("study_coursewares") + list("teacher_homework_coursewares"))
        .firstOrNull { it.get("token").asString == token && it.get("type").asString == type }


    private val clock = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME

    fun now(): String = java.time.OffsetDateTime.now(java.time.ZoneOffset.ofHours(8)).format(clock)

    fun StubBackend.question(id: Long) = list("study_questions").first { it.get("id").asLong == id }

    /** the question ids of a test paper, in order */
    private fun questionIds(paper: JsonObject) = paper.getAsJsonArray("question_ids").map { it.asLong }

    /** the stored right answer of each input of [questionIds]: input id -> (question id, answer) */
    fun StubBackend.rightAnswers(questionIds: List<Long>): Map<Long, Pair<Long, String>> = questionIds.flatMap { qid ->
        question(qid).getAsJsonArray("inputs").map { it.asJsonObject }
            .map { it.get("id").asLong to (qid to it.getAsJsonArray("correct_answers")[0].asString) }
    }.toMap()

    /** the answers a form carries, as the app names them: i_<input id>[answer_text] (tape, submit) */
    private fun formAnswers(call: StubBackend.Call): Map<String, String> = call.form.keys
        .mapNotNull { k -> Regex("^i_(\\d+)\\[answer_text]$").find(k)?.let { it.groupValues[1] to call.form(k).orEmpty() } }.toMap()

    /**
     * The answer sheet as the app reads it: while a draft, answered inputs are pending and the others unfilled; once
     * submitted, each input is scored against the stored answer (an equal share of the total score per question) and
     * a wrong one is collected into the error bag.
     */
    fun StubBackend.renderSheet(sheet: JsonObject): JsonObject {
        val paper = courseware(sheet.get("test_paper_id").asLong)!!
        val rights = rightAnswers(questionIds(paper))
        val answers = sheet.getAsJsonObject("answers")
        val submitted = sheet.has("submitted_at")
        val total = paper.get("total_score").asBigDecimal
        val share = total.divide(java.math.BigDecimal(rights.size), 1, java.math.RoundingMode.HALF_UP)
        var correctCount = 0
        val inputs = array(rights.map { (inputId, right) ->
            val text = answers.get(inputId.toString())?.asString
            val correct = text == right.second
            if (submitted && correct) correctCount++
            JsonObject().apply {
                addProperty("id", inputId)
                addProperty("question_id", right.first)
                addProperty("question_input_id", inputId)
                if (text != null) addProperty("answer_text", text)
                addProperty("state", if (submitted) (if (correct) "correct" else "wrong") else if (text == null) "unfilled" else "pending")
                if (submitted) addProperty("score", if (correct) share.toPlainString() else "0")
                addProperty("collected", submitted && !correct)
            }
        })
        return JsonObject().apply {
            for (k in listOf("id", "token", "test_paper_id", "created_at", "submitted_at", "spent_time", "start_at")) sheet.get(k)?.let { add(k, it) }
            add("answer_inputs", inputs)
            addProperty("total_score", total.toPlainString())
            addProperty("score", share.multiply(java.math.BigDecimal(correctCount)).toPlainString())
            addProperty("accuracy", if (rights.isEmpty()) 0 else correctCount * 100 / rights.size)
            addProperty("response_date", now())
            addProperty("processing_questions_count", 0)
        }
    }

    /** a fresh id in the self-study range for what the students create */
    fun StubBackend.nextId(): Long {
        val next = state.get("study_next_id")?.asLong ?: 1530L
        state.addProperty("study_next_id", next + 1)
        return next
    }

    private fun StubBackend.sheetsOf(call: StubBackend.Call) = list("study_answer_sheets")
        .filter { it.get("user_id").asLong == call.user!!.get("id").asLong && it.get("test_paper_id").asString == call.params["test_paper"] }

    private fun StubBackend.sheet(call: StubBackend.Call) = sheetsOf(call).firstOrNull { it.get("id").asString == call.params["answer_sheet"] }

    /** the error bag: a wrong answer in a submitted sheet or quiz files its question for the student (once) */
    fun StubBackend.collect(userId: Long, questionId: Long, coursewareId: Long?) {
        val records = state.getAsJsonArray("errorbag_records") ?: JsonArray().also { state.add("errorbag_records", it) }
        if (records.any { it.asJsonObject.get("user_id").asLong == userId && it.asJsonObject.get("question_id").asLong == questionId }) return
        records.add(JsonObject().apply {
            addProperty("id", 1580L + records.size())
            addProperty("user_id", userId)
            addProperty("question_id", questionId)
            coursewareId?.let { addProperty("courseware_id", it) }
            addProperty("created_at", now())
        })
    }

    /** a level-2 heading entry of a paper, titled [title] */
    private fun heading(id: Long, title: String) = JsonObject().apply {
        addProperty("id", id); addProperty("type", "heading"); addProperty("level", 2)
        add("formatted_content", array(listOf(JsonObject().apply {
            addProperty("node", "h2")
            add("children", array(listOf(JsonObject().apply { addProperty("node", "span"); addProperty("content", title) })))
        })))
    }

    private fun StubBackend.testPaperRoutes() {
        route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/submitted") { call ->
            sheetsOf(call).lastOrNull { it.has("submitted_at") }?.let { json(renderSheet(it)) } ?: notFound()
        }
        route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/draft") { call ->
            sheetsOf(call).lastOrNull { !it.has("submitted_at") }?.let { json(renderSheet(it)) } ?: notFound()
        }
        route("GET", "/v3/students/test_papers/{test_paper}/answer_sheet_heads") { call ->
            json(array(sheetsOf(call).filter { it.has("submitted_at") }.reversed().map { sheet ->
                renderSheet(sheet).apply { remove("answer_inputs") }
            }))
        }
        // a new draft replaces an unsubmitted one
        route("POST", "/v3/students/test_papers/{test_paper}/answer_sheets/start") { call ->
            val paper = courseware(call.params["test_paper"]?.toLong()) ?: return@route notFound()
            val sheets = state.getAsJsonArray("study_answer_sheets")
            sheets.removeAll { s -> s.asJsonObject.let { it.get("user_id").asLong == call.user!!.get("id").asLong &&
                it.get("test_paper_id").asLong == paper.get("id").asLong && !it.has("submitted_at") } }
            val id = nextId()
            val sheet = JsonObject().apply {
                addProperty("id", id); addProperty("user_id", call.user!!.get("id").asLong)
                addProperty("test_paper_id", paper.get("id").asLong); addProperty("token", java.util.UUID.randomUUID().toString())
                addProperty("created_at", now()); addProperty("start_at", now()); addProperty("spent_time", 0)
                add("answers", JsonObject())
            }
            sheets.add(sheet)
            json(renderSheet(sheet), 201)
        }
        route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}") { call ->
            sheet(call)?.let { json(renderSheet(it)) } ?: notFound()
        }
        route("PATCH", "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/resume") { call ->
            sheet(call)?.let { json(renderSheet(it)) } ?: notFound()
        }
        for ((method, action) in listOf("PATCH" to "tape", "POST" to "submit")) {
            route(method, "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/$action") { call ->
                val sheet = sheet(call) ?: return@route notFound()
                if (sheet.has("submitted_at") || call.form("token") != sheet.get("token").asString) return@route Reply(409, "{\"reason\":\"token\"}")
                formAnswers(call).forEach { (input, text) -> sheet.getAsJsonObject("answers").addProperty(input, text) }
                if (action == "submit") {
                    sheet.addProperty("submitted_at", now())
                    sheet.addProperty("spent_time", call.form("spent_time")?.toLongOrNull() ?: 0)
                }
                val rendered = renderSheet(sheet)
                if (action == "submit") rendered.getAsJsonArray("answer_inputs").map { it.asJsonObject }.filter { it.get("collected").asBoolean }
                    .forEach { collect(call.user!!.get("id").asLong, it.get("question_id").asLong, sheet.get("test_paper_id").asLong) }
                json(rendered)
            }
        }
        route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/interpretation") { call ->
            val sheet = sheet(call) ?: return@route notFound()
            json(interpretation(questionIds(courseware(sheet.get("test_paper_id").asLong)!!)))
        }
    }

    /** the right answers and explanations of [questionIds] */
    fun StubBackend.interpretation(questionIds: List<Long>) = JsonObject().apply {
        addProperty("id", questionIds.firstOrNull() ?: 0)
        add("question_details", array(questionIds.map { qid ->
            val q = question(qid)
            JsonObject().apply {
                addProperty("id", qid); addProperty("question_id", qid)
                add("correct_inputs", array(q.getAsJsonArray("inputs").map { it.asJsonObject }.map { input ->
                    JsonObject().apply {
                        addProperty("id", input.get("id").asLong); addProperty("question_input_id", input.get("id").asLong)
                        addProperty("question_id", qid); add("input_name", input.get("input_name")); add("keyboard", input.get("keyboard"))
                        add("weight", input.get("weight")); add("display_answers", input.get("correct_answers"))
                    }
                }))
                add("formatted_explan", q.get("formatted_solution"))
            }
        }))
        add("suite_details", JsonArray())
    }

    /**
     * A quiz as the app reads it (QuizGeneration): its questions, one entry each; once submitted, each answer is scored
     * against the stored answer and a wrong one is collected (and filed in the error bag).
     */
    fun StubBackend.renderQuiz(quiz: JsonObject): JsonObject {
        val ids = quiz.getAsJsonArray("question_ids").map { it.asLong }
        val answers = quiz.getAsJsonObject("answers")
        val submitted = quiz.has("submitted_at")
        return JsonObject().apply {
            addProperty("id", quiz.get("id").asLong)
            add("heading_title", quiz.get("heading_title"))
            addProperty("generated_times", 1)
            addProperty("state", if (submitted) "processed" else "created")
            addProperty("remain_records_count", 0)
            add("type", quiz.get("type"))
            add("quiz", JsonObject().apply {
                addProperty("id", quiz.get("id").asLong)
                add("interpretation", interpretation(ids))
                add("answer_inputs", array(if (!submitted) emptyList() else rightAnswers(ids).map { (inputId, right) ->
                    val text = answers.get(inputId.toString())?.asString
                    JsonObject().apply {
                        addProperty("id", inputId); addProperty("question_id", right.first); addProperty("question_input_id", inputId)
                        if (text != null) addProperty("answer_text", text)
                        addProperty("state", if (text == right.second) "correct" else "wrong")
                        addProperty("score", if (text == right.second) "1" else "0")
                        addProperty("collected", text != right.second)
                    }
                }))
                // a quiz opens with its level-2 heading, as every paper does (the app's pages group questions under it)
                add("test_paper_entries", array(listOf(heading(quiz.get("id").asLong * 10 + 9, quiz.get("heading_title").asString)) +
                    ids.mapIndexed { i, qid -> JsonObject().apply {
                    addProperty("id", quiz.get("id").asLong * 10 + i); addProperty("type", "question"); addProperty("question_id", qid)
                    addProperty("question_no", (i + 1).toString())
                } }))
                add("questions", array(ids.map { question(it).deepCopy().apply { remove("unit_id") } }))
                add("question_suites", JsonArray())
            })
        }
    }

    fun StubBackend.createQuiz(userId: Long, type: String, title: String, questionIds: List<Long>): JsonObject {
        val quiz = JsonObject().apply {
            addProperty("id", nextId()); addProperty("user_id", userId); addProperty("type", type)
            addProperty("heading_title", title); add("question_ids", array(questionIds.map { com.google.gson.JsonPrimitive(it) }))
            add("answers", JsonObject())
        }
        (state.getAsJsonArray("study_quizzes") ?: JsonArray().also { state.add("study_quizzes", it) }).add(quiz)
        return quiz
    }

    private fun StubBackend.quizRoutes() {
        // redo: the questions answered wrong in a submitted sheet; strengthen: other questions of the same units
        for ((path, type) in listOf("redo_quizzes" to "RedoQuiz", "strengthen_quizzes" to "StrengthenQuiz")) {
            route("POST", "/v3/students/answer_sheets/{answer_sheet_id}/$path") { call ->
                val userId = call.user!!.get("id").asLong
                val sheet = list("study_answer_sheets").firstOrNull { it.get("id").asString == call.params["answer_sheet_id"] && it.get("user_id").asLong == userId }
                    ?.takeIf { it.has("submitted_at") } ?: return@route notFound()
                val wrong = renderSheet(sheet).getAsJsonArray("answer_inputs").map { it.asJsonObject }
                    .filter { it.get("collected").asBoolean }.map { it.get("question_id").asLong }.distinct()
                if (wrong.isEmpty()) return@route StubBackend.unprocessable("base", "没有错题")
                val paper = courseware(sheet.get("test_paper_id").asLong)!!
                val ids = if (type == "RedoQuiz") wrong else {
                    val units = wrong.map { question(it).get("unit_id").asLong }.toSet()
                    list("study_questions").filter { it.get("unit_id").asLong in units && it.get("id").asLong !in wrong }.map { it.get("id").asLong }
                        .ifEmpty { wrong }
                }
                json(renderQuiz(createQuiz(userId, type, paper.get("name").asString + if (type == "RedoQuiz") " 错题重做" else " 强化练习", ids)), 201)
            }
        }
        fun quizOf(call: StubBackend.Call) = list("study_quizzes")
            .firstOrNull { it.get("id").asString == call.params["quiz"] && it.get("user_id").asLong == call.user!!.get("id").asLong }
        route("GET", "/v3/students/quizzes/{quiz}") { call -> quizOf(call)?.let { json(renderQuiz(it)) } ?: notFound() }
        route("POST", "/v3/students/quizzes/{quiz}/submit") { call ->
            val quiz = quizOf(call) ?: return@route notFound()
            var i = 0
            while (call.form("answer_inputs[$i][question_input_id]") != null) {
                quiz.getAsJsonObject("answers").addProperty(call.form("answer_inputs[$i][question_input_id]")!!, call.form("answer_inputs[$i][answer_text]"))
                i++
            }
            quiz.addProperty("submitted_at", now())
            val rendered = renderQuiz(quiz)
            rendered.getAsJsonObject("quiz").getAsJsonArray("answer_inputs").map { it.asJsonObject }.filter { it.get("collected").asBoolean }
                .forEach { collect(call.user!!.get("id").asLong, it.get("question_id").asLong, null) }
            json(rendered)
        }
        route("POST", "/v3/students/quizzes/{quiz}/next") { call ->
            val quiz = quizOf(call) ?: return@route notFound()
            json(renderQuiz(createQuiz(call.user!!.get("id").asLong, quiz.get("type").asString, quiz.get("heading_title").asString,
                quiz.getAsJsonArray("question_ids").map { it.asLong })), 201)
        }
        // the error bag: the student's records of the given questions are removed
        route("DELETE", "/v3/students/errorbag/records") { call ->
            val ids = call.query("question_ids").orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }
            val userId = call.user!!.get("id").asLong
            state.getAsJsonArray("errorbag_records")?.removeAll { r -> r.asJsonObject.let { it.get("user_id").asLong == userId && it.get("question_id").asLong in ids } }
            Reply(200, "{}")
        }
    }

    /** a speaking record as the app reads it (SpeakableRecord / AnswerRecord2) */
    private fun renderRecord(record: JsonObject) = record.deepCopy().apply { remove("user_id") }

    private fun StubBackend.speakableRoutes() {
        fun recordsOf(call: StubBackend.Call) = list("study_speakable_records")
            .filter { it.get("user_id").asLong == call.user!!.get("id").asLong && it.get("courseware_id").asString == call.params["speakable_text"] }
        route("GET", "/v3/students/speakable_texts/{speakable_text}/records/submitted") { call ->
            recordsOf(call).lastOrNull()?.let { json(renderRecord(it)) } ?: notFound()
        }
        route("GET", "/v3/students/speakable_texts/{speakable_text}/records/{speakable_record}") { call ->
            recordsOf(call).firstOrNull { it.get("id").asString == call.params["speakable_record"] }?.let { json(renderRecord(it)) } ?: notFound()
        }
        route("GET", "/v3/students/speakable_texts/{speakable_text}/speakable_record_heads") { call ->
            json(array(recordsOf(call).reversed().map { renderRecord(it).apply { remove("entries") } }))
        }
        // an upload (a student's, or a teacher's practice of a material text): the record's score is the mean of the scores the speech engine gave its entries
        for (who in listOf("students", "teachers")) route("POST", "/v3/$who/speakable_texts/{speakable_text}/records") { call ->
            val courseware = (list("study_coursewares") + list("coursewares")).firstOrNull { it.get("id").asString == call.params["speakable_text"] } ?: return@route notFound()
            val entries = entriesOf(call)
            val scores = entries.mapNotNull { it.asJsonObject.get("score")?.takeIf { s -> !s.isJsonNull }?.asString?.toDoubleOrNull() }
            val mean = if (scores.isEmpty()) 0.0 else scores.average()
            val record = JsonObject().apply {
                addProperty("id", nextId()); addProperty("user_id", call.user!!.get("id").asLong)
                addProperty("courseware_id", courseware.get("id").asLong); addProperty("created_at", now())
                addProperty("spent_time", call.form("spent_time")?.toLongOrNull() ?: 0)
                addProperty("score", String.format("%.1f", mean)); addProperty("accuracy", String.format("%.1f", mean))
                // the joined recording, kept where GET /uploads serves it
                call.form("audio")?.let { addProperty("audio_url", "http://" + call.headers["host"] + it) }
                add("entries", entries)
            }
            list("study_speakable_records")
            state.getAsJsonArray("study_speakable_records").add(record)
            json(renderRecord(record), 201)
        }
    }

    fun register(b: StubBackend) {
        b.testPaperRoutes()
        b.quizRoutes()
        b.speakableRoutes()
        // the schoolbook a student studies for a grade and subject: the one of the subject for that grade (grades are
        // sent by id; an unknown id means the account's own grade), the "人教版"-style non-schooling one first
        b.route("GET", "/v3/students/grades/{grade}/subjects/{subject}/my_schoolbook") { call ->
            val account = call.user!!.getAsJsonObject("account")
            val gradeCode = b.state.getAsJsonArray("grades").map { it.asJsonObject }
                .firstOrNull { it.has("id") && it.get("id").asString == call.params["grade"] }?.get("code")?.asString
                ?: account.getAsJsonObject("student_extra")?.getAsJsonObject("primary_clazz")?.get("grade_code")?.asString
                ?: account.getAsJsonObject("primary_grade")?.get("code")?.asString
            val books = b.list("schoolbooks").filter { it.get("subject_id").asString == call.params["subject"] }
            val book = books.firstOrNull { it.get("grade_code").asString == gradeCode }
            if (book == null) notFound() else json(book)
        }
        b.route("GET", "/v3/students/subjects/{subject}/schoolbooks") { call ->
            json(array(b.list("schoolbooks")
                .filter { it.get("subject_id").asString == call.params["subject"] }
                .filter { s -> call.query("grade_code")?.let { s.get("grade_code").asString == it } ?: true }
                .filter { s -> call.query("semester")?.let { s.get("semester").asString == it } ?: true }
                .filter { s -> call.query("edition[schooling]")?.let { s.get("edition_schooling").asBoolean == (it == "1" || it == "true") } ?: true }))
        }
        b.route("GET", "/v3/students/subjects/{subject}/schoolbooks/{schoolbook}") { call ->
            b.list("schoolbooks").firstOrNull {
                it.get("id").asString == call.params["schoolbook"] && it.get("subject_id").asString == call.params["subject"]
            }?.let { json(it) } ?: notFound()
        }
        b.route("GET", "/v3/students/textbooks") { call ->
            json(array(b.list("textbooks").filter { t -> call.query("schoolbook_id")?.let { t.get("schoolbook_id").asString == it } ?: true }))
        }
        b.route("GET", "/v3/students/schoolbooks/{schoolbook}/unit_modules") { call ->
            json(array(b.list("study_unit_modules").filter { it.get("schoolbook_id").asString == call.params["schoolbook"] }))
        }
        b.route("GET", "/v3/students/schoolbooks/{schoolbook}/unit_texts") { call -> json(unitTexts(b, "study_unit_modules", call.params["schoolbook"])) }
        // a textbook's coursewares: the self-study ones where the seed has them, else the teacher's material ones (章节导读)
        b.route("GET", "/v3/students/coursewares") { call ->
            val textbooks = b.list("textbooks")
            val limit = call.query("limit")?.toInt() ?: Int.MAX_VALUE
            val own = b.list("study_coursewares")
            json(array((own + b.list("coursewares").filter { c -> c.has("textbook_id") && own.none { it.get("textbook_id") == c.get("textbook_id") } }
                .map { TeacherMaterialEndpoints.courseware(b, it) })
                .filter { c -> call.query("textbook_id")?.let { c.get("textbook_id").asString == it } ?: true }
                .filter { c ->
                    call.query("textbook[schoolbook_ids]")?.let { sb ->
                        textbooks.any { it.get("id").asLong == c.get("textbook_id").asLong && it.get("schoolbook_id").asString == sb }
                    } ?: true
                }
                .take(limit)
                .map { c -> c.deepCopy().apply { remove("question_ids"); addProperty("textbook_name", textbooks.first { it.get("id").asLong == c.get("textbook_id").asLong }.get("name").asString) } }))
        }
        // progress per courseware of a textbook: the student's submitted test papers and uploaded speaking records
        b.route("GET", "/v3/students/textbooks/{textbook}/stat_by_coursewares") { call ->
            val userId = call.user!!.get("id").asLong
            val finished = b.list("study_answer_sheets").filter { it.get("user_id").asLong == userId && it.has("submitted_at") }
                .map { it.get("test_paper_id").asLong to it.get("submitted_at").asString } +
                b.list("study_speakable_records").filter { it.get("user_id").asLong == userId }
                    .map { it.get("courseware_id").asLong to it.get("created_at").asString }
            json(array(b.list("study_coursewares").filter { it.get("textbook_id").asString == call.params["textbook"] }.mapNotNull { c ->
                val times = finished.filter { it.first == c.get("id").asLong }.map { it.second }
                if (times.isEmpty()) null else JsonObject().apply {
                    addProperty("id", c.get("id").asLong)
                    addProperty("courseware_id", c.get("id").asLong)
                    addProperty("finished_partitions_count", 1)
                    addProperty("total_partitions_count", 1)
                    addProperty("latest_finished_at", times.max())
                }
            }))
        }
        for ((path, type) in listOf("listen_texts" to "ListenText", "references" to "Reference", "repeat_texts" to "RepeatText", "speech_texts" to "SpeechText")) {
            b.route("GET", "/v3/students/$path/{token}") { call ->
                b.coursewareByToken(call.params["token"], type)?.let { json(it) } ?: notFound()
            }
        }
    }
}
