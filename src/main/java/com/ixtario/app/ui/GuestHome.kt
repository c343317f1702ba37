/*
 * Shows exercises to a guest, either as a discovery list grouped by category or as a detail page
 * for one exercise. GuestHome picks the view from a selected id that the caller owns. Every screen
 * reports choices back through onSelectExercise, and null means "return to the list".
 * browseExercises joins each catalog exercise to a cover drawable once, and every view draws from
 * it. The detail page lists other exercises from the same category in a seeded random order that
 * survives recomposition and state restoration. The category tab choice is saveable state local to
 * the discovery list.
 */
package com.ixtario.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixtario.app.R
import com.ixtario.app.training.ExerciseCatalog

import kotlin.random.Random

/**
 * A leading sentinel label comes first, so its index is 0, followed by the catalog's tab labels in
 * catalog order. DiscoverExercises compares selectedCategory against the same literal, so the two
 * spellings must stay identical.
 */
private val categories = listOf("全部") + ExerciseCatalog.categoryTabs.map { it.label }

/**
 * Built once, when this file's top-level properties are first used, in the order of
 * ExerciseCatalog.all. That order is the order of the featured row and of every section. Any
 * catalog id not listed in the when falls to null, and error then throws IllegalStateException.
 * Adding an exercise to the catalog without adding a cover here therefore fails on the first
 * access to this list.
 */
val browseExercises = ExerciseCatalog.all.map { exercise ->
    BrowseExercise(
        id = exercise.id,
        name = exercise.name,
        description = exercise.description,
        image = when (exercise.id) {
            "exercise-11-1" -> R.drawable.exercise_mixed_11_1
            "exercise-11-8" -> R.drawable.exercise_mixed_11_8
            "exercise-11-9" -> R.drawable.exercise_mixed_11_9
            "upper-1-1-1" -> R.drawable.exercise_upper_1_1_1
            "upper-1-1-2" -> R.drawable.exercise_upper_1_1_2
            "upper-1-1-3" -> R.drawable.exercise_upper_1_1_3
            "upper-1-1-4" -> R.drawable.exercise_upper_1_1_4
            "upper-1-1-6" -> R.drawable.exercise_upper_1_1_6
            "upper-1-1-8" -> R.drawable.exercise_upper_1_1_8
            "upper-1-2-1" -> R.drawable.exercise_upper_1_2_1
            "upper-1-2-2" -> R.drawable.exercise_upper_1_2_2
            "upper-1-2-7" -> R.drawable.exercise_upper_1_2_7
            "upper-1-2-8" -> R.drawable.exercise_upper_1_2_8
            "upper-1-2-9" -> R.drawable.exercise_upper_1_2_9
            "upper-1-3-1" -> R.drawable.exercise_upper_1_3_1
            "upper-1-3-3" -> R.drawable.exercise_upper_1_3_3
            "upper-1-3-7" -> R.drawable.exercise_upper_1_3_7
            "upper-1-3-9" -> R.drawable.exercise_upper_1_3_9
            "upper-1-4-1" -> R.drawable.exercise_upper_1_4_1
            "upper-1-4-2" -> R.drawable.exercise_upper_1_4_2
            "upper-1-4-3" -> R.drawable.exercise_upper_1_4_3
            "upper-1-4-4" -> R.drawable.exercise_upper_1_4_4
            "upper-1-4-6" -> R.drawable.exercise_upper_1_4_6
            "upper-1-4-7" -> R.drawable.exercise_upper_1_4_7
            "upper-1-4-8" -> R.drawable.exercise_upper_1_4_8
            "upper-1-4-9" -> R.drawable.exercise_upper_1_4_9
            "bridge" -> R.drawable.exercise_bridge
            "shoulder" -> R.drawable.exercise_shoulder
            "upper-1-2-10" -> R.drawable.exercise_upper_1_2_10
            "upper-1-2-11" -> R.drawable.exercise_upper_1_2_11
            "upper-1-3-10" -> R.drawable.exercise_upper_1_3_10
            "upper-1-3-11" -> R.drawable.exercise_upper_1_3_11
            "upper-1-4-11" -> R.drawable.exercise_upper_1_4_11
            "upper-1-4-12" -> R.drawable.exercise_upper_1_4_12
            "w-extension" -> R.drawable.exercise_w_extension
            "lunge" -> R.drawable.exercise_lunge
            "squat" -> R.drawable.exercise_squat
            "wrist" -> R.drawable.exercise_wrist
            "hand-clasp" -> R.drawable.exercise_hand_clasp
            "touch-ear" -> R.drawable.exercise_touch_ear
            "exercise-11-10" -> R.drawable.exercise_mixed_11_10
            "exercise-2-1-4" -> R.drawable.exercise_mixed_2_1_4
            "exercise-2-1-6" -> R.drawable.exercise_mixed_2_1_6
            "exercise-2-4-1" -> R.drawable.exercise_mixed_2_4_1
            "exercise-2-4-2" -> R.drawable.exercise_mixed_2_4_2
            "exercise-3-3-2" -> R.drawable.exercise_mixed_3_3_2
            "exercise-3-3-4" -> R.drawable.exercise_mixed_3_3_4
            "exercise-3-3-8" -> R.drawable.exercise_mixed_3_3_8
            "exercise-3-3-9" -> R.drawable.exercise_mixed_3_3_9
            "exercise-4-1-3" -> R.drawable.exercise_mixed_4_1_3
            "exercise-4-4-5" -> R.drawable.exercise_mixed_4_4_5
            else -> null
        } ?: error("Missing exercise cover: ${exercise.id}"),
        category = exercise.category,
    )
}

