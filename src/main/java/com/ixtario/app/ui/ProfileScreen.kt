/*
 * Renders the profile tab: a fixed header above a scrollable, width-capped column with the avatar
 * and name, statistics derived from practice records, two expandable account sections, an update
 * check, legal-document buttons and a sign-out button. Records are filtered to the current
 * account's userId and deduplicated by id before they are counted and their durations summed. A
 * single string key tracks which expandable section is open, so at most one is open at a time.
 * Choosing a legal document stores it in state, and a dialog shows while that state is non-null.
 * Account actions and sign-out go to the caller's callbacks.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixtario.app.R
import com.ixtario.app.records.PracticeResult
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Shows a value centred above its label, used for each figure in the statistics row.
 */
@Composable
private fun ProfileStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleLarge)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun ProfileScreen(
    account: AccountOverview? = null,
    isBusy: Boolean,
    onAccount: () -> Unit,
    onSignOut: () -> Unit,
    records: List<PracticeResult> = emptyList(),
    today: LocalDate = LocalDate.now(),
) {
    // Holds "account", "profile" or the empty string for none open. Because it is keyed on userId,
    // switching or signing out of an account recreates the state and collapses both sections.
    var expandedSection by remember(account?.userId) { mutableStateOf("") }

    // Recomputed only when the records list or the userId changes. distinctBy keeps the first
    // record for each id, so duplicate entries are counted and timed once.
    val userRecords = remember(records, account?.userId) {
        records.filter { it.userId == account?.userId }.distinctBy { it.id }
    }
    // Millisecond durations are summed before the integer division, so truncation happens once on
    // the total. For example, two 1500 ms records give 3000 / 1000 = 3 seconds, not 1 + 1 = 2.
    val totalSeconds = userRecords.sumOf { it.endedAtEpochMs - it.startedAtEpochMs } / 1000

    // Converts the registration instant to a date in the device time zone and counts days
    // inclusively: registering today gives 1 and yesterday gives 2. The result is null when there
    // is no account or no registration time.
    val daysSinceRegistration = account?.registeredAt?.let { registeredAt ->
        val regDate = registeredAt.atZone(ZoneId.systemDefault()).toLocalDate()
        // A registration date after today yields null, which the statistics row shows as its
        // placeholder instead of a negative count.
        if (regDate > today) null
        else ChronoUnit.DAYS.between(regDate, today) + 1
    }

    // This state is not keyed on the account, so an open dialog stays open across account changes
    // until it is dismissed.
    var selectedLegal by remember { mutableStateOf<MotionLegalDocument?>(null) }
    selectedLegal?.let { document ->
        MotionLegalDialog(
            document = document,
            onDismiss = { selectedLegal = null },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits outside the scrolling column, so it stays in place while the content
        // below it scrolls.
        MotionPageHeader(title = "我的")
        // weight(1f) gives the scrolling column all the height left under the header. Without it,
        // verticalScroll would have no bounded height to scroll within.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 640 dp. The parent's CenterHorizontally centres it on wide
            // screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // 1) Avatar + display name
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Icon(
                        Icons.Filled.AccountCircle,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // weight(1f) lets a long name use the rest of the row width next to the fixed
                    // 64 dp icon.
                    Text(
                        account?.accountName ?: "尚未登录",
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.weight(1f),
                    )
                }

                // When signed out, only a prompt and a button wired to onAccount appear. The
                // statistics and both expandable sections are skipped.
                if (account == null) {
                    Text("账号信息", style = MaterialTheme.typography.titleLarge)
                    MotionPrimaryButton("注册 / 登录", onAccount)
                } else {
                    // Registration days | Total records | Total time
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 18.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            ProfileStat(
                                "注册天数",
                                daysSinceRegistration?.let { "$it 天" } ?: "暂无",
                            )
                            ProfileStat("完成训练", "${userRecords.size} 次")
                            // Under a minute shows seconds. Otherwise whole minutes are shown,
                            // truncated, so 125 seconds displays as 2 minutes.
                            ProfileStat(
                                "累计时长",
                                if (totalSeconds < 60) "$totalSeconds 秒"
                                else "${totalSeconds / 60} 分钟",
                            )
                        }
                    }

                    // 2) 账号信息
                    ListItem(
                        headlineContent = { Text("账号信息") },
                        supportingContent = {
                            Text(account.username?.let { "用户名：$it" } ?: account.accountName)
                        },
                        modifier = Modifier.clickable {
                            // Tapping the open section closes it, and tapping the other section
                            // switches to that one.
                            expandedSection = if (expandedSection == "account") "" else "account"
                        },
                    )
                    if (expandedSection == "account") {
                        Text("账号 ID：${account.userId}")
                        Text(account.authorization)
                        // A missing validUntil and one that fails to parse both end in the same
                        // placeholder text.
                        val expiryText = account.validUntil
                            ?.let {
                                // Instant.parse expects an ISO-8601 instant. runCatching turns a
                                // parse or format exception into null instead of crashing the
                                // composition.
                                runCatching {
                                    // The pattern prints year, month, day, hour and minute in the
                                    // device time zone.
                                    DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")
                                        .withZone(ZoneId.systemDefault())
                                        .format(Instant.parse(it))
                                }.getOrNull()
                            }
                            ?: "暂未提供"
                        Text("使用期限：$expiryText")
                        OutlinedButton(onClick = onAccount) { Text("账号 / 权限") }
                    }

                    HorizontalDivider()

                    // 3) 个人档案
                    ListItem(
                        headlineContent = { Text("个人档案") },
                        supportingContent = { Text(account.accountName) },
                        modifier = Modifier.clickable {
                            expandedSection = if (expandedSection == "profile") "" else "profile"
                        },
                    )
                    if (expandedSection == "profile") {
                        Text("称呼：${account.displayName ?: "未提供"}")
                        Text("年龄：${account.age?.let { "$it 岁" } ?: "未提供"}")
                        // Gender is matched exactly against lowercase "male" and "female". Any
                        // other value, including null, shows the not-provided text.
                        Text("性别：${when (account.gender) {
                            "male" -> "男"
                            "female" -> "女"
                            else -> "未提供"
                        }}")
                        Text("受教育年限：${account.educationYears?.let { "$it 年" } ?: "未提供"}")
                    }
                }

                HorizontalDivider()

                // 4) 版本更新
                Text("版本更新", style = MaterialTheme.typography.titleLarge)
                Text(
                    text = "${stringResource(R.string.brand_name)} · 0.3.18-cloud-rc",
                )
                // The update check is shown whether or not an account is signed in.
                AppUpdateCheck()

                HorizontalDivider()

                // 5) 法律条款
                Text("法律条款", style = MaterialTheme.typography.titleLarge)
                // Adds one button per enum entry, in declaration order. Each press sets
                // selectedLegal, which opens the dialog above.
                MotionLegalDocument.entries.forEach { document ->
                    TextButton(
                        onClick = { selectedLegal = document },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(document.title) }
                }

                // Sign-out appears only for a signed-in account and is disabled while isBusy is
                // true.
                if (account != null) {
                    TextButton(
                        onClick = onSignOut,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        enabled = !isBusy,
                    ) { Text("注销") }
                }
            }
        }
    }
}
