// Part of the stand-in backend (see StubBackend): the class error statistics of the teacher's error-bag tab, computed from
// the answers the class's students gave to the question bank's questions ("question_answers"), per semester.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime

object TeacherErrorbagEndpoints {
    private fun StubBackend.list(name: String): List<JsonObject> = state.getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun time(o: JsonObject, name: String) = OffsetDateTime.parse(o.get(name).asString)

    /** the listed semester an answer was given in; null: the current one, which the listed semesters don't hold yet */
    private fun semesterOf(b: StubBackend, answer: JsonObject): String? = b.list("semesters")
        .firstOrNull { time(answer, "created_at") >= time(it, "begin_at") && time(answer, "created_at") <= time(it, "end_at") }?.get("id")?.asString

    /** all students' answers in [semester] (an id; none or empty: the current one) */
    private fun answersIn(b: StubBackend, semester: String?): List<JsonObject> =
        b.list("question_answers").filter { semesterOf(b, it) == semester?.takeIf { it.isNotEmpty() } }

    /** the answers in [semester] of the students of class [clazz] */
    private fun clazzAnswers(b: StubBackend, clazz: String?, semester: String?): List<JsonObject> {
        val students = b.users().filter { u ->
            u.getAsJsonObject("account").getAsJsonObject("student_extra")?.getAsJsonObject("primary_clazz")?.get("id")?.asString == clazz
        }.map { it.get("id") }
        return answersIn(b, semester).filter { it.get("user_id") in students }
    }

    private fun question(b: StubBackend, id: JsonElement) = b.list("storehouse_questions").first { it.get("id") == id }

    private fun courseware(b: StubBackend, id: JsonElement) = b.list("coursewares").first { it.get("id") == id }

    private fun textbook(b: StubBackend, id: JsonElement?) = b.list("textbooks").first { it.get("id") == id }

    /** the questions some of [answers] got wrong */
    private fun wrongQuestions(b: StubBackend, answers: List<JsonObject>) =
        answers.filter { !it.get("correct").asBoolean }.map { it.get("question_id") }.distinct().map { question(b, it) }

    private fun percent(wrong: Int, total: Int) = BigDecimal(wrong * 100).divide(BigDecimal(total), 0, RoundingMode.HALF_UP).toPlainString()

    /** one wrong question of the class: its class and school figures, its courseware, and the right answers */
    private fun statistic(b: StubBackend, q: JsonObject, clazz: String, answers: List<JsonObject>, school: List<JsonObject>): JsonObject {
        val mine = answers.filter { it.get("question_id") == q.get("id") }
        val all = school.filter { it.get("question_id") == q.get("id") }
        val wrong = mine.filter { !it.get("correct").asBoolean }
        val latest = wrong.maxOf { it.get("created_at").asString }
        val question = q.getAsJsonObject("question")
        return JsonObject().apply {
            add("id", q.get("id"))
            addProperty("clazz_id", clazz.toLong())
            add("schoolbook_id", q.get("schoolbook_id"))
            add("courseware_id", q.get("courseware_id"))
            add("courseware", TeacherMaterialEndpoints.courseware(b, courseware(b, q.get("courseware_id"))))
            add("question", question)
            add("question_details", JsonObject().apply {
                add("question_id", question.get("id"))
                add("correct_inputs", TeacherMaterialEndpoints.correctInputs(question))
            })
            addProperty("clazz_wrong_count", wrong.size)
            addProperty("clazz_total_count", mine.size)
            addProperty("clazz_wrong_percent", percent(wrong.size, mine.size))
            add("school_question_statistic", JsonObject().apply {
                add("question_id", q.get("id"))
                add("courseware_id", q.get("courseware_id"))
                add("schoolbook_id", q.get("schoolbook_id"))
                addProperty("school_total_count", all.size)
                addProperty("school_wrong_count", all.count { !it.get("correct").asBoolean })
                addProperty("school_wrong_percent", percent(all.count { !it.get("correct").asBoolean }, all.size))
            })
            addProperty("created_at", latest)
            addProperty("updated_at", latest)
            addProperty("published_on", latest)
        }
    }

    /** the wrong questions of the class in the asked semester and schoolbook, counted under [key] of each */
    private fun counted(b: StubBackend, call: StubBackend.Call, key: (JsonObject) -> List<JsonElement>): List<Pair<JsonElement, Int>> =
        wrongQuestions(b, clazzAnswers(b, call.params["clazz"], call.query("semester_id")))
            .filter { q -> call.query("schoolbook_id")?.let { q.get("schoolbook_id").asString == it } ?: true }
            .flatMap(key).groupingBy { it }.eachCount().toList()

