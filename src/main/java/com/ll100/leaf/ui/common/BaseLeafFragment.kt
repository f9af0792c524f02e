/*
 * Hosts screen content whose view is inflated once and reused across view recreations, together
 * with a layer of state rebuilt from the fragment arguments. onCreate captures the hosting
 * AuthenticatedActivity. onCreateView inflates on first use and otherwise returns the cached view.
 * onViewCreated rebuilds the layer, runs onInitialize once, then runs onLoadData every time.
 * Subclasses get onShow and onHide only on real changes, derived from the user-visible hint
 * combined with resume and pause. The layer is flushed when state is saved and stored on destroy.
 */
package com.ll100.leaf.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.base.Layer
import com.ll100.leaf.model.User2
import kotterknife.bindView
import lib.common.layout.ContentLayoutLookup

abstract class BaseLeafFragment : Fragment() {
    private val toolbar: Toolbar by bindView(R.id.toolbar)

    /**
     * Set after the first onViewCreated; it gates one-time inflation, onInitialize, and whether
     * visibility hints are acted on.
     */
    private var initialized = false
    private var contentView: View? = null
    /**
     * True between a delivered onShow and its matching onHide; userVisible holds the last hint
     * received.
     */
    private var visible = false;
    private var userVisible = false;

    lateinit var userBaseActivity: AuthenticatedActivity
    lateinit var layer: Layer

    /**
     * The default inflates the layout looked up for this instance; if none is found, contentView
     * stays null and onCreateView returns null.
     */
    protected open fun resolveLayout() {
        ContentLayoutLookup.layoutOfInstance(this)?.let { inflateView(it) };
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host is not an AuthenticatedActivity.
        userBaseActivity = activity as AuthenticatedActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!initialized) {
            resolveLayout();
        } else {
            // the cached view is reused, so detach it from its previous parent first
            (contentView!!.parent as? ViewGroup)?.removeView(contentView)
        }

        return contentView
    }

    override fun onDestroy() {
        // Relies on layer having been assigned in onViewCreated.
        userBaseActivity.bucketStore.saveLayer(layer)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Only pages whose hint says visible react to pause and resume, so hidden pages never get
        // onShow on resume.
        if (userVisible) {
           deactivateVisible()
        }
    }

    override fun onResume() {
        super.onResume()
        if (userVisible) {
            activateVisible()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        layer.flush()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Rebuilt on every view creation, from an empty Bundle when no arguments were set.
        layer = userBaseActivity.bucketStore.layerFromArguments(arguments ?: Bundle())

        if (!initialized) {
            // Runs before super.onViewCreated and onLoadData, and only once per instance, because
            // the view is cached.
            onInitialize()
            initialized = true
        }

        super.onViewCreated(view, savedInstanceState)

        try {
            onLoadData()
        } catch (e: AccountInvalidException) {
            userBaseActivity.handleAccountInvalid(e)
        }
    }

    protected fun isInitialized(): Boolean {
        return this.initialized
    }

    @Throws(AccountInvalidException::class)
    fun getAccount(): User2 {
        return userBaseActivity.getStudentAccount()
    }

    fun getCachedAccount(): User2? {
        return userBaseActivity.getTeacherAccount()
    }

    fun inflateView(layoutResID: Int) {
        // A null parent lets the cached view be attached to whichever container asks for it later.
        contentView = LayoutInflater.from(userBaseActivity).inflate(layoutResID, null)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.userVisible = isVisibleToUser
        // Before initialization the hint is only stored, and onResume applies it later.
        if (initialized && isVisibleToUser) {
            activateVisible()
        }
        if (initialized && !isVisibleToUser) {
            deactivateVisible()
        }

        super.setUserVisibleHint(isVisibleToUser)
    }

    private fun activateVisible() {
        if (!visible) {
            visible = true
            onShow()
        }
    }

    private fun deactivateVisible() {
        if (visible) {
            onHide()
            visible = false
        }
    }

    open protected fun onInitialize() {}
    @Throws(AccountInvalidException::class)
    open protected fun onLoadData() {}

    open protected fun onShow() {}
    open protected fun onHide() {}
}
