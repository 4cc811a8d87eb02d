// Stand-in for the maker's shared library (not to be had here): an EditText whose pre-IME keys go to a listener first.
package com.icsusa.android.shared.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class ICSEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    private var keyPreImeListener: ((Int, KeyEvent?) -> Boolean)? = null

    fun setKeyPreImeListener(listener: (Int, KeyEvent?) -> Boolean) {
        keyPreImeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?) =
        keyPreImeListener?.invoke(keyCode, event) == true || super.onKeyPreIme(keyCode, event)
}
