/*
 * Shows one freebie that is looked up by id from Realm. onCreateView reads the id and category
 * from the arguments that newInstance sets, wires the comments, like and get clicks, and starts an
 * async query whose change listener fills the views through fillData. The like click saves the
 * vote through realm and starts a VoteAsyncTask. The get click opens the offer URL in a Chrome
 * Custom Tab when the helper is connected, and otherwise through the webview fallback. onStart and
 * onStop bind and unbind the tabs service, and once connected the offer URL is prefetched if the
 * freebie has loaded.
 */
package co.uk.valbera.flow.freebie

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import co.uk.valbera.R
import co.uk.valbera.base.BaseActivity
import co.uk.valbera.base.BaseFragment
import co.uk.valbera.extension.dpToPx
import co.uk.valbera.extension.FontEnum
import co.uk.valbera.extension.isOnline
import co.uk.valbera.extension.log
import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.onGetFreebieClick
import co.uk.valbera.extension.removeTags
import co.uk.valbera.extension.replaceFragment
import co.uk.valbera.extension.showDate
import co.uk.valbera.flow.freebies.FreebieListFragment
import co.uk.valbera.flow.main.MainActivity
import co.uk.valbera.model.Freebie
import co.uk.valbera.view.FontCheckBox
import co.uk.valbera.view.FontTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.chromium.customtabsclient.shared.CustomTabActivityHelper
import org.chromium.customtabsclient.shared.WebViewFragment
import org.chromium.customtabsclient.shared.WebviewFallback

class FreebieFragment : BaseFragment(), CustomTabActivityHelper.ConnectionCallback {
	
	/**
	 * Created in onCreateView, bound in onStart and unbound in onStop; openUrl checks its
	 * isConnected to choose between a custom tab and the fallback.
	 */
	private var mCustomTabActivityHelper: CustomTabActivityHelper? = null
	
	private lateinit var mId: String
	/**
	 * Stays -1 when no category is given; fillData also compares it with
	 * FreebieListFragment.MODE_TODAY to hide the new badge.
	 */
	private var mCategoryId: Int = -1
	
	/**
	 * A live async Realm result, so every reader checks isLoaded before touching its fields.
	 */
	private var mFreebie: Freebie? = null
	
	override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView = inflater.inflate(R.layout.fragment_freebie, null)
		
		mCustomTabActivityHelper = CustomTabActivityHelper()
		mCustomTabActivityHelper?.setConnectionCallback(this)
		
		
		mId = arguments?.getString(ARG_ID) ?: ""
		mCategoryId = arguments?.getInt(ARG_CATEGORY_ID) ?: -1
		
		
		rootView.findViewById<FontTextView>(R.id.comments).setOnClickListener {
			mFreebie?.takeIf { it.isLoaded }?.let { freebie ->
				freebie.commentsUrl?.let { url ->
					val context = activity ?: return@let
					val fragment = WebViewFragment.newInstance(url)
					context.replaceFragment(fragment)
				}
			}
		}
		
		
		rootView.findViewById<FontCheckBox>(R.id.like).setOnClickListener { v ->
			val compoundButton = v as CompoundButton
			// CompoundButton flips isChecked before the click listener runs, so when offline or
			// not yet loaded the else branch flips it back and no vote is kept.
			if (compoundButton.context.isOnline(Mode.ALERT) && mFreebie?.isLoaded == true) {
				mFreebie?.vote(compoundButton.isChecked, realm)
				// THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
				// serial executor.
				VoteAsyncTask((mFreebie?.id ?: ""), compoundButton.isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
			} else {
				compoundButton.isChecked = !compoundButton.isChecked
			}
		}
		
		
		rootView.findViewById<FontTextView>(R.id.get).setOnClickListener {
			// The coroutine is in GlobalScope, so it is not tied to this fragment's lifecycle, and
			// the URL below opens without waiting for it.
			GlobalScope.launch {
				(activity as? BaseActivity)?.onGetFreebieClick()
			}
			
			mFreebie?.takeIf { it.isLoaded }?.offerUrl?.let { url -> openUrl(url) }
		}
		
		
		// findFirstAsync returns before the row is loaded, so the views are filled from the change
		// listener below, not here, and the clicks above read no field until it is loaded.
		mFreebie = realm?.where(Freebie::class.java)?.equalTo("id", mId)?.findFirstAsync()
		// Called when the async row first loads and again on later changes to that object.
		mFreebie?.addChangeListener<Freebie> { freebie, changeSet ->
			if (isDetached) return@addChangeListener
			
			// A change of exactly two fields only refreshes the counters and the like state
			if (changeSet == null || changeSet.changedFields == null || changeSet.changedFields.size != 2) {
				fillData(freebie)
				return@addChangeListener
			}
			
			fillData(freebie, true)
		}
		
		return rootView
	}
	
