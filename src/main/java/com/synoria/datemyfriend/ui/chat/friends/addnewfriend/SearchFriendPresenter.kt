/*
 * Runs user searches and friend-request sends for a SearchFriendContract.View. Each call builds an
 * ApiClient request with the stored account profile id, runs it on the io scheduler, and delivers
 * the outcome on the Android main thread so the view can touch widgets. Results and errors go
 * through private handlers that turn them into view callbacks. The two subscription handles are
 * kept so that disposeResources can cancel pending work when the view goes away.
 */
package com.synoria.datemyfriend.ui.chat.friends.addnewfriend

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.friends.FriendshipModel
import com.synoria.datemyfriend.models.friends.SearchUserModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.friends.searchUsers
import com.synoria.datemyfriend.networking.friends.sendFriendRequests

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class SearchFriendPresenter(val view: SearchFriendContract.View): SearchFriendContract.Presenter {

  private var searchDisposable: Disposable? = null
  private var inviteDisposable: Disposable? = null
  /**
   * Read once when the presenter is created, and sent with every search and invite request.
   */
  val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

  override fun disposeResources() {
    searchDisposable?.dispose()
    inviteDisposable?.dispose()
  }

  override fun loadUsers(textToSearch: CharSequence) {
    searchDisposable = ApiClient.searchUsers(accountProfileId, textToSearch.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    {
                      handleSearchResults(it)
                    },
                    {
                      handleSearchError(it)
                    })
  }

  override fun sendFriendRequests(selectedAccountIds: ArrayList<String>, message: String) {
    inviteDisposable = ApiClient.sendFriendRequests(accountProfileId, selectedAccountIds, message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    {
                      handleInviteSent(it)
                    },
                    {
                      handleInviteError(it)
                    })
  }

  /**
   * Wraps each search hit in a FriendshipModel and keeps the order. An empty result gives an empty
   * list, which the view still receives.
   */
  private fun handleSearchResults(list: ArrayList<SearchUserModel>) {
    val friendshipList = ArrayList<FriendshipModel>()
    list.forEach {
      friendshipList.add(FriendshipModel(it))
    }
    view.processResultUsers(friendshipList)
  }

  /**
   * Any error from the search stream is turned into a message string through ApiErrorModel before
   * it reaches the view.
   */
  private fun handleSearchError(e: Throwable) {
    view.processResultUsersError(ApiErrorModel(e).message)
  }

  private fun handleInviteSent(list: ArrayList<*>) {
    view.onInviteSent()
  }

  private fun handleInviteError(e: Throwable) {
    view.onInviteSentError(ApiErrorModel(e).message)
  }

}
