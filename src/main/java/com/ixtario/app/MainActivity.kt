/*
 * Sets up the app's only activity. It draws edge to edge with transparent light system bars and
 * gets the navigation and update view models. It then composes the access root inside the motion
 * theme. The update view model is provided through LocalAppUpdate so that nested composables can
 * read it.
 */
package com.ixtario.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.ViewModelProvider
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.ui.AccessRoot
import com.ixtario.app.ui.AppUpdateDialog
import com.ixtario.app.ui.LocalAppUpdate
import com.ixtario.app.ui.MotionTheme
import com.ixtario.app.update.AppUpdateViewModel

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge(SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT), SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT))
    // Both view models come from a ViewModelProvider scoped to this activity, so the same
    // instances survive configuration changes.
    val navigation = ViewModelProvider(this).get(AppNavigationViewModel::class.java)
    val updateViewModel = ViewModelProvider(this).get(AppUpdateViewModel::class.java)
    setContent {
      MotionTheme {
        CompositionLocalProvider(LocalAppUpdate provides updateViewModel) {
          AccessRoot(this, navigation)
          // The dialog is visible only on HOME or PROFILE with no training pending. For example,
          // PROFILE with trainingPending true gives false.
          updateViewModel.let {
            AppUpdateDialog(
              context = this,
              owner = this,
              model = it,
              visible = navigation.state.page in setOf(AppPage.HOME, AppPage.PROFILE) && !navigation.state.trainingPending
            )
          }
        }
      }
    }
  }
}
