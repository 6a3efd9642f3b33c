/*
 * Shows the enabled categories as notification switches and keeps each category's topic
 * subscription in step with its flag. The view builds the adapter, runs an async query and redraws
 * the list from the query's change listener. Taps that pass the online check go through
 * subscribeCategory, which changes the topic subscription and then the category flag. The listener
 * is removed in onDestroyView.
 */
package co.uk.valbera.flow.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.SimpleItemAnimator

import co.uk.valbera.R
import co.uk.valbera.base.BaseFragment
import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.isOnline
import co.uk.valbera.model.Category

import com.google.firebase.messaging.FirebaseMessaging

import io.realm.RealmResults

import kotlinx.android.synthetic.main.fragment_notifications.view.*

class NotificationsFragment: BaseFragment() {

    private val mFcm = FirebaseMessaging.getInstance()
    private var mCategories: RealmResults<Category>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_notifications, null)
        setTitle(R.string.notifications)
        setSelectedItem(7)
        view.recycler.adapter = NotificationsAdapter(
                selectAllListener = { select ->
                    if (view.recycler.context.isOnline(Mode.ALERT)) {
                        subscribeAll(select)
                    }
                },
                onChangeListener = { category, checkBox ->
                    if (view.recycler.context.isOnline(Mode.ALERT) && category != null) {
                        // The checkbox is toggled first, so its new state is the one that gets
                        // subscribed.
                        checkBox.toggle()
                        subscribeCategory(category, checkBox.isChecked)
                    }
                }
        )
        (view.recycler.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        // Results are filled in asynchronously, so mCategories stays empty until the query
        // completes.
        mCategories = realm?.where(Category::class.java)?.equalTo("enabled", true)?.findAllAsync()
        mCategories?.addChangeListener { result, changeSet ->
            if (!isDetached) view.recycler?.adapter?.let { adapter ->
                if (adapter is NotificationsAdapter) adapter.refresh(result, changeSet)
            }
        }
        return view
    }

    override fun onDestroyView() {
        // A new view gets its own query and listener, so this view's listener goes with it.
        mCategories?.removeAllChangeListeners()
        super.onDestroyView()
    }

    internal fun subscribeAll(select: Boolean) {
        // Every enabled category loaded so far goes through the same path as a single tap. Nothing
        // happens while mCategories is null.
        mCategories?.forEach {
            subscribeCategory(it, select)
        }
    }

    internal fun subscribeCategory(category: Category, isSubscribed: Boolean) {
        if (isSubscribed) mFcm.subscribeToTopic(category.notificationChannelId)
        else mFcm.unsubscribeFromTopic(category.notificationChannelId)
        category.setSubscribed(isSubscribed)
    }

}
