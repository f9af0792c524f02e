// Part of the stand-in backend (see StubBackend): the teacher's homework tab — workathons and their homeworks, the
// students' papers and answer sheets, marking, recordings, showcases, publishing and student groups.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json
import com.ll100.stub.StubBackend.Reply
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

object TeacherHomeworkEndpoints {
    /** ids of what the backend creates at run time (seed ids stay below it) */
    private val nextId = AtomicLong(100_000)

    /** a 422 answer as the app reads it (ValidationErrors): the field's messages and the full messages */
    fun invalid(field: String, message: String, full: String) = Reply(422, JsonObject().apply {
        add("errors", JsonObject().apply { add(field, jsonArray(listOf(com.google.gson.JsonPrimitive(message)))) })
        add("error_messages", jsonArray(listOf(com.google.gson.JsonPrimitive(full))))
    }.toString())

    fun now(): String = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private fun StubBackend.array(name: String): JsonArray =
        state.getAsJsonArray(name) ?: JsonArray().also { state.add(name, it) }

    private fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun jsonArray(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    fun workathonItem(b: StubBackend, homeworkId: Long): JsonObject? = b.array("workathons").objects().firstOrNull { w ->
        w.getAsJsonObject("workathon").getAsJsonArray("homeworks").any { it.asJsonObject.get("id").asLong == homeworkId }
    }

    fun homework(b: StubBackend, homeworkId: Long): JsonObject? = workathonItem(b, homeworkId)?.getAsJsonObject("workathon")
        ?.getAsJsonArray("homeworks")?.objects()?.firstOrNull { it.get("id").asLong == homeworkId }

    fun papersOf(b: StubBackend, homeworkId: Long) = b.array("homework_papers").objects().filter { it.get("homework_id").asLong == homeworkId }

    /** the students' handed-in answer sheets of a homework (a draft is the student's alone) */
    fun sheetsOf(b: StubBackend, homeworkId: Long) = b.array("answer_sheets").objects().filter { it.get("homework_id").asLong == homeworkId && it.has("submitted_at") }

    /** finished / checked / confirmed paper counts of one homework */
    fun stats(b: StubBackend, homeworkId: Long) = JsonObject().apply {
        val papers = papersOf(b, homeworkId)
        addProperty("id", homeworkId)
        addProperty("homework_id", homeworkId)
        addProperty("finished_homework_papers_count", papers.count { it.str("finished_at") != null })
        addProperty("checked_homework_papers_count", papers.count { it.str("checked_at") != null })
        addProperty("confirmed_homework_papers_count", papers.count { it.str("confirmed_at") != null })
    }

    private fun unconfirmed(s: JsonObject) =
        s.get("finished_homework_papers_count").asInt > s.get("confirmed_homework_papers_count").asInt

    /** a homework of [workathon] still wants the teacher's attention: its deadline is ahead, or not every student's paper is confirmed */
    private fun focusable(workathon: JsonObject, s: JsonObject) = OffsetDateTime.parse(workathon.str("deadline_at")).isAfter(OffsetDateTime.now()) ||
        s.get("confirmed_homework_papers_count").asInt < workathon.get("workathoners_count").asInt

    /** the teacher's list rows: each workathon (its id) with its homeworks' paper counts; "unconfirmed" keeps those with papers to
     *  confirm, "focusable" those with a homework that wants attention */
    fun infos(b: StubBackend, items: List<JsonObject>, filter: String?): List<JsonObject> = items.map { item ->
        val homeworks = item.getAsJsonObject("workathon").getAsJsonArray("homeworks").objects()
        JsonObject().apply {
            add("id", item.getAsJsonObject("workathon").get("id"))
            add("workathon", item.get("workathon"))
            add("row_id", item.get("row_id"))
            add("homework_stats", jsonArray(homeworks.map { stats(b, it.get("id").asLong) }))
        }
    }.filter { info -> filter != "unconfirmed" || info.getAsJsonArray("homework_stats").objects().any { unconfirmed(it) } }
        .filter { info -> filter != "focusable" || info.getAsJsonArray("homework_stats").objects().any { focusable(info.getAsJsonObject("workathon"), it) } }

    fun unconfirmedCount(b: StubBackend, items: List<JsonObject>) = items.sumOf { item ->
        item.getAsJsonObject("workathon").getAsJsonArray("homeworks").count { unconfirmed(stats(b, it.asJsonObject.get("id").asLong)) }
    }

    /** true when a workathon was given to the student (a workathon without a list of students goes to its whole class) */
    fun givenTo(item: JsonObject, studentId: Long) =
        item.getAsJsonArray("workathoners")?.any { it.asJsonObject.get("student_id").asLong == studentId } ?: true

    fun student(b: StubBackend, studentId: Long): JsonObject {
        val account = b.user(studentId).getAsJsonObject("account")
        return JsonObject().apply {
            addProperty("type", "Student")
            addProperty("id", studentId)
            addProperty("name", account.str("name"))
            addProperty("username", b.user(studentId).str("login"))
            addProperty("usercode", account.str("usercode"))
            addProperty("name_order", account.str("name"))
            addProperty("gender", account.str("gender"))
        }
    }

    private fun homeworkDetail(b: StubBackend, homeworkId: Long) = JsonObject().apply {
        add("homework", homework(b, homeworkId))
        add("homework_papers", jsonArray(papersOf(b, homeworkId)))
    }

    /** a stored test paper, else a homework's or material courseware as the students' route answers it */
    fun testPaperInfo(b: StubBackend, token: String?) =
        b.array("test_paper_infos").objects().firstOrNull { it.getAsJsonObject("test_paper").str("token") == token } ?: StudentHomeworkEndpoints.testPaperInfo(b, token)

    /** the most an input of [questionId] can score: the question's score in the paper, shared by the inputs' weights */
    fun inputMax(info: JsonObject, questionId: Long, inputId: Long): BigDecimal {
        val entry = info.getAsJsonArray("test_paper_entries").objects().first { it.get("question_id")?.asLong == questionId }
        val inputs = info.getAsJsonArray("questions").objects().first { it.get("id").asLong == questionId }.getAsJsonArray("inputs").objects()
        val total = inputs.sumOf { BigDecimal(it.str("weight")) }
        val weight = BigDecimal(inputs.first { it.get("id").asLong == inputId }.str("weight"))
        return BigDecimal(entry.str("question_score")).multiply(weight).divide(total, 4, java.math.RoundingMode.HALF_UP)
    }

    /** a sheet's accuracy in percent, as the app shows and grades it: its score over the paper's total */
    fun accuracy(score: BigDecimal, totalScore: String): BigDecimal =
        score.multiply(BigDecimal(100)).divide(BigDecimal(totalScore), 2, java.math.RoundingMode.HALF_UP).stripTrailingZeros()

    /** Recounts a sheet after one of its inputs was scored: its score, accuracy, what is left to mark, and its paper's. */
    fun rescore(b: StubBackend, sheet: JsonObject) {
        val inputs = sheet.getAsJsonArray("answer_inputs").objects()
        val score = inputs.sumOf { it.str("score")?.let(::BigDecimal) ?: BigDecimal.ZERO }.stripTrailingZeros()
        val accuracy = accuracy(score, sheet.str("total_score")!!)
        sheet.addProperty("score", score.toPlainString())
        sheet.addProperty("accuracy", accuracy.toPlainString())
        sheet.addProperty("pending_questions_count", inputs.filter { it.str("state") == "pending" }.map { it.get("question_id").asLong }.distinct().size)
        val paper = b.array("homework_papers").objects().first { it.get("id").asLong == sheet.get("homework_paper_id").asLong }
        paper.addProperty("score", score.toPlainString())
        paper.addProperty("accuracy", accuracy.toPlainString())
        if (sheet.get("pending_questions_count").asInt == 0 && paper.str("checked_at") == null) paper.addProperty("checked_at", now())
    }

    /** Scores one input as a teacher marks it: a missing score or one outside 0..max is refused for that input alone. */
    private fun check(b: StubBackend, info: JsonObject, sheets: List<JsonObject>, id: Long, score: String?, comment: String?): JsonObject {
        val sheet = sheets.firstOrNull { s -> s.getAsJsonArray("answer_inputs").any { it.asJsonObject.get("id").asLong == id } }
            ?: return JsonObject().apply { addProperty("id", id); addProperty("status", 404) }
        val input = sheet.getAsJsonArray("answer_inputs").objects().first { it.get("id").asLong == id }
        val max = inputMax(info, input.get("question_id").asLong, input.get("question_input_id").asLong)
        val value = score?.toBigDecimalOrNull()
        if (value == null || value.signum() < 0 || value > max) {
            return JsonObject().apply {
                addProperty("id", id)
                addProperty("status", 422)
                add("errors", JsonObject().apply { add("score", jsonArray(listOf(com.google.gson.JsonPrimitive("须在 0 到 ${max.stripTrailingZeros().toPlainString()} 之间")))) })
            }
        }
        input.addProperty("score", value.stripTrailingZeros().toPlainString())
        input.addProperty("state", if (value.compareTo(max) == 0) "correct" else "wrong")
        input.addProperty("comment", comment ?: "")
        rescore(b, sheet)
        return JsonObject().apply { addProperty("id", id); addProperty("status", 200); add("data", input) }
    }

    /** a class's studentships: one per student whose primary class it is (studentship id = student id) */
    fun studentships(b: StubBackend, clazzId: Long) = b.users().filter { u ->
        u.getAsJsonObject("account").getAsJsonObject("student_extra")?.getAsJsonObject("primary_clazz")?.get("id")?.asLong == clazzId
    }.map { u ->
        JsonObject().apply {
            addProperty("id", u.get("id").asLong)
            addProperty("joined_at", "2026-09-01T08:00:00+08:00")
            add("student", student(b, u.get("id").asLong))
        }
    }

    /** a stored group as the app reads it: its studentships and their students */
    private fun group(b: StubBackend, stored: JsonObject): JsonObject {
        val ids = stored.getAsJsonArray("studentship_ids").map { it.asLong }
        val members = studentships(b, stored.get("clazz_id").asLong).filter { it.get("id").asLong in ids }
        return JsonObject().apply {
            add("id", stored.get("id"))
            add("name", stored.get("name"))
            add("studentships", jsonArray(members))
            add("students", jsonArray(members.map { it.get("student") }))
        }
    }

    /** a group's name and members from a request; a blank name or no member is refused */
    private fun groupFields(b: StubBackend, clazzId: Long, name: String?, ids: List<String>?): Any {
        val known = studentships(b, clazzId).map { it.get("id").asLong }
        val members = ids.orEmpty().mapNotNull { it.toLongOrNull() }.filter { it in known }
        if (name.isNullOrBlank()) return invalid("name", "不能为空", "分组名不能为空")
        if (members.isEmpty()) return invalid("studentship_ids", "不能为空", "学生不能为空")
        return name to members
    }

    private fun registerGroups(b: StubBackend) {
        fun stored(call: StubBackend.Call) = b.array("groups").objects()
            .firstOrNull { it.get("id").asString == call.params["group"] && it.get("clazz_id").asString == call.params["clazz"] }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/studentships") { call ->
            json(jsonArray(studentships(b, call.params.getValue("clazz").toLong())))
        }
        b.route("GET", "/v3/teachers/clazzes/{clazz}/groups") { call ->
            json(jsonArray(b.array("groups").objects().filter { it.get("clazz_id").asString == call.params["clazz"] }.map { group(b, it) }))
        }
        b.route("POST", "/v3/teachers/clazzes/{clazz}/groups") { call ->
            val clazzId = call.params.getValue("clazz").toLong()
            val fields = groupFields(b, clazzId, call.form("name"), call.form["studentship_ids[]"])
            if (fields is Reply) return@route fields
            val (name, members) = fields as Pair<*, *>
            val created = JsonObject().apply {
                addProperty("id", nextId.incrementAndGet())
                addProperty("clazz_id", clazzId)
                addProperty("name", name as String)
                add("studentship_ids", jsonArray((members as List<*>).map { com.google.gson.JsonPrimitive(it as Long) }))
            }
            b.array("groups").add(created)
            json(group(b, created), 201)
        }
        // the app sends the new name and members in the query of its PATCH
        b.route("PATCH", "/v3/teachers/clazzes/{clazz}/groups/{group}") { call ->
            val found = stored(call) ?: return@route Reply(404, "{}")
            val fields = groupFields(b, found.get("clazz_id").asLong, call.query("name") ?: call.form("name"),
                call.query["studentship_ids[]"] ?: call.form["studentship_ids[]"])
            if (fields is Reply) return@route fields
            val (name, members) = fields as Pair<*, *>
            found.addProperty("name", name as String)
            found.add("studentship_ids", jsonArray((members as List<*>).map { com.google.gson.JsonPrimitive(it as Long) }))
            json(group(b, found))
        }
        b.route("DELETE", "/v3/teachers/clazzes/{clazz}/groups/{group}") { call ->
            val found = stored(call) ?: return@route Reply(404, "{}")
            b.array("groups").remove(found)
            json(group(b, found))
        }
    }

