// Stand-in for the maker's shared library (not to be had here): the base of the app's activities.
package com.icsusa.android.shared.activities

import android.util.Log
import androidx.fragment.app.FragmentActivity

open class BaseActivity : FragmentActivity() {
    companion object {
        /** Logs a failure with the server's messages and what it was about. */
        fun reportError(throwable: Throwable?, errors: List<String>, context: Any?) {
            Log.e("BaseActivity", "$context: $errors", throwable)
        }
    }
}
