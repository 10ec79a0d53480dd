/*
 * Syncs the identified user's attributes through a repository and reports the result as an RxJava
 * Completable. create builds the chain: a NetworkManager and an "instabug" PreferenceCache feed a
 * UserAttributesService, which is paired with a UserAttributesMapper in a
 * UserAttributesRepository, and that repository is wrapped here. syncAttributes checks two
 * conditions, reads the app token and the user's email and name, and hands them to
 * repository.sync.
 */
package com.instabug.library.network.service.sync;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.preferences.PreferenceCache;
import com.instabug.library.network.NetworkManager;
import com.instabug.library.user.UserManager;

import io.reactivex.Completable;

public class UserSyncService {

    public final UserAttributesRepository repository;

    public UserSyncService(UserAttributesRepository repository) {
        this.repository = repository;
    }

    public static UserSyncService create(Context context) {
        NetworkManager networkManager = new NetworkManager();
        PreferenceCache preferenceCache = new PreferenceCache(context, "instabug");
        UserAttributesService service = new UserAttributesService(networkManager,
                preferenceCache);
        UserAttributesMapper mapper = new UserAttributesMapper();
        UserAttributesRepository repository = new UserAttributesRepository(service, mapper);
        return new UserSyncService(repository);
    }

    @VisibleForTesting
    public boolean isUserIdentified() {
        return UserManager.isIdentified();
    }

    @VisibleForTesting
    public boolean isSyncFeatureAvailable() {
        return InstabugCore.isExperimentalFeatureAvailable(Feature.BE_USER_ATTRIBUTES);
    }

    /**
     * Problems are reported as an error Completable rather than thrown, so subscribers receive the
     * UnsupportedOperationException. The identification check runs first, so an unidentified user
     * gets that message even when the feature is also off.
     */
    public Completable syncAttributes() {
        if (!isUserIdentified()) {
            return Completable.error(
                    new UnsupportedOperationException("current user is not identified"));
        }

        if (!isSyncFeatureAvailable()) {
            return Completable.error(
                    new UnsupportedOperationException("sync feature is not available"));
        }

        String appToken = Instabug.getAppToken();
        // The user's email is the value passed as the user id to sync.
        String userId = UserManager.getUserEmail();
        String userName = UserManager.getUserName();
        return repository.sync(appToken, userId, userName);
    }


}
