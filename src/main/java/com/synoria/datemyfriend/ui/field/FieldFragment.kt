/*
 * Shows a horizontal, swipeable list of match cards loaded for one account and opens the profile
 * behind a tapped card. The account id comes from the fragment arguments in onCreate;
 * onViewCreated then binds the loading and content pages of the multi-state view and starts the
 * first load. Results arrive on the main thread in onFieldsLoaded or, for later refreshField
 * calls, onFieldsRefreshed, and both of these swap the fields list and the adapter. The adapter
 * calls back through shouldRemoveFirst and afterLastItem, and the tutorial runs only for the
 * signed-in user's own field after a non-empty load.
 */
package com.synoria.datemyfriend.ui.field

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.dipToDevicePixels
import com.synoria.datemyfriend.common.extensions.getWindowDimensions
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.common.utils.Tutorial
import com.synoria.datemyfriend.common.utils.TutorialManager
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.field.FieldModel
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.field.getUserField
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.home.TabType
import com.synoria.datemyfriend.ui.profile.dater.DaterProfileParentFragment
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.kennyc.view.MultiStateView
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Target
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.field_fragment.view.*

class FieldFragment : BaseFragment(), FieldAdapterListener, Tutorial {
    private var fields: ArrayList<FieldModel> = ArrayList()
    private var adapter: FieldAdapter? = null
    private var optionsMenu: Menu? = null
    private val disposables = CompositeDisposable()
    var userAccountId: String? = null
    private var selectedProfileId = ""
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar

