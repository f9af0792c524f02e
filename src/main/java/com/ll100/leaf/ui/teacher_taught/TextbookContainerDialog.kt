/*
 * Turns intent extras into a class, schoolbook and textbook, then opens the matching textbook page
 * and closes itself. Three requests run together through zip: the default teacherships, a textbook
 * search and the schoolbook. The combiner runs once all three have emitted, and it picks the class
 * by clazzId and stores the results. On the main thread, the textbook named by the series extra is
 * chosen. launchTextbookPage then passes all three objects on through a bucket.
 */
package com.ll100.leaf.ui.teacher_taught

import android.annotation.SuppressLint
import android.os.Bundle
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.SchoolbookRequest2
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.UserProfile
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_study_unit_text_container)
class TextbookContainerDialog : BaseActivity() {
	var textbooks: List<CoursewareCategory> = mutableListOf()

	private var schoolbookId: Long? = 0

	private var subjectId: Long? = 0

	private lateinit var schoolbook: Schoolbook
	private lateinit var textbook: CoursewareCategory
	private lateinit var clazz: UserProfile

	@SuppressLint("CheckResult")
	override fun onSafeCreate(savedInstanceState: Bundle?) {
		showProgress("正在跳转")

		val series = intent.getStringExtra("series")

		// Both ids are set before the zip because requestTextbooks and requestSchoolbook read them
		// when called as its arguments; a missing extra throws here.
		schoolbookId = intent.getStringExtra("schoolbookId")!!.toLong()
		subjectId = intent.getStringExtra("subjectId")!!.toLong()

		// The "OK" returned by the combiner only signals completion; the real results are stored
		// in fields.
		Observable.zip(session.teachershipInfos.getDefault(), requestTextbooks(), requestSchoolbook(), { teachershipInfos, defaultTextbooks, schoolbook ->
			val clazzId = intent.getStringExtra("clazzId")!!.toLong()
			// If no teachership class has this id, an alert is shown and clazz is not assigned.
			teachershipInfos.map { it.clazz }.find { it.id == clazzId }?.let {
				clazz = it
			} ?: showAlertAndFinish("找不到对应班级")

			this.textbooks = defaultTextbooks
			this.schoolbook = schoolbook
			"OK"
		}).doAfterTerminate {
			// Runs on success or error, closing the progress shown at the start.
			dismissCurrentDialog()
		}.observeOn(
				AndroidSchedulers
						.mainThread())
				.subscribe({
					// The textbook is chosen by exact equality between its name and the series
					// extra.
					textbooks.find { it.name == series }?.let {
						textbook = it
						launchTextbookPage()
					} ?: showAlertAndFinish("找不到对应教材")
				}, {
					showError(it)
				})
	}

	private fun launchTextbookPage() {
		// The bucket holds the three objects, and toPairs spreads them into the intent extras.
		val helper = bucketStore.createBucket()
		helper.save("clazz", clazz)
		helper.save("schoolbook", schoolbook)
		helper.save("textbook", textbook)
		// The page opened depends on how the textbook is organized
		if (textbook.lookupBy == "unit") {
			startActivity(intentFor<TextbookByUnitActivity>(*helper.toPairs()))
		}
		else if (textbook.lookupBy == "unit_text") {
			startActivity(intentFor<TextbookByUnitTextActivity>(*helper.toPairs()))
		}
		else if (textbook.lookupBy == "grouping") {
			startActivity(intentFor<TextbookByGroupingActivity>(*helper.toPairs()))
		}
		else {
			startActivity(intentFor<TextbookByCoursewareActivity>(*helper.toPairs()))
		}
		// Finishing removes this forwarding screen so back navigation skips it.
		finish()
	}

	/**
	 * Searches textbooks for the schoolbookId, which must already be set from the intent.
	 */
	fun requestTextbooks(): Observable<ArrayList<CoursewareCategory>> {
		return request(TeacherTextbookSearchRequest().apply {
			setEndpoint()
			putSchoolbookId(schoolbookId!!)
		})
	}

	private fun requestSchoolbook(): Observable<Schoolbook> {
		return request(SchoolbookRequest2().apply {
			usePath()
			setSubjectId(subjectId!!)
			setSchoolbookId(schoolbookId!!)
		})
	}
}
