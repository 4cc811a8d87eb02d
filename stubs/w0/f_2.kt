// Stand-in for the map SDK's map fragment (a renderer, not rebuilt): a plain view that hands over the map once it exists.
package w0

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class f_2 : Fragment() {
    private var map: c_2? = null
    private val waiting = ArrayList<(c_2) -> Unit>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val created = map ?: c_2().also { map = it }
        waiting.forEach { it(created) }
        waiting.clear()
    }

    /** Hands the map to [callback], now or once the view exists. */
    fun F1(callback: (c_2) -> Unit) {
        val current = map
        if (current != null) callback(current) else waiting.add(callback)
    }

    fun m() = map
}
