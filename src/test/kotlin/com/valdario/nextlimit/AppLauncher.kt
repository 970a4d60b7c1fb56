package com.valdario.nextlimit

import com.valdario.nextlimit.testing.AppScreen
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric as Android would: NextLimitApplication, then MainActivity. It
 * plays the host's part and no more: it waits for the first screen, writes it to
 * target/app-screen.png and prints its text. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = AppScreen(activity)
        screen.settle(50)
        val png = File("target/app-screen.png")
        screen.writePng(png)
        println("Screen written to ${png.absolutePath}; its text:")
        screen.texts().forEach { println("  $it") }
    }
}