    fun register(b: StubBackend) {
        // one card for the current semester, and one for each listed semester the class got questions wrong in
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stats_by_semesters") { call ->
            json(array((listOf(null) + b.list("semesters").map { it.get("id").asString }).mapNotNull { s ->
                val wrong = wrongQuestions(b, clazzAnswers(b, call.params["clazz"], s))
                if (wrong.isEmpty() && s != null) return@mapNotNull null
                JsonObject().apply {
                    s?.let { addProperty("semester_id", it.toLong()) }
                    addProperty("count", wrong.size)
                    add("stat_by_coursewares_families", array(wrong.groupingBy { textbook(b, courseware(b, it.get("courseware_id")).get("textbook_id")) }
                        .eachCount().map { (t, n) -> JsonObject().apply { add("name", t.get("name")); addProperty("count", n) } }))
                }
            }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_schoolbooks") { call ->
            json(array(counted(b, call) { listOf(it.get("schoolbook_id")) }.map { (id, n) -> JsonObject().apply {
                addProperty("count", n); add("schoolbook", b.list("schoolbooks").first { it.get("id") == id }) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_units") { call ->
            json(array(counted(b, call) { courseware(b, it.get("courseware_id")).getAsJsonArray("tag_list").toList() }
                .map { (tag, n) -> JsonObject().apply { add("tag_name", tag); addProperty("count", n) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_textbooks") { call ->
            json(array(counted(b, call) { listOf(courseware(b, it.get("courseware_id")).get("textbook_id")) }
                .map { (id, n) -> JsonObject().apply { add("textbook", textbook(b, id)); addProperty("count", n) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_test_papers") { call ->
            json(array(counted(b, call) { listOf(it.get("courseware_id")) }
                .filter { (id, _) -> courseware(b, id).get("textbook_id").asString == call.query("textbook_id") }
                .map { (id, n) -> JsonObject().apply { add("test_paper", TeacherMaterialEndpoints.courseware(b, courseware(b, id))); addProperty("count", n) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_knowledges") { call ->
            json(array(counted(b, call) { it.getAsJsonArray("knowledge_ids").toList() }
                .map { (id, n) -> JsonObject().apply { add("knowledge_id", id); addProperty("count", n) } }))
        }
        // the class's wrong questions with their figures, filtered and sorted as asked
        b.route("GET", "/v3/teachers/{clazz}/question_stat_records") { call ->
            val clazz = call.params["clazz"]!!
            val semester = call.query("semester_id")
            val answers = clazzAnswers(b, clazz, semester)
            val since = call.query("since_num_days_ago")?.let { OffsetDateTime.now().minusDays(it.toLong()) }
            val rows = wrongQuestions(b, answers)
                .filter { q -> call.query("schoolbook_id")?.let { q.get("schoolbook_id").asString == it } ?: true }
                .filter { q -> call.query["courseware[tag_list][]"]?.let { tags -> courseware(b, q.get("courseware_id")).getAsJsonArray("tag_list")
                    .any { tag -> tags.any { tag.asString == it || tag.asString.startsWith("$it.") } } } ?: true }
                .filter { q -> call.query("courseware[textbook_id]")?.let { courseware(b, q.get("courseware_id")).get("textbook_id").asString == it } ?: true }
                .filter { q -> call.query("courseware[id]")?.let { q.get("courseware_id").asString == it } ?: true }
                .filter { q -> call.query("question[category_id]")?.let { q.getAsJsonObject("question").getAsJsonObject("category").get("id").asString == it } ?: true }
                .filter { q -> call.query("question[knowledge_id]")?.let { k -> q.getAsJsonArray("knowledge_ids").any { it.asString == k } } ?: true }
                .map { statistic(b, it, clazz, answers, answersIn(b, semester)) }
                .filter { s -> since == null || OffsetDateTime.parse(s.get("created_at").asString) >= since }
                .filter { s -> call.query("clazz_wrong_percent_gteq")?.let { s.get("clazz_wrong_percent").asInt >= it.toInt() } ?: true }
                .sortedByDescending { s -> if (call.query("sort") == "clazz_wrong_percent") s.get("clazz_wrong_percent").asString.padStart(3, '0') else s.get("created_at").asString }
            json(array(rows.take(call.query("limit")?.toInt() ?: Int.MAX_VALUE)))
        }
    }
}