    companion object {
        /**
         * Held in the companion, so every instance shares it and it outlives any single view. It
         * is written only by the scroll listener, which stores the first visible position once
         * scrolling stops.
         */
        var lastItemSelectedIndex = 0

        fun newInstance(userId: String): FieldFragment {
            val fragment = FieldFragment()
            fragment.arguments = Bundle().apply {
                putString(Constants.PARAM_USER_ID, userId)
            }
            return fragment
        }

        /**
         * Puts the stored profile id of the signed-in account into the arguments, so
         * isLoggedInUser is true for this instance while that preference keeps its value.
         */
        fun newInstance(): FieldFragment {
            with(FieldFragment()) {
                arguments = Bundle().apply {
                    putString(Constants.PARAM_USER_ID,
                            GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, ""))
                }
                return this
            }
        }
    }

    private fun scheduleTutorial() {
        // The tutorial starts 2000 ms later, on the looper of the thread calling this method,
        // which is the main thread here, if the field still has its view (the pager may have let
        // the page go meanwhile; it schedules again when shown).
        Handler().postDelayed({
            if (view != null) startFieldTutorial()
        }, 2000)
    }

    private fun startFieldTutorial() {
        val tutorialManager = TutorialManager.getInstance()
        tutorialManager.startTutorial(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The id is assigned only when the argument exists, and onViewCreated needs it there
        // because it dereferences it with !!. Both factory methods always put a non-null string
        // into the arguments.
        arguments?.getString(Constants.PARAM_USER_ID)?.let { id ->
            userAccountId = id
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        optionsMenu = menu
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.field_fragment, container, false)

    override fun onItemClick(fieldModel: FieldModel) {
        // Kept on the fragment instance rather than the view. After a view is destroyed and
        // rebuilt, the reload in onFieldsLoaded scrolls back to the card that was last opened.
        selectedProfileId = fieldModel.matchAccountProfileId

        // The profile mode depends on the host. With no parent fragment the profile opens
        // READ_ONLY. Under a DaterProfileParentFragment it opens as FRIEND_MATCH and also gets
        // this field's account id. Under any other parent it uses the factory's default.
        with(parentFragment) {
            when (this) {
                null -> {
                    navigationManager?.replaceCurrentTabFragment(
                            DaterProfileTabFragment.newInstance(fieldModel.matchAccountProfileId, ProfileType.READ_ONLY),
                            true
                    )
                }
                is DaterProfileParentFragment -> {
                    // The parent's account id identifies whose friend match is opened
                    this@FieldFragment.navigationManager?.replaceCurrentTabFragment(
                            DaterProfileTabFragment.newInstance(
                                    fieldModel.matchAccountProfileId,
                                    ProfileType.FRIEND_MATCH,
                                    userAccountId
                            ),
                            true
                    )
                }
                else -> {
                    navigationManager?.replaceCurrentTabFragment(
                            DaterProfileTabFragment.newInstance(fieldModel.matchAccountProfileId),
                            true
                    )
                }
            }
        }
    }

    override fun setOnTutorialCompleted(hasCompleted: Boolean) {
        GlobalSharedPreferences.apply {
            // The stored flag is true no matter what argument is passed, so once written it keeps
            // shouldShowTutorial false.
            put(GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED.value, true)
        }.apply()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading and content layouts live inside MultiStateView's state pages. The !! calls
        // require both pages to exist in field_fragment, or the app crashes here.
        requireView().multiStateView.getView(MultiStateView.VIEW_STATE_LOADING)!!.apply {
            progressBar = findViewById(R.id.progressBarLoading)
        }
        requireView().multiStateView.getView(MultiStateView.VIEW_STATE_CONTENT)!!.apply {
            recyclerView = findViewById(R.id.fieldRecyclerView)
        }
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false).apply {
            // Prefetch is turned off on the horizontal manager, so items are bound only when they
            // actually scroll into view.
            isItemPrefetchEnabled = false
        }

        progressBar.show()
        // The request runs on the io scheduler and the result is delivered on the main thread,
        // because both callbacks touch views.
        disposables.add(ApiClient.getUserField(userAccountId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { onFieldsLoaded(it) },
                        { onFieldsLoadFailed(it) }
                ))
    }

    override fun onDestroyView() {
        // clear() disposes pending requests but leaves the composite usable for the next view.
        // Without it, a late callback would reach requireView() after the view is gone and throw.
        disposables.clear()
        super.onDestroyView()
    }

    // Returns -1 when no loaded field matches selectedProfileId, for example before any card has
    // been tapped in this instance.
    fun findSelectedIndex(): Int = fields.indexOfFirst { it.matchAccountProfileId == selectedProfileId }

    override fun afterLastItem() {
        requireView().multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
    }

    // Only the first load per view attaches the scroll listener and may schedule the tutorial;
    // refreshes go through onFieldsRefreshed instead.
    private fun onFieldsLoaded(fields: ArrayList<FieldModel>) {
        progressBar.hide()

        when (fields.size) {
            0 -> requireView().multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
            else -> {
                this.fields = fields
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                adapter = FieldAdapter(fields, userAccountId!!, this)
                recyclerView.adapter = adapter

                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // findFirstVisibleItemPosition returns the left-most card, or
                            // RecyclerView.NO_POSITION when nothing is laid out.
                            lastItemSelectedIndex = linearLayoutManager.findFirstVisibleItemPosition()
                        }
                    }
                })

                recyclerView.scrollToPosition(findSelectedIndex())

                requireView().multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
                // The tutorial is only for the signed-in user's own field, not for a friend's
                // field shown inside another profile.
                if (isLoggedInUser()) scheduleTutorial()
            }
        }
    }

    fun isLoggedInUser(): Boolean {
        return userAccountId == GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
    }

    private fun onFieldsLoadFailed(throwable: Throwable) {
        progressBar.hide()

        activity?.baseContext?.apply {
            Toast.makeText(this, ApiErrorModel(throwable).message, Toast.LENGTH_SHORT).show()
        }
    }

    fun refreshField() {
        progressBar.show()
        disposables.add(ApiClient.getUserField(userAccountId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { onFieldsRefreshed(it) },
                        { onFieldsRefreshFailed(it) }
                ))
    }

    // An empty result switches to the empty page but leaves the old fields and adapter in place. A
    // non-empty result reuses the adapter when one exists. An adapter is created here only when
    // the first load was empty, since no adapter existed yet.
    private fun onFieldsRefreshed(fields: ArrayList<FieldModel>) {
        progressBar.hide()

        when (fields.size) {
            0 -> requireView().multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
            else -> {
                this.fields = fields
                when (val adapter = adapter) {
                    null -> {
                        this.adapter = FieldAdapter(fields, userAccountId!!, this)
                        recyclerView.adapter = this.adapter
                    }
                    else -> {
                        // Replaces the adapter's list wholesale, and notifyDataSetChanged then
                        // rebinds every visible card because no per-item diff is worked out.
                        adapter.field = fields
                        this.adapter?.notifyDataSetChanged()
                    }
                }
                requireView().multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
            }
        }
    }

    private fun onFieldsRefreshFailed(throwable: Throwable) {
        progressBar.hide()

        activity?.baseContext?.apply {
            Toast.makeText(this, ApiErrorModel(throwable).message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun removeFirstItem() {
        // Removing from fields and notifying position 0 together keeps the list and the adapter's
        // positions in step. This relies on the adapter holding the same list object, which it
        // does when it was built or updated in this class.
        fields.removeAt(0)
        adapter?.notifyItemRemoved(0)
    }

    override fun shouldRemoveFirst() {
        // The removal is deferred to a later main-loop message so that the adapter is not notified
        // while the callback that requested it is still running. RecyclerView rejects change
        // notifications during a layout or scroll pass.
        Handler().post {
            removeFirstItem()
        }
    }

    override fun setOnTutorialStarted() {}
    // Both conditions must hold: the completion flag is unset, and the list is not on its empty
    // page. requireView() throws without a view, which is why scheduleTutorial checks view first.
    override fun shouldShowTutorial(): Boolean = !GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.FIELD_TUTORIAL_COMPLETED.value, false) &&
            (requireView().multiStateView.viewState != MultiStateView.VIEW_STATE_EMPTY)

    override fun shouldShowMenuItems(): Boolean = true

    override fun showTutorialForTab(): TabType = TabType.FRIENDS

    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        val screenTitle = App.instance.getString(R.string.field)
        return ToolbarConfiguration(title = screenTitle)
    }

    override fun getTargets(): Array<Target> {
        // Three targets are placed at mid-height. The first is xOffset in from the right edge, the
        // second is xOffset in from the left edge, and the third is centred. On a 1080×1920 window
        // with xOffset at 131 px, they land at (949, 960), (131, 960) and (540, 960). The fourth
        // target follows the star button's on-screen position.
        val (width, height) = getWindowDimensions()
        val radius = dipToDevicePixels(40f)
        val xOffset = dipToDevicePixels(50f)

        val target1 = SimpleTarget.Builder(requireActivity())
                .setPoint(width.toFloat() - xOffset, height / 2f)
                .setRadius(radius)
                .setTitle(getString(R.string.field_tutorial_step1))
                .build()

        val target2 = SimpleTarget.Builder(requireActivity())
                .setPoint(xOffset, height / 2f)
                .setRadius(radius)
                .setTitle(getString(R.string.field_tutorial_step2))
                .build()

        val target3 = SimpleTarget.Builder(requireActivity())
                .setPoint(width / 2f, height / 2f)
                .setRadius(radius)
                .setTitle(getString(R.string.field_tutorial_step3))
                .build()

        val target4 = SimpleTarget.Builder(requireActivity())
                .setPoint(requireView().findViewById<Button>(R.id.fieldStarButton))
                .setRadius(radius)
                .setTitle(getString(R.string.field_tutorial_step4))
                .build()

        // The array order is the order of the tutorial steps, matching the step1 to step4 titles.
        return arrayOf<Target>(target1, target2, target3, target4)
    }
}
