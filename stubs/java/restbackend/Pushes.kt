// Replacement for the app's REST backend (not available here): the pushes the backend sends through the
// push service (the OneSignal stand-in) to the devices an account logged in with, for the types the app
// reads (additional data: notificationType plus the fields of its model); a type the user turned off
// in the notification settings is not sent.
package restbackend

import com.onesignal.OneSignal
import org.json.JSONArray
import org.json.JSONObject

internal object Pushes {
    fun send(to: Profile, type: String, body: String, vararg fields: Pair<String, Any>) {
        val off = to.notifications?.any { it.isJsonObject && it.asJsonObject.get("type")?.asString == type &&
            it.asJsonObject.get("disabled")?.takeIf { d -> !d.isJsonNull }?.asBoolean == true } == true
        if (off || to.account.devices.isEmpty()) return
        val data = JSONObject().put("notificationType", type)
        fields.forEach { (k, v) -> data.put(k, v) }
        OneSignal.postNotification(JSONObject().put("contents", JSONObject().put("en", body)).put("data", data)
            .put("include_player_ids", JSONArray(to.account.devices.toList())), null)
    }
}
