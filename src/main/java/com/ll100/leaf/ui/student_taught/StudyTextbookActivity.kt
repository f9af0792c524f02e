/*
 * Hosts self-study of one textbook. onSafeCreate reads the textbook, schoolbook and subject from
 * the launching intent, gets the current account, and shows them in the header and toolbar.
 * openCourseware turns a tapped courseware into the screen that studies it, packing the
 * schoolbook, courseware and subject into intent extras. Reference and listening coursewares first
 * require the account to be subscribed to the courseware's ticketCode.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.User2
import kotterknife.bindView
import org.jetbrains.anko.intentFor

open class StudyTextbookActivity : AuthenticatedActivity() {

    lateinit var textbook: CoursewareCategory
    lateinit var schoolbook: Schoolbook
    lateinit var account: User2
    lateinit var subject: Subject2

    val textbookHeaderView: StudyTextBookHeader by bindView(R.id.study_textbook_header)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_textbooks_swipe_layout)

    var stats = mutableListOf<CoursewareProgress>()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        // Each cast throws if its extra is missing or holds another type, so the launcher must
        // supply all three keys.
        textbook = intent.getSerializableExtra("textbook") as CoursewareCategory
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        subject = intent.getSerializableExtra("subject") as Subject2
        account = getCurrentAccount()

        // Both binders read the lateinit fields, so they must run after these assignments.
        bindTextbook()

        bindSchoolbook()
    }

    private fun bindSchoolbook() {
        textbookHeaderView.showSchoolbook(schoolbook)
    }

    fun bindTextbook() {
        textbookHeaderView.showTextbook(textbook)
        setToolbarTitle(textbook.name)
    }

    fun openCourseware(courseware: Courseware) {
        val builder = bucketStore.createBucket()
        builder.save("schoolbook", schoolbook)
        builder.save("courseware", courseware)
        builder.save("subject", subject)
        val pairs = builder.toPairs()
        // For the rest of this method, the local named intent hides the activity's own intent
        // property. Branches are tried in order, so a courseware flagged both isTestPaper and
        // isReference opens TestPaperActivity with no subscription check.
        val intent: Intent? = when {
            courseware.isTestPaper -> {
                intentFor<TestPaperActivity>(*pairs)
            }
            courseware.isReference -> {
                // Without a subscription, the reminder dialog is shown and the method returns, so
                // neither an activity nor the unsupported-type alert appears.
                if (!account.subscribed(courseware.ticketCode)) {
                    AccountReminderDialog(this, accountState, account, courseware.ticketCode).show()
                    return
                }
                intentFor<ReferenceActivity>(*pairs)
            }
            courseware.isListenText -> {
                // 听写
                if (!account.subscribed(courseware.ticketCode)) {
                    AccountReminderDialog(this, accountState, account, courseware.ticketCode).show()
                    return
                }
                intentFor<ListenTextActivity>(*pairs)
            }
            courseware.isSpeechText -> {
                // 朗诵
                intentFor<SpeechTextActivity>(*pairs)
            }
            courseware.isRepeatText -> {
                // 跟读
                intentFor<RepeatTextActivity>(*pairs)
            }
            else -> null
        }

        if (intent != null) {
            startActivityForResult(intent, 0)
        } else {
            // Reached only when no type flag matched, so the user sees an alert that this kind of
            // self-study is not supported.
            showAlertDialog("暂不支持此类型自学")
        }
    }


}
