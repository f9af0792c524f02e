/*
 * Routes incoming URIs to callbacks that open screens or trigger an update check, keyed by the
 * URI's host joined with its path. The table is rebuilt on account events: attach and
 * onAccountCleared leave only the common routes, while onAccountLoaded adds student or teacher
 * routes according to which extras the account carries. handleUri passes the query parameters to
 * the matching callback and ignores unknown routes. attach must run before any callback fires,
 * because every callback reaches the application.
 */
package com.ll100.leaf.push

import android.content.Intent
import android.net.Uri
import com.ll100.leaf.MainApplication
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_taught.TextbookContainerDialog
import org.jetbrains.anko.intentFor

class DeepLinkRouter: AccountListener {
    lateinit var application: MainApplication
    /**
     * Maps a route such as "notice/open" to its callback; a later registration under the same key
     * replaces the earlier one.
     */
    private val handlers = HashMap<String, (Map<String, String>) -> Unit>()

    override fun onAccountLoaded(account: User2) {
        // Clearing first drops the previous account's routes, so a student route cannot survive
        // into a teacher session.
        handlers.clear()

        registerCommonHandlers()
        if (account.studentExtra != null) {
            registerStudentHandlers(account)
        }
        // Teacher routes are registered after student ones, so an account with both extras ends up
        // with the teacher "textbook/open".
        if (account.teacherExtra != null) {
            registerTeacherHandlers()
        }
    }

    override fun onAccountSwitched(newAccount: User2, oldAccount: User2?) {
    }

    override fun onAccountCleared() {
        handlers.clear()

        registerCommonHandlers()
    }

    fun handleUri(uri: Uri) {
        var route = "${uri.host}${uri.path}"
        if (route.endsWith("/")) {
            route = route.dropLast(1)
        }

        val params = HashMap<String, String>()
        for (name in uri.queryParameterNames) {
            // Each name comes from this URI's own query, so a value exists; for a repeated name
            // only the first value is kept.
            val value = uri.getQueryParameter(name)!!
            params.put(name, value)
        }

        val handler = handlers[route]
        handler?.let { it(params) }
    }

    fun registerCommonHandlers() {
        // Callbacks add FLAG_ACTIVITY_NEW_TASK because they start activities from the application
        // context rather than from an Activity.
        handlers["open_link"] = { params ->
            application.startActivity(application.intentFor<WebViewContainerActivity>("url" to params["url"]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Expects an id parameter holding a whole number, which is converted to Long for the
        // extra.
        handlers["notice/open"] = { params ->
            application.startActivity(application.intentFor<NoticesDetailActivity>("noticeId" to params["id"]!!.toLong()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        handlers["user/refresh"] = {
            application.checkForUpdate()
        }
    }

    fun registerStudentHandlers(account: User2) {
        handlers["textbook/open"] = { params ->
            application.startActivity(application.intentFor<TextbookContainerDialog>(
                "series" to params["series"],
                "schoolbookId" to params["schoolbook"],
                "subjectId" to params["subject"],
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        handlers["workathon/archived"] = {
            application.checkForUpdate()
        }
        handlers["workathon/created"] = {
            application.checkForUpdate()
        }
        handlers["workathon/remind"] = {
            application.checkForUpdate()
        }
    }

    fun registerTeacherHandlers() {
        handlers["textbook/open"] = { params ->
            application.startActivity(application.intentFor<com.ll100.leaf.ui.teacher_taught.TextbookContainerDialog>(
                "series" to params["series"],
                "schoolbookId" to params["schoolbook"],
                "clazzId" to params["clazz"],
                "subjectId" to params["subject"],
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun attach(application: MainApplication) {
        this.application = application

        handlers.clear()

        registerCommonHandlers()
    }
}
