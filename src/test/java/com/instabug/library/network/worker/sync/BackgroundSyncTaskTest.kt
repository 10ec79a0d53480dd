/*
 * Checks that BackgroundSyncTask.start does not sync on the caller's stack but runs exactly one
 * sync once the main looper is idled.
 */
package com.instabug.library.network.worker.sync

import android.os.Looper
import com.instabug.library.SyncManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTaskTest {

    @Test
    fun startRunsOneSyncOffTheCallersStack() {
        val syncs = SyncManager.getInstance().syncs
        val before = syncs.get()
        BackgroundSyncTask.start(RuntimeEnvironment.getApplication())
        // The count is unchanged right after start returns; only idling the main looper runs the
        // queued sync.
        assertEquals(before, syncs.get())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, syncs.get())
    }
}
