/*
 * Reads branding from the app's resources: the accent colour, the default search tag, and the list
 * of apps the guest can return to.
 */
package model

import android.content.Context
import android.content.pm.PackageManager
import com.talratia.R

/** The app's brand, from its resources. */
class Brand(private val context: Context) {
    class Colors(val accentColor: Int)

    val colors: Colors? = Colors(context.getColor(R.color.accent))

    /**
     * A null or empty key falls back to the search_tag resource.
     */
    fun searchTag(searchKey: String?): String =
        if (searchKey.isNullOrEmpty()) context.getString(R.string.search_tag) else searchKey

    /** The installed apps the guest can return to, less [exclude]. */
    fun returnApps(exclude: String?) =
        context.resources.getStringArray(R.array.return_apps).filter { it != exclude && isInstalled(it) }

    private fun isInstalled(packageName: String) =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
}
