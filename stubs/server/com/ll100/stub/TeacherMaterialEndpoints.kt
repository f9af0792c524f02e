// Part of the stand-in backend (see StubBackend): what the teacher's material tab and question bag request.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json

object TeacherMaterialEndpoints {
    private fun StubBackend.list(name: String): List<JsonObject> = state.getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    /** a courseware as the app reads it: the seed's fields, the rest filled from them */
    fun courseware(b: StubBackend, c: JsonObject): JsonObject = c.deepCopy().apply {
        val textbook = b.list("textbooks").firstOrNull { it.get("id") == c.get("textbook_id") }
        if (!has("code")) addProperty("code", "C" + c.get("id").asString)
        if (!has("token")) addProperty("token", "courseware-" + c.get("id").asString)
        if (!has("state")) addProperty("state", "online")
        if (!has("precision")) addProperty("precision", "1")
        if (!has("standard")) addProperty("standard", "percent")
        if (!has("textbook_name")) addProperty("textbook_name", textbook?.get("name")?.asString ?: "")
        if (!has("suggested_schoolbook_id")) add("suggested_schoolbook_id", textbook?.get("schoolbook_id"))
    }

    /** a test paper of the question bag that the signed-in teacher made */
    private fun storehousePaper(b: StubBackend, call: StubBackend.Call): JsonObject? = b.list("coursewares")
        .firstOrNull { it.get("id").asString == call.params["test_paper"] && it.get("creator_id") == call.user!!.get("id") }

    private fun questionOf(q: JsonObject) = q.getAsJsonObject("question")

    /** a question's inputs with their right answers, as an interpretation lists them */
    fun correctInputs(question: JsonObject) = array(question.getAsJsonArray("inputs").map { i -> i.asJsonObject.deepCopy().apply {
        add("question_input_id", get("id")); add("display_answers", get("correct_answers")) } })

    /** a question of the bank with its interpretation: the right answers of each of its inputs */
    private fun questionBox(q: JsonObject): JsonObject = JsonObject().apply {
        val question = questionOf(q)
        add("id", q.get("id"))
        add("question", question)
        add("interpretation", JsonObject().apply {
            add("question_details", JsonArray().apply {
                add(JsonObject().apply {
                    add("question_id", question.get("id"))
                    add("correct_inputs", correctInputs(question))
                })
            })
        })
    }

    // -- a textbook's test paper tried by the teacher: its parts are its questions' categories --
    /** a paper's questions: the ones it was made of in the bag, else the bank's questions of that courseware */
    private fun paperQuestions(b: StubBackend, paperId: Long): List<JsonObject> {
        val all = b.list("storehouse_questions")
        val ids = b.list("coursewares").firstOrNull { it.get("id").asLong == paperId }?.getAsJsonArray("question_ids")
        return ids?.map { id -> all.first { it.get("id") == id } } ?: all.filter { it.get("courseware_id")?.asLong == paperId }
    }

    private fun scoreOf(q: JsonObject) = q.get("score")?.asInt ?: 5

    /** the right answer of each input of the paper's questions: input id -> (question id, answer) */
    private fun rightAnswers(b: StubBackend, paperId: Long) = paperQuestions(b, paperId).flatMap { q ->
        questionOf(q).getAsJsonArray("inputs").map { it.asJsonObject }.map { it.get("id").asLong to (q.get("id").asLong to it.getAsJsonArray("correct_answers")[0].asString) }
    }.toMap()

    private fun materialPaper(b: StubBackend, id: Long?) = b.list("coursewares").firstOrNull { it.get("id").asLong == id && it.get("type").asString == "TestPaper" }

    private fun interpretation(b: StubBackend, paperId: Long) = JsonObject().apply {
        addProperty("id", paperId)
        add("question_details", array(paperQuestions(b, paperId).map { questionBox(it).getAsJsonObject("interpretation").getAsJsonArray("question_details")[0] }))
        add("suite_details", JsonArray())
    }

