/*
 * Lays out the account button's row content: an icon, a 6dp gap and a single line of text whose
 * wording depends on sign-in state.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PersonalHomeAccountLabel(
    signedIn: Boolean,
    accountName: String?,
) {
        // The description is null, so the icon is skipped by accessibility and the text next to it
        // carries the meaning.
        Icon(Icons.Filled.AccountCircle, null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        // When signed in it shows accountName, or a fixed fallback when that is null. When signed
        // out it always shows the sign-up or login prompt, even if accountName is set.
        Text(
                text = if (signedIn) accountName ?: "查看账号" else "注册 / 登录",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
        )
}
