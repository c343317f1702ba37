/*
 * Appends two balance results for one user through one RoomBackgroundStore, then reads them back
 * through a second store on the same application context. The read-back must keep the append order
 * and report version 2. Its sitting and standing slots must equal the snapshot the writing store
 * returned. Each store is closed by use before the next one opens. Everything runs on
 * Dispatchers.IO, off the Robolectric test thread.
 */
package com.ixtario.app.onboarding

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomBackgroundStoreTest {
    @Test
    fun freshStoreRestoresTheAppendedSnapshot() = runBlocking(Dispatchers.IO) {
        val context: Context = ApplicationProvider.getApplicationContext()
        // A complete sitting PASS with every measurement filled in and the final flag set to true.
        val sitting = BalanceAssessmentResult(
            BalancePosture.SITTING, BalanceResult.PASS, BalanceAssessmentPhase.COMPLETED, 30_000, 0.95,
            1.5, 1.0, 4.0, 200, "w2-experimental-image-conditions-v1", 1_700_000_000_000, true,
        )
        // A standing attempt with null measurements and the final argument left at its default.
        // This checks that nulls and defaults survive storage.
        val interrupted = BalanceAssessmentResult(
            BalancePosture.STANDING, BalanceResult.NOT_ASSESSED, BalanceAssessmentPhase.INTERRUPTED, 5_000, 0.5,
            null, null, null, null, "w2-experimental-image-conditions-v1", 1_700_000_060_000,
        )
        // saved is the snapshot returned by the second append.
        val saved = RoomBackgroundStore(context).use { store ->
            store.append("user-1", sitting)
            store.append("user-1", interrupted)
        }
        val restored = RoomBackgroundStore(context).use { it.load("user-1") }
        // One version step per append.
        assertEquals(2L, restored.version)
        assertEquals(listOf(sitting, interrupted), restored.attempts)
        // The reopened snapshot rebuilds these slots from the stored attempts, and they must match
        // what the writing store computed.
        assertEquals(saved.sitting, restored.sitting)
        assertEquals(saved.standing, restored.standing)
    }
}
