/*
 * A fragment that loads the friends the server reports as favoritable for one match, shows them in
 * a MultiStateView (loading, empty or content), and sends the friends the user picked through an
 * options-menu action. newInstance writes the match id and name into the arguments, and onCreate
 * reads them back before any view exists. onViewCreated sets up the list and makes the first
 * request. After a successful add, refreshFriends reloads the list into the same adapter. Every Rx
 * subscription goes into one CompositeDisposable, which is cleared in onDestroyView so that
 * results arriving later no longer reach views that are gone.
 */
package com.synoria.datemyfriend.ui.friends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.favorites.addFavoriteToFriends
import com.synoria.datemyfriend.networking.friends.getFavoritableFriends
import com.synoria.datemyfriend.ui.BaseFragment
import com.kennyc.view.MultiStateView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.facebook_friends_fragment.*

class FavoriteForFriendsFragment : BaseFragment() {

    lateinit var matchAccountId : String
    lateinit var matchName : String
    // Read once, when the fragment object is constructed, so a later change to the stored profile
    // id is not seen by this instance.
    val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

    private val disposables = CompositeDisposable()
    // Assigned only in the non-empty success branch of the first load; refreshFriends and the menu
    // action both read it afterwards.
    lateinit var favoriteForFriendsAdapter : FavoriteForFriendsAdapter

    lateinit var progressBar: ProgressBar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // Both views are fetched through MultiStateView, and the !! throws if the layout does not
        // provide the loading or content state.
        progressBar = multiStateView.getView(MultiStateView.VIEW_STATE_LOADING)!!.findViewById(R.id.progressBarLoading)
        val contentView = multiStateView.getView(MultiStateView.VIEW_STATE_CONTENT)!!
        val friendsRecyclerView = contentView.findViewById<RecyclerView>(R.id.fbFriendsRecyclerView)
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        friendsRecyclerView.layoutManager = linearLayoutManager
        friendsRecyclerView.addItemDecoration(
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        progressBar.show()
        // The request runs on the io scheduler, and results come back on the main thread because
        // the callbacks change views.
        disposables.add(ApiClient
            .getFavoritableFriends(accountProfileId, matchAccountId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { friends ->
                    progressBar.hide()
                    // An empty result switches to the empty state without creating an adapter, so
                    // the adapter stays uninitialized.
                    if (friends.size == 0) {
                       multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
                    } else {
                        favoriteForFriendsAdapter =  FavoriteForFriendsAdapter(friends)
                        friendsRecyclerView.adapter = favoriteForFriendsAdapter
                        multiStateView.viewState =
                            MultiStateView.VIEW_STATE_CONTENT
                    }
                },
                {
                    // On failure only the progress bar and a toast change; the MultiStateView
                    // keeps whatever state it had.
                    progressBar.hide()
                    if(view != null) Toast.makeText(context, ApiErrorModel(it).message, Toast.LENGTH_SHORT).show()
                }
            ))
    }

    override fun onDestroyView() {
        // clear() disposes the pending requests but keeps the container usable, so a recreated
        // view can add new subscriptions.
        disposables.clear()
        super.onDestroyView()
    }

    // Reloads the same list but reuses the existing adapter, so it must run only after the first
    // load has created one; the menu path checks this before it can lead here.
    fun refreshFriends(){


        progressBar.show()
        disposables.add(ApiClient
            .getFavoritableFriends(accountProfileId, matchAccountId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { friends ->
                    progressBar.hide()
                    if (friends.size == 0) {
                        multiStateView.viewState =
                            MultiStateView.VIEW_STATE_EMPTY
                    } else {
                        // The whole list is replaced and a full change is notified, so no per-item
                        // diff is computed.
                        favoriteForFriendsAdapter.friends = friends
                        favoriteForFriendsAdapter.notifyDataSetChanged()
                        multiStateView.viewState =
                            MultiStateView.VIEW_STATE_CONTENT
                    }
                },
                {
                    progressBar.hide()
                    // The toast is shown only while the fragment is still attached to an activity.
                    if (activity?.baseContext != null) {
                        Toast.makeText(
                            activity?.baseContext,
                            ApiErrorModel(it).message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            ))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
            R.layout.facebook_friends_fragment, container, false
        )

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_favorite_to_friends, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always puts both keys, so the !! only throws for a fragment built without
        // its arguments.
        matchAccountId =  arguments?.getString(PARAM_MATCH_ID)!!
        matchName =  arguments?.getString(PARAM_MATCH_NAME)!!


    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.add_favorite_to_friends) {

            // The branch order matters: the initialization check must come before
            // selectedAccountIds is read, or reading an unset lateinit throws.
            when {
                // the adapter is only created once a non-empty friends list has loaded
                !::favoriteForFriendsAdapter.isInitialized -> return false
                // With nothing selected, a toast names the match and no request is made.
                favoriteForFriendsAdapter.selectedAccountIds.size == 0 -> {
                    Toast.makeText(
                        context,
                        getString(R.string.at_least_one_friend_required, matchName),
                        Toast.LENGTH_SHORT
                    ).show()
                    return false

                }
                else -> disposables.add(ApiClient.addFavoriteToFriends(
                    matchAccountId,
                    ArrayList(favoriteForFriendsAdapter.selectedAccountIds)
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // The request was given an ArrayList copy of the ids, so clearing the
                            // selection here does not change what was sent, and the reload starts
                            // with nothing selected.
                            favoriteForFriendsAdapter.selectedAccountIds.clear()
                            refreshFriends()

                        },
                        {
                            Toast.makeText(
                                activity?.baseContext,
                                ApiErrorModel(it).message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    ))
            }
            // Returned once the item matched and a request was started, before its result is
            // known.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object{
        val TAG = "javaClass"
        const val PARAM_MATCH_NAME = "param_match_name"
        const val PARAM_MATCH_ID = "param_match_id"
         /**
          * For example, newInstance("42") stores "42" under PARAM_MATCH_ID and an empty name,
          * which then appears in the at-least-one-friend toast.
          */
         fun newInstance(matchAccountId: String, matchName:String = ""): FavoriteForFriendsFragment {
            val fragment = FavoriteForFriendsFragment()
            val args = Bundle()
            args.putString(PARAM_MATCH_ID, matchAccountId)
            args.putString(PARAM_MATCH_NAME, matchName)
            fragment.arguments = args
            return fragment
        }
    }



}
