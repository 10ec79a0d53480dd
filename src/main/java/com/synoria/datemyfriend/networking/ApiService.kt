package com.synoria.datemyfriend.networking

import com.synoria.datemyfriend.models.chat.AcceptDealRequestModel
import com.synoria.datemyfriend.models.chat.AcceptDealResponseModel
import com.synoria.datemyfriend.models.chat.BlockedUserResponseModel
import com.synoria.datemyfriend.models.chat.ChatDeletionRequestModel
import com.synoria.datemyfriend.models.chat.ChatMessageRequestModel
import com.synoria.datemyfriend.models.chat.NewChatMessageResponseModel
import com.synoria.datemyfriend.models.chat.RejectDealRequestModel
import com.synoria.datemyfriend.models.chat.StartChatRequestModel
import com.synoria.datemyfriend.models.chat.StartChatResponseModel
import com.synoria.datemyfriend.models.chat.WingmanModel
import com.synoria.datemyfriend.models.favorites.FavoriteForFriendModel
import com.synoria.datemyfriend.models.favorites.FavoriteModel
import com.synoria.datemyfriend.models.field.FieldModel
import com.synoria.datemyfriend.models.field.FlamesModel
import com.synoria.datemyfriend.models.friends.FacebookFriendModel
import com.synoria.datemyfriend.models.friends.FavoritableFriendModel
import com.synoria.datemyfriend.models.friends.FriendModel
import com.synoria.datemyfriend.models.friends.FriendRequestResponseModel
import com.synoria.datemyfriend.models.friends.SearchUserModel
import com.synoria.datemyfriend.models.login.TokenModel
import com.synoria.datemyfriend.models.profile.AccountDeletionResponseModel
import com.synoria.datemyfriend.models.profile.DeletedImageModel
import com.synoria.datemyfriend.models.profile.FlagUserResponseModel
import com.synoria.datemyfriend.models.profile.ImageModel
import com.synoria.datemyfriend.models.profile.NotificationSettingModel
import com.synoria.datemyfriend.models.profile.UserProfileDaterStatusModel
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.models.profile.UserProfileUpdateResponseModel
import com.synoria.datemyfriend.models.signup.CredentialsModel
import com.synoria.datemyfriend.models.signup.GalleryPhotoModel
import com.synoria.datemyfriend.models.signup.SavedSettingsResponseModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.models.signup.SignedUrlModel
import com.synoria.datemyfriend.models.signup.SignupModel
import com.synoria.datemyfriend.models.signup.SignupResponseModel

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them relative to the base URL's path rather
 * than replacing it.
 */
interface ApiService {

    /**
     * Retrieves an authorization token by verifying the user sign in credentials provided in [user].
     * @see TokenModel
     */
    @POST("Accounts/login")
    fun login(@Body user: HashMap<String, String>): Observable<TokenModel>

    /**
     * Uses the same API as [login] to refresh the authentication token if it expires.
     * Parses the response into [TokenModel].
     * @see login
     */
    @POST("Accounts/login")
    fun refreshToken(@Body user: HashMap<String, String>): Call<TokenModel>

    /**
     * Checks whether a new email provided by the user is available to use on signup, not used already by somebody else.
     * @see CredentialsModel
     */
    @POST("Accounts/credentials")
    fun isEmailTaken(@Body user: HashMap<String, String>): Observable<CredentialsModel>

    /**
     * Create a new account using the data entered by user on the signup screen.
     * @see SignupResponseModel
     */
    @POST("Accounts/signup")
    fun createAccount(@Body user: SignupModel): Observable<SignupResponseModel>

    /**
     * Sends a friend request to user(s) under [accountId] with the parameters provided in [requestParams].
     * @param accountId represents requesters user Id.
     * @param requestParams friend request parameters.
     * @see FriendRequestResponseModel
     */
    @POST("AccountProfiles/{accountId}/friend-request")
    fun sendFriendRequests(
        @Path("accountId") accountId: String,
        @Body requestParams: HashMap<String, Any>
    ): Observable<ArrayList<FriendRequestResponseModel>>

    /**
     * Updates the profile of an account.
     * @param userId account ID.
     *
     * @param requestParams profile fields to update.
     * @see UserProfileUpdateResponseModel
     */
    @PUT("Accounts/{userId}/account-profile")
    fun updateProfile(
        @Path("userId") userId: String,
        @Body requestParams: HashMap<String, String>
    ): Observable<UserProfileUpdateResponseModel>