    /** the paper as the app reads it (TestPaperContext): one partition per question category, each with its heading */
    fun testPaperInfo(b: StubBackend, c: JsonObject): JsonObject {
        val questions = paperQuestions(b, c.get("id").asLong)
        val parts = questions.groupBy { questionOf(it).getAsJsonObject("category") }
        val numerals = "一二三四五六七八九十"
        var no = 0
        return JsonObject().apply {
            addProperty("id", c.get("id").asLong)
            add("test_paper", courseware(b, c).apply {
                addProperty("total_score", questions.sumOf { scoreOf(it) }.toString())
                addProperty("questions_count", questions.size)
                add("partitions", array(parts.entries.mapIndexed { i, (category, qs) -> JsonObject().apply {
                    add("id", category.get("id")); addProperty("name", "${numerals[i]}、${category.get("name").asString}")
                    addProperty("total_score", qs.sumOf { scoreOf(it) }.toString()); addProperty("questions_count", qs.size)
                } }))
            })
            add("test_paper_entries", array(parts.entries.flatMapIndexed { i, (category, qs) ->
                listOf(JsonObject().apply {
                    addProperty("id", category.get("id").asLong * 10); addProperty("type", "heading"); addProperty("level", 2); add("partition_id", category.get("id"))
                    add("formatted_content", com.google.gson.JsonParser.parseString(
                        "[{\"node\": \"h2\", \"children\": [{\"node\": \"span\", \"content\": \"${numerals[i]}、${category.get("name").asString}\"}]}]"))
                }) + qs.map { q -> JsonObject().apply {
                    addProperty("id", q.get("id").asLong * 10); addProperty("type", "question"); add("question_id", q.get("id")); add("partition_id", category.get("id"))
                    addProperty("question_no", (++no).toString()); addProperty("question_score", scoreOf(q).toString())
                } }
            }))
            add("suites", JsonArray())
            add("questions", array(questions.map { questionOf(it) }))
            add("interpretation", interpretation(b, c.get("id").asLong))
        }
    }

    /** the teacher's answer sheet: answered inputs pending until submitted, then each scored against the stored answer */
    private fun renderSheet(b: StubBackend, sheet: JsonObject): JsonObject {
        val paperId = sheet.get("test_paper_id").asLong
        val rights = rightAnswers(b, paperId)
        val answers = sheet.getAsJsonObject("answers")
        val submitted = sheet.has("submitted_at")
        val scores = paperQuestions(b, paperId).associate { it.get("id").asLong to scoreOf(it) }
        val right = rights.filter { (id, r) -> answers.get(id.toString())?.asString == r.second }
        return JsonObject().apply {
            for (k in listOf("id", "token", "test_paper_id", "created_at", "start_at", "submitted_at", "spent_time")) sheet.get(k)?.let { add(k, it) }
            add("answer_inputs", array(rights.map { (id, r) -> JsonObject().apply {
                val text = answers.get(id.toString())?.asString
                addProperty("id", id); addProperty("question_input_id", id); addProperty("question_id", r.first)
                if (text != null) addProperty("answer_text", text)
                addProperty("state", if (!submitted) (if (text == null) "unfilled" else "pending") else if (text == r.second) "correct" else if (text == null) "unfilled" else "wrong")
                if (submitted) addProperty("score", if (text == r.second) scores.getValue(r.first).toString() else "0")
            } }))
            addProperty("total_score", scores.values.sum().toString())
            addProperty("score", right.values.sumOf { scores.getValue(it.first) }.toString())
            addProperty("accuracy", if (rights.isEmpty()) 0 else right.size * 100 / rights.size)
        }
    }

    private fun teacherSheet(b: StubBackend, call: StubBackend.Call) = b.list("teacher_material_answer_sheets").firstOrNull {
        it.get("id").asString == call.params["answer_sheet"] && it.get("test_paper_id").asString == call.params["test_paper"] && it.get("user_id") == call.user!!.get("id") }

    private fun formAnswers(call: StubBackend.Call) = call.form.keys
        .mapNotNull { k -> Regex("^i_(\\d+)\\[answer_text]$").find(k)?.let { it.groupValues[1] to call.form(k).orEmpty() } }

