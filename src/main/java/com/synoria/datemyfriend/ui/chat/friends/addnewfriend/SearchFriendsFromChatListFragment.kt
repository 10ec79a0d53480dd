/*
 * Shows a screen for picking users in a chips input and sending them friend requests with a
 * message. Text typed into the chips input is debounced, trimmed and passed to
 * SearchFriendPresenter, and its results refill the chip suggestion list. The send button collects
 * the selected chip ids and the message, then asks the presenter to send the invites. The
 * presenter is created in onCreateView, so it exists before onViewCreated wires the listeners, and
 * its subscriptions are disposed in onDetach. On success, a FriendRequestSentListener host is
 * notified and the screen is left; on failure, a toast is shown.
 */
package com.synoria.datemyfriend.ui.chat.friends.addnewfriend

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.disable
import com.synoria.datemyfriend.common.extensions.enable
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.friends.FriendshipModel
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.listener.FriendRequestSentListener
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import com.pchmn.materialchips.ChipsInput

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SearchFriendsFromChatListFragment : BaseFragment(), SearchFriendContract.View {

  lateinit var searchFriendPresenter: SearchFriendPresenter
  val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

  /**
   * Called from onDestroyView before super, while the view still exists, so requireView does not
   * throw.
   */
  fun closeListView() {
    requireView().findViewById<ChipsInput>(R.id.chips_input).hideListView()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    searchFriendPresenter = SearchFriendPresenter(this)

    return inflater.inflate(
            R.layout.search_friends_fragment,
            container,
            false)
  }

  override fun onDestroyView() {
    closeListView()
    super.onDestroyView()
  }

  override fun onDetach() {
    searchFriendPresenter.disposeResources()
    super.onDetach()
  }

  /**
   * Re-enables the send button, which was disabled while the request ran, before the host is
   * notified and the screen is closed.
   */
  override fun onInviteSent() {
    requireView().findViewById<android.widget.Button>(R.id.sendButton).enable()
    if (activity is FriendRequestSentListener) (activity as FriendRequestSentListener).onRequestSent()
    activity?.onBackPressed()
  }

  override fun onInviteSentError(message: String) {
    requireView().findViewById<android.widget.Button>(R.id.sendButton).enable()
    Log.e(TAG, "There was an error sending the friend invite $message")
    Toast.makeText(context, R.string.generic_error_message, Toast.LENGTH_SHORT).show()
  }

  override fun onStop() {
    super.onStop()
    // Hides the keyboard using the fragment view's window token whenever the screen stops.
    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view?.windowToken, 0)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    observeSearchInput()
    // Turning off horizontal scrolling and removing the line limit lets the message wrap onto as
    // many lines as it needs.
    requireView().findViewById<android.widget.EditText>(R.id.messageEditText).setHorizontallyScrolling(false)
    requireView().findViewById<android.widget.EditText>(R.id.messageEditText).maxLines = Integer.MAX_VALUE
    requireView().findViewById<Button>(R.id.sendButton).setOnClickListener {
      // With no chips selected, nothing is sent. Otherwise the button stays disabled until
      // onInviteSent or onInviteSentError re-enables it, which stops duplicate sends.
      if (requireView().findViewById<ChipsInput>(R.id.chips_input).selectedChipList.isEmpty()) {
        Toast.makeText(context, "Please add at least one friend to send the invitations", Toast.LENGTH_SHORT).show()
      } else {
        requireView().findViewById<Button>(R.id.sendButton).disable()
        val selectedIds = ArrayList<String>()
        requireView().findViewById<ChipsInput>(R.id.chips_input).selectedChipList.forEach{
          // Each selected chip id must be a String; the cast throws otherwise.
          selectedIds.add(it.id as String)
        }
        searchFriendPresenter.sendFriendRequests(selectedIds, requireView().findViewById<android.widget.EditText>(R.id.messageEditText).text.toString())
      }
    }
    // Consumes the release of the back key
    requireView().setOnKeyListener{ v: View?, keyCode: Int, event: KeyEvent ->
      if (event.action == KeyEvent.ACTION_UP) {
        when (keyCode) {
          KeyEvent.KEYCODE_BACK -> {
            true
          }
          else -> {
            false
          }
        }
      } else { false }
    }

    // Starts the chips input with no suggestions until the first search returns.
    clearFilterableList()

  }

  override fun processResultUsers(userList: List<FriendshipModel>) {
    requireView().findViewById<ChipsInput>(R.id.chips_input).setFilterableList(userList)
    // An empty result hides the suggestion dropdown instead of showing it empty.
    if(userList.size > 0) {
      requireView().findViewById<ChipsInput>(R.id.chips_input).displayListView()
    } else {
      requireView().findViewById<ChipsInput>(R.id.chips_input).hideListView()
    }
  }

  override fun processResultUsersError(message: String) {
    // The result can arrive after the fragment is detached, when context is null; the toast is
    // then skipped.
    if (context != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
  }

  @SuppressLint("CheckResult")
  fun observeSearchInput() {
    // A search fires once typing has paused for 1000 ms. skipInitialValue drops the text emitted
    // on subscribe, before the debounce, so the user's first query is kept.
    RxTextView.textChanges(requireView().findViewById<ChipsInput>(R.id.chips_input).editText)
            .skipInitialValue()
            .debounce(1000, TimeUnit.MILLISECONDS)
            .map {
              trimQuery(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              onQueryChanged(it)
            }
  }

  /**
   * Queries of one character or none become empty and are dropped by onQueryChanged; for example
   * "a" gives "" while " ab " gives "ab".
   */
  private fun trimQuery(query: CharSequence) = if (query.length > 1) query.toString().trim() else ""

  private fun onQueryChanged(s: String) {
    // Blank queries, including the empty string from trimQuery, trigger no search.
    if (!s.isBlank()) {
      searchUsers(s)
      val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      // Keeps the keyboard open (a toggle would hide it while the user types).
      imm.showSoftInput(requireView().findViewById<ChipsInput>(R.id.chips_input).editText, InputMethodManager.SHOW_FORCED)
    }
  }

  fun clearFilterableList() {
    val list = ArrayList<FriendshipModel>()
    requireView().findViewById<ChipsInput>(R.id.chips_input).setFilterableList(list)
  }

  fun searchUsers(textToSearch: CharSequence) {
    searchFriendPresenter.loadUsers(textToSearch)
  }
}