    /**
     * Verifies a list of passed in Facebook IDs in order to mark existing users as the user's friend.
     * @param accountId ID of the user.
     * @param requestParams is a model containing a FB friend list.
     * @see FacebookFriendModel
     */
    @POST("AccountProfiles/{accountId}/facebook-friends")
    fun verifyFbIds(
        @Path("accountId") accountId: String,
        @Body requestParams: HashMap<String, Any>
    ): Observable<ArrayList<FacebookFriendModel>>

    /**
     * Retrieves all friends of user based on the ID passed in.
     * @param accountId user ID.
     * @see FriendModel
     */
    @GET("AccountProfiles/{id}/friendships")
    fun getFriends(
        @Path("id") accountId: String,
        @Query("limit") limit: String = "10000"
    ): Observable<ArrayList<FriendModel>>

    /**
     * Retrieves a list of users matching a keyword.
     * @param accountId user ID.
     * @param keyword search term.
     * @see SearchUserModel
     */
    @GET("AccountProfiles/{accountId}/search")
    fun searchUsers(
        @Path("accountId") accountId: String,
        @Query("keyword") keyword: String,
        @Query("limit") limit: String = "10000"
    ): Observable<ArrayList<SearchUserModel>>

    /**
     * Retrieves all friends of user who can also be favorited.
     * @see FavoritableFriendModel
     */
    @GET("AccountProfiles/{accountId}/friendships/match/{matchAccountId}")
    fun getFavoritableFriends(
        @Path("accountId") accountId: String,
        @Path("matchAccountId") matchAccountId: String
    ): Observable<ArrayList<FavoritableFriendModel>>

    /**
     * Accept the friendship request from a friend to the currently logged user.
     * @param accountId user ID.
     * @param friendshipId ID of the friendship who has sent request to the user with ID [accountId].
     * @see FriendModel
     */
    @PUT("AccountProfiles/{accountId}/accept-friendship/{friendshipId}")
    fun acceptFriendRequest(
        @Path("accountId") accountId: String,
        @Path("friendshipId") friendshipId: String
    ): Observable<ArrayList<FriendModel>>

    /**
     * Removes a friend from user's friend list.
     */
    @DELETE("AccountProfiles/{accountId}/delete-friend/{friendAccountProfileId}")
    fun deleteFriends(
        @Path("accountId") accountId: String,
        @Path("friendAccountProfileId") friendAccountProfileId: String
    ): Observable<Response<Void>>

    /**
     * Rejects a friendship request identified by [friendshipId] for user identified by [accountId].
     */
    @DELETE("AccountProfiles/{accountId}/reject-friendship/{friendshipId}")
    fun rejectFriendRequest(
        @Path("accountId") accountId: String,
        @Path("friendshipId") friendshipId: String
    ): Observable<Response<Void>>

    /**
     * Updates user's password.
     */
    @PUT("Accounts/{accountId}/ticket")
    fun changePassword(
        @Path("accountId") accountId: String,
        @Body params: HashMap<String, String>
    ): Observable<Response<Void>>

    /**
     * Requests a password reset for the account described in [user].
     */
    @POST("Accounts/reset")
    fun resetPassword(@Body user: HashMap<String, String>): Observable<Response<Void>>

    /**
     * Invalidates the authentication token allowing the user to login with updated credentials provided in [params].
     */
    @POST("Accounts/logout")
    fun logout(@Body params: HashMap<String, String>): Observable<Response<Void>>

    /**
     * Deletes user's information and status from the application and database.
     * @param accountId user ID.
     * @see AccountDeletionResponseModel
     */
    @DELETE("Accounts/{accountId}/deletion")
    fun deleteAccount(@Path("accountId") accountId: String): Observable<AccountDeletionResponseModel>

    /**
     * Submits a request to retrieve a signed cloud storage URL for image uploads.
     * @see SignedUrlModel
     */
    @GET("Images/upload-url")
    fun getSignedUrl(): Observable<SignedUrlModel>

    /**
     * Uploads a picture selected from the gallery or taken with a phone camera to the cloud bucket.
     * @see GalleryPhotoModel
     */
    @POST("AccountProfiles/{id}/gallery")
    fun uploadPicture(
        @Path("id") accountId: String,
        @Body photoInfo: HashMap<String, Any>
    ): Observable<GalleryPhotoModel>

