/*
 * Sends training records and practice plans to the lab server's transports with the token of a
 * newly registered phone account, and checks the status, id and outcome of each reply. The record
 * test posts one payload twice. The plan test builds a background from two passed balance
 * assessments, derives a plan and its archived fields, posts them and lists them back. The last
 * test stores a plan with an unknown zone and expects restorePractice to return a protocol error
 * rather than throw.
 */
package com.ixtario.app.access

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixtario.app.LabServers
import com.ixtario.app.onboarding.BalanceAssessmentPhase
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.BalancePosture
import com.ixtario.app.onboarding.BalanceResult
import com.ixtario.app.onboarding.RoomBackgroundStore
import com.ixtario.app.onboarding.appendBackground
import com.ixtario.app.onboarding.effectiveVersion
import com.ixtario.app.onboarding.emptyBackground
import com.ixtario.app.onboarding.planFromBackground
import com.ixtario.app.records.PracticeRecordMetadata
import com.ixtario.app.records.RoomPracticeStore
import com.ixtario.app.records.SyncDecision
import com.ixtario.app.records.SyncResponse
import com.ixtario.app.records.SyncSession
import com.ixtario.app.records.TrainingRecordPayload
import com.ixtario.app.records.archivedPlanFields
import com.ixtario.app.records.restorePractice
import com.ixtario.app.records.validatedRemoteContext
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The record and practice-context transports against the lab replacement; Robolectric for org.json. */
@RunWith(RobolectricTestRunner::class)
class LabTransportsTest {
    @Before
    fun startLab() = LabServers.ensureRunning()

    // A new phone-registered account, so its store on the lab server starts empty.
    private fun freshSession(): LabSession {
        // Phone registration has to be switched on for the challenge, verification and completion
        // calls below.
        val client = AccessLabClient(phoneRegistrationEnabled = true)
        // Eight random digits give each run a different phone number, so the account and its store
        // on the server start out new.
        val challenge = client.requestPhoneChallenge("+86139" + (10_000_000..99_999_999).random())
        val verification = client.verifyPhone(challenge.id, "246810")
        // A random username keeps the completed account from clashing with one made in an earlier
        // run.
        return client.completePhone(verification, "lab-" + UUID.randomUUID(), "Lab").session
    }

    @Test
    fun recordIsCreatedThenExisting() {
        val session = freshSession()
        val id = UUID.randomUUID().toString()
        val record = TrainingRecordPayload.restore(
            id, "touch-ear", Instant.parse("2026-01-05T09:00:00Z"), Instant.parse("2026-01-05T09:02:00Z"), 40,
            PracticeRecordMetadata("b1-2", "pilot-week-v2-b1-2-2026-01-05", 8),
        )
        val transport = LabRecordTransport()
        assertEquals(SyncResponse(201, id, "created"), transport.post(session.accessToken, record.toFields()))
        // The same id posted again comes back as 200 and existing, so a repeated upload does not
        // create a second record.
        assertEquals(SyncResponse(200, id, "existing"), transport.post(session.accessToken, record.toFields()))
    }

    @Test
    fun planIsStoredAndListedBack() {
        val session = freshSession()
        val zone = ZoneId.of("Asia/Shanghai")
        val captured = Instant.parse("2026-01-05T02:00:00Z")
        // Starts from the user's empty background and appends one result per posture, sitting then
        // standing, each a PASS with the same capture time.
        val background = listOf(BalancePosture.SITTING, BalancePosture.STANDING).fold(emptyBackground(session.userId)) { snapshot, posture ->
            appendBackground(snapshot, session.userId, BalanceAssessmentResult(
                posture, BalanceResult.PASS, BalanceAssessmentPhase.COMPLETED, 30_000, 0.95,
                1.5, 1.0, 4.0, 200, "w2-experimental-image-conditions-v1", captured.toEpochMilli(), true,
            ))
        }
        // As the practice sync builds a plan's fields before it posts them.
        val plan = planFromBackground(background, captured.atZone(zone).toLocalDate(), zone)!!
        // The archived fields carry the background's effective version and the plan's id; the !!
        // make a null result fail the test.
        val fields = archivedPlanFields(background, background.effectiveVersion(), plan.id, zone)!!
        val transport = LabPracticeContextTransport()
        assertEquals(SyncResponse(201, plan.id, "created"), transport.plan(session.accessToken, fields))
        val page = transport.plans(session.accessToken, "")
        assertEquals(200, page.status)
        // With one plan stored, the page's cursor is that plan's id and hasMore is false.
        assertEquals(plan.id, page.nextAfter)
        assertFalse(page.hasMore!!)
        // Each listed item is validated against the local background, and the plan it yields must
        // equal the plan that was posted.
        assertEquals(listOf(plan), page.items!!.map { validatedRemoteContext(it, background).plan })
    }

    @Test
    fun restoredPlanWithAnUnknownZoneIsAProtocolError() {
        val session = freshSession()
        val transport = LabPracticeContextTransport()
        // No zone database has this zone id.
        val plan = mapOf("id" to "pilot-week-v2-b1-2-2026-01-05", "zoneId" to "Mars/Olympus_Mons")
        val fields = mapOf("background" to mapOf("version" to "b1-2"), "plan" to plan)
        // The server stores the plan with 201 despite the zone, so only the restore below can
        // refuse it.
        assertEquals(201, transport.plan(session.accessToken, fields).status)
        val context: Context = ApplicationProvider.getApplicationContext()
        val sync = SyncSession(session.userId, session.accessToken)
        // Room refuses the main thread.
        val decision = runBlocking(Dispatchers.IO) {
            // use closes both stores when the restore returns or throws.
            RoomBackgroundStore(context).use { backgrounds ->
                RoomPracticeStore(context).use { records ->
                    restorePractice(session.userId, sync, { sync }, backgrounds, records, transport)
                }
            }
        }
        // The plan's unknown zone comes back as PROTOCOL_ERROR, returned as a decision, not thrown
        // out of runBlocking.
        assertEquals(SyncDecision.PROTOCOL_ERROR, decision)
    }
}