	/**
	 * With commentVoteChanged only the comment count, like state and rating are updated; without
	 * it every view is refilled, and the scroll position goes back to the top.
	 */
	private fun fillData(freebie: Freebie, commentVoteChanged: Boolean = false) {
		if (commentVoteChanged) {
			view?.findViewById<FontTextView>(R.id.comments)?.text = freebie.commentsCount.toString()
			// Setting isChecked from code does not fire the click listener, so this sends no vote.
			view?.findViewById<FontCheckBox>(R.id.like)?.isChecked = freebie.isFavorite
			view?.findViewById<FontCheckBox>(R.id.like)?.text = freebie.rating.toString()
			
			return
		}
		
		view?.findViewById<ImageView>(R.id.image)?.let { ivImage ->
			Glide.with(ivImage.context).load(freebie.imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(ivImage)
		}
		
		view?.findViewById<FontTextView>(R.id.featured)?.let {
			// Folds every negative id to -1 before the lookup, so -5 and -1 are treated the same.
			val categoryId = if (mCategoryId < 0) -1 else mCategoryId
			it.visibility = if (freebie.featuredInCategory(categoryId)) View.VISIBLE else View.INVISIBLE
		}
		
		view?.findViewById<FontTextView>(R.id.newBadge)?.let {
			
			// Reads the visibility set by the featured block above, so this block must stay after
			// it; a featured freebie never shows the new badge.
			val isFeatured = view?.findViewById<FontTextView>(R.id.featured)?.visibility == View.VISIBLE
			it.visibility = if (isFeatured
					|| mCategoryId == FreebieListFragment.MODE_TODAY
					|| !freebie.isNew()) View.GONE else View.VISIBLE
		}
		
		view?.findViewById<FontTextView>(R.id.date)?.text = freebie.date?.showDate(view!!.context)
		view?.findViewById<FontTextView>(R.id.comments)?.text = freebie.commentsCount.toString()
		view?.findViewById<TextView>(R.id.content)?.text = freebie.content.removeTags()
		view?.findViewById<LinearLayout>(R.id.categoryLayout).showCategories(freebie)
		
		// Posted so that the scroll runs after the new content has been laid out instead of
		// before.
		view?.post { view?.findViewById<ScrollView>(R.id.scrollView)?.scrollTo(0, 0) }
		
		view?.findViewById<FontCheckBox>(R.id.like)?.isChecked = freebie.isFavorite
		view?.findViewById<FontCheckBox>(R.id.like)?.text = freebie.rating.toString()
	}
	
	/**
	 * Clears the old category views first, so a refill does not add them twice; names that are
	 * blank after trimming are skipped.
	 */
	private fun LinearLayout?.showCategories(freebie: Freebie) {
		this?.removeAllViews()
		freebie.getCategoryNames {
			it.forEach { categoryName ->
				val name = categoryName.trim()
				if (name.isNotEmpty()) {
					this?.addView(createCategoryView(name))
				}
			}
		}
	}
	
	private fun createCategoryView(categoryName: String): View {
		val categoryView = FontTextView(context!!)
		// Padding is 8dp, the height is three times that (24dp) and each side margin is half of it
		// (4dp); at density 2 that makes 16px, 48px and 8px.
		val padding = categoryView.context.dpToPx(8)
		val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, padding * 3)
		val margin = padding / 2
		layoutParams.marginStart = margin
		layoutParams.marginEnd = margin
		categoryView.layoutParams = layoutParams
		categoryView.setTextColor(ContextCompat.getColor(categoryView.context, R.color.colorGreen))
		categoryView.setCustomFont(FontEnum.LIGHT)
		categoryView.text = categoryName
		categoryView.setSingleLine()
		categoryView.setPadding(padding, 0, padding, 0)
		categoryView.gravity = Gravity.CENTER_VERTICAL
		categoryView.setBackgroundResource(R.drawable.bck_freebie_category)
		
		return categoryView
	}
	
	private fun openUrl(url: String) {
		log("GET_FREEBIE", "Opening Chrome CustomTabs")
		
		val webviewFallback = WebviewFallback()
		// Only a connected helper has a session to build the intent with; otherwise the URL goes
		// to the webview fallback.
		if (mCustomTabActivityHelper != null && mCustomTabActivityHelper!!.isConnected) {
			val customTabsBuilder = CustomTabsIntent.Builder(mCustomTabActivityHelper?.session)
			
			val customTabsIntent = customTabsBuilder
					.setToolbarColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
					.setCloseButtonIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_back_png_24dp))
					.addDefaultShareMenuItem()
					.build()
			
			CustomTabActivityHelper.openCustomTab(activity, customTabsIntent, Uri.parse(url), webviewFallback)
			MainActivity.isOpeningChromeTab = true
		} else {
			webviewFallback.replaceFragment(activity, url)
		}
	}
	
	override fun onStart() {
		super.onStart()
		mCustomTabActivityHelper?.bindCustomTabsService(activity)
	}
	
	override fun onStop() {
		super.onStop()
		mCustomTabActivityHelper?.unbindCustomTabsService(activity)
	}
	
	/**
	 * Warms up the offer URL; if the freebie has not loaded yet, nothing is prefetched.
	 */
	override fun onCustomTabsConnected() {
		mFreebie?.takeIf { it.isLoaded }?.offerUrl?.let { url ->
			mCustomTabActivityHelper?.mayLaunchUrl(Uri.parse(url), null, null)
		}
	}
	
	override fun onCustomTabsDisconnected() {
	}
	
	companion object {
		
		private const val ARG_ID = "flow.freebie.FreebieFragment.ARG_ID"
		private const val ARG_CATEGORY_ID = "flow.freebie.FreebieFragment.ARG_CATEGORY_ID"
		
		/**
		 * The categoryId default of -1 means no category, which matches the -1 that onCreateView
		 * uses when no argument is present.
		 */
		fun newInstance(id: String, categoryId: Int = -1): FreebieFragment {
			val bundle = Bundle()
			bundle.putString(ARG_ID, id)
			bundle.putInt(ARG_CATEGORY_ID, categoryId)
			val freebieFragment = FreebieFragment()
			freebieFragment.arguments = bundle
			return freebieFragment
		}
	}
}