    /**
     * Deletes specified pictures and their info from the gallery cloud storage.
     * @param accountId user ID.
     * @param imageId image ID.
     *
     * @see DeletedImageModel
     */
    @DELETE("AccountProfiles/{id}/gallery/{imageId}")
    fun deletePicture(
        @Path("id") accountId: String,
        @Path("imageId") imageId: String
    ): Observable<DeletedImageModel>

    /**
     * Updates the profile picture of user based on the ID passed in.
     * @param accountId user ID.
     * @param imageId image ID.
     * @see ImageModel
     */
    @PUT("AccountProfiles/{id}/gallery/{imageId}/profile-picture")
    fun updateProfilePicture(
        @Path("id") accountId: String,
        @Path("imageId") imageId: String
    ): Observable<ImageModel>

    /**
     * Retrieves the preferences saved on the user's account.
     * @param accountId user ID.
     * @see SettingsModel
     */
    @GET("AccountProfiles/{id}/dater-settings")
    fun getDaterSettings(@Path("id") accountId: String): Observable<SettingsModel>

    /**
     * Saves the dater settings of a user.
     * @param accountId user ID.
     * @param settings settings to send for update.
     * @see SettingsModel
     * @see SavedSettingsResponseModel
     */
    @POST("AccountProfiles/{id}/dater-settings")
    fun saveDaterSettings(
        @Path("id") accountId: String,
        @Body settings: SettingsModel
    ): Observable<SavedSettingsResponseModel>

    /**
     * Updates the dater status of a user.
     * @param accountId user ID.
     * @param params daterStatus to send for update.
     * @see UserProfileDaterStatusModel
     */
    @PUT("AccountProfiles/{id}/dater-status")
    fun updateDaterStatus(
        @Path("id") accountId: String,
        @Body params: HashMap<String, Boolean>
    ): Observable<UserProfileDaterStatusModel>

    /**
     * Retrieves the list of favorites saved on a user's account.
     * @param accountId user ID.
     * @see FavoriteModel
     */
    @GET("Favorites/{accountId}/list")
    fun getFavorites(
        @Path("accountId") accountId: String,
        @Query("limit") limit: String = "10000"
    ): Observable<ArrayList<FavoriteModel>>

    /**
     * Retrieves a list of users who are both user's friends and user's favorites.
     * @param requestParams a model containing target user Id.
     * @see FavoriteForFriendModel
     */
    @POST("Favorites/match")
    fun addFavoriteToFriends(
        @Body requestParams: HashMap<String, Any>
    ): Observable<ArrayList<FavoriteForFriendModel>>

    /**
     * Add a user to list of user's favorites.
     * @param favoriteParams a model containing favorites user Ids.
     */
    @POST("Favorites/new")
    fun addToFavorites(@Body favoriteParams: HashMap<String, String>): Observable<Response<Void>>

    /**
     * Removes a favorite from user's favorite list.
     */
    @DELETE("Favorites/{favoriteId}")
    fun removeFavorite(@Path("favoriteId") favoriteId: String): Observable<Response<Void>>

    /**
     * Retrieves the flames of a favorite.
     * @see FlamesModel
     */
    @GET("Favorites/{accountId}/flames")
    fun getFlames(@Path("accountId") accountId: String): Observable<FlamesModel>

    /**
     * Adds user vote to decrease or increase vote count of user.
     * @param vote a model containing vote detail that specifies whether a specific user is being unmatched or matched.
     */
    @POST("Favorites/vote")
    fun voteOrUnvoteFavorites(@Body vote: HashMap<String, Any>): Observable<Response<Void>>

    /**
     * Retrieves dater questionnaire questions and their pools of answers for user profile information.
     * @param accountId user ID.
     * @see FieldModel
     */
    @GET("AccountProfiles/{accountId}/dater-field")
    fun getUserField(
        @Path("accountId") accountId: String,
        @Query("limit") limit: String = "10000"
    ): Observable<ArrayList<FieldModel>>

    /**
     * Fetches the profile information of a user.
     * @param userId user ID.
     * @see UserProfileResponseModel
     */
    @GET("AccountProfiles/{userId}/profile")
    fun getUserProfile(
        @Path("userId") userId: String, @Query("type") type: String?, @Query("friend_id") friendId: String?
    ): Observable<UserProfileResponseModel>

