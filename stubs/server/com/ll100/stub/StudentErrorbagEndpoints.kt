// Part of the stand-in backend (see StubBackend): the student's error bag — the records of the questions a student
// answered wrong (seeded, and filed by the self-study answer sheets and quizzes), counted by semester, unit, textbook
// and question category; redo and strengthen quizzes made from them; and their export as a small PDF written here.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json
import com.ll100.stub.StubBackend.Reply
import com.ll100.stub.StudentStudyEndpoints.createQuiz
import com.ll100.stub.StudentStudyEndpoints.interpretation
import com.ll100.stub.StudentStudyEndpoints.question
import com.ll100.stub.StudentStudyEndpoints.renderQuiz
import java.time.OffsetDateTime

object StudentErrorbagEndpoints {
    private fun StubBackend.list(name: String): List<JsonObject> = state.getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    private fun array(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    /** the ids a query carries under [name], repeated (name[]) or joined by commas */
    private fun ids(call: StubBackend.Call, name: String): List<Long> =
        (call.query[name] ?: emptyList()).flatMap { it.split(",") }.mapNotNull { it.trim().toLongOrNull() }

    private fun StubBackend.questionOf(record: JsonObject) = question(record.get("question_id").asLong)

    private fun unitOf(question: JsonObject) = question.get("unit_id")?.asLong

    private fun categoryOf(question: JsonObject) = question.getAsJsonObject("category")

    /** the semester a record was filed in; null: the current one, which the listed semesters don't hold yet */
    private fun StubBackend.semesterOf(record: JsonObject): Long? {
        val at = OffsetDateTime.parse(record.get("created_at").asString)
        return list("semesters").firstOrNull {
            !at.isBefore(OffsetDateTime.parse(it.get("begin_at").asString)) && !at.isAfter(OffsetDateTime.parse(it.get("end_at").asString))
        }?.get("id")?.asLong
    }

    private fun StubBackend.unitModuleOf(unitId: Long?) =
        list("study_unit_modules").firstOrNull { m -> m.getAsJsonArray("units").any { it.asJsonObject.get("id").asLong == unitId } }

    private fun StubBackend.coursewareOf(record: JsonObject) = record.get("courseware_id")?.takeUnless { it.isJsonNull }?.asLong
        ?.let { id -> list("study_coursewares").firstOrNull { it.get("id").asLong == id } }

    private fun StubBackend.byId(name: String, id: Long) = list(name).first { it.get("id").asLong == id }

    /** the subject of a record: its question's unit's schoolbook, else its courseware's textbook */
    private fun StubBackend.subjectOf(record: JsonObject): Long? {
        unitModuleOf(unitOf(questionOf(record)))?.let { return byId("schoolbooks", it.get("schoolbook_id").asLong).get("subject_id").asLong }
        return coursewareOf(record)?.let { byId("textbooks", it.get("textbook_id").asLong).get("subject_id").asLong }
    }

    /** the signed-in student's records, newest first */
    private fun StubBackend.recordsOf(call: StubBackend.Call) = list("errorbag_records")
        .filter { it.get("user_id").asLong == call.user!!.get("id").asLong }
        .sortedByDescending { OffsetDateTime.parse(it.get("created_at").asString) }

    /** narrowed to the semester asked for (an empty semester_id: the current one) and to the subject, when given */
    private fun StubBackend.filtered(call: StubBackend.Call, records: List<JsonObject>): List<JsonObject> {
        val semester = call.query("semester_id")
        val subject = call.params["subject"] ?: call.query("subject_id")
        return records.filter { r ->
            (semester == null || semesterOf(r) == semester.toLongOrNull()) && (subject == null || subjectOf(r) == subject.toLongOrNull())
        }
    }

    /** the records of the given units, coursewares and question categories (each list, when given) */
    private fun StubBackend.matching(records: List<JsonObject>, units: List<Long>, coursewares: List<Long>, categories: List<Long>) =
        records.filter { r ->
            val q = questionOf(r)
            (units.isEmpty() || unitOf(q) in units) && (categories.isEmpty() || categoryOf(q).get("id").asLong in categories) &&
                (coursewares.isEmpty() || r.get("courseware_id")?.takeUnless { it.isJsonNull }?.asLong in coursewares)
        }

    private fun count(vararg pairs: Pair<String, Any>, count: Int) = JsonObject().apply {
        for ((k, v) in pairs) if (v is Number) addProperty(k, v) else addProperty(k, v.toString())
        addProperty("count", count)
    }

    /** a record as the app reads it (AnswerRecord4): the question, its answer key and the answers given */
    private fun StubBackend.renderRecord(record: JsonObject): JsonObject {
        val q = questionOf(record)
        val answers = record.getAsJsonObject("answers") ?: JsonObject()
        return JsonObject().apply {
            add("id", record.get("id"))
            add("question", q.deepCopy().apply { remove("unit_id") })
            add("interpretation", interpretation(listOf(q.get("id").asLong)))
            add("answer_inputs", array(answers.entrySet().map { (input, text) -> JsonObject().apply {
                addProperty("id", input.toLong()); addProperty("question_id", q.get("id").asLong); addProperty("question_input_id", input.toLong())
                add("answer_text", text); addProperty("state", "wrong"); addProperty("score", "0"); addProperty("collected", true)
            } }))
        }
    }

    fun register(b: StubBackend) {
        b.route("GET", "/v3/commons/semesters") { json(array(b.list("semesters"))) }
        // per subject and semester: how many of the student's records fall in each question category
        b.route("GET", "/v3/students/errorbag_stats_by_semesters") { call ->
            val subjects = ids(call, "subject_ids[]")
            val groups = b.recordsOf(call).groupBy { b.subjectOf(it) to b.semesterOf(it) }
                .filterKeys { it.first != null && (subjects.isEmpty() || it.first in subjects) }
            json(array(groups.map { (key, records) -> JsonObject().apply {
                addProperty("subject_id", key.first); addProperty("semester_id", key.second)
                add("summary", array(records.groupBy { categoryOf(b.questionOf(it)).get("name").asString }
                    .map { (name, rs) -> count("name" to name, count = rs.size) }))
            } }))
        }
        // by schoolbook: its unit modules with the units the records' questions belong to
        b.route("GET", "/v3/students/errorbag/records/stat_by_unit_modules") { call ->
            val rows = b.filtered(call, b.recordsOf(call)).mapNotNull { r ->
                val unit = unitOf(b.questionOf(r)); b.unitModuleOf(unit)?.let { Pair(it, unit!!) } }
            json(array(rows.groupBy { it.first.get("schoolbook_id").asLong }.map { (schoolbook, rs) -> JsonObject().apply {
                add("schoolbook", b.byId("schoolbooks", schoolbook))
                add("unit_modules", array(rs.map { it.first }.distinctBy { it.get("id").asLong }))
                add("summary", array(rs.groupBy { it.first.get("id").asLong to it.second }
                    .map { (k, n) -> count("unit_module_id" to k.first, "unit_id" to k.second, count = n.size) }))
            } }))
        }
        // by schoolbook: its textbooks with the coursewares the records were filed from
        b.route("GET", "/v3/students/errorbag/records/stat_by_textbooks") { call ->
            val rows = b.filtered(call, b.recordsOf(call)).mapNotNull { b.coursewareOf(it) }
            json(array(rows.groupBy { b.byId("textbooks", it.get("textbook_id").asLong).get("schoolbook_id").asLong }.map { (schoolbook, cs) -> JsonObject().apply {
                add("schoolbook", b.byId("schoolbooks", schoolbook))
                add("textbooks", array(cs.map { it.get("textbook_id").asLong }.distinct().map { b.byId("textbooks", it) }))
                add("summary", array(cs.groupBy { it.get("id").asLong }.map { (id, n) ->
                    count("textbook_id" to n[0].get("textbook_id").asLong, "courseware_id" to id, "courseware_name" to n[0].get("name").asString, count = n.size)
                }))
            } }))
        }
        b.route("GET", "/v3/students/errorbag/records/stat_by_question_categories") { call ->
            val byCategory = b.filtered(call, b.recordsOf(call)).groupBy { categoryOf(b.questionOf(it)).get("id").asLong }
            json(JsonObject().apply { add("question_categories", array(byCategory.map { (_, rs) ->
                categoryOf(b.questionOf(rs[0])).deepCopy().apply { addProperty("errorbag_questions_count", rs.size) }
            })) })
        }
        b.route("GET", "/v3/students/errorbag/records") { call ->
            val records = b.matching(b.recordsOf(call), ids(call, "unit_ids"), ids(call, "courseware_ids"), ids(call, "question_category_ids"))
            json(array(records.drop(call.query("offset")?.toIntOrNull() ?: 0).take(50).map { b.renderRecord(it) }))
        }
        // redo: the chosen records' questions; strengthen: other questions of their units and categories
        for ((path, type) in listOf("redo_quizzes" to "ErrorbagRedoQuiz", "strengthen_quizzes" to "ErrorbagStrengthenQuiz")) {
            b.route("POST", "/v3/students/errorbag/{subject}/$path") { call ->
                val chosen = b.matching(b.filtered(call, b.recordsOf(call)), ids(call, "unit_ids[]"), ids(call, "courseware_ids[]"),
                    ids(call, "question_category_ids[]")).map { b.questionOf(it) }
                if (chosen.isEmpty()) return@route StubBackend.unprocessable("base", "没有错题")
                val wrong = chosen.map { it.get("id").asLong }.distinct()
                val ids = if (type == "ErrorbagRedoQuiz") wrong else b.list("study_questions")
                    .filter { q -> q.get("id").asLong !in wrong && chosen.any { unitOf(it) == unitOf(q) || categoryOf(it).get("id") == categoryOf(q).get("id") } }
                    .map { it.get("id").asLong }.ifEmpty { wrong }
                val title = if (type == "ErrorbagRedoQuiz") "错题重做" else "错题强化"
                json(b.renderQuiz(b.createQuiz(call.user!!.get("id").asLong, type, title, ids)), 201)
            }
        }
        // an export of the chosen records: pending when asked for, its PDF written when it is next looked up
        b.route("POST", "/v3/students/exportations") { call ->
            val records = b.matching(b.filtered(call, b.recordsOf(call)), ids(call, "unit_id"), ids(call, "courseware_id"), ids(call, "question_category_id"))
            if (records.isEmpty()) return@route StubBackend.unprocessable("base", "没有错题")
            val exportations = b.state.getAsJsonArray("exportations") ?: JsonArray().also { b.state.add("exportations", it) }
            val exportation = JsonObject().apply {
                addProperty("id", 2390L + exportations.size()); addProperty("user_id", call.user!!.get("id").asLong)
                addProperty("token", java.util.UUID.randomUUID().toString()); addProperty("state", "pending")
                add("question_ids", array(records.map { it.get("question_id") }))
            }
            exportations.add(exportation)
            json(exportation.deepCopy().apply { remove("question_ids") }, 201)
        }
        b.route("GET", "/v3/students/exportations/{token}") { call ->
            val exportation = b.list("exportations").firstOrNull { it.get("token").asString == call.params["token"] && it.get("user_id").asLong == call.user!!.get("id").asLong }
                ?: return@route Reply(404, "{}")
            if (exportation.get("state").asString == "pending") {
                exportation.addProperty("pdf", String(b.pdfOf(exportation.getAsJsonArray("question_ids").map { it.asLong }), Charsets.ISO_8859_1))
                exportation.addProperty("state", "finished")
            }
            json(exportation.deepCopy().apply {
                remove("question_ids"); remove("pdf")
                addProperty("file_url", "http://" + call.headers["host"] + "/v3/students/exportations/" + call.params["token"] + "/file.pdf")
            })
        }
        // the download is fetched without the account's token, as a file link is; the token in the path is the key
        b.route("GET", "/v3/students/exportations/{token}/file.pdf", authenticated = false) { call ->
            val pdf = b.list("exportations").firstOrNull { it.get("token").asString == call.params["token"] }?.get("pdf")?.asString
                ?: return@route Reply(404, "{}")
            Reply(200, "", "application/pdf", pdf.toByteArray(Charsets.ISO_8859_1))
        }
    }

    /** a one-page PDF (plain PDF syntax, Helvetica) listing each question with the answer given and the right one */
    private fun StubBackend.pdfOf(questionIds: List<Long>): ByteArray {
        val lines = listOf("Error bag: ${questionIds.size} questions", "") + questionIds.mapIndexed { i, id ->
            val q = question(id)
            val record = list("errorbag_records").firstOrNull { it.get("question_id").asLong == id }
            val given = record?.getAsJsonObject("answers")?.entrySet()?.joinToString(" ") { it.value.asString } ?: "-"
            val right = q.getAsJsonArray("inputs").joinToString(" ") { it.asJsonObject.getAsJsonArray("correct_answers")[0].asString }
            "${i + 1}. Question $id (unit ${unitOf(q)}): answered $given, correct answer $right"
        }
        val text = lines.joinToString("\n") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*" }
        val content = "BT /F1 12 Tf 16 TL 50 790 Td\n$text\nET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length ${content.length} >>\nstream\n$content\nendstream")
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
