package com.synoria.datemyfriend.models

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.HttpException

class ApiErrorModel {
    var data: Array<String>? = null
    var name: String = ""
    var status: Int = 0
    var statusCode: Int = 0
    var message: String = "An error occurred"
    var code: String = ""

    /**
     * Builds the model from any failure. HTTP errors overwrite fields from the response body, and
     * any other throwable only sets message.
     */
    constructor(error: Throwable) {
        if (error is HttpException) {
            // Fields are taken from the "error" object of the response's error body. A body that
            // is empty, not JSON or without that object (e.g. a gateway's page) keeps the defaults.
            val errorJson = error.response()?.errorBody()?.string()
            val element = try {
                JsonParser().parse(errorJson).asJsonObject["error"].asJsonObject
            } catch (e: RuntimeException) {
                JsonObject()
            }
            // Each field is overwritten only when its key is present; absent keys keep the
            // defaults above.
            if (element["name"] != null) {
                name = element["name"].asString
            }

            if (element["status"] != null) {
                status = element["status"].asInt
            }

            if (element["statusCode"] != null) {
                statusCode = element["statusCode"].asInt
            }

            if (element["message"] != null) {
                message = element["message"].asString
            }

            if (element["code"] != null) {
                code = element["code"].asString
            }
        } else {
            // Keeps the default text when the throwable carries no message.
            message = error.message ?: message
        }
    }
}
