/*
 * Lets a teacher pick coursewares for a homework, either from a unit/module list or from
 * per-textbook tabs, and hands the picks back to the calling screen. On start it reads the class,
 * subject and earlier picks from the intent, then settles on one schoolbook and passes it to
 * showSchoolbook. showSchoolbook restores any cached unit/module position and calls switchSource,
 * which the switch also calls, to show either a PublishTextbookListFragment or a pager of
 * TextbookCoursewareFragment pages. confirmSelection caches the schoolbook, unit and module under
 * two keys before finishWithResult returns the picks.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.SchoolbookUnitSelection
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.ToastUtils
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.SchoolbookDetailRequest
import com.ll100.leaf.client.SchoolbookSearchRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.CustomSwitch

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult

@ContentLayout(R.layout.activity_teacher_workathon_selection_container)
class PublishCoursewareContainerActivity : BaseActivity() {

    val viewPager: ViewPager by bindView(R.id.teacher_workathon_viewpager)
    val tabLayout: TabLayout by bindView(R.id.teacher_workathon_tab_layout)
    val schoolbookTextView: TextView by bindView(R.id.teacher_workathon_selection_schoolbook)
    val schoolbookItem: LinearLayout by bindView(R.id.teacher_workathon_selection_schoolbook_item)
    /**
     * Checked means textbook tabs loaded through loadTextbooks; unchecked means the unit/module
     * list fragment.
     */
    val unitModuleTextbookSwitch: CustomSwitch by bindView(R.id.teacher_workathon_selection_switch)
    val textbookContainer: LinearLayout by bindView(R.id.textbook_container)
    val moduleContainer: LinearLayout by bindView(R.id.module_container)

    lateinit var clazz: Clazz
    lateinit var subject: Subject
    /**
     * Set only in showSchoolbook; showTextbookList and loadTextbooks dereference it with !!, so
     * they depend on showSchoolbook having run first.
     */
    var schoolbook: Schoolbook? = null
        private set
    /**
     * Null means no saved position. Restored from the cache in showSchoolbook and overwritten from
     * the list fragment in confirmSelection.
     */
    private var unitModuleId: Long? = null
    private var unitId: Long? = null
    /**
     * Replaced as a whole in onActivityResult, then passed to the fragments and into the result
     * intent.
     */
    var choseCoursewares: ArrayList<ChoseCourseware> = arrayListOf()
        private set
    /**
     * Filled once in onInitialize from the courseware of each initial pick and shared with every
     * textbook page.
     */
    val coursewareList = arrayListOf<Courseware>()

    companion object {
        // onActivityResult treats a result code equal to this value as carrying an updated pick
        // list.
        val requestCode = 101
    }

    /**
     * With no picks, back closes at once. Otherwise back only proceeds when the dialog emits 0;
     * any other value is filtered out and the screen stays.
     */
    override fun onBackPressed() {
        if (choseCoursewares.isEmpty()) {
            super.onBackPressed()
        } else {
            val disposable = promptDialog("", "退出后所选课件数据将丢失", "", "")
                    .map { it == 0 }
                    .filter { it }
                    .doOnNext { super.onBackPressed() }
                    .subscribe()
            // Ties the dialog subscription to compositeDisposable.
            disposable.addToComposite(compositeDisposable)
        }
    }

    /**
     * In the chain below, concat subscribes to each source only after the one before completes,
     * and take(1) stops at the first schoolbook, so the search request is sent only when both
     * earlier sources are empty. If all three are empty, the chain completes without calling
     * showSchoolbook.
     */
    override fun onInitialize(savedInstanceState: Bundle?) {
        initTopBar("")
        setTopBarRightButton("", View.OnClickListener {
            confirmSelection()
        })

        unitModuleTextbookSwitch.setOnCheckedChangeListener { _, isChecked -> switchSource(isChecked) }

        intent.extras.apply {
            // A missing pick list falls back to an empty list, while clazz and subject use hard
            // casts, so both extras must be present.
            choseCoursewares = getSerializable("choseCoursewares") as? ArrayList<ChoseCourseware> ?: arrayListOf()
            coursewareList.addAll(choseCoursewares.map { it.courseware })

            clazz = getSerializable("clazz") as Clazz
            subject = getSerializable("subject") as Subject
        }

        // First available schoolbook: cached selection, then the class's schoolbook, then a search by grade and subject
        Observable
                .concat(
                        loadCachedSchoolbook(),
                        loadClazzSchoolbook(),
                        loadSchoolbookList())
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSchoolbook, { handleError(it) })
    }

    /**
     * Looks up the selection cached under the subject key, the same key confirmSelection writes.
     * With no cached entry it completes empty.
     */
    fun loadCachedSchoolbook(): Observable<Schoolbook> {
        val cacheStore = session.schoolbookCache()
        val cachedSelection = cacheStore.get(subject.toCacheKey())
        cachedSelection?.let {
            return SchoolbookDetailRequest().apply {
                this.prepare().schoolbookId(it.schoolbookId)
            }.run {
                // A fetched book whose subject differs from the current one is dropped, letting
                // concat move on to the next source.
                invokeRequestBackground(this).flatMap { if (it.subject == subject) Observable.just(it) else Observable.empty() }
            }
        } ?: run { return Observable.empty() }
    }

    /**
     * Needs no request: the class already carries its schoolbook for the subject, or completes
     * empty.
     */
    fun loadClazzSchoolbook(): Observable<Schoolbook> {
        val schoolbook = clazz.findSchoolbook(subject)
        return if (schoolbook == null) {
            Observable.empty()
        } else {
            Observable.just(schoolbook)
        }
    }

    fun loadSchoolbookList(): Observable<Schoolbook> {
        return SchoolbookSearchRequest().apply {
            prepare().`for`(clazz.gradeCode).subject(subject)
        }.run {
            // Keeps only the first search hit; an empty result list completes empty.
            invokeRequestBackground(this).flatMap {
                val first = it.firstOrNull()
                if (first == null) Observable.empty<Schoolbook>() else Observable.just(first)
            }
        }
    }


    /**
     * Called both at startup and with the book returned by SchoolbookActivity; null shows an error
     * instead.
     */
    private fun showSchoolbook(b: Schoolbook?) {
        b?.let {
            schoolbook = b
            schoolbookTextView.text = "${b.volumeName} ${b.series}"
            // Request code 0; the chosen book comes back through the RESULT_OK branch of
            // onActivityResult.
            schoolbookItem.setOnClickListener { startActivityForResult<SchoolbookActivity>(0) }

            val cacheStore = session.schoolbookCache()
            // The position is cached per book as well as per subject. Without a cached entry both
            // ids are reset, so a previous book's unit and module don't carry over to this one.
            val cached = cacheStore.get(b.toCacheKey())
            if (cached != null) {
                unitModuleId = cached.unitModuleId
                unitId = cached.unitId
            } else {
                unitId = null
                unitModuleId = null
            }
            // Redraws whichever source the switch currently selects, using the new book.
            switchSource(unitModuleTextbookSwitch.isChecked)
        } ?: showError(LeafException("暂无可用教材"))
    }

    private fun switchSource(isChecked: Boolean) {
        if (isChecked) {
            loadTextbooks()
        } else {
            showTextbookList()
        }
    }

    private fun showTextbookList() {
        moduleContainer.visibility = View.VISIBLE
        textbookContainer.visibility = View.GONE

        // An existing list fragment is updated in place; null ids fall back to the fragment's own
        // current unit module and unit. Otherwise a new fragment is added under the same tag.
        val fragment = supportFragmentManager.findFragmentByTag("PublishTextbookListContainerFragment")
        if (fragment is PublishTextbookListFragment) {
            fragment.updateSchoolbook(schoolbook!!, unitModuleId ?: fragment.currentUnitModuleId(), unitId ?: fragment.currentUnitId())
        } else {
            val newFragment = PublishTextbookListFragment.newInstance(clazz, schoolbook!!, unitModuleId, unitId, choseCoursewares)
            // commitAllowingStateLoss avoids the IllegalStateException thrown after state is
            // saved, but the added fragment can be lost if the activity is restored.
            supportFragmentManager.beginTransaction().add(R.id.module_container, newFragment, "PublishTextbookListContainerFragment").commitAllowingStateLoss()
        }
    }

    private fun loadTextbooks() {
        moduleContainer.visibility = View.GONE
        textbookContainer.visibility = View.VISIBLE

        // The request is built from the class and the current book, and its result goes to
        // setTextbooks on the main thread.
        TextbookListRequest().apply {
            prepare().belongsTo(clazz).belongsTo(schoolbook!!).build()
        }.run {
            invokeRequestBackground(this).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { setTextbooks(it) },
                    { handleError(it) })
        }
    }

    /**
     * Each call installs a fresh adapter. An empty list hides the container, but the zero-page
     * adapter is still set.
     */
    fun setTextbooks(textbooks: List<Textbook>) {
        if (textbooks.isEmpty()) {
            textbookContainer.visibility = View.GONE
        }
        viewPager.adapter = TextbookPagerAdapter(supportFragmentManager, textbooks)
        tabLayout.setupWithViewPager(viewPager)
    }

    fun confirmSelection() {
        // With no picks a toast is shown and the screen stays open.
        if (choseCoursewares.isEmpty()) { ToastUtils.show(this, "") } else {
            val fragment = supportFragmentManager.findFragmentByTag("PublishTextbookListContainerFragment") as? PublishTextbookListFragment
            // If the list fragment is absent, both ids become null and nothing is cached.
            unitModuleId = fragment?.currentUnitModuleId()
            unitId = fragment?.currentUnitId()
            // The selection is cached only when book, unit and module are all non-null. It is
            // stored under the book key, read by showSchoolbook, and under the subject key, read
            // by loadCachedSchoolbook.
            schoolbook?.let { book ->
                unitId?.let { requireUnit ->
                    unitModuleId?.let { requireModule ->
                        val result = SchoolbookUnitSelection(book.id, requireModule, requireUnit)
                        session.schoolbookCache().put(book.toCacheKey(), result)
                        session.schoolbookCache().put(subject.toCacheKey(), result)
                    }
                }
            }
            finishWithResult()
        }
    }

    fun finishWithResult() {
        val intent = Intent().apply {
            putExtra("choseCoursewares", choseCoursewares)
        }

        // The result code is PublishMainActivity.responseSelectionPage rather than RESULT_OK.
        setResult(PublishMainActivity.responseSelectionPage, intent)
        finish()
    }

    /**
     * The two checks are independent: RESULT_OK carries a new book from SchoolbookActivity, and a
     * result code of 101 carries an updated pick list. Both read data with !!, so data must be
     * present.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            showSchoolbook(schoolbook)
        }

        if (resultCode == PublishCoursewareContainerActivity.requestCode) {
            val fragment = supportFragmentManager.findFragmentByTag("PublishTextbookListContainerFragment") as? PublishTextbookListFragment
            // New picks are applied only when the list fragment exists.
            if (fragment != null) {
                choseCoursewares = data!!.getSerializableExtra("choseCoursewares") as ArrayList<ChoseCourseware>
                fragment.updateChoseCoursewares(choseCoursewares)
            }
        }
    }

    /**
     * Each page receives its textbook along with the shared coursewareList and the current
     * choseCoursewares; schoolbook is passed as it is and may be null.
     */
    inner class TextbookPagerAdapter(fm: FragmentManager, private val textbooks: List<Textbook>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return TextbookCoursewareFragment.newInstance(clazz, schoolbook, null, textbooks[position], coursewareList, choseCoursewares)
        }

        override fun getCount(): Int {
            return textbooks.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return textbooks[position].name
        }
    }
}