    private fun testPaperRoutes(b: StubBackend) {
        // the material tab's and the bag's papers carry the tokens courseware() gives them; other papers are the other tabs'
        b.route("GET", "/v3/students/test_paper_infos/courseware-{id}") { call ->
            materialPaper(b, call.params["id"]?.toLongOrNull())?.let { json(testPaperInfo(b, it)) } ?: StubBackend.Reply(404, "{}")
        }
        b.route("GET", "/v3/teachers/test_paper_infos/courseware-{id}") { call ->
            materialPaper(b, call.params["id"]?.toLongOrNull())?.let { json(testPaperInfo(b, it)) } ?: StubBackend.Reply(404, "{}")
        }
        b.route("GET", "/v3/teachers/test_paper_infos/courseware-{id}/interpretation") { call ->
            materialPaper(b, call.params["id"]?.toLongOrNull())?.let { json(interpretation(b, it.get("id").asLong)) } ?: StubBackend.Reply(404, "{}")
        }
        b.route("POST", "/v3/teachers/test_papers/{test_paper}/answer_sheets/start") { call ->
            val paper = materialPaper(b, call.params["test_paper"]?.toLongOrNull()) ?: return@route StubBackend.Reply(404, "{}")
            val sheets = b.state.getAsJsonArray("teacher_material_answer_sheets") ?: JsonArray().also { b.state.add("teacher_material_answer_sheets", it) }
            val now = java.time.OffsetDateTime.now().toString()
            val sheet = JsonObject().apply {
                addProperty("id", 2500L + sheets.size()); add("user_id", call.user!!.get("id")); add("test_paper_id", paper.get("id"))
                addProperty("token", java.util.UUID.randomUUID().toString()); addProperty("created_at", now); addProperty("start_at", now)
                call.query("schoolbook_id")?.let { addProperty("schoolbook_id", it.toLong()) }
                add("answers", JsonObject())
            }
            sheets.add(sheet)
            json(renderSheet(b, sheet), 201)
        }
        for ((method, action) in listOf("PATCH" to "tape", "POST" to "submit")) {
            b.route(method, "/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/$action") { call ->
                val sheet = teacherSheet(b, call) ?: return@route StubBackend.Reply(404, "{}")
                if (sheet.has("submitted_at")) return@route StubBackend.Reply(409, "{}")
                formAnswers(call).forEach { (id, text) -> sheet.getAsJsonObject("answers").addProperty(id, text) }
                if (action == "submit") {
                    sheet.addProperty("submitted_at", java.time.OffsetDateTime.now().toString())
                    sheet.addProperty("spent_time", call.form("spent_time")?.toLongOrNull() ?: 0)
                }
                json(renderSheet(b, sheet))
            }
        }
    }

