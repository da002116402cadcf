/*
 * Runs the app as an interactive host: one JUnit test launches MainActivity through AppDriver,
 * then reads commands from standard input until quit or end of input, printing the screen state
 * after each one. A line splits at its first space into command and argument, so an argument may
 * hold spaces. A failing command prints its message after a leading "!" and the loop goes on.
 */
package cyronex.ssfwq

import cyronex.ssfwq.core.ServerState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's host here (see README): starts MainActivity under Robolectric and reads commands from
 * standard input, one a line. Not a test: its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        println()
        // The port comes from the port system property; a missing or non-numeric value leaves the
        // configured port unchanged.
        val driver = AppDriver(System.getProperty("port")?.toIntOrNull()).launch()
        report(driver)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            runCatching {
                // quit closes the driver and returns from run, so the close after the loop only
                // runs when input ends; type splits its argument at the first "=", so a value may
                // contain "=".
                when (command) {
                    "quit" -> return@run driver.close()
                    "click" -> driver.click(argument)
                    "type" -> driver.type(argument.substringBefore('='), argument.substringAfter('='))
                    "back" -> driver.back()
                    "notify" -> driver.notify(argument)
                    "boot" -> driver.boot()
                    "shot" -> driver.shot(File(argument))
                    "wait" -> driver.settle((argument.toDouble() * 1000).toLong())
                    else -> error("unknown command: $command")
                }
                driver.settle(500)
            }.onFailure { println("! ${it.message}") }
            report(driver)
        }
        driver.close()
    }

    /**
     * Count of toasts already reported; only the latest toast's text is printed, so two toasts
     * during one command show as one.
     */
    private var toasts = 0

    private fun report(driver: AppDriver) {
        println("== screen: " + driver.texts().joinToString(" | "))
        if (ShadowToast.shownToastCount() > toasts) println("== toast: ${driver.toast()}")
        toasts = ShadowToast.shownToastCount()
        driver.startedActivities.forEach { println("== started: ${it.action ?: it.component?.className} ${it.dataString ?: ""}") }
        driver.startedActivities.clear()
        driver.notificationText()?.let { println("== notification: $it") }
        ServerState.status.value.localUrl?.let { println("== server: $it") }
        System.out.flush()
    }
}
