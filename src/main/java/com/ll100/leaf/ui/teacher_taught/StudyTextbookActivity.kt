/*
 * Shows a textbook and its schoolbook in a header, and opens the self-study screen that matches a
 * courseware's type. onSafeCreate reads the textbook, schoolbook and class from the bucket, and
 * each must be present because the !! throws otherwise. refreshHeader reads those lateinit fields,
 * so it must run after they are set. openCourseware packs its arguments into a new bucket and
 * starts the chosen activity for a result.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.UserProfile
import kotterknife.bindView
import org.jetbrains.anko.intentFor

open class StudyTextbookActivity : AuthenticatedActivity() {
    lateinit var textbook: CoursewareCategory
    lateinit var schoolbook: Schoolbook
    lateinit var clazz: UserProfile
    val textbookHeaderView by bindView<StudyTextBookHeader>(R.id.study_textbook_header)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.study_textbooks_swipe_layout)
    private var coursewares = arrayListOf<Courseware>()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        textbook = bucket.get<CoursewareCategory>("textbook")!!
        schoolbook = bucket.get<Schoolbook>("schoolbook")!!
        clazz = bucket.get<UserProfile>("clazz")!!
        refreshHeader()
    }

    fun refreshHeader() {
        textbookHeaderView.showTextbook(textbook)
        textbookHeaderView.showSchoolbook(schoolbook)
        setToolbarTitle(textbook.name)
    }



    /**
     * The type checks run in order, so a courseware that is both a test paper and a reference
     * opens TestPaperActivity. A courseware that matches no type only gets an alert. Every branch
     * uses request code 0 and passes homeworks as an extra alongside the bucket pairs.
     */
    fun openCourseware(textbook: CoursewareCategory, courseware: Courseware, schoolbook: Schoolbook, homeworks: List<CoursewareDetail>) {
        // The bucket's pairs are spread into intentFor, so the target activity finds the textbook,
        // schoolbook and courseware under the same keys.
        val intent = bucketStore.createBucket().apply {
            put("textbook", textbook)
            put("schoolbook", schoolbook)
            put("courseware", courseware)
        }.let {
            when {
                courseware.isTestPaper -> startActivityForResult(
                    intentFor<TestPaperActivity>(*it.toPairs(), "homeworks" to homeworks), 0
                )
                courseware.isReference -> startActivityForResult(
                    intentFor<ReferenceActivity>(*it.toPairs(), "homeworks" to homeworks), 0
                )
                courseware.isListenText -> startActivityForResult(
                    intentFor<ListenTextActivity>(*it.toPairs(), "homeworks" to homeworks), 0
                )
                courseware.isSpeechText -> startActivityForResult(
                    intentFor<SpeechTextActivity>(*it.toPairs(), "homeworks" to homeworks), 0
                )
                courseware.isRepeatText -> startActivityForResult(
                    intentFor<RepeatTextActivity>(*it.toPairs(), "homeworks" to homeworks), 0
                )
                else -> {
                    showAlertDialog("暂不支持此类型自学")
                }
            }
        }
    }

}
