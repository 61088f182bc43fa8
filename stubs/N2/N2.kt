// Stand-in for a renamed view predicate of package N2.
package N2

import android.view.View

interface c {
    fun a(view: View): Boolean
}
