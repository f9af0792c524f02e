// Stand-in for Matisse (not served by any registry): the members this app calls.
package com.zhihu.matisse.ui

import android.app.Activity
import android.os.Bundle

/** The picker screen. This build has no picker, so it finishes at once with RESULT_CANCELED. */
class MatisseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
