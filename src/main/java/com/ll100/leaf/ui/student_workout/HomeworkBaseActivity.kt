/*
 * Base activity for homework screens. onSafeCreate loads the student account and the homework,
 * assignment and subject passed as intent extras, then creates the record guard. The lateinit
 * fields are set only there, so subclasses must call super.onSafeCreate before using them. The
 * same holds for fetchHomeworkQuestions, which requests the paper links for the current homework
 * id.
 */
package com.ll100.leaf.ui.student_workout

import android.os.Bundle
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.StudentHomeworkPaperRequest
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.User2
import com.ll100.leaf.model.Assignment
import io.reactivex.Observable
import timber.log.Timber

open class HomeworkBaseActivity : AuthenticatedActivity() ,  HomeworkPaperProvider {
    override var homeworkPaper: HomeworkPaperStatistic? = null
    open lateinit var homework: CoursewareDetail
    open lateinit var workathon: Assignment
    open lateinit var subject: Subject2
    open lateinit var account: User2
    protected lateinit var helper: WorkoutRecordGuard

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        account = getStudentAccount()

        // Each extra must be present with the matching type, otherwise the cast throws.
        homework = intent.getSerializableExtra("homework") as CoursewareDetail
        workathon = intent.getSerializableExtra("workathon") as Assignment
        subject = intent.getSerializableExtra("subject") as Subject2
        helper = WorkoutRecordGuard(this)

        Timber.d("Homework: %s", homework.id)
    }

    fun fetchHomeworkQuestions(): Observable<HomeworkPaperLink> {
        val q = StudentHomeworkPaperRequest()
        q.setPath()
        q.setHomework(homework.id)

        return request(q)
    }
}
