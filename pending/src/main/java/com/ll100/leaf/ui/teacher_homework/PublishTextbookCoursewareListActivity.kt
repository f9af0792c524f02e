/*
 * Lets a teacher pick coursewares from one textbook unit for a class. initView reads the class,
 * schoolbook, textbook, unit filter and any earlier choices from intent extras, then starts a
 * refresh. refreshData fetches the courseware list and the homework list at the same time and
 * stores both in fields before populateAdapter builds the list. The adapter's callback replaces
 * the shared choice list, and that list is sent back as the result when the user presses back.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CoursewareListRequest
import com.ll100.leaf.client.HomeworkListRequest
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import kotterknife.bindView

@ContentLayout(R.layout.fragment_teacher_workathon_textbook_courseware_list)
class PublishTextbookCoursewareListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var clazz: Clazz
    lateinit var schoolbook: Schoolbook
    lateinit var filterModule: Textbook
    lateinit var filterUnit: Unit2
    lateinit var textbook: Textbook
    /**
     * Shared with the adapter, which swaps in a new list through its callback. Whatever it holds
     * is returned in onBackPressed.
     */
    lateinit var choseCoursewares: ArrayList<CoursewareChoice>
    /**
     * Set only inside the zip function in refreshData, so populateAdapter must not run before the
     * first fetch succeeds.
     */
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<CoursewareDetail>
    lateinit var selectedCoursewares: List<Courseware>

    val textbookImage: ImageView by bindView(R.id.textbook_image)
    val textbookSeries: TextView by bindView(R.id.textbook_series)
    val textbookDescription: TextView by bindView(R.id.textbook_description)
    val clazzTitle: TextView by bindView(R.id.clazz_title)
    val recycler: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setToolbarTitle("选择课件")

        clazz = intent.getSerializableExtra("clazz") as Clazz
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        filterModule = intent.getSerializableExtra("filterModule") as Textbook
        filterUnit = intent.getSerializableExtra("filterUnit") as Unit2
        textbook = intent.getSerializableExtra("textbook") as Textbook
        // If the extra is missing or is not an ArrayList, the screen starts with an empty choice
        // list.
        choseCoursewares = (intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareChoice>) ?: ArrayList()

        recycler.layoutManager = LinearLayoutManager(this)

        textbookSeries.text = textbook.name
        textbookDescription.text = textbook.description
        clazzTitle.text = clazz.fullname
        // Avoids starting a Glide load for an activity that is already destroyed.
        if (!isActivityDestroyed()) {
            Glide.with(this).load(textbook.coverUrl).into(textbookImage)
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the work until the layout has been attached, so the refresh spinner shows
        // and the first load starts once the view is ready.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                refreshData()
            }
        })
    }

    fun populateAdapter() {
        swipeRefreshLayout.isRefreshing = false
        selectedCoursewares = choseCoursewares.map { it.courseware }

        // The first section is the filtered unit. A second pseudo-unit is added below only when
        // there are chosen coursewares from other units.
        val drs = arrayListOf(filterUnit)
        val list1 = ArrayList<Courseware>()
        // Chosen coursewares of this textbook that are not in the current unit's list
        for (choice in choseCoursewares) {
            val choiceTextbook = choice.textbook
            // For example, a choice from this textbook whose id is not among the fetched
            // coursewares was picked in another unit, so it goes into list1. Choices with a null
            // textbook or another textbook are skipped.
            if (choiceTextbook != null && choiceTextbook.id == textbook.id) {
                val n1 = coursewares.firstOrNull { choice.courseware.id == it.id }
                if (n1 == null) {
                    list1.add(choice.courseware)
                }
            }
        }
        if (list1.isNotEmpty()) {
            drs.add(Unit2("已选择的其它单元课件"))
        }

        // distinct() drops repeated entries, so a courseware chosen twice is listed only once in
        // the extra section.
        recycler.adapter = CoursewareListAdapter(drs, schoolbook, textbook, coursewares, list1.distinct(), homeworks, choseCoursewares, this, {
            choseCoursewares = it
        })
    }

    fun refreshData() {
        // zip emits only after both requests have emitted. The placeholder string is ignored
        // because both results are saved into fields. If either request fails, the error consumer
        // runs.
        Observable.zip(fetchCoursewares(), fetchHomeworks(), object : BiFunction<List<Courseware>, List<CoursewareDetail>, String> {
            override fun apply(coursewares: List<Courseware>, homeworks: List<CoursewareDetail>): String {
                this@PublishTextbookCoursewareListActivity.coursewares = coursewares
                this@PublishTextbookCoursewareListActivity.homeworks = homeworks
                return ""
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
            // Also clears the refresh spinner, since populateAdapter resets it first. On error the
            // spinner is cleared in the error handler below.
            populateAdapter()
        }, Consumer<Throwable> {
            swipeRefreshLayout.isRefreshing = false
            handleError(it)
        })
    }

    override fun onRefresh() {
        refreshData()
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        val request = CoursewareListRequest()
        // The unit's tag list limits the fetch to that unit. The "SCHOOL" scope is applied only
        // here.
        request.prepare()
            .withClazz(clazz).withSchoolbook(schoolbook).withTagList(filterUnit.tagList)
            .withScope("SCHOOL").withTextbook(textbook)

        return executeRequest(request)
    }

    fun fetchHomeworks(): Observable<ArrayList<CoursewareDetail>> {
        val request = HomeworkListRequest()
        // Uses the same class, schoolbook, tag and textbook filters as fetchCoursewares, so both
        // lists cover the same unit.
        request.prepare()
            .withClazz(clazz).withSchoolbook(schoolbook).withTagList(filterUnit.tagList).withTextbook(textbook)

        return executeRequest(request)
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("choseCoursewares", choseCoursewares)
        // The current choices are returned on every back press, even if nothing was changed.
        setResult(PublishCoursewareContainerActivity.resultCode(), intent)
        super.onBackPressed()
    }
}
