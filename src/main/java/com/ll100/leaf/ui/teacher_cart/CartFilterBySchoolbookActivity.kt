/*
 * Lets a teacher pick a schoolbook and a courseware within it as a cart filter, then returns both
 * to the caller. The starting pair comes in through the launching intent. Each row opens a picker
 * for a result, and onActivityResult folds the picker's answer back into the fields and labels.
 * The schoolbook and courseware fields hold the state that the confirm action sends back.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_filter_by_schoolbook)
class CartFilterBySchoolbookActivity : AuthenticatedActivity() {
    lateinit internal var schoolbook: Schoolbook
    lateinit internal var subject: Subject
    internal var courseware: Courseware? = null

    val schoolbookLayout: RelativeLayout by bindView(R.id.item_book)
    val textbookLayout: RelativeLayout by bindView(R.id.item_schoolbook)
    val schoolbookTextView: TextView by bindView(R.id.filter_schoolbook_tv)
    val textbookTextView: TextView by bindView(R.id.textbook_tv)

    override fun onSafeCreate(bundle: Bundle?) {
        super.onSafeCreate(bundle)

        setToolbarTitle("按辅导书")

        // schoolbook and subject must be present, because the hard cast fails otherwise;
        // courseware is optional and becomes null through the safe cast.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        subject = intent.getSerializableExtra("subject") as Subject
        courseware = intent.getSerializableExtra("courseware") as? Courseware

        textbookTextView.text = courseware?.name ?: "请选择"
        schoolbookTextView.text = schoolbook.fullname

        schoolbookLayout.setOnClickListener {
            startActivityForResult(intentFor<SchoolbookV3Activity>(
                    "schoolbook" to schoolbook,
                    "subjectId" to subject.id
            ), 0)
        }

        // Both pickers use request code 0, so onActivityResult tells their answers apart only by
        // result code.
        textbookLayout.setOnClickListener {
            startActivityForResult(intentFor<TextbookSelectActivity>(
                    "schoolbook" to schoolbook,
                    "courseware" to courseware
            ), 0)

        }

        // Confirm always sends the current pair back with resultCode; a null courseware is sent as
        // an empty extra.
        setMenuAction("确认") {
            val i = Intent()
            i.putExtra("schoolbook", schoolbook)
            i.putExtra("courseware", courseware)
            setResult(resultCode, i)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new schoolbook from the picker drops the courseware selection and resets its label, so
        // a courseware chosen under the previous schoolbook isn't carried over.
        if (resultCode == Activity.RESULT_OK) {
            schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            schoolbookTextView.text = schoolbook.fullname

            courseware = null
            textbookTextView.text = "请选择"
        }
        // resultCode here is the callback parameter, compared with the private constant 105; a
        // missing or differently typed courseware extra gives null and the placeholder label.
        if (resultCode == resultCourseware) {
            courseware = data!!.getSerializableExtra("courseware") as? Courseware
            textbookTextView.text = courseware?.name ?: "请选择"
        }
    }

    companion object {

        // Result code returned when a courseware has been selected
        private val resultCourseware = 105

        /**
         * Exposes 105 to other screens, which send their confirm results under this code as well.
         */
        val resultCode: Int
            get() = resultCourseware
    }
}
