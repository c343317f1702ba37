/*
 * Shows the account entry on the personal home screen as a text button that calls onAccount and
 * shows PersonalHomeAccountLabel inside.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PersonalHomeAccountButton(
    signedIn: Boolean,
    accountName: String?,
    onAccount: () -> Unit,
) {
        // The width is capped at 180dp so long account names get cut off in the label, and the
        // height is at least 48dp.
        TextButton(
                onClick = onAccount,
                modifier = Modifier.widthIn(max = 180.dp).heightIn(min = 48.dp)
        ) {
                PersonalHomeAccountLabel(signedIn, accountName)
        }
}
