/*
 * Holds the process-wide application object and its private preferences, and starts Realm and
 * Firebase when the process starts, before any activity can ask for a Realm.
 */
package co.uk.valbera

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.FirebaseApp
import io.realm.Realm

class App : Application() {

    lateinit var sp: SharedPreferences
        private set

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // This is set first, so any code run from here on can reach App.instance.
        instance = this
        sp = getSharedPreferences("co.uk.valbera.prefs", Context.MODE_PRIVATE)
        Realm.init(this)
        // The options come from the app's own resources (google_app_id and the others).
        FirebaseApp.initializeApp(this)
    }
}
