/*
 * Lets the user search other users by typed text, pick results as chips and send them friend
 * requests with a message. Typing in the chips input goes through a debounced RxTextView stream
 * into performSearch, whose results become FriendshipModel suggestions in the chips list. The send
 * button gathers the selected chip ids into one sendFriendRequests call. The callbacks live in the
 * companion object and receive the fragment explicitly. The text-change subscription is cleared in
 * onDestroyView, and the latest search and send calls are disposed in onDetach.
 */
package com.synoria.datemyfriend.ui.friends

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.disable
import com.synoria.datemyfriend.common.extensions.enable
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.friends.FriendRequestResponseModel
import com.synoria.datemyfriend.models.friends.FriendshipModel
import com.synoria.datemyfriend.models.friends.SearchUserModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.friends.searchUsers
import com.synoria.datemyfriend.networking.friends.sendFriendRequests
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.listener.FriendRequestSentListener
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.search_friends_fragment.view.*

class SearchFriendsFragment : BaseFragment() {
    // Holds only the most recent search call, because each performSearch assigns a new one here.
    private var searchDisposable: Disposable? = null
    private var sendDisposable: Disposable? = null
    // Owns the text-change subscription, which is cleared in onDestroyView so it stops before the
    // views are gone.
    private val disposables = CompositeDisposable()
    // Read once when the fragment is constructed, with an empty string when no id is stored; both
    // the search and the send use this value.
    val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.search_friends_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSearchInput()
        // These two lines let the message field wrap onto as many lines as its text needs instead
        // of scrolling sideways.
        requireView().messageEditText.setHorizontallyScrolling(false)
        requireView().messageEditText.maxLines = Integer.MAX_VALUE
        requireView().sendButton.setOnClickListener { onSendClicked(this) }
        // Consumes the back key's release on the root view; every other key event returns false
        // and passes on.
        requireView().setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                return@setOnKeyListener true
            }
            false
        }
        // Starts with an empty suggestion list, so nothing is offered before the first search.
        clearSuggestions()
    }

    override fun onDestroyView() {
        closeListView()
        disposables.clear()
        super.onDestroyView()
    }

    fun closeListView() {
        requireView().chips_input.hideListView()
    }

    fun displayListView() {
        // Focuses the chips input's edit text before the suggestion list is shown.
        requireView().chips_input.apply {
            editText.requestFocus()
            displayListView()
        }
    }

    override fun onDetach() {
        // Disposing here stops a search or send that is still running from calling back into a
        // fragment that is going away.
        searchDisposable?.dispose()
        sendDisposable?.dispose()
        super.onDetach()
    }

    override fun onStop() {
        super.onStop()
        (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            view?.windowToken,
            0
        )
    }

    private fun setupSearchInput() {
        val vSearchText = requireView().chips_input

        // Searches only after 1000 ms without typing. skipInitialValue drops the text RxTextView
        // emits on subscribe, so the first query typed is searched.
        disposables.add(RxTextView.textChanges(vSearchText.editText)
            .skipInitialValue()
            .debounce(1000, TimeUnit.MILLISECONDS)
            .map { trimQuery(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onDebouncedQuery(this, it) })
    }

    private fun clearSuggestions() {
        val suggestions = arrayListOf<FriendshipModel>()
        requireView().chips_input.setFilterableList(suggestions)
    }

    private fun performSearch(textToSearch: CharSequence) {
        // Runs the request on the IO scheduler and delivers the result list or the error on the
        // main thread.
        searchDisposable = ApiClient.searchUsers(accountProfileId, textToSearch.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showSearchResults(this, it) }, { onSearchError(this, it) })
    }

    fun onInviteSent() {
        // Notifies the host only if it implements FriendRequestSentListener, then leaves the
        // screen through the activity's back handling.
        if (activity is FriendRequestSentListener) {
            (activity as FriendRequestSentListener).onRequestSent()
        }
        activity?.onBackPressed()
    }

    companion object {
        private fun onInviteError(fragment: SearchFriendsFragment, e: Throwable) {
            Log.e(fragment.TAG, "There was an error sending the friend invite ${ApiErrorModel(e).message}")
            Toast.makeText(fragment.context, R.string.generic_error_message, Toast.LENGTH_SHORT).show()
            enableSendButton(fragment)
        }

        private fun enableSendButton(fragment: SearchFriendsFragment) {
            fragment.requireView().sendButton.enable()
        }

        /**
         * Queries of one character or fewer become an empty string, which onDebouncedQuery skips;
         * longer ones are trimmed. Example: "a" becomes "" and no search runs, while " b" has
         * length 2 and becomes "b", which is searched.
         */
        private fun trimQuery(query: CharSequence) =
            if (query.length > 1) query.toString().trim() else ""

        private fun onDebouncedQuery(fragment: SearchFriendsFragment, s: String) {
            // Blank strings, including the empty result of trimQuery, start no search and leave
            // the current suggestions in place.
            if (s.isNotBlank()) {
                fragment.performSearch(s)
                // Keeps the keyboard open (a toggle would hide it while the user types).
                (fragment.activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                    fragment.requireView().chips_input.editText, InputMethodManager.SHOW_FORCED
                )
            }
        }

        private fun showSearchResults(
            fragment: SearchFriendsFragment,
            foundResults: ArrayList<SearchUserModel>
        ) {
            // Each found user is wrapped as a FriendshipModel so the chips input can list it; zero
            // results empty the list and hide it.
            val suggestions = arrayListOf<FriendshipModel>()
            foundResults.forEach {
                suggestions.add(FriendshipModel(it))
            }
            fragment.requireView().chips_input.apply {
                setFilterableList(suggestions)
                if (foundResults.size > 0)
                    displayListView()
                else
                    hideListView()
            }
        }

        private fun onSearchError(fragment: SearchFriendsFragment, e: Throwable) {
            // A null context means the fragment is detached, so the error is dropped without a
            // toast.
            if (fragment.context != null) {
                Toast.makeText(fragment.context, ApiErrorModel(e).message, Toast.LENGTH_SHORT).show()
            }
        }

        private fun onSendClicked(fragment: SearchFriendsFragment) {

            val chipSelectedList = fragment.requireView().chips_input.selectedChipList

            val selectedProfileIds = arrayListOf<String>()
            // An empty selection only shows a toast; no request is sent and the button stays
            // enabled.
            if (chipSelectedList.size == 0) {
                Toast.makeText(
                    fragment.context,
                    "Please add at least one friend to send the invitations",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Stays disabled while the request is in flight. It is re-enabled by the
                // completion or the error callback.
                fragment.requireView().sendButton.disable()
                // The selected chip ids are the profile ids sent with the request, together with
                // the current message text.
                fragment.requireView().chips_input.selectedChipList.forEach {
                    selectedProfileIds.add(it.id as String)
                }
                fragment.sendDisposable = ApiClient.sendFriendRequests(
                    fragment.accountProfileId,
                    selectedProfileIds,
                    fragment.requireView().messageEditText.text.toString()
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { onFriendRequestsSent(fragment, it) },
                        { onInviteError(fragment, it) },
                        { enableSendButton(fragment) })
            }
        }

        private fun onFriendRequestsSent(fragment: SearchFriendsFragment, responses: ArrayList<FriendRequestResponseModel>) {
            // The response list is not read; each successful emission counts as invites sent and
            // closes the screen.
            fragment.onInviteSent()
        }
    }
}
