package com.ixtario.app.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.ViewModelProvider
import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabPracticeContextTransport
import com.ixtario.app.access.LabRecordTransport
import com.ixtario.app.onboarding.AppNavigationState
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.PracticeViewModel
import com.ixtario.app.onboarding.canStartExercise
import com.ixtario.app.onboarding.effectiveVersion
import com.ixtario.app.records.JsonPracticeContextTransport
import com.ixtario.app.records.PracticeResult
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Joins sign-in, the practice data and navigation: the view models live as long as [activity], the
 * shell draws the pages, and every start of training goes through TrainingStarter.
 */
@Composable
internal fun AccessRoot(activity: ComponentActivity, navigation: AppNavigationViewModel) {
    val access = remember(activity) { ViewModelProvider(activity)[AccessViewModel::class.java] }
    val practice = remember(activity) { ViewModelProvider(activity)[PracticeViewModel::class.java] }
    val cloudDeviceId = remember(activity) { cloudDeviceId(activity) }
    val scope = rememberCoroutineScope()
    // What the last start was granted under; completeTraining saves the record with these.
    val trainingRecordId = rememberSaveable { mutableStateOf("") }
    val trainingBackgroundVersion = rememberSaveable { mutableStateOf("") }
    val trainingPlanId = rememberSaveable { mutableStateOf("") }
    val trainingDay = rememberSaveable { mutableStateOf("") }
    // Empty while no exercise was refused for safety.
    val trainingSafetyMessage = rememberSaveable { mutableStateOf("") }
    val onTraining = remember(access, navigation, practice, cloudDeviceId) {
        TrainingStartCallback(
            access,
            navigation,
            practice,
            cloudDeviceId,
            trainingRecordId,
            trainingBackgroundVersion,
            trainingPlanId,
            trainingSafetyMessage,
            trainingDay,
        )
    }
    val registration = access.registration
    val userId = registration?.session?.userId
    val today = rememberCurrentDate(activity)
    val contextTransport = remember {
        JsonPracticeContextTransport { path -> URL("http://127.0.0.1:55442$path").openConnection() as HttpURLConnection }
    }

    // Each account change loads that account's local data (none for a guest); a granted account
    // also starts syncing.
    LaunchedEffect(userId) {
        practice.load(userId)
        if (userId != null && access.entryContext().accessGranted) {
            configurePracticeSync(cloudDeviceId, practice, access)
            practice.requestSync(userId)
        }
    }

    val overview = registration?.let {
        AccountOverview(
            userId = it.session.userId,
            validUntil = it.access.effectiveUntil,
            authorization = if (access.entryContext().accessGranted) "训练授权：有效" else "训练授权：暂未开通",
            username = it.session.username,
            displayName = it.session.displayName,
            registeredAt = it.session.registeredAt,
            age = it.session.age,
            gender = it.session.gender,
            educationYears = it.session.educationYears,
        )
    }
    // Training may go on only while the account that started it is signed in with access.
    val canTrain = { userId != null && access.entryContext().let { it.accessGranted && it.userId == userId } }
    val saver = AssessmentSaver(access, userId, practice)
    val reports = ReportTextLoader(access, cloudDeviceId)
    val session = registration?.session

    AssignedPlanHost(
        owner = activity,
        transport = contextTransport,
        account = userId.orEmpty(),
        session = { access.currentSyncSession() },
        today = today,
        page = navigation.state.page,
        allowed = { lesson ->
            practice.background?.let { background ->
                canStartExercise(practice.context(access.entryContext(), today), background.gate, lesson.card.exercise.posture)
            } == true
        },
        showRecords = { navigation.state = AppNavigationState(page = AppPage.RECORDS) },
        // A lesson of the catalog's own exercises is measured and saved as a practice under its run id.
        measuredSave = { runId, _, completion ->
            practice.savePractice(PracticeResult(runId, userId.orEmpty(), completion.exerciseId, practice.background?.effectiveVersion().orEmpty(),
                practice.plan(today)?.id.orEmpty(), completion.startedAt.toEpochMilli(), completion.endedAt.toEpochMilli(), completion.validSamples, completion.reps, completion.metrics))
        },
    ) {
        MotionAppShell(
            owner = activity,
            navigation = navigation,
            signedIn = registration != null,
            onTraining = onTraining,
            accountOverview = overview,
            busy = access.busy,
            onSignOut = { access.signOut { navigation.state = navigation.state.signedOut() } },
            trainingPlan = practice.plan(today),
            today = today,
            snapshot = practice.background,
            history = practice.history,
            assessmentSave = saver::save,
            onAssessmentResult = { result -> userId?.let { practice.interrupted(it, result) } },
            onAssessmentDone = { navigation.state = AppNavigationState() },
            onRestartAssessment = { navigation.state = navigation.state.copy(restartAssessment = true) },
            onTrainingComplete = { completion ->
                completeTraining(
                    completion,
                    userId,
                    access,
                    canTrain,
                    navigation,
                    practice,
                    trainingRecordId,
                    trainingBackgroundVersion,
                    trainingPlanId,
                )
            },
            label = "${userId.orEmpty()}:${trainingRecordId.value}",
            canStart = canTrain,
            loadPayload = session?.let { signedInSession ->
                val speech: suspend (String) -> ByteArray = { text ->
                    withContext(Dispatchers.IO) { access.client.speech(signedInSession, text) }
                }
                speech
            },
            generateReport = if (userId != null) reports::load else null,
        ) { guardedTraining ->
            AccessTrainingEntry(navigation, access, scope, practice, cloudDeviceId, guardedTraining)
        }
    }

    // Messages of the account model are shown on the account page itself; elsewhere they pop up.
    val message = access.message
    if (message != null && navigation.state.page != AppPage.ACCOUNT) {
        AlertDialog(
            onDismissRequest = { access.message = null },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { access.message = null }) { Text("知道了") } },
        )
    }
    if (trainingSafetyMessage.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { trainingSafetyMessage.value = "" },
            title = { Text("训练安全提示") },
            text = { Text(trainingSafetyMessage.value) },
            confirmButton = { TextButton(onClick = { trainingSafetyMessage.value = "" }) { Text("知道了") } },
        )
    }
}

