/*
 * Shows a teacher's study page for one class and schoolbook: a banner, a list of textbook groups
 * and a final group shown on its own. Loading runs through onRefresh. That loads the teachership,
 * whose first entry becomes the class, then gets the schoolbook. It then calls updateSchoolbook,
 * which zips the banner and textbook requests and calls renderTextbooks. The switch-class and
 * schoolbook-picker activities report back through onActivityResult and feed the same
 * updateSchoolbook path. The teachership, clazz and schoolbook fields are shared state:
 * openTextbook, the banner click and the request builders dereference them with !!, so they must
 * be set first.
 */
package com.ll100.leaf.ui.teacher_taught

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.damnhandy.uri.template.UriTemplate
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.TeachershipSchoolbook
import com.ll100.leaf.client.SchoolbookSpreadsRequest
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.model.Banner
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.utils.UrlLauncher
import kotterknife.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_teacher_study)
class TeacherStudyFragment : BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.study_unit_swipe_layout)
    val moreLayout: LinearLayout by bindView(R.id.study_unit_more_layout)
    val moreRecycleView: RecyclerView by bindView(R.id.study_unit_more_recycle)
    val groupingRecycleView: RecyclerView by bindView(R.id.teacher_study_group_recycle)
    val bannerImage: ImageView by bindView(R.id.study_spread_banner)
    val clazzNameTextView: TextView by bindView(R.id.clazz_name_text)
    val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
    val changeSchoolbookTextView: RelativeLayout by bindView(R.id.schoolbook_select_section)
    val switchClazzTextView: TextView by bindView(R.id.switch_clazz_text)
    /**
     * Bound to the same view id as moreLayout; showGroupingTextbooks toggles its visibility.
     */
    val moreSection: LinearLayout by bindView(R.id.study_unit_more_layout)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val lastSectionKey: TextView by bindView(R.id.last_section_title)

    /**
     * Ensures onShow starts the initial load only once per fragment instance.
     */
    private var loaded = false
    var teachership: com.ll100.leaf.model.TeachershipInfo? = null
    var schoolbook: Schoolbook? = null
    var clazz: UserProfile? = null
    /**
     * Holds the full list from the last fetch in loadTeachership; applyTeachershipFromIntent looks
     * up the chosen class in it.
     */
    private val teacherships = ArrayList<com.ll100.leaf.model.TeachershipInfo>()
    /**
     * Passed to fetch in loadTeachership; onShow clears it only after its onRefresh call, so just
     * that first fetch sees true.
     */
    private var firstLoad = true
    var spreads: ArrayList<Banner> = ArrayList<Banner>()
    var textbooks: List<CoursewareCategory> = ArrayList<CoursewareCategory>()

    /**
     * Holds the banner and textbook subscription from loadSpreadsAndTextbooks; it is disposed in
     * onDestroy.
     */
    private var disposables = CompositeDisposable()
    /**
     * Renders every group except the last one, each through TextbookGroupAdapter, and sends taps
     * to openTextbook. Each call sets a new layout manager and adapter.
     */
    private fun showMoreTextbooks(groupedTextbook: Map<String, List<CoursewareCategory>>) {
        groupingRecycleView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(userBaseActivity, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)

        val adapter = TextbookGroupAdapter(groupedTextbook, userBaseActivity) { textbook ->
            openTextbook(textbook)
        }
        groupingRecycleView.adapter = adapter
    }

    /**
     * Renders the last group's textbooks and hides the whole section when that list is empty.
     */
    private fun showGroupingTextbooks(textbooks: List<CoursewareCategory>) {
        if (textbooks.isEmpty()) {
            moreSection.visibility = View.GONE
        } else {
            moreSection.visibility = View.VISIBLE
        }

        moreRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)
        val adapter = MoreTextbookAdapter(userBaseActivity, textbooks) { textbook ->
            openTextbook(textbook)
        }
        moreRecycleView.adapter = adapter
        // Lets the list move with the outer NestedScrollView instead of scrolling on its own.
        moreRecycleView.isNestedScrollingEnabled = false
        adapter.notifyDataSetChanged()
    }

    /**
     * The teachershipId extra defaults to 0 and must match an entry in teacherships, or the clazz
     * assignment throws. The new teachership's schoolbook is then requested and applied through
     * updateSchoolbook.
     */
    private fun applyTeachershipFromIntent(data: Intent) {
        val teachershipId = data.getLongExtra("teachershipId", 0L)
        val foundTeachership = teacherships.firstOrNull { it.teachership.id == teachershipId }
        teachership = foundTeachership
        clazz = foundTeachership!!.clazz

        buildSchoolbookRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ schoolbook ->
                    this.updateSchoolbook(schoolbook)
                }) { e ->
                    userBaseActivity.showError(e)
                }
    }

    /**
     * Requires clazz and schoolbook to be set. lookupBy picks the screen: "unit", "unit_text" and
     * "grouping" each have one, and any other value, null included, opens the courseware screen.
     * The bucket's pairs become the intent extras.
     */
    private fun openTextbook(textbook: CoursewareCategory) {
        val bucket = userBaseActivity.bucketStore.createBucket()
        bucket.save("clazz", clazz!!)
        bucket.save("schoolbook", schoolbook!!)
        bucket.save("textbook", textbook)

        if (textbook.lookupBy == "unit") {
            startActivity(userBaseActivity.intentFor<TextbookByUnitActivity>(*bucket.toPairs()))
        } else if (textbook.lookupBy == "unit_text") {
            startActivity(userBaseActivity.intentFor<TextbookByUnitTextActivity>(*bucket.toPairs()))
        } else if (textbook.lookupBy == "grouping") {
            startActivity(userBaseActivity.intentFor<TextbookByGroupingActivity>(*bucket.toPairs()))
        } else {
            startActivity(userBaseActivity.intentFor<TextbookByCoursewareActivity>(*bucket.toPairs()))
        }
    }


    /**
     * zip emits only after both requests emit, and an error from either goes to showError. The
     * fields are assigned before the switch to the main thread, and the "OK" value is ignored.
     */
    private fun loadSpreadsAndTextbooks() {
        Observable.zip(buildBannerRequest(), buildTextbookRequest()) { spreads, textbooks ->
            this.spreads = spreads
            this.textbooks = textbooks
            "OK"
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                renderTextbooks()
            },{ throwable ->
                userBaseActivity.showError(throwable)
            }).addToComposite(disposables)
    }

    private fun renderTextbooks() {
        // Textbooks without a teacher grouping go to the default group; the last group is shown on its own
        val textbookGroups = mutableMapOf<String, MutableList<CoursewareCategory>>()
        // Example: groupings A, null, B, A give A=[1st,4th], 拓展=[2nd], B=[3rd]. B is the last key,
        // so A and 拓展 fill the group list and B fills the list below it.
        for (cc in textbooks) {
            val group = cc.teacherGrouping ?: DEFAULT_GROUPING
            var am = textbookGroups[group]
            if (am == null) {
                am = mutableListOf()
                textbookGroups[group] = am
            }
            am.add(cc)
        }

        // lastKey is null when there are no textbooks, so both lists end up empty. The map keeps
        // insertion order, so the last key is the group of whichever textbook first brought in a
        // new group last.
        val lastKey = textbookGroups.keys.lastOrNull()
        // The section title is the last group's key.
        lastSectionKey.text = lastKey

        val moreTextbooks = textbookGroups.filter { (key, _) ->
            key != lastKey
        }

        if (moreTextbooks.isEmpty()) {
            groupingRecycleView.visibility = View.GONE
        } else {
            groupingRecycleView.visibility = View.VISIBLE
            showMoreTextbooks(moreTextbooks)
        }

        // With no textbooks, lastKey is null, so an empty list is passed and the section is
        // hidden.
        showGroupingTextbooks(lastKey?.let { textbookGroups[it] } ?: arrayListOf())

        // Only the first banner is shown.
        if (spreads.isEmpty()) {
            bannerImage.visibility = View.GONE
        } else {
            bannerImage.visibility = View.VISIBLE

            val spread = spreads.first()

            Glide.with(userBaseActivity).load(spread.posterUrl).into(bannerImage)
            // On tap, spread.url is expanded as a URI template, with the schoolbook and clazz
            // variables replaced by their ids, and the result is opened through UrlLauncher.
            RxView.clicks(bannerImage).subscribe {
                val url = UriTemplate.fromTemplate(spread.url).set(
                    hashMapOf<String, Any>("schoolbook" to schoolbook!!.id, "clazz" to clazz!!.id)
                ).expand()
                UrlLauncher.openUrl(userBaseActivity, url)
            }
        }
    }

    /**
     * Requests the schoolbook of the current teachership; teachership must already be set.
     */
    private fun buildSchoolbookRequest(): Observable<Schoolbook> {
        return userBaseActivity.request(TeachershipSchoolbook().apply {
            usePathSchoolbook()
            setTeachershipId(teachership!!.teachership.id)
        })
    }

    /**
     * Requests the spreads for the current schoolbook at the teacher_banner position.
     */
    private fun buildBannerRequest(): Observable<ArrayList<Banner>> {
        return userBaseActivity.request(SchoolbookSpreadsRequest().apply {
            setSpreadsPath()
            setSchoolbookId(schoolbook!!.id)
            setPosition("teacher_banner")
        })
    }

    /**
     * Requests the textbooks for the current schoolbook.
     */
    private fun buildTextbookRequest(): Observable<ArrayList<CoursewareCategory>> {
        return userBaseActivity.request(TeacherTextbookSearchRequest().apply {
            setEndpoint()
            putSchoolbookId(schoolbook!!.id)
        })
    }

    /**
     * Only the first show shows the progress dialog and starts loading. onRefresh dismisses that
     * dialog on success or error.
     */
    override fun onShow() {
        super.onShow()
        if (!loaded) {
            loaded = true
            userBaseActivity.showProgress("加载中....")
            onRefresh()

            firstLoad = false
        }
    }

    override fun onLoadData() {
        swipeRefreshLayout.setOnRefreshListener(this)
        switchClazzTextView.setOnClickListener {
            // Request code 2. onActivityResult matches this result by resultCode, not by request
            // code.
            startActivityForResult(userBaseActivity.intentFor<SwitchClazzActivity>("clazzId" to clazz?.id), 2)
        }

        changeSchoolbookTextView.setOnClickListener {
            openSchoolbookPicker()
        }

        // Pull-to-refresh works only while the page is scrolled to the top, so a downward drag
        // mid-page scrolls instead. The divider appears once content is scrolled.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Shows an error when no class is joined. It does nothing while the schoolbook has not loaded
     * yet, and otherwise opens the picker with request code 0.
     */
    fun openSchoolbookPicker() {
        if (teachership === null) {
            userBaseActivity.showError(LeafException("教师未加入班级"))
            return
        }
        if (schoolbook === null) {
            return
        }
        val intent = Intent(userBaseActivity, SchoolbookV3Activity::class.java)
        intent.putExtra("schoolbook", schoolbook)
        intent.putExtra("subjectId", schoolbook!!.subjectId)
        startActivityForResult(intent, 0)
    }


    /**
     * requestCode is not checked. RESULT_OK carries a picked schoolbook and
     * SwitchClazzActivity.resultCode carries a switched class. The two checks are independent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            updateSchoolbook(data!!.getSerializableExtra("schoolbook") as Schoolbook)
        }

        if (resultCode == SwitchClazzActivity.resultCode) {
            applyTeachershipFromIntent(data!!)
        }
    }

    /**
     * Records the choice under DEFAULT and under a per-subject key, e.g. subjectId 3 gives
     * "SUBJECT-3". It then reloads banners and textbooks. The class label needs teachership to be
     * set.
     */
    private fun updateSchoolbook(schoolbook: Schoolbook) {
        userBaseActivity.session.selectedSchoolbookIds.put2("DEFAULT", schoolbook.id)
        userBaseActivity.session.selectedSchoolbookIds.put2("SUBJECT-" + schoolbook.subjectId, schoolbook.id)

        this.schoolbook = schoolbook
        schoolbookNameTextView.text = schoolbook.fullname
        loadSpreadsAndTextbooks()

        clazzNameTextView.text = teachership!!.clazz.fullname
    }

    /**
     * A teachership already set returns at once, so a refresh keeps the current class. Otherwise
     * the fetched list replaces teacherships and its first entry is chosen. An empty list fails
     * with LeafException, which onRefresh shows as an error.
     */
    fun loadTeachership(): Observable<Boolean> {
        if (teachership !== null) {
            return Observable.just(true)
        }

        return userBaseActivity.session.teachershipInfos.fetch(firstLoad)
                .flatMap { teacherships ->
                    this.teacherships.clear()
                    this.teacherships.addAll(teacherships)

                    val teachership = teacherships.firstOrNull()
                    if (teachership === null) {
                        return@flatMap Observable.error<com.ll100.leaf.model.TeachershipInfo?>(LeafException("教师未加入班级"))
                    }

                    return@flatMap Observable.just(teachership)
                }.map { teachership ->
                    this.teachership = teachership
                    this.clazz = this.teachership!!.clazz
                    true
                }
    }

    /**
     * An existing schoolbook is reused, so after the first load a pull-to-refresh only reloads
     * banners and textbooks.
     */
    override fun onRefresh() {
        wrapWithRefresh(loadTeachership()
                .flatMap {
                    if (schoolbook !== null) {
                        return@flatMap Observable.just(schoolbook!!)
                    }
                    return@flatMap buildSchoolbookRequest()
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ schoolbook ->
                    userBaseActivity.dismissCurrentDialog()
                    updateSchoolbook(schoolbook)
                }) { error ->
                    userBaseActivity.dismissCurrentDialog()
                    userBaseActivity.showError(error)
                }
    }

    /**
     * The spinner starts when this is called, not when the observable is subscribed.
     * doAfterTerminate clears it after either completion or error.
     */
    fun <T> wrapWithRefresh(action: Observable<T>): Observable<T> {
        swipeRefreshLayout.isRefreshing = true
        return action
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    swipeRefreshLayout.isRefreshing = false
                }
    }


    companion object {
        /**
         * Group key for textbooks whose teacherGrouping is null.
         */
        private val DEFAULT_GROUPING = "拓展"
    }

}
