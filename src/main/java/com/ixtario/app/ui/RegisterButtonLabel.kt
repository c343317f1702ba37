/*
 * Shows a retry label while model.attempt is set, because submitRegistration then resends that
 * attempt; otherwise shows a completion label.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixtario.app.access.AccessViewModel

@Composable
internal fun RowScope.RegisterButtonLabel(model: AccessViewModel) {
    Text(if (model.attempt == null) "完成注册" else "重试原注册请求")
}