/**
 * Starts one training request for the current page: TrainingStarter checks access, data and
 * safety and then navigates. It runs as an access action, so a failed access refresh ends in the
 * account model's message instead of a crash.
 */
internal fun accessRootCallback(
    model: AccessViewModel,
    navigation: AppNavigationViewModel,
    practice: PracticeViewModel,
    cloudDeviceId: String,
    recordIdState: MutableState<String>,
    backgroundVersionState: MutableState<String>,
    planIdState: MutableState<String>,
    safetyMessageState: MutableState<String>,
    dayState: MutableState<String>,
) {
    val starter = TrainingStarter(
        model,
        navigation,
        navigation.revision,
        practice,
        navigation.state,
        cloudDeviceId,
        safetyMessageState,
        recordIdState,
        backgroundVersionState,
        planIdState,
        dayState,
    )
    model.perform { starter.start() }
}

/**
 * Sends practice records and their assessment and plan context to the lab records service under
 * the account's sync session. Without a device id nothing is synced to the cloud.
 */
internal fun configurePracticeSync(
    cloudDeviceId: String?,
    practice: PracticeViewModel,
    access: AccessViewModel,
) {
    if (cloudDeviceId == null) return
    practice.configureSync(
        currentSession = { access.currentSyncSession() },
        transport = LabRecordTransport(),
        contextTransport = LabPracticeContextTransport(),
    )
}

/**
 * One random id per installation, kept in the app's preferences; it names this device to the
 * cloud services.
 */
private fun cloudDeviceId(context: Context): String {
    val preferences = context.getSharedPreferences("motion_device", Context.MODE_PRIVATE)
    preferences.getString("cloud_device_id", null)?.let { return it }
    return UUID.randomUUID().toString().also {
        preferences.edit().putString("cloud_device_id", it).apply()
    }
}
