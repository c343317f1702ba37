/*
 * Picks the label text from the model: login mode shows one of two registration prompts depending
 * on phoneRegistrationEnabled, otherwise a fixed login prompt.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixtario.app.access.AccessViewModel

@Composable
internal fun RowScope.LoginModeLabel(model: AccessViewModel) {
    Text(
        if (model.loginMode) {
            (if (model.client.phoneRegistrationEnabled) "返回注册" else "新用户？注册码注册")
        } else {
            "已有账号？登录"
        },
    )
}
