// The start (README): launches MainActivity under Robolectric, the phone's stand-in, and prints
// what the first screen shows. It asserts nothing, and the plain test run leaves it out.
package lhc.app.PrefixNumber

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== first screen ==")
        printShown(activity.window.decorView)
    }

    private fun printShown(view: View) {
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            println("${view.javaClass.simpleName}: " + view.text.ifEmpty { "(${view.hint})" })
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printShown(view.getChildAt(it)) }
    }
}
