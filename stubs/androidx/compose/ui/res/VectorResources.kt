// Stand-in for the Android side of Compose UI (androidx.compose.ui.res.vectorResource), which no registry here serves:
// reads the vector drawable with that id from the app's Resources and builds an ImageVector from its paths.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.xmlpull.v1.XmlPullParser

private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

@Composable
fun ImageVector.Companion.vectorResource(id: Int): ImageVector {
    val res = LocalContext.current.resources
    return remember(id) {
        val parser = res.getXml(id)
        var builder: ImageVector.Builder? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            fun attr(name: String) = parser.getAttributeValue(ANDROID_NS, name)
            // Compiled XML gives dimensions as "24.0dip"
            fun dimension(name: String) = attr(name).removeSuffix("dip").removeSuffix("dp").toFloat()
            // Only vector and path tags, pathData and fillColor are read; groups, strokes, alpha
            // and tint, which the library applies, are ignored.
            when (parser.name) {
                "vector" -> builder = ImageVector.Builder(
                    defaultWidth = dimension("width").dp, defaultHeight = dimension("height").dp,
                    viewportWidth = attr("viewportWidth").toFloat(), viewportHeight = attr("viewportHeight").toFloat(),
                )
                "path" -> builder!!.addPath(
                    pathData = addPathNodes(attr("pathData")),
                    fill = attr("fillColor")?.let { SolidColor(Color(android.graphics.Color.parseColor(it))) },
                )
            }
        }
        builder!!.build()
    }
}
