/*
 * Draws two tabs that switch the model between path 0 (phone number) and path 1 (code); both are
 * disabled while the model is busy or an attempt exists.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixtario.app.access.AccessViewModel

@Composable
internal fun PathTabs(model: AccessViewModel) {
    // Each tab keeps at least 56dp of height and a test tag for UI tests.
    Tab(
        selected = model.path == 0,
        onClick = { model.selectPath(0) },
        modifier =
            Modifier
                .heightIn(min = 56.dp)
                .testTag("lab-phone-path"),
        enabled = !model.busy && model.attempt == null,
        text = {
            Text("手机号")
        },
    )
    // The code tab also stays disabled while a verification is present.
    Tab(
        selected = model.path == 1,
        onClick = { model.selectPath(1) },
        modifier =
            Modifier
                .heightIn(min = 56.dp)
                .testTag("lab-code-path"),
        enabled = !model.busy && model.verification == null && model.attempt == null,
        text = {
            Text("验证码")
        },
    )
}
