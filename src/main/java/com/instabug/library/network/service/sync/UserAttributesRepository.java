package com.instabug.library.network.service.sync;

import io.reactivex.Completable;

/**
 * Syncs the current user's attributes: maps them, then sends them with the app token.
 */
public class UserAttributesRepository {

    public final UserAttributesService service;
    public final UserAttributesMapper mapper;

    public UserAttributesRepository(UserAttributesService service, UserAttributesMapper mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    /**
     * Nothing is mapped or sent until the Completable is subscribed.
     */
    public Completable sync(String appToken, String email, String name) {
        return Completable.defer(() -> service.send(appToken, mapper.toJson(email, name)));
    }
}
