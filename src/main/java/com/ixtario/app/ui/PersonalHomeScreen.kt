/*
 * Builds the personal home page from a header row, a scrolling strip of the plan's dates and a
 * lazy list whose sections depend on sign-in, the plan and the chosen day. The chosen day is kept
 * as saveable ISO text and resolved on each composition by restoredTrainingDate, so it survives
 * recreation. The width measured by BoxWithConstraints picks the wide layout and the width of
 * every card. Both HomeExerciseCard overloads feed HomeExerciseCardContent, which calls
 * homeExerciseCardContent to draw photo and text.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixtario.app.onboarding.WeeklyTrainingPlan
import com.ixtario.app.onboarding.initialTrainingDate
import com.ixtario.app.onboarding.pendingExercisesFirst
import com.ixtario.app.onboarding.restoredTrainingDate
import com.ixtario.app.onboarding.trainingWeekDates
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The signed-in home: a strip of the plan's week, the planned exercises of the chosen day, the
 * lessons assigned for that day, and every exercise to look at.
 */
@Composable
internal fun PersonalHomeScreen(
    signedIn: Boolean,
    accountName: String?,
    plan: WeeklyTrainingPlan?,
    today: LocalDate,
    onAccount: () -> Unit,
    onExercise: (String) -> Unit,
    onTraining: () -> Unit,
) {
    // Without a plan the strip shows the seven days from today.
    val start = plan?.startDate ?: today
    // Recomputed only when the start date changes, not on every recomposition.
    val dates = remember(start) { trainingWeekDates(start) }
    // Saved as ISO text; empty or outside the week falls back to today within the week.
    val selectedIso = rememberSaveable { mutableStateOf("") }
    // Resolved on every composition, so a change of start or today is picked up without rewriting
    // the stored text.
    val selected = restoredTrainingDate(selectedIso.value, start, today)
    // Shared between the date strip and the effect below, which scrolls it.
    val dateScroll = rememberLazyListState()
    // Locale.CHINA fixes the weekday name to Chinese whatever the device locale.
    val dateLabel = remember { DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA) }
    // Keyed on today and start only. It runs again when the day or the plan week changes, not when
    // another date is picked, and it uses the selected date of the composition that launched it.
    LaunchedEffect(today, start) {
        scrollToSelectedDate(selected, dateScroll, dates, selectedIso)
    }
    // A null plan, or a day missing from days, gives an empty list, which leads to one of the
    // notices below.
    val planned = pendingExercisesFirst(plan?.days?.get(selected).orEmpty())
    val assigned = LocalAssignedContent.current
    // Only lessons dated on the selected day appear; a null provider gives none.
    val lessons = assigned?.lessons.orEmpty().filter { it.date == selected }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the leftover width and pushes the account button to
            // the end of the row.
            Box(Modifier.weight(1f)) { MotionPageHeader(title = "今日训练") }
            PersonalHomeAccountButton(signedIn, accountName, onAccount)
        }
        LazyRow(
            state = dateScroll,
            contentPadding = PaddingValues(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Built by index; each item receives the full date list, the resolved selection and
            // the saved text holder along with its index.
            items(dates.size) { i -> DateItemContent(dates, selected, selectedIso, dateLabel, today, i) }
        }
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // 600 dp is the wide threshold: a 411 dp phone gets stacked cards, an 800 dp tablet
            // gets side-by-side ones.
            val isWide = maxWidth >= 600.dp
            // Leaves 24 dp on each side; at a 360 dp width, cards are 312 dp wide.
            val cardWidth = maxWidth - 48.dp
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Branches are tried in order: signed out wins over a missing plan, and a missing
                // plan wins over an empty day.
                when {
                    !signedIn -> item {
                        HomeNotice(cardWidth, "登录后可查看个人训练安排。", "注册 / 登录", onAccount)
                    }
                    plan == null -> item {
                        HomeNotice(cardWidth, "完成坐位、立位平衡评估后，将生成本周训练安排。", "开始评估", onTraining)
                    }
                    planned.isEmpty() -> item { HomeNotice(cardWidth, "当天没有训练安排。") }
                    else -> {
                        items(planned, key = { it.id }) { item ->
                            PersonalHomeExercise(item, cardWidth, isWide) { plannedExerciseClick(it, onExercise)() }
                        }
                        // Training starts only for today; other days are shown for reference.
                        if (selected == today && planned.any { !it.completed }) {
                            // Once every planned item is completed, the button is no longer shown.
                            item { MotionPrimaryButton("开始今日训练", onTraining, Modifier.width(cardWidth)) }
                        }
                    }
                }
                // This section sits outside the when, so it can appear in any sign-in or plan
                // state, as long as the day has lessons or there is an error to show.
                if (assigned != null && (lessons.isNotEmpty() || assigned.error != null)) {
                    item { Box(Modifier.fillMaxWidth()) { CategoryTitle("专业方案") } }
                    assigned.error?.let { item { HomeNotice(cardWidth, it) } }
                    // A lesson counts as done when any assigned record's receipt carries its
                    // slotId. slotId is also the lazy key, so it must be unique among the day's
                    // lessons.
                    items(lessons, key = { it.slotId }) { lesson ->
                        val done = assigned.records.any { it.receipt.slotId == lesson.slotId }
                        // The picture comes from the catalogue entry with the same exercise id,
                        // and is null when none matches.
                        HomeExerciseCard(
                            label = lesson.card.exercise.name,
                            subtitle = lesson.scheme.name,
                            image = browseExercises.firstOrNull { it.id == lesson.card.exercise.id }?.image,
                            status = if (done) "已完成" else "未完成",
                            imageNote = "专业方案",
                            modifier = Modifier.width(cardWidth),
                            wide = isWide,
                            actionLabel = if (assigned.canStart(lesson)) "开始跟练" else null,
                            onClick = { assigned.start(lesson) },
                            completed = done,
                            showStatus = true,
                        )
                    }
                }
                // The catalogue row is always appended, for signed-out users too.
                item { Box(Modifier.fillMaxWidth()) { CategoryTitle("全部动作") } }
                item {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Cards are 520 dp wide in the wide layout and 280 dp otherwise,
                        // independent of cardWidth.
                        items(
                            browseExercises.size,
                            key = ExerciseItemKey({ (it as BrowseExercise).id }, browseExercises),
                            contentType = ExerciseItemContentType(ExerciseItemNullKey, browseExercises),
                        ) { i ->
                            ExerciseItemContent(
                                browseExercises,
                                if (isWide) 520.dp else 280.dp,
                                isWide,
                                signedIn,
                                { exercise -> onExercise(exercise.id) },
                                i,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A message block as wide as the exercise cards. The button appears only when an action label is
 * given, and the default onAction does nothing.
 */
@Composable
private fun HomeNotice(
    width: Dp,
    text: String,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Column(modifier = Modifier.width(width), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        action?.let { MotionPrimaryButton(it, onAction, Modifier.fillMaxWidth()) }
    }
}

/**
 * A planned or assigned exercise: the note under the text names the picture, a null action
 * label hides the button, and without a catalogue entry the status is left out and nothing opens.
 */
@Composable
internal fun HomeExerciseCard(
    label: String,
    subtitle: String,
    image: Int?,
    status: String,
    imageNote: String,
    modifier: Modifier,
    wide: Boolean,
    actionLabel: String?,
    onClick: () -> Unit,
    completed: Boolean,
    showStatus: Boolean,
) {
    // showStatus also becomes previewAvailable, so without it the photo and title do not open, and
    // the status text is replaced by an empty string.
    HomeExerciseCardContent(
        label,
        subtitle,
        image,
        imageNote,
        actionLabel,
        modifier,
        showStatus,
        if (showStatus) status else "",
        onClick,
        completed,
        wide,
    )()
}

/**
 * An exercise of the catalogue: its category stands where a planned card shows its status, and it
 * can always be opened.
 */
@Composable
internal fun HomeExerciseCard(
    modifier: Modifier,
    wide: Boolean,
    title: String,
    description: String,
    imageRes: Int,
    category: String,
    imageNote: String,
    actionLabel: String?,
    onClick: () -> Unit,
) {
    // previewAvailable is always true here, the category fills the status slot and completed is
    // always false.
    HomeExerciseCardContent(
        title,
        description,
        imageRes,
        imageNote,
        actionLabel,
        modifier,
        true,
        category,
        onClick,
        false,
        wide,
    )()
}

/**
 * Photo and text of one home card; [wide] puts them side by side, otherwise the photo sits above
 * the text. Photo and title open [onAction] only while [previewAvailable].
 */
@Composable
internal fun homeExerciseCardContent(
    title: String,
    target: String,
    image: Int?,
    imageNote: String,
    action: String?,
    modifier: Modifier,
    previewAvailable: Boolean,
    status: String,
    onAction: () -> Unit,
    completed: Boolean,
    wide: Boolean,
) {
    // Built once and placed into whichever layout wide selects.
    val body = HomeExerciseCardBody(title, previewAvailable, onAction, target, imageNote, action, completed, status)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        if (wide) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Equal weights split the row width evenly between photo and text.
                HomeExercisePhoto(Modifier.weight(1f), image, title, previewAvailable, onAction)
                body(Modifier.weight(1f))
            }
        } else {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // When stacked, both photo and text span the full card width.
                HomeExercisePhoto(Modifier.fillMaxWidth(), image, title, previewAvailable, onAction)
                body(Modifier.fillMaxWidth())
            }
        }
    }
}
