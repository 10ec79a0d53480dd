/*
 * Exercises the JSON mapping of survey announcements. It covers a round trip through fromJsonArray
 * and toJsonArray, and how fromJson treats absent, malformed and mistyped keys. It also checks how
 * updateValid sets isValid from the features' values.
 */
package com.instabug.survey.announcements.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyAnnouncementTest {

    @Test
    fun announcementsRoundTripThroughJson() {
        val json = JSONArray("""[{"id":7,"title":"New","description":"What's new","options":["Update","Later"],
            "features":[{"value":"v2"}],"type":2,"answer":"Later","config":{"download_links":{"android":"https://x/app"}}}]""")
        // The array is parsed, serialised and parsed again, so every asserted field must survive
        // toJsonArray as well as fromJsonArray.
        val a = SurveyAnnouncement.fromJsonArray(SurveyAnnouncement.toJsonArray(SurveyAnnouncement.fromJsonArray(json))).single()
        assertEquals(listOf(7L, "New", "What's new", listOf("Update", "Later"), "v2", 2, "Later", "https://x/app"),
            listOf(a.getId(), a.getTitle(), a.getDescription(), a.getOptions(), a.getFeatures().single().getValue(),
                a.getType(), a.getAnswer(), a.getConfig().getDownloadLinks().getAndroidLink()))
    }

    @Test
    fun absentKeysKeepOrDefaultAndBadKeysThrowOrAreTolerated() {
        val a = SurveyAnnouncement()
        a.fromJson("""{"id":1,"title":"Old","config":{"download_links":"bad"}}""")
        // A second fromJson with no id keeps id 1 and replaces the title. A download_links given
        // as a string yields null links and throws nothing.
        a.fromJson("""{"title":"New"}""")
        assertEquals(listOf(1L, "New", null), listOf(a.getId(), a.getTitle(), a.getConfig().getDownloadLinks()))
        assertNull(AnnouncementConfig.fromJson(JSONObject()).getDownloadLinks())
        assertEquals("", DownloadLinks.fromJson(JSONObject()).getAndroidLink())
        assertEquals("{}", AnnouncementConfig.toJson(null).toString())
        assertEquals("{}", AnnouncementConfig.toJson(AnnouncementConfig()).getJSONObject("download_links").toString())
        // A string where id expects a number throws, and so does a list entry that is not an
        // object.
        assertThrows(JSONException::class.java) { a.fromJson("""{"id":"seven"}""") }
        assertThrows(JSONException::class.java) { SurveyAnnouncement.fromJsonArray(JSONArray("[1]")) }
    }

    @Test
    fun anAnnouncementIsValidWhileNoFeatureHasAValue() {
        val a = SurveyAnnouncement()
        // An empty value and a missing value both count as no value, so the announcement stays
        // valid; a single non-empty value makes it invalid.
        a.fromJson("""{"features":[{"value":""},{}]}""")
        a.updateValid()
        assertTrue(a.isValid)
        a.fromJson("""{"features":[{"value":""},{"value":"x"}]}""")
        a.updateValid()
        assertFalse(a.isValid)
    }
}
