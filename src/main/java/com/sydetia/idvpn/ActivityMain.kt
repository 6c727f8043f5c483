/*
 * Sets up a Compose screen tree whose screens all share one viewMain, and draws a shattered-glass
 * image effect. The activity installs ActivityMainContent.themedAppContent as its content.
 * AppNavigation switches between string-keyed screens with one-second fades and starts on
 * "loading". ShuffledImageLayer decodes a drawable resource at reduced size and draws it
 * center-cropped through a color matrix. It then overlays the same image cut into jittered
 * triangular shards, each showing image content shifted in from a randomly paired shard.
 */
package com.sydetia.idvpn

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlin.math.max
import kotlin.random.Random

class ActivityMain : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ActivityMainContent.themedAppContent)
    }
}

@Composable
fun AppNavigation(main: viewMain) {
    // Remembered, so the back stack survives recomposition.
    val navController = rememberNavController()
    // All four transitions are the same fade, so going forward and going back look identical.
    // Every navigate call must use one of the exact route strings below.
    NavHost(
        navController = navController,
        startDestination = "loading",
        enterTransition = { fadeIn(animationSpec = tween(1000)) },
        exitTransition = { fadeOut(animationSpec = tween(1000)) },
        popEnterTransition = { fadeIn(animationSpec = tween(1000)) },
        popExitTransition = { fadeOut(animationSpec = tween(1000)) }
    ) {
        composable("about") { ScreenAbout(navController, main) }
        composable("appfilter") { ScreenAppFilter(navController, main) }
        composable("custom") { ScreenCustom(navController, main) }
        composable("dashboard") { ScreenDashboard(navController, main) }
        composable("history") { ScreenHistory(navController, main) }
        composable("loading") { ScreenLoading(navController, main) }
        composable("servers") { ScreenServers(navController, main) }
    }
}