    /** a courseware by id: the question bag's and material's coursewares, this tab's media coursewares, or a test paper */
    fun courseware(b: StubBackend, id: Long): JsonObject? =
        (b.array("teacher_coursewares").objects() + b.array("teacher_homework_coursewares").objects()).firstOrNull { it.get("id").asLong == id }
            ?: b.array("coursewares").objects().firstOrNull { it.get("id").asLong == id }?.let { TeacherMaterialEndpoints.courseware(b, it) }
            ?: testPaperInfo(b, null, id)?.getAsJsonObject("test_paper")?.deepCopy()?.apply { addProperty("type", "TestPaper") }

    fun testPaperInfo(b: StubBackend, token: String?, id: Long) = b.array("test_paper_infos").objects()
        .firstOrNull { it.getAsJsonObject("test_paper").let { p -> p.str("token") == token || p.get("id").asLong == id } }

    private fun schoolbook(b: StubBackend, id: Long?) = b.array("schoolbooks").objects().firstOrNull { it.get("id").asLong == id }

    /**
     * Publishing: one workathon per class, for the whole class (clazz_ids[]) or for chosen students (studentship_ids[]),
     * with one homework per chosen courseware and an unfinished paper for each of its students.
     */
    private fun publish(b: StubBackend, call: StubBackend.Call, teacher: JsonObject): Reply {
        val deadline = call.form("deadline_at")
        if (deadline.isNullOrBlank()) return invalid("deadline_at", "不能为空", "截止时间不能为空")
        val coursewares = generateSequence(0) { it + 1 }.takeWhile { call.form("homeworks_attributes[$it][courseware_id]") != null }.map { i ->
            Triple(courseware(b, call.form("homeworks_attributes[$i][courseware_id]")!!.toLong()),
                call.form("homeworks_attributes[$i][schoolbook_id]")?.toLongOrNull(), call.form("homeworks_attributes[$i][exam_time]")?.toIntOrNull())
        }.toList()
        if (coursewares.isEmpty() || coursewares.any { it.first == null }) return invalid("coursewares", "不存在", "课件不存在")
        val targets = LinkedHashMap<Long, List<Long>>() // class -> student ids
        call.form["clazz_ids[]"]?.forEach { c ->
            targets[c.toLong()] = studentships(b, c.toLong()).map { it.getAsJsonObject("student").get("id").asLong }
        }
        val chosen = call.form["studentship_ids[]"].orEmpty().map { it.toLong() }
        for (clazz in b.array("clazzes").objects()) {
            val students = studentships(b, clazz.get("id").asLong).filter { it.get("id").asLong in chosen }
            if (students.isNotEmpty()) targets[clazz.get("id").asLong] = students.map { it.getAsJsonObject("student").get("id").asLong }
        }
        if (targets.isEmpty()) return invalid("workathoners", "尚未选择", "学生尚未选择")
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        fun iso(text: String?) = (text?.let { java.time.LocalDateTime.parse(it, fmt) } ?: java.time.LocalDateTime.now())
            .atOffset(java.time.ZoneOffset.ofHours(8)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        val stage = call.form("stage") ?: "home"
        // a homework's book: the one the request names, else its courseware's; the workathon takes the subject of its books, else the teachership's
        fun bookOf(c: JsonObject, schoolbookId: Long?) = schoolbook(b, schoolbookId) ?: schoolbook(b, c.get("suggested_schoolbook_id")?.takeUnless { it.isJsonNull }?.asLong)
        val book = coursewares.firstNotNullOfOrNull { (c, schoolbookId, _) -> bookOf(c!!, schoolbookId) }
        val subject = b.array("subjects").objects().firstOrNull { it.get("id") == book?.get("subject_id") }
        val created = targets.map { (clazzId, studentIds) ->
            val workathonId = nextId.incrementAndGet()
            val clazz = b.array("clazzes").objects().first { it.get("id").asLong == clazzId }
            val homeworks = coursewares.map { (c, schoolbookId, examTime) ->
                val homeworkId = nextId.incrementAndGet()
                JsonObject().apply {
                    addProperty("id", homeworkId)
                    addProperty("ownership", "clazz")
                    add("courseware_id", c!!.get("id"))
                    addProperty("textbook_name", c.str("textbook_name") ?: "")
                    add("courseware_type", c.get("type"))
                    add("courseware_name", c.get("name"))
                    addProperty("courseware_token", c.str("token") ?: "courseware-" + c.get("id").asString)
                    addProperty("exam_time", examTime ?: 0)
                    addProperty("courseware_standard", c.str("standard") ?: "percent")
                    addProperty("workathon_id", workathonId)
                    add("allow_published_score", jsonArray(listOf(com.google.gson.JsonPrimitive("clazz"), com.google.gson.JsonPrimitive("workathoner"))))
                    addProperty("allow_display_correct", call.form("allow_display_correct") == "true")
                    add("event_props", JsonObject())
                    add("schoolbook", bookOf(c, schoolbookId))
                }
            }
            val workathoners = studentIds.map { sid -> JsonObject().apply { addProperty("id", nextId.incrementAndGet()); addProperty("student_id", sid) } }
            for (h in homeworks) for (w in workathoners) b.array("homework_papers").add(JsonObject().apply {
                addProperty("id", nextId.incrementAndGet())
                add("homework_id", h.get("id"))
                add("workathoner_id", w.get("id"))
                add("student_id", w.get("student_id"))
                addProperty("accuracy", "0")
            })
            val workathon = JsonObject().apply {
                addProperty("id", workathonId)
                add("subject_id", subject?.get("id") ?: teacher.get("subject_id"))
                add("subject_name", subject?.get("name") ?: teacher.get("subject_name"))
                addProperty("assigner_name", teacher.getAsJsonObject("teacher").str("name"))
                addProperty("remark", call.form("remark") ?: "")
                addProperty("published", true)
                addProperty("published_at", iso(call.form("published_at")))
                addProperty("deadline_at", iso(deadline))
                addProperty("stage", stage)
                addProperty("stage_text", mapOf("prepare" to "预习", "home" to "课后", "classroom" to "随堂考", "exam" to "正式考试")[stage] ?: stage)
                addProperty("workathoners_count", workathoners.size)
                add("event_props", JsonObject())
                add("clazz", clazz)
                add("homeworks", jsonArray(homeworks))
            }
            b.array("workathons").add(JsonObject().apply {
                addProperty("id", workathonId)
                addProperty("row_id", workathonId.toString())
                add("clazz_ids", jsonArray(listOf(com.google.gson.JsonPrimitive(clazzId))))
                add("workathoners", jsonArray(workathoners))
                add("workathon", workathon)
            })
            workathon
        }
        return json(jsonArray(created), 201)
    }

    /** A showcase: a page of a homework's results, with the chosen students' work; the app shows and shares its address. */
    private fun registerShowcases(b: StubBackend) {
        b.route("POST", "/v3/teachers/homeworks/{homework}/showcases") { call ->
            val homeworkId = call.params.getValue("homework").toLong()
            homework(b, homeworkId) ?: return@route Reply(404, "{}")
            val students = generateSequence(0) { it + 1 }.map { call.form("items_attributes[$it][student_id]") }.takeWhile { it != null }.map { it!!.toLong() }.toList()
            val id = nextId.incrementAndGet()
            b.array("showcases").add(JsonObject().apply {
                addProperty("id", id)
                addProperty("homework_id", homeworkId)
                add("student_ids", jsonArray(students.map { com.google.gson.JsonPrimitive(it) }))
            })
            val base = "http://" + (call.headers["host"] ?: "127.0.0.1")
            json(JsonObject().apply { addProperty("id", id); addProperty("url", "$base/showcases/$id") }, 201)
        }
        b.route("GET", "/showcases/{showcase}", authenticated = false) { call ->
            val showcase = b.array("showcases").objects().firstOrNull { it.get("id").asString == call.params["showcase"] }
                ?: return@route Reply(404, "{}")
            val homeworkId = showcase.get("homework_id").asLong
            val chosen = showcase.getAsJsonArray("student_ids").map { it.asLong }
            val papers = papersOf(b, homeworkId).filter { it.str("finished_at") != null }
            val average = papers.mapNotNull { it.str("score")?.toBigDecimalOrNull() }.takeIf { it.isNotEmpty() }
                ?.let { s -> s.sumOf { it }.divide(BigDecimal(s.size), 1, java.math.RoundingMode.HALF_UP).toPlainString() } ?: "-"
            val rows = papers.filter { it.get("student_id").asLong in chosen }.joinToString("") {
                "<li>${b.user(it.get("student_id").asLong).getAsJsonObject("account").str("name")} ${it.str("score")}</li>"
            }
            Reply(200, "<html><body><h1>${homework(b, homeworkId)!!.str("courseware_name")}</h1><p>完成 ${papers.size} 人, 平均分 $average</p><ul>$rows</ul></body></html>", "text/html")
        }
    }

    fun register(b: StubBackend) {
        registerGroups(b)
        registerShowcases(b)
        // the follow-reading, read-aloud and listening texts (the homework's and the material's), and a student's submitted recording of one
        for (kind in listOf("repeat_texts", "speech_texts", "listen_texts")) {
            b.route("GET", "/v3/teachers/$kind/{token}") { call ->
                val found = (b.array("teacher_homework_coursewares").objects() + b.array("homework_coursewares").objects() + b.array("teacher_coursewares").objects()
                    + b.array("coursewares").objects().map { TeacherMaterialEndpoints.courseware(b, it) }).firstOrNull { it.str("token") == call.params["token"] }
                if (found == null) Reply(404, "{}") else json(found)
            }
        }
        b.route("GET", "/v3/teachers/homework_papers/{homework_paper}/speakable_records/submitted") { call ->
            val paperId = call.params.getValue("homework_paper").toLong()
            val paper = b.array("homework_papers").objects().firstOrNull { it.get("id").asLong == paperId } ?: return@route Reply(404, "{}")
            // a finished paper without a recording: a record of the paper with no entries and no audio
            val record = b.array("speakable_records").objects().lastOrNull { it.get("homework_paper_id").asLong == paperId } ?: JsonObject().apply {
                addProperty("id", 0); addProperty("homework_paper_id", paperId); add("created_at", paper.get("finished_at") ?: com.google.gson.JsonPrimitive(now()))
                for (k in listOf("accuracy", "score", "spent_time")) paper.get(k)?.let { add(k, it) }
                add("entries", JsonArray())
            }
            json(record.deepCopy().apply { add("homework_paper", paper) })
        }
        b.route("POST", "/v3/teachers/batch_workathons") { call ->
            publish(b, call, call.user!!.getAsJsonObject("account").getAsJsonObject("teacher_extra").getAsJsonObject("primary_teachership"))
        }
        b.route("POST", "/v3/teachers/homeworks/{homework}/questions/{question}/check") { call ->
            val homeworkId = call.params.getValue("homework").toLong()
            val info = testPaperInfo(b, homework(b, homeworkId)?.str("courseware_token")) ?: return@route Reply(404, "{}")
            val sheets = sheetsOf(b, homeworkId)
            val results = generateSequence(0) { it + 1 }.takeWhile { call.form("unchecked_answer_inputs_attributes[$it][id]") != null }.map { i ->
                check(b, info, sheets, call.form("unchecked_answer_inputs_attributes[$i][id]")!!.toLong(),
                    call.form("unchecked_answer_inputs_attributes[$i][score]"), call.form("unchecked_answer_inputs_attributes[$i][comment]"))
            }.toList()
            json(JsonObject().apply { add("result", jsonArray(results)) })
        }
        // A teacher revises one student's score or comment on a marked input.
        b.route("PATCH", "/v3/teachers/homeworks/{homework}/answer_sheets/{answer_sheet}/answer_inputs/{answer_input}") { call ->
            val homeworkId = call.params.getValue("homework").toLong()
            val info = testPaperInfo(b, homework(b, homeworkId)?.str("courseware_token")) ?: return@route Reply(404, "{}")
            val sheets = sheetsOf(b, homeworkId).filter { it.get("id").asString == call.params["answer_sheet"] }
            val result = check(b, info, sheets, call.params.getValue("answer_input").toLong(), call.form("score"), call.form("comment"))
            val status = result.get("status").asInt
            if (status == 200) json(result.get("data"))
            else if (status == 422) invalid("score", result.getAsJsonObject("errors").getAsJsonArray("score")[0].asString, "得分" + result.getAsJsonObject("errors").getAsJsonArray("score")[0].asString)
            else Reply(status, "{}")
        }
        b.route("PATCH", "/v3/teachers/workathons/{workathon}/archive") { call ->
            val item = b.array("workathons").objects().firstOrNull { it.get("id").asString == call.params["workathon"] }
                ?: return@route Reply(404, "{}")
            item.addProperty("archived", true)
            json(JsonObject())
        }
        b.route("GET", "/v3/teachers/workathons/{workathon}/workathoners") { call ->
            val item = b.array("workathons").objects().firstOrNull { it.get("id").asString == call.params["workathon"] }
                ?: return@route Reply(404, "{}")
            json(jsonArray(item.getAsJsonArray("workathoners").objects().map { w ->
                JsonObject().apply {
                    add("id", w.get("id"))
                    add("student", student(b, w.get("student_id").asLong))
                }
            }))
        }
        b.route("GET", "/v3/teachers/homeworks/{homework}/homework_papers") { call ->
            json(jsonArray(papersOf(b, call.params.getValue("homework").toLong())))
        }
        b.route("GET", "/v3/teachers/homework_papers/{homework_paper}/answer_sheets/submitted") { call ->
            b.array("answer_sheets").objects().lastOrNull { it.get("homework_paper_id").asString == call.params["homework_paper"] && it.has("submitted_at") }
                ?.let { json(it) } ?: Reply(404, "{}")
        }
        b.route("GET", "/v3/teachers/homeworks/{homework}/answer_sheets") { call ->
            val homeworkId = call.params.getValue("homework").toLong()
            json(jsonArray(sheetsOf(b, homeworkId)))
        }
        b.route("GET", "/v3/teachers/test_paper_infos/{token}") { call ->
            val info = testPaperInfo(b, call.params["token"])
            if (info == null) Reply(404, "{}") else json(info)
        }
        b.route("GET", "/v3/teachers/test_paper_infos/{token}/interpretation") { call ->
            val info = testPaperInfo(b, call.params["token"])
            if (info == null) Reply(404, "{}") else json(info.get("interpretation"))
        }
        // Confirming releases the marks of every finished paper whose answer sheet has nothing left to mark.
        b.route("POST", "/v3/teachers/homework_infos/{homework}/confirm") { call ->
            val homeworkId = call.params.getValue("homework").toLong()
            homework(b, homeworkId) ?: return@route Reply(404, "{}")
            val sheets = sheetsOf(b, homeworkId)
            for (paper in papersOf(b, homeworkId)) {
                if (paper.str("finished_at") == null || paper.str("confirmed_at") != null) continue
                val sheet = sheets.firstOrNull { it.get("homework_paper_id").asLong == paper.get("id").asLong }
                if (sheet != null && sheet.get("pending_questions_count").asInt > 0) continue
                if (paper.str("checked_at") == null) paper.addProperty("checked_at", now())
                paper.addProperty("confirmed_at", now())
            }
            json(homeworkDetail(b, homeworkId))
        }
        // A reminder goes to each student of the homework who has not finished it; kept as the homework's "reminded" list.
        b.route("POST", "/v3/teachers/homework_infos/{homework}/remind") { call ->
            val homeworkId = call.params.getValue("homework").toLong()
            val homework = homework(b, homeworkId) ?: return@route Reply(404, "{}")
            val unfinished = papersOf(b, homeworkId).filter { it.str("finished_at") == null }.map { it.get("student_id") }
            homework.add("reminded_student_ids", jsonArray(unfinished))
            json(homework, 201)
        }
        b.route("PATCH", "/v3/teachers/homework_infos/{homework}/allow_display_correct") { call ->
            val homeworkId = call.params.getValue("homework").toLong()
            val homework = homework(b, homeworkId) ?: return@route Reply(404, "{}")
            homework.addProperty("allow_display_correct", true)
            json(homeworkDetail(b, homeworkId))
        }
    }
}