/**
 * Holds no selection state of its own. If selectedExerciseId is null, or matches no id in
 * browseExercises, the discovery list is shown.
 */
@Composable
fun GuestHome(
    selectedExerciseId: String?,
    onSelectExercise: (String?) -> Unit,
    onStartTraining: () -> Unit,
) {
    val selectedExercise = browseExercises.firstOrNull { it.id == selectedExerciseId }
    // Enabled only while a detail page is open. On the list, system back is not consumed here and
    // falls through to other handlers.
    BackHandler(enabled = selectedExercise != null) { onSelectExercise(null) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // safeDrawingPadding keeps both screens clear of the system bars and display cutouts.
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
            if (selectedExercise == null) {
                DiscoverExercises(onSelectExercise = onSelectExercise)
            } else {
                // Tapping a related exercise changes the id without leaving this branch. The key
                // makes the new page a fresh composition, so its state starts over instead of
                // carrying over from the previous exercise. This includes the scroll positions
                // from rememberScrollState, which are not keyed by id themselves.
                key(selectedExercise.id) {
                    ExerciseDetail(
                        exercise = selectedExercise,
                        onBack = { onSelectExercise(null) },
                        onSelectExercise = onSelectExercise,
                        onStart = onStartTraining,
                    )
                }
            }
        }
    }
}

