/*
 * Base activity that owns at most one open Realm at a time and starts the first-launch sign-in and
 * the freebie detail screen. getRealm opens the default Realm only when none is open, and
 * onDestroy closes it, so callers must not keep the instance after the activity ends.
 */
package co.uk.valbera.base

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import co.uk.valbera.App
import co.uk.valbera.flow.freebie.FreebieActivity
import co.uk.valbera.flow.onboarding.SignInActivity
import co.uk.valbera.model.Freebie
import io.realm.Realm

open class BaseActivity : AppCompatActivity() {

    private var mRealm: Realm? = null

    // Opens the default Realm on first use; it is closed with the activity.
    fun getRealm(): Realm? {
        if (mRealm == null || mRealm!!.isClosed) {
            mRealm = Realm.getDefaultInstance()
        }
        return mRealm
    }

    override fun onDestroy() {
        super.onDestroy()
        mRealm?.close()
    }

    /**
     * Opens the onboarding sign-up step, on the first launch only.
     */
    fun startSignInActivity() {
        // The flag is written before the activity starts, so a sign-in left unfinished is still
        // not shown again; the tests preset the same key to skip it.
        if (App.instance.sp.getBoolean("Constants.Prefs.SIGN_IN_SHOWN", false)) return
        App.instance.sp.edit().putBoolean("Constants.Prefs.SIGN_IN_SHOWN", true).apply()
        startActivity(Intent(this, SignInActivity::class.java))
    }

    fun startFreebieActivity(freebie: Freebie, mode: Int = -1) {
        startActivity(Intent(this, FreebieActivity::class.java).apply {
            putExtra(FreebieActivity.EXTRA_ID, freebie.id)
            putExtra(FreebieActivity.EXTRA_TITLE, freebie.title)
            putExtra(FreebieActivity.EXTRA_URL, freebie.pageUrl)
            // The mode travels under the category-id extra, and it is -1 when the caller gives
            // none.
            putExtra(FreebieActivity.EXTRA_CATEGORY_ID, mode)
        })
    }
}
