// Part of the stand-in backend (see StubBackend): the teacher's error statistics tab — a class's wrong answers by
// semester, schoolbook, unit, textbook, courseware and knowledge point, computed from the students' answers to the
// bank's questions (clazz_question_answers: who answered which question of which courseware, right or not, when).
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

    private fun StubBackend.question(id: Long) = list("storehouse_questions").first { it.get("id").asLong == id }

    private fun StubBackend.courseware(id: Long) = list("coursewares").first { it.get("id").asLong == id }

    private fun StubBackend.schoolbook(id: Long) = list("schoolbooks").first { it.get("id").asLong == id }

    private fun date(text: String) = OffsetDateTime.parse(text)

    /** the seed's semester an answer falls in */
    private fun StubBackend.semesterOf(at: OffsetDateTime): Long? = list("semesters")
        .firstOrNull { !at.isBefore(date(it.get("begin_at").asString)) && at.isBefore(date(it.get("end_at").asString)) }?.get("id")?.asLong

    /** the answers of a class's students in the asked semester (none asked: the current one), of the asked subject */
    private fun StubBackend.answers(call: StubBackend.Call, clazzId: String?): List<JsonObject> {
        val semester = call.query("semester_id")?.toLongOrNull() ?: semesterOf(OffsetDateTime.now())
        return list("clazz_question_answers").filter { it.get("clazz_id").asString == clazzId && semesterOf(date(it.get("created_at").asString)) == semester }
            .filter { a -> call.query("subject_id")?.let { schoolbook(question(a.get("question_id").asLong).get("schoolbook_id").asLong).get("subject_id").asString == it } ?: true }
            .filter { a -> call.query("schoolbook_id")?.let { question(a.get("question_id").asLong).get("schoolbook_id").asString == it } ?: true }
    }

    private class Stat(val questionId: Long, val coursewareId: Long, val wrong: Int, val total: Int, val createdAt: String) {
        val percent: BigDecimal get() = BigDecimal(wrong * 100).divide(BigDecimal(total), 0, RoundingMode.HALF_UP)
    }

    /** per question of a courseware: how many of the students who answered it got it wrong; only the questions some got wrong */
    private fun stats(answers: List<JsonObject>) = answers.groupBy { it.get("question_id").asLong to it.get("courseware_id").asLong }
        .map { (key, list) -> Stat(key.first, key.second, list.count { !it.get("correct").asBoolean }, list.size, list.maxOf { it.get("created_at").asString }) }
        .filter { it.wrong > 0 }

    /** a courseware's tag covers its own tag and the tags of its units: u1 covers u1.1 */
    private fun tagged(courseware: JsonObject, tags: List<String>) =
        courseware.getAsJsonArray("tag_list").map { it.asString }.any { t -> tags.any { t == it || t.startsWith("$it.") } }

    private fun StubBackend.statistic(clazzId: Long, s: Stat): JsonObject {
        val q = question(s.questionId)
        val school = list("clazz_question_answers").filter { it.get("question_id").asLong == s.questionId }
        val schoolWrong = school.count { !it.get("correct").asBoolean }
        return JsonObject().apply {
            addProperty("id", s.questionId)
            add("question", q.getAsJsonObject("question"))
            add("question_details", JsonObject().apply {
                addProperty("question_id", s.questionId)
                add("correct_inputs", array(q.getAsJsonObject("question").getAsJsonArray("inputs").map { i -> i.asJsonObject.deepCopy().apply {
                    add("question_input_id", get("id")); add("display_answers", get("correct_answers")) } }))
            })
            addProperty("courseware_id", s.coursewareId)
            add("courseware", TeacherMaterialEndpoints.courseware(this@statistic, courseware(s.coursewareId)))
            addProperty("clazz_id", clazzId)
            add("schoolbook_id", q.get("schoolbook_id"))
            addProperty("clazz_wrong_percent", s.percent.toPlainString())
            addProperty("clazz_wrong_count", s.wrong)
            addProperty("clazz_total_count", s.total)
            add("school_question_statistic", JsonObject().apply {
                addProperty("question_id", s.questionId); addProperty("courseware_id", s.coursewareId); add("schoolbook_id", q.get("schoolbook_id"))
                addProperty("school_total_count", school.size); addProperty("school_wrong_count", schoolWrong)
                addProperty("school_wrong_percent", BigDecimal(schoolWrong * 100).divide(BigDecimal(school.size), 0, RoundingMode.HALF_UP).toPlainString())
            })
            addProperty("created_at", s.createdAt); addProperty("updated_at", s.createdAt); addProperty("published_on", s.createdAt)
        }
    }

    fun register(b: StubBackend) {
        b.route("GET", "/v3/commons/semesters") { json(array(b.list("semesters"))) }
        // one card per semester in which the class's students answered something wrong
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stats_by_semesters") { call ->
            val answers = b.list("clazz_question_answers").filter { it.get("clazz_id").asString == call.params["clazz"] }
            json(array(b.list("semesters").mapNotNull { semester ->
                val found = stats(answers.filter { b.semesterOf(date(it.get("created_at").asString)) == semester.get("id").asLong })
                if (found.isEmpty()) null else JsonObject().apply {
                    add("semester_id", semester.get("id"))
                    addProperty("count", found.size)
                    add("stat_by_coursewares_families", array(found.groupBy { it.coursewareId }.map { (id, list) -> JsonObject().apply {
                        add("name", b.courseware(id).get("name")); addProperty("count", list.size) } }))
                }
            }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_schoolbooks") { call ->
            json(array(stats(b.answers(call, call.params["clazz"])).groupBy { b.question(it.questionId).get("schoolbook_id").asLong }
                .map { (id, list) -> JsonObject().apply { addProperty("count", list.size); add("schoolbook", b.schoolbook(id)) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_units") { call ->
            json(array(stats(b.answers(call, call.params["clazz"])).flatMap { s -> b.courseware(s.coursewareId).getAsJsonArray("tag_list").map { it.asString } }
                .groupingBy { it }.eachCount().map { (tag, count) -> JsonObject().apply { addProperty("tag_name", tag); addProperty("count", count) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_textbooks") { call ->
            json(array(stats(b.answers(call, call.params["clazz"])).groupBy { b.courseware(it.coursewareId).get("textbook_id").asLong }
                .map { (id, list) -> JsonObject().apply { addProperty("count", list.size); add("textbook", b.list("textbooks").first { it.get("id").asLong == id }) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_test_papers") { call ->
            json(array(stats(b.answers(call, call.params["clazz"])).groupBy { it.coursewareId }
                .filter { (id, _) -> call.query("textbook_id")?.let { b.courseware(id).get("textbook_id").asString == it } ?: true }
                .map { (id, list) -> JsonObject().apply { addProperty("count", list.size); add("test_paper", TeacherMaterialEndpoints.courseware(b, b.courseware(id))) } }))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/question_stat_records/by_knowledges") { call ->
            json(array(stats(b.answers(call, call.params["clazz"])).flatMap { s -> b.question(s.questionId).getAsJsonArray("knowledge_ids").map { it.asLong } }
                .groupingBy { it }.eachCount().map { (id, count) -> JsonObject().apply { addProperty("knowledge_id", id); addProperty("count", count) } }))
        }
        // the class's wrong questions, filtered and sorted as asked, paged by row id (the question's id)
        b.route("GET", "/v3/teachers/{clazz}/question_stat_records") { call ->
            val clazzId = call.params["clazz"]!!.toLong()
            val tags = call.query["courseware[tag_list][]"]
            val since = call.query("since_num_days_ago")?.toLongOrNull()?.let { OffsetDateTime.now().minusDays(it) }
            val found = stats(b.answers(call, call.params["clazz"]))
                .filter { s -> tags == null || tagged(b.courseware(s.coursewareId), tags) }
                .filter { s -> call.query("courseware[textbook_id]")?.let { b.courseware(s.coursewareId).get("textbook_id").asString == it } ?: true }
                .filter { s -> call.query("courseware[id]")?.let { s.coursewareId.toString() == it } ?: true }
                .filter { s -> call.query("question[category_id]")?.let { b.question(s.questionId).getAsJsonObject("question").getAsJsonObject("category").get("id").asString == it } ?: true }
                .filter { s -> call.query("question[knowledge_id]")?.let { k -> b.question(s.questionId).getAsJsonArray("knowledge_ids").any { it.asString == k } } ?: true }
                .filter { s -> call.query("clazz_wrong_percent_gteq")?.toBigDecimalOrNull()?.let { s.percent >= it } ?: true }
                .filter { s -> since == null || !date(s.createdAt).isBefore(since) }
                .let { list -> if (call.query("sort") == "clazz_wrong_percent") list.sortedByDescending { it.percent } else list.sortedByDescending { date(it.createdAt) } }
                .filter { s -> call.query("before_row_id")?.takeIf { it.isNotEmpty() }?.let { id -> s.questionId < id.toLong() } ?: true }
                .take(call.query("limit")?.toInt() ?: Int.MAX_VALUE)
            json(array(found.map { b.statistic(clazzId, it) }))
        }
    }
}