@Composable
fun ShuffledImageLayer(layerData: LayerData, blendMode: BlendMode) {
    val context = LocalContext.current

    // Keyed on imageId, so decoding reruns only when the resource changes. Any exception or null
    // decode leaves bitmap null, and the layer then draws nothing.
    val bitmap = remember(layerData.imageId) {
        try {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(context.resources, layerData.imageId, options)

            // Downsample large images to roughly 800px before decoding
            val reqSize = 800
            var inSampleSize = 1
            if (options.outHeight > reqSize || options.outWidth > reqSize) {
                val halfHeight: Int = options.outHeight / 2
                val halfWidth: Int = options.outWidth / 2
                // inSampleSize doubles while both halved sides stay at or above 800. Example: a
                // 3000x2000 image halves to 1500x1000; 1 becomes 2, then 750 < 800 stops the loop,
                // so the image decodes at 1500x1000.
                while (halfHeight / inSampleSize >= reqSize && halfWidth / inSampleSize >= reqSize) {
                    inSampleSize *= 2
                }
            }
            options.inSampleSize = inSampleSize
            options.inJustDecodeBounds = false

            BitmapFactory.decodeResource(context.resources, layerData.imageId, options)?.asImageBitmap()
        } catch (e: Exception) { null }
    }

    if (bitmap == null) return

    val colorFilter = ColorFilter.colorMatrix(ColorMatrix(layerData.matrix))

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }

        // Skipping zero sizes avoids dividing by zero in the cell sizes and the crop scale.
        if (w > 0f && h > 0f) {
            // Keyed on layerData and size, so the shard layout and shuffle stay fixed across
            // recompositions but are rebuilt on resize.
            val (shards, shuffledIndices) = remember(layerData, w, h) {
                // Both ranges are inclusive, so the grid is 5 to 10 cells each way.
                val cols = (5..10).random()
                val rows = (5..10).random()
                val cellW = w / cols
                val cellH = h / rows

                // Grid points jittered randomly, except on the outer edges
                val points = Array(cols + 1) { i ->
                    Array(rows + 1) { j ->
                        val baseX = i * cellW
                        val baseY = j * cellH
                        // Interior points move by up to ±0.6 of a cell. Edge points stay fixed, so
                        // the shards still reach the full rectangle border.
                        val offsetX = if (i == 0 || i == cols) 0f else (Random.nextFloat() - 0.5f) * cellW * 1.2f
                        val offsetY = if (j == 0 || j == rows) 0f else (Random.nextFloat() - 0.5f) * cellH * 1.2f
                        Offset(baseX + offsetX, baseY + offsetY)
                    }
                }

                // Each cell is split into two triangular shards
                val list = mutableListOf<GlassShardData>()
                for (i in 0 until cols) {
                    for (j in 0 until rows) {
                        // The cell corners run clockwise from top-left; both triangles share the
                        // p1–p3 diagonal.
                        val p1 = points[i][j]
                        val p2 = points[i + 1][j]
                        val p3 = points[i + 1][j + 1]
                        val p4 = points[i][j + 1]

                        val pathA = Path().apply {
                            moveTo(p1.x, p1.y); lineTo(p2.x, p2.y); lineTo(p3.x, p3.y); close()
                        }
                        // The centroid of the triangle serves as its anchor for the later
                        // displacement.
                        list.add(GlassShardData(Offset((p1.x + p2.x + p3.x)/3f, (p1.y + p2.y + p3.y)/3f), pathA))

                        val pathB = Path().apply {
                            moveTo(p1.x, p1.y); lineTo(p3.x, p3.y); lineTo(p4.x, p4.y); close()
                        }
                        list.add(GlassShardData(Offset((p1.x + p3.x + p4.x)/3f, (p1.y + p3.y + p4.y)/3f), pathB))
                    }
                }
                // The index permutation pairs each shard with a source shard. There are
                // 2*cols*rows shards, e.g. 5x7 gives 70.
                Pair(list, list.indices.shuffled())
            }

            // The scale modifier scales around the canvas center. The layer's blendMode governs
            // how the whole drawing combines with content beneath it.
            Canvas(modifier = Modifier
                .fillMaxSize()
                .scale(layerData.scaleX, layerData.scaleY)
                .graphicsLayer { this.blendMode = blendMode }
            ) {
                try {
                    val imgW = bitmap.width.toFloat()
                    val imgH = bitmap.height.toFloat()

                    // Using max gives a center-crop that covers both dimensions. Example: a
                    // 1080x1920 area and a 1500x1000 image give max(0.72, 1.92) = 1.92, so the
                    // image is drawn at 2880x1920 with offsetX -900 and offsetY 0.
                    val scale = max(w / imgW, h / imgH)
                    val scaledW = imgW * scale
                    val scaledH = imgH * scale

                    val offsetX = (w - scaledW) / 2f
                    val offsetY = (h - scaledH) / 2f

                    val dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt())
                    val dstSize = IntSize(scaledW.toInt(), scaledH.toInt())

                    // The base image is drawn at 0.85 alpha beneath the shards.
                    drawImage(bitmap, dstOffset = dstOffset, dstSize = dstSize, alpha = 0.85f, colorFilter = colorFilter)

                    // Each shard shows the image content of a randomly chosen other shard
                    for (i in shards.indices) {
                        val targetShard = shards[i]
                        val startShard = shards[shuffledIndices[i]]

                        val deltaX = targetShard.center.x - startShard.center.x
                        val deltaY = targetShard.center.y - startShard.center.y

                        // The clip is applied before the translate, so it stays at the target
                        // shard's position while the image is moved by the centroid difference.
                        // The content that sat under the source shard therefore appears inside the
                        // target shard.
                        withTransform({
                            clipPath(targetShard.path)
                            translate(deltaX, deltaY)
                        }) {
                            drawImage(bitmap, dstOffset = dstOffset, dstSize = dstSize, colorFilter = colorFilter)
                        }
                    }
                } catch (e: Exception) {}
            }
        }
    }
}
