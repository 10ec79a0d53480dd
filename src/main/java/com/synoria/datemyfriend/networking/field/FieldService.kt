/*
 * Extension functions on ApiClient that send flame and field lookups for one account profile
 * straight to ApiClient.client and add no logic of their own.
 */
package com.synoria.datemyfriend.networking.field

import com.synoria.datemyfriend.models.field.FieldModel
import com.synoria.datemyfriend.models.field.FlamesModel
import com.synoria.datemyfriend.networking.ApiClient

import io.reactivex.Observable

fun ApiClient.getFlames(accountProfileId: String): Observable<FlamesModel> =
    ApiClient.client.getFlames(accountProfileId)

fun ApiClient.getUserField(accountProfileId: String): Observable<ArrayList<FieldModel>> =
    ApiClient.client.getUserField(accountProfileId)
