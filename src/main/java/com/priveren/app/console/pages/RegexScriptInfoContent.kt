/*
 * Shows a regex script's find pattern and replacement text in one column, each under a small grey
 * label. Either block is skipped when its string is blank. Nothing is read except the passed
 * RegexScriptInfo.
 */
package com.priveren.app.console.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Additional details for regex script items in the expanded section.
 */
@Composable
internal fun AnimatedVisibilityScope.RegexScriptInfoContent(rs: RegexScriptInfo) {
    Column(modifier = Modifier.padding(top = 6.dp)) {
        // 当前替换脚本：展示 Find Regex + Replace 文本
        if (rs.findRegex.isNotBlank()) {
            Text("匹配", color = Color(0xFF6A6A70), fontSize = 10.sp,
                fontWeight = FontWeight.Medium)
            // The pattern is shown in full, with no length cap, unlike the replacement below.
            Text(rs.findRegex, color = Color(0xFF8A8A80), fontSize = 11.sp,
                lineHeight = 16.sp, modifier = Modifier.padding(top = 2.dp))
        }
        if (rs.replaceString.isNotBlank()) {
            // The spacer belongs to the replace block, so with a blank pattern the replace label
            // sits right under the column's top padding.
            Spacer(Modifier.height(6.dp))
            Text("替换", color = Color(0xFF6A6A70), fontSize = 10.sp,
                fontWeight = FontWeight.Medium)
            // take(200) keeps the first 200 characters with no ellipsis, so a 350-character
            // replacement shows 200 and a 50-character one shows whole.
            Text(
                rs.replaceString.take(200),
                color = Color(0xFF8A8A80), fontSize = 11.sp, lineHeight = 16.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}
