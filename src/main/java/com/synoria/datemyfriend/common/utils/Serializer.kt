/*
 * Converts objects to and from JSON text with one shared Gson instance.
 */
package com.synoria.datemyfriend.common.utils

import com.google.gson.Gson

object Serializer {

    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun <T : Any> fromJson(json: String, classOfT: Class<T>): T? = gson.fromJson(json, classOfT)

}
