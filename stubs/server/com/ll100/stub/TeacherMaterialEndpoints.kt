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

    /** a question of the bank with its interpretation: the right answers of each of its inputs */
    private fun questionBox(q: JsonObject): JsonObject = JsonObject().apply {
        val question = questionOf(q)
        add("id", q.get("id"))
        add("question", question)
        add("interpretation", JsonObject().apply {
            add("question_details", JsonArray().apply {
                add(JsonObject().apply {
                    add("question_id", question.get("id"))
                    add("correct_inputs", array(question.getAsJsonArray("inputs").map { i -> i.asJsonObject.deepCopy().apply {
                        add("question_input_id", get("id")); add("display_answers", get("correct_answers")) } }))
                })
            })
        })
    }

    fun register(b: StubBackend) {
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
        b.route("GET", "/v3/teachers/subjects/{subject}/schoolbooks/{schoolbook}") { call ->
            b.list("schoolbooks").firstOrNull { it.get("id").asString == call.params["schoolbook"] && it.get("subject_id").asString == call.params["subject"] }
                ?.let { json(it) } ?: StubBackend.Reply(404, "{}")
        }
        // a listening text or a reference to read, by its token
        for ((path, type) in listOf("listen_texts" to "ListenText", "references" to "Reference")) {
            b.route("GET", "/v3/teachers/$path/{token}") { call ->
                b.list("coursewares").map { courseware(b, it) }.firstOrNull { it.get("type").asString == type && it.get("token").asString == call.params["token"] }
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