@Composable
private fun DiscoverExercises(onSelectExercise: (String) -> Unit) {
    // Stores the label rather than an index. The choice is restored after configuration changes
    // and process recreation, and it starts on the sentinel that shows everything.
    var selectedCategory by rememberSaveable { mutableStateOf("全部") }

    Column(modifier = Modifier.fillMaxSize()) {
        MotionPageHeader(title = "发现")
        ScrollableTabRow(
            selectedTabIndex = categories.indexOf(selectedCategory),
            containerColor = MaterialTheme.colorScheme.surface,
            edgePadding = 24.dp,
        ) {
            categories.forEach { category ->
                Tab(
                    selected = selectedCategory == category,
                    onClick = { selectedCategory = category },
                    modifier = Modifier.heightIn(min = 48.dp),
                    text = { Text(category) },
                )
            }
        }

        // weight(1f) gives the list only the height left below the header and the tabs, so the
        // LazyColumn is measured with bounded constraints.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The featured card is 82% of the available width, clamped to 240–460dp. For example,
            // 360dp gives 295.2dp, 280dp gives 229.6dp which is raised to 240dp, and 800dp gives
            // 656dp which is capped at 460dp.
            val featuredWidth = (maxWidth * 0.82f).coerceIn(240.dp, 460.dp)
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The carousel appears only in the sentinel view and holds every exercise,
                // unfiltered. It is a separate LazyRow inside one item, so its keys do not collide
                // with the column's keys.
                if (selectedCategory == "全部") {
                    item {
                        LazyRow {
                            items(browseExercises, key = { it.id }) { exercise ->
                                FeaturedExercise(
                                    exercise = exercise,
                                    modifier = Modifier.width(featuredWidth),
                                    onClick = { onSelectExercise(exercise.id) },
                                )
                            }
                        }
                    }
                }

                // The sentinel keeps every catalog section; otherwise only sections whose label
                // equals the chosen tab remain. Section labels and exercise ids are both used as
                // LazyColumn keys, and keys must be unique. So no label may repeat, and no
                // exercise may appear in two shown sections.
                val sections = ExerciseCatalog.categorySections.filter {
                    selectedCategory == "全部" || it.label == selectedCategory
                }
                sections.forEach { section ->
                    item(key = section.label) { CategoryTitle(section.label) }
                    // Membership comes from the catalog, but rows are filtered out of
                    // browseExercises. Rows therefore follow browseExercises order, not the order
                    // inCategory returns. The set makes each membership test constant-time.
                    val sectionIds = ExerciseCatalog.inCategory(section).map { it.id }.toSet()
                    val exercises = browseExercises.filter { it.id in sectionIds }
                    // A section with no exercises still shows its title, followed by a notice in
                    // place of rows.
                    if (exercises.isEmpty()) {
                        item(key = "${section.label}-empty") { EmptyCategoryNotice() }
                    }
                    items(exercises, key = { it.id }) { exercise ->
                        ExerciseRow(exercise = exercise, onClick = { onSelectExercise(exercise.id) })
                    }
                }
            }
        }
    }
}

/**
 * Used only by the featured carousel; the caller sets its width.
 */