    /**
     * Fetches the wingmen of a chat.
     * @param accountId user ID.
     * @param chatId chat ID.
     * @param limit limit number.
     * @param offset offset id.
     */
    @GET("AccountProfiles/{accountId}/chat/{chatId}/wingmen")
    fun getWingmenForChat(
        @Path("accountId") accountId: String,
        @Path("chatId") chatId: String,
        @Query("limit") limit: String,
        @Query("offset") offset: String
    ): Observable<ArrayList<WingmanModel>>

    /**
     * Starts a chat.
     * @see StartChatResponseModel
     */
    @POST("AccountProfiles/{accountId}/chat")
    fun startChat(@Path("accountId") accountId: String,
                  @Body chatParams: StartChatRequestModel): Observable<StartChatResponseModel>

    /**
     * Start a new chat by sending an inviting message to the destination user.
     * @param accountId user ID.
     * @param chatParams chat destination user ID and message prompt to send.
     * @see NewChatMessageResponseModel
     */
    @POST("AccountProfiles/{accountId}/chat/new-message")
    fun newChatMessage(@Path("accountId") accountId: String,
                       @Body chatParams: ChatMessageRequestModel): Observable<NewChatMessageResponseModel>

    /**
     * Start a new chat by sending an inviting message to the destination user.
     * @param accountId user ID.
     * @param chatParams chat destination user ID and message prompt to send.
     * @see NewChatMessageResponseModel
     */
    @POST("AccountProfiles/{accountId}/chat/new-message/private")
    fun newPrivateChatMessage(@Path("accountId") accountId: String,
                       @Body chatParams: ChatMessageRequestModel): Observable<NewChatMessageResponseModel>

    /**
     * Accepts a date request.
     * @param accountId user ID.
     * @param acceptDealRequestModel the request model containing request params
     * @return AcceptDealResponseModel
     * @see AcceptDealRequestModel
     * @see AcceptDealResponseModel
     */
    @POST("AccountProfiles/{accountId}/chat/date")
    fun acceptDealRequest(@Path("accountId") accountId: String,
                          @Body acceptDealRequestModel: AcceptDealRequestModel): Observable<AcceptDealResponseModel>

    /**
     * Rejects a date request from a friend.
     * @param accountId user ID.
     * @param chatParams the request model containing request params
     * @see RejectDealRequestModel
     */
    @HTTP(method = "DELETE", path = "AccountProfiles/{accountId}/chat/date", hasBody = true)
    fun rejectDealRequest(@Path("accountId") accountId: String,
                          @Body chatParams: RejectDealRequestModel): Observable<Response<Void>>

    /**
     * Deletes a chat.
     * @param accountId user ID.
     * @param chatParams the request model containing request params
     * @see ChatDeletionRequestModel
     */
    @HTTP(method = "DELETE", path = "AccountProfiles/{accountId}/chat", hasBody = true)
    fun deleteChat(@Path("accountId") accountId: String,
                          @Body chatParams: ChatDeletionRequestModel): Observable<Response<Void>>


    /**
     * Flag a given user
     * @param accountId user ID.
     * @param params flag user model containing request params.
     * @see FlagUserResponseModel
     */
    @POST("AccountProfiles/{accountId}/flag")
    fun flagUser(@Path("accountId") accountId: String,
                 @Body params: HashMap<String, String>): Observable<FlagUserResponseModel>

    /**
     * Blocks a user
     * @param accountId user ID.
     * @param blockedProfileId blocked user profile id.
     * @see BlockedUserResponseModel
     */
    @POST("AccountProfiles/{accountId}/blocking/{blockedProfileId}")
    fun blockUser(@Path("accountId") accountId: String,
                  @Path("blockedProfileId") blockedProfileId: String): Observable<BlockedUserResponseModel>

    /**
     * Retrieves a list of notification settings currently established for a user.
     * @param accountId user ID.
     * @see NotificationSettingModel
     */
    @GET("AccountProfiles/{accountId}/notification-type")
    fun getNotificationSettings(@Path("accountId") accountId: String): Observable<List<NotificationSettingModel>>

    /**
     * Updates the notification settings for a user.
     * @param accountId user ID.
     * @param params notification settings to save.
     * @see NotificationSettingModel
     */
    @POST("AccountProfiles/{accountId}/notification-type")
    fun saveNotificationSettings(
        @Path("accountId") accountId: String,
        @Body params: List<NotificationSettingModel>
    ): Observable<List<NotificationSettingModel>>

}
