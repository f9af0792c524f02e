/*
 * Lists the teacher's teacherships with pull-to-refresh so one can be picked for publishing.
 * onCreateContent reads the intent extras, wraps the shared teacherships list and the ClazzStore
 * in the adapter, then starts a first refresh. onRefresh refills both collections from zipped
 * streams and notifies the adapter on the main thread. A tapped row goes to startPublish.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lib.common.layout.ContentLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.ClazzStore
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.utils.fresh
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivityForResult
import kotterknife.bindView

@ContentLayout(R.layout.fragment_teacher_clazz)
class ClazzListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    /**
     * Created in setupList before the first refresh runs, which the !! in onRefresh relies on.
     */
    private var adapter: ClazzListAdapter? = null
    private val teacherships = arrayListOf<Teachership>()
    val clazzRepository = ClazzStore()
    /**
     * Passed to fresh for both streams; it is true only for the first onRefresh, because the post
     * block clears it right after that call.
     */
    var refreshEnabled: Boolean = true

    private var choseCoursewares: ArrayList<CoursewareChoice>? = null
    private var publishedTeachership: Teachership? = null
    var filterSubject: Subject? = null
        private set

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setupToolbar()
        setToolbarTitle("选择班级")
        publishedTeachership = intent.getSerializableExtra("publishedTeachership") as Teachership?
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareChoice>
        filterSubject = intent.getSerializableExtra("filterBySubject") as Subject?
        setupList()
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
            refreshEnabled = false
        }
    }

    private fun setupList() {
        // The adapter keeps this same teacherships list, so onRefresh clears and refills it in
        // place rather than replacing it.
        adapter = ClazzListAdapter(teacherships, clazzRepository, publishedTeachership, this::startPublish)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun startPublish(teachership: Teachership) {
        // The cast is nullable, so a null lookup is passed on as the clazz extra; a missing
        // courseware list is sent as an empty ArrayList.
        val clazz = clazzRepository.clazzIndex().lookup(teachership.clazzId) as Clazz?
        startActivityForResult<PublishMainActivity>(0, "clazz" to clazz, "teachership" to teachership, "choseCoursewares" to (choseCoursewares ?: ArrayList()))
        finish()
    }

    override fun onRefresh() {
        // Zip emits once both streams have a value; the combiner's "OK" only signals that both
        // collections were replaced.
        Observable.zip(dataStore().clazzes().fresh(refreshEnabled), dataStore().teacherships().fresh(refreshEnabled), BiFunction<List<Clazz>, List<Teachership>, String> { clazzes, teacherships ->
            this@ClazzListActivity.teacherships.clear()
            // A null filterSubject keeps every teachership; otherwise only those with an equal
            // subject remain, e.g. 5 teacherships with 2 matching leave 2 rows.
            this@ClazzListActivity.teacherships.addAll(teacherships.filter { (filterSubject == null || it.subject == filterSubject) })
            clazzRepository.clear()
            clazzRepository.addAll(clazzes)
            "OK"
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<String> {
            adapter!!.notifyDataSetChanged()
            swipeRefreshLayout.isRefreshing = false
        }, Consumer<Throwable> {
            // The spinner is stopped on error too, so a failed load does not leave it running.
            swipeRefreshLayout.isRefreshing = false
            handleError(it)
        })
    }
}
