/*
 * Checks that survey settings set through SurveyProxy read back through it. It also checks that
 * SurveyState.reset restores the defaults: enabled, not forced, not dismissable, and no callbacks,
 * listener or title.
 */
package com.instabug.survey.state

import com.instabug.survey.OnDismissCallback
import com.instabug.survey.OnShowCallback
import com.instabug.survey.SurveyListener
import org.junit.Assert.assertEquals
import org.junit.Test

class SurveyProxyTest {

    /**
     * Collects the seven settings in a fixed order, so one list comparison covers all of them.
     */
    private fun state() = listOf(SurveyProxy.isEnabled(), SurveyProxy.isForced(), SurveyProxy.isDismissable(),
        SurveyProxy.getShowCallback(), SurveyProxy.getDismissCallback(), SurveyProxy.getSurveyListener(), SurveyProxy.getSurveyTitle())

    @Test
    fun settingsGoThroughTheProxyAndResetRestoresTheDefaults() {
        // Resets first, so the defaults checked below do not depend on what ran earlier.
        SurveyState.reset()
        val defaults = listOf(true, false, false, null, null, null, null)
        assertEquals(defaults, state())
        val show = object : OnShowCallback {}
        val dismiss = object : OnDismissCallback {}
        val listener = object : SurveyListener {}
        SurveyProxy.setEnabled(false); SurveyProxy.setForced(true); SurveyProxy.setDismissable(true)
        SurveyProxy.setShowCallback(show); SurveyProxy.setDismissCallback(dismiss)
        SurveyProxy.setSurveyListener(listener); SurveyProxy.setSurveyTitle("Quick poll")
        assertEquals(listOf(false, true, true, show, dismiss, listener, "Quick poll"), state())

        SurveyProxy.setLimits(3600, 2); SurveyProxy.setSurveyToken("t1"); SurveyProxy.setTimestamp(99)
        assertEquals(listOf(3600L, 2, "t1", 99L),
            listOf(SurveyProxy.getDuration(), SurveyProxy.getCount(), SurveyProxy.getSurveyToken(), SurveyProxy.getTimestamp()))
        SurveyProxy.setDuration(SurveyProxy.RESET_INTERVAL)
        // RESET_INTERVAL equals 604,800,000 ms, which is seven days of 86,400,000 ms each.
        assertEquals(604_800_000L, SurveyProxy.getDuration())

        SurveyState.reset()
        assertEquals(defaults, state())
    }
}
