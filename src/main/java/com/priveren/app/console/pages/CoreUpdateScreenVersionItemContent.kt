/*
 * Draws one release row of the core update screen from a ReleaseInfo and the shared update state.
 * The installed version held in coreVersion decides which badge the row shows and whether its
 * button is enabled. isUpdatingCore disables every row's button while an update runs. The row only
 * reads the mutable states, the scope and the context. It hands them unchanged to
 * CoreUpdateScreenClick when the button is pressed, so that handler and every row work on one set
 * of update state.
 */
package com.priveren.app.console.pages

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priveren.app.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope

// One release row: version, state badge, short changelog and the install button.
@Composable
internal fun CoreUpdateScreenVersionItemContent(
    info: UpdateChecker.ReleaseInfo,
    muted: Color,
    onBg: Color,
    coreVersion: MutableState<String>,
    scope: CoroutineScope,
    isUpdatingCore: MutableState<Boolean>,
    cancelCore: MutableState<Boolean>,
    updateProgress: MutableState<Float>,
    updatePhase: MutableState<String>,
    ctx: Context,
    coreUpdateInfo: MutableState<UpdateChecker.ReleaseInfo?>,
    coreCheckError: MutableState<String?>,
    accent: Color,
) {
    Row(
      modifier = Modifier.padding(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Takes the leftover width so the install button keeps its own size at the row's end.
      Column(modifier = Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The version always gets a v in front, so a release 1.4.2 reads v1.4.2.
          Text(
            text = "v${info.version}",
            color = onBg,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
          )
          // A badge appears only for the installed version or for one that isNewerVersion does not
          // report as newer; a newer release shows none.
          if (info.version == coreVersion.value || (!isNewerVersion(info.version, coreVersion.value)
                &&
                info.version != coreVersion.value)) {
            Spacer(modifier = Modifier.width(8.dp))
            // The condition above reduces to: equal to the installed version, or not reported
            // newer by isNewerVersion. An equal version shows 当前 in green, and every other badge
            // shown is 旧版 in grey.
            Text(
              text = if (info.version == coreVersion.value) "当前" else "旧版",
              color = if (info.version == coreVersion.value) Color(0xFF5AA87A) else
                  Color(0xFF8A8A80),
              fontSize = 10.sp,
            )
          }
        }
        if (info.changelog.isNotBlank()) {
          // A blank changelog drops this line; otherwise it shows at most 80 characters on one
          // line.
          Text(text = info.changelog.take(80), color = muted, fontSize = 11.sp, maxLines = 1)
        }
      }
      // Disabled while any core update runs and for the installed version, so older and newer
      // releases stay installable.
      TextButton(onClick = { CoreUpdateScreenClick(info, scope, isUpdatingCore, cancelCore, updateProgress, updatePhase, ctx, coreVersion, coreUpdateInfo, coreCheckError) }, enabled = !isUpdatingCore.value && info.version != coreVersion.value) {
        // CoreUpdateScreenContent draws the button's label from this release, the accent colour
        // and the installed version.
        CoreUpdateScreenContent(info, accent, coreVersion)
      }
    }
}
