package com.ll100.leaf

import android.os.Build
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start program (`mvn -q -Pstart`): starts the stand-in backend, boots MainApplication and the launcher under
 * Robolectric as Android would, follows the routing to the first screen, prints its texts and saves a PNG of it.
 * A plain `mvn test` skips it (its name matches none of surefire's default includes).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = AppHarness.startBackend()
        try {
            val app = RuntimeEnvironment.getApplication()
            println("== StartApp")
            println("application: ${app.javaClass.name}, SDK ${Build.VERSION.SDK_INT}")
            val screen = AppHarness.launch()
            println("first screen: ${screen.javaClass.name}")
            println("texts:")
            AppHarness.visibleTexts(screen.window.decorView).forEach { println("  $it") }
            val png = AppHarness.savePng(AppHarness.capture(screen), "start.png")
            println("screenshot: ${png.absolutePath}")
            println("backend requests: ${backend.requests}")
        } finally {
            backend.stop()
        }
    }
}