@Composable
private fun FeaturedExercise(
    exercise: BrowseExercise,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // clip comes before clickable, so the press ripple is drawn inside the rounded shape.
    Box(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClickLabel = "查看动作", role = Role.Button, onClick = onClick),
    ) {
        // The aspect ratio sets the card's height from its width. A 295.2dp card is about 218.7dp
        // tall.
        Image(
            painter = painterResource(exercise.image),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.35f),
            contentScale = ContentScale.Crop,
        )
        // matchParentSize sizes the overlay to the Box that the image already measured, without
        // affecting that measurement. The gradient stays transparent until its middle stop, then
        // darkens to 72% black at the bottom, behind the white text.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.72f)),
                    ),
                ),
        )
        Row(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the text whatever width the 32dp arrow leaves, so long names wrap
            // instead of pushing the arrow out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(exercise.name, style = MaterialTheme.typography.titleLarge, color = Color.White)
                Text("动作示意 · 跟练指导", style = MaterialTheme.typography.bodyMedium, color = Color.White)
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .background(Color.Black.copy(alpha = 0.20f), CircleShape)
                    .padding(4.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Shared by the category sections and the related list on the detail page. Every row shows a fixed
 * 96×80dp cropped image.
 */
@Composable
private fun ExerciseRow(
    exercise: BrowseExercise,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .clickable(onClickLabel = "查看动作", role = Role.Button, onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(exercise.image),
            contentDescription = null,
            modifier = Modifier.size(96.dp, 80.dp).clip(MaterialTheme.shapes.small),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(exercise.name, style = MaterialTheme.typography.titleMedium)
            Text(
                text = exercise.description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Keeps exercises with the same category value, excluding the exercise itself, then shuffles them
 * with Random(seed). The same seed and the same browseExercises always give the same order. The
 * result is empty when the exercise is alone in its category. Matching uses the category field,
 * not catalog section membership.
 */
fun relatedExercises(
    exercise: BrowseExercise,
    seed: Long,
): List<BrowseExercise> = browseExercises
    .filter { candidate ->
        candidate.category == exercise.category && candidate.id != exercise.id
    }
    .shuffled(Random(seed))

@Composable
private fun ExerciseDetail(
    exercise: BrowseExercise,
    onBack: () -> Unit,
    onSelectExercise: (String) -> Unit,
    onStart: () -> Unit,
) {
    // The shuffle seed is saved per exercise so the related list keeps its order
    // across recompositions and state restoration.
    val randomSeed = rememberSaveable(exercise.id) { Random.nextLong() }
    // Recomputed only when the id or the saved seed changes, not on every recomposition.
    val related = remember(exercise.id, randomSeed) { relatedExercises(exercise, randomSeed) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Wider than tall puts the image and the text side by side in equal halves. A square or
        // tall space stacks them, with the image scrolling along with the text.
        if (maxWidth > maxHeight) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                ExercisePreview(exercise, onBack, Modifier.weight(1f).fillMaxSize(), detailImage = true)
                Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                    // weight(1f) bounds the scroll area's height. That keeps TrainingAction below
                    // it always visible instead of being pushed off-screen by long text.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                    ) { ExerciseDescription(exercise, related, onSelectExercise) }
                    TrainingAction(onStart)
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Full width at 3:2, so a 360dp-wide screen gives a 240dp-tall image.
                    ExercisePreview(
                        exercise,
                        onBack,
                        Modifier.fillMaxWidth().aspectRatio(3f / 2f),
                        detailImage = true,
                    )
                    ExerciseDescription(exercise, related, onSelectExercise)
                }
                TrainingAction(onStart)
            }
        }
    }
}

/**
 * detailImage chooses Fit, which shows the whole image on the surfaceVariant background, or Crop,
 * which fills the box and trims the edges. The caller's modifier decides the size.
 */
@Composable
private fun ExercisePreview(
    exercise: BrowseExercise,
    onBack: () -> Unit,
    modifier: Modifier,
    detailImage: Boolean = false,
) {
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(exercise.image),
            contentDescription = "${exercise.name}动作示意",
            modifier = Modifier.fillMaxSize(),
            contentScale = if (detailImage) ContentScale.Fit else ContentScale.Crop,
        )
        // Drawn after the image so it sits on top. The nearly opaque circle keeps it visible over
        // any part of the picture.
        MotionBackButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .background(
                    MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                    CircleShape,
                ),
        )
    }
}

@Composable
private fun ExerciseDescription(
    exercise: BrowseExercise,
    related: List<BrowseExercise>,
    onSelectExercise: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            exercise.name,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.semantics { heading() },
        )
        Text(exercise.description, style = MaterialTheme.typography.bodyLarge)
        // When find returns null, the preparation steps and precautions are left out. The name and
        // description above still show.
        ExerciseCatalog.find(exercise.id)?.let { definition ->
            Text("动作准备", style = MaterialTheme.typography.titleLarge)
            Text(definition.steps, style = MaterialTheme.typography.bodyLarge)
            definition.precautions.forEach { note ->
                Text(
                    note,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Related rows call onSelectExercise with their own id. GuestHome then swaps the page, and
        // its key resets the new page's state.
        if (related.isNotEmpty()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text(
                "更多动作",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )
            // A plain forEach is used instead of a lazy list because this whole column sits inside
            // verticalScroll. Compose does not allow a same-direction lazy list inside a vertical
            // scroll with unbounded height.
            related.forEach { item ->
                ExerciseRow(item) { onSelectExercise(item.id) }
            }
        }
    }
}

/**
 * The opaque Surface and the divider separate the start button from the content scrolling above
 * it. Both detail layouts place it outside the scroll area.
 */
@Composable
private fun TrainingAction(onStart: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            MotionPrimaryButton(
                text = "开始训练",
                onClick = onStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
            )
        }
    }
}
