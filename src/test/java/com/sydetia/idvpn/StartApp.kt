package com.sydetia.idvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (README): mvn -B -q test -Dtest=StartApp. Does the host's part only: the API stand-in,
 * the VPN allowed, ActivityMain launched; the app runs by itself and a user taps through. Each screen
 * reached is saved as target/screens/NN-name.png and its texts are printed.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    private val outDir = File("target/screens").apply { mkdirs() }
    private var shot = 0

    private fun save(run: AppRun, name: String) {
        run.ui.runFor(1500)
        val view: View = (run.ui.roots().last() as View).rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(outDir, "%02d-%s.png".format(++shot, name))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN $name -> ${file.path}\n  ${run.ui.texts()}")
    }

    @Test
    fun start() {
        AppRun().use { run ->
            run.launch()
            save(run, "loading")
            run.ui.waitFor("Menu", 30000)
            save(run, "servers")
            run.ui.click("ID01.SERVERS.EXAMPLE")
            save(run, "server-dialog")
            run.ui.click(if (run.ui.shown("Select (ads)")) "Select (ads)" else "Select")
            run.ui.waitFor("Dashboard", 30000)
            save(run, "dashboard")
            run.ui.runFor(5500)
            run.ui.click("Connect")
            run.ui.click("Connect (ads)")
            save(run, "connecting")
        }
    }
}