    fun register(b: StubBackend) {
        testPaperRoutes(b)
        b.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/unit_modules") { call ->
            json(array(b.list("unit_modules").filter { it.get("schoolbook_id").asString == call.params["schoolbook"] }))
        }
        // a textbook's coursewares; or the question bag's test papers: "my" ones or the school's shared ones of a subject
        b.route("GET", "/v3/teachers/coursewares") { call ->
            val textbookIds = listOfNotNull(call.query("textbook_id")) + (call.query["textbook_id[]"] ?: emptyList())
            val tags = call.query["tag_list[]"]
            val me = call.user!!.get("id")
            val grouping = call.query("grouping")?.takeIf { it.isNotEmpty() }
            val sort = if (call.query("sort") == "grade") compareBy<JsonObject> { it.get("grouping")?.asString ?: "" }
                else compareByDescending { it.get("created_at")?.asString ?: "" }
            json(array(b.list("coursewares")
                .filter { textbookIds.isEmpty() || it.get("textbook_id")?.asString in textbookIds }
                .filter { c -> when (call.query("filter")) { "my" -> c.get("creator_id") == me
                    "school" -> c.get("shared")?.asBoolean == true; else -> c.has("textbook_id") } }
                .filter { c -> call.query("textbook[subject_id]")?.let { c.get("subject_id")?.asString == it } ?: true }
                .filter { c -> grouping == null || c.get("grouping")?.asString == grouping }
                .let { if (call.query("filter") != null) it.sortedWith(sort) else it }
                .filter { c -> call.query("type")?.let { c.get("type").asString == it } ?: true }
                .filter { c -> tags == null || c.getAsJsonArray("tag_list").any { it.asString in tags } }
                .take(call.query("limit")?.toInt() ?: Int.MAX_VALUE)
                .map { courseware(b, it) }))
        }
        b.route("DELETE", "/v3/teachers/storehouse/test_papers/{test_paper}") { call ->
            val paper = storehousePaper(b, call) ?: return@route StubBackend.Reply(404, "{}")
            b.state.getAsJsonArray("coursewares").remove(paper)
            json(JsonObject())
        }
        b.route("PATCH", "/v3/teachers/storehouse/test_papers/{test_paper}") { call ->
            val paper = storehousePaper(b, call) ?: return@route StubBackend.Reply(404, "{}")
            call.query("test_paper[shared]")?.let { paper.addProperty("shared", it == "1" || it == "true") }
            json(courseware(b, paper))
        }
        b.route("GET", "/v3/teachers/schoolbooks/{schoolbook_id}/knowledges") { call ->
            json(array(b.list("knowledges").filter { it.get("schoolbook_id").asString == call.params["schoolbook_id"] }))
        }
        // the question bank: the bag's questions by id, or a schoolbook's questions by knowledge point, courseware, category
        b.route("GET", "/v3/teachers/storehouse/question_boxes") { call ->
            val ids = call.query["question[id][]"]
            val found = if (ids != null) ids.mapNotNull { id -> b.list("storehouse_questions").firstOrNull { it.get("id").asString == id } }
            else b.list("storehouse_questions")
                .filter { q -> call.query("textbook[schoolbook_id]")?.let { q.get("schoolbook_id").asString == it } ?: true }
                .filter { q -> call.query["question[knowledge_id]"]?.let { k -> q.getAsJsonArray("knowledge_ids").any { it.asString in k } } ?: true }
                .filter { q -> call.query("courseware[id]")?.let { q.get("courseware_id").asString == it } ?: true }
                .filter { q -> call.query["courseware[tag_list][]"]?.let { tags -> b.list("coursewares").any { c -> c.get("id") == q.get("courseware_id") &&
                    c.getAsJsonArray("tag_list").any { it.asString in tags } } } ?: true }
                .filter { q -> call.query("question[category_id]")?.let { questionOf(q).getAsJsonObject("category").get("id").asString == it } ?: true }
                .filter { q -> call.query("before_row_id")?.takeIf { it.isNotEmpty() }?.let { q.get("id").asLong < it.toLong() } ?: true }
                .take(call.query("limit")?.toInt() ?: Int.MAX_VALUE)
            json(array(found.map { questionBox(it) }))
        }
        // the question categories of a schoolbook's questions
        b.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/question_categories") { call ->
            json(array(b.list("storehouse_questions").filter { it.get("schoolbook_id").asString == call.params["schoolbook"] }
                .map { questionOf(it).getAsJsonObject("category") }.distinct()))
        }
        // questions of the same knowledge points as the given one, less the ones the bag already holds
        b.route("GET", "/v3/teachers/storehouse/question_boxes/{id}/similar_list") { call ->
            val all = b.list("storehouse_questions")
            val of = all.firstOrNull { it.get("id").asString == call.params["id"] } ?: return@route StubBackend.Reply(404, "{}")
            val without = (call.query["without_id[]"] ?: emptyList()) + call.params["id"]!!
            json(array(all.filter { q -> q.get("id").asString !in without && q.getAsJsonArray("knowledge_ids").any { it in of.getAsJsonArray("knowledge_ids") } }
                .map { questionBox(it) }))
        }
        // a test paper made from the bag's questions, in their order; it belongs to the teacher who made it
        b.route("POST", "/v3/teachers/storehouse/test_papers") { call ->
            val name = call.query("test_paper[name]")?.trim()
            if (name.isNullOrEmpty()) return@route StubBackend.unprocessable("name", "不能为空")
            val questionIds = call.query["test_paper[question_ids][]"] ?: emptyList()
            if (questionIds.isEmpty()) return@route StubBackend.unprocessable("question_ids", "不能为空")
            val questions = questionIds.map { id -> b.list("storehouse_questions").first { it.get("id").asString == id } }
            val schoolbook = b.list("schoolbooks").first { it.get("id").asString == call.query("schoolbook_id") }
            val grade = b.list("grades").first { it.get("code") == schoolbook.get("grade_code") }
            val account = call.user!!.getAsJsonObject("account")
            val paper = JsonObject().apply {
                addProperty("id", (b.list("coursewares").maxOf { it.get("id").asLong }) + 1)
                addProperty("type", "TestPaper")
                addProperty("name", name)
                add("subject_id", schoolbook.get("subject_id"))
                add("grouping", grade.get("name"))
                add("creator_id", call.user.get("id"))
                add("creator_name", account.get("name"))
                addProperty("shared", call.query("test_paper[shared]").let { it == "1" || it == "true" })
                addProperty("questions_count", questions.size)
                addProperty("total_score", questions.sumOf { it.get("score")?.asInt ?: 5 }.toString())
                addProperty("created_at", java.time.OffsetDateTime.now().toString())
                add("question_ids", array(questions.map { it.get("id") }))
                add("tag_list", JsonArray())
            }
            b.state.getAsJsonArray("coursewares").add(paper)
            json(courseware(b, paper), 201)
        }
        // a subject's schoolbooks, by grade, semester and whether the edition is a schooling one
        b.route("GET", "/v3/teachers/subjects/{subject}/schoolbooks") { call ->
            json(array(b.list("schoolbooks").filter { it.get("subject_id").asString == call.params["subject"] }
                .filter { s -> call.query("grade_code")?.let { s.get("grade_code").asString == it } ?: true }
                .filter { s -> call.query("semester")?.let { s.get("semester").asString == it } ?: true }
                .filter { s -> call.query("edition[schooling]")?.let { s.get("edition_schooling").asBoolean == (it == "1" || it == "true") } ?: true }))
        }
        // a schoolbook's unit texts: the set the students' route answers, each in the teacher's unit of its tag
        b.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/unit_texts") { call ->
            json(StudentStudyEndpoints.unitTexts(b, "unit_modules", call.params["schoolbook"]))
        }
        b.route("GET", "/v3/teachers/subjects/{subject}/schoolbooks/{schoolbook}") { call ->
            b.list("schoolbooks").firstOrNull { it.get("id").asString == call.params["schoolbook"] && it.get("subject_id").asString == call.params["subject"] }
                ?.let { json(it) } ?: StubBackend.Reply(404, "{}")
        }
        // a listening text or a reference to read, by its token
        for ((path, type) in listOf("listen_texts" to "ListenText", "references" to "Reference")) {
            b.route("GET", "/v3/teachers/$path/{token}") { call ->
                (b.list("coursewares").map { courseware(b, it) } + b.list("homework_coursewares")).firstOrNull { it.get("type").asString == type && it.get("token").asString == call.params["token"] }
                    ?.let { json(it) } ?: StubBackend.Reply(404, "{}")
            }
        }
        // the homeworks given to a class, one per courseware of each of its workathons
        b.route("GET", "/v3/teachers/homeworks") { call ->
            val clazzId = call.query("clazz_id")?.toLong() ?: 0
            val textbookId = call.query("courseware[textbook_id]")
            json(array(b.workathonsOf(clazzId).flatMap { w -> w.getAsJsonArray("homeworks")?.map { it.asJsonObject } ?: emptyList() }
                .filter { h -> textbookId == null || b.list("coursewares").any { it.get("id") == h.get("courseware_id") && it.get("textbook_id").asString == textbookId } }))
        }
    }
}
