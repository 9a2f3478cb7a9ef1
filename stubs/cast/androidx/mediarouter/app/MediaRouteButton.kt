/*
 * Stand-in for androidx.mediarouter's MediaRouteButton (mediarouter is not served here). There is
 * no device chooser: a click connects the Cast stand-in's one device, so a session exists after it.
 */
package androidx.mediarouter.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.cast.framework.CastContext

class MediaRouteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    override fun performClick(): Boolean {
        super.performClick()
        CastContext.getSharedInstance(context).sessionManager.connectDevice()
        return true
    }
}
