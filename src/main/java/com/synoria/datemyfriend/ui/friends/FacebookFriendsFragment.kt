/*
 * Loads the user's Facebook friends through the Graph API, asks the app's server which of their
 * ids belong to accounts here, and lists that answer with FacebookFriendsAdapter so the user can
 * tick some of them. The menu's send action then posts the ticked account profile ids as friend
 * requests and leaves the screen on success. Both server calls run on the io scheduler and report
 * back on the main thread. They are held in one CompositeDisposable, which is cleared with the
 * view.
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

import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.friends.sendFriendRequests
import com.synoria.datemyfriend.networking.friends.verifyFbIds
import com.synoria.datemyfriend.ui.BaseFragment
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.kennyc.view.MultiStateView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.facebook_friends_fragment.*

class FacebookFriendsFragment : BaseFragment() {

    // Read from shared preferences once, when the fragment object is built, and sent as the user's
    // id on both server calls.
    val accountProfileId: String =
        GlobalSharedPreferences.getString(
            GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value,
            ""
        )
    private val disposables = CompositeDisposable()
    // Stays null until the server answers with the verified friends, so a menu tap before then
    // gets the toast instead of a request.
    private var adapter: FacebookFriendsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.facebook_friends_fragment, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.facebook_friends_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.send_invitations) {
            if (adapter != null && !adapter!!.selectedAccountIds.isNullOrEmpty()) {
                // The selection is copied into a new ArrayList, so the request carries the ids
                // ticked at tap time even if the boxes change afterwards.
                disposables.add(
                    ApiClient.sendFriendRequests(accountProfileId, ArrayList(adapter!!.selectedAccountIds), "")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response -> onFriendRequestsSent(response) },
                            { error -> onFriendRequestError(error) }
                        ))
                true
            }else{
                Toast.makeText(
                    context,
                    "Please add at least one friend to send the invitations",
                    Toast.LENGTH_SHORT
                ).show()

                false
            }
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call the system would not call onCreateOptionsMenu, so the send action
        // would never be added to the menu.
        setHasOptionsMenu(true)

        val fbFetchingView = multiStateView.getView(MultiStateView.VIEW_STATE_LOADING)!!
        val linearProgressBar = fbFetchingView.findViewById<ProgressBar>(R.id.progressBarLoading)

        val fbContentView = multiStateView.getView(MultiStateView.VIEW_STATE_CONTENT)!!
        val fbFriendsRecyclerView = fbContentView.findViewById<RecyclerView>(R.id.fbFriendsRecyclerView)
        val layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        fbFriendsRecyclerView.layoutManager = layoutManager
        fbFriendsRecyclerView.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )

        linearProgressBar.show()

        // Query parameters for the friend list
        val friendFieldsParams = Bundle()
        friendFieldsParams.putString(
            "fields",
            "id, name, first_name, last_name, picture.width(900), email, birthday"
        )
        friendFieldsParams.putInt("limit", 5000)

        // The Facebook friends who use the app, then those of them who have an account here.
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken()) { friends, _ ->
            val fbIds = ArrayList((0 until (friends?.length() ?: 0)).map { friends!!.getJSONObject(it).getString("id") })
            // The ids come from the line above. A null friends array gives an empty list, and
            // friends!! is reached only when the length is above zero. For example, three friends
            // map indexes 0 to 2 to their id strings.
            disposables.add(ApiClient.verifyFbIds(accountProfileId, fbIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ found ->
                    adapter = FacebookFriendsAdapter(found)
                    fbFriendsRecyclerView.adapter = adapter
                }, { error -> onFriendRequestError(error) }))
        }.apply { parameters = friendFieldsParams }.executeAsync()
    }

    override fun onDestroyView() {
        // Clearing disposes the pending calls so their callbacks don't touch a view that is gone.
        // It also leaves the container usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    // Shows a confirmation toast, then steps back to leave the screen. If the activity is absent
    // or is not a ComponentActivity, the back step is skipped.
    private fun onFriendRequestsSent(response: ArrayList<*>) {
        Toast.makeText(
            activity?.baseContext,
            "Your friend requests are on the way! Your friends will be notified shortly.",
            Toast.LENGTH_SHORT
        ).show()

        (activity as? ComponentActivity)?.onBackPressed()
    }

    // Shared by the friend verification and the send request, so both failures show the message
    // ApiErrorModel builds from the throwable.
    private fun onFriendRequestError(error: Throwable) {
        Toast.makeText(
            activity?.baseContext,
            ApiErrorModel(error).message,
            Toast.LENGTH_SHORT
        ).show()
    }

}
