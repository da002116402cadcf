/*
 * Runs CloudflaredTunnel against the libcloudflared.so program in the app's native library folder
 * and watches TunnelState.status for phase, URL, message and log lines. online starts the tunnel
 * and waits for ONLINE, and tearDown stops it so no process outlives a test. The cases cover
 * reading a quick tunnel's address from the log, refusing malformed tokens before anything is
 * launched, named tunnels with a custom domain or without one, and falling back to compatible
 * arguments when the program rejects a flag.
 */
package cyronex.ssfwq

import cyronex.ssfwq.core.ServerConfig
import cyronex.ssfwq.tunnel.CloudflaredTunnel
import cyronex.ssfwq.tunnel.TunnelPhase
import cyronex.ssfwq.tunnel.TunnelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

/** CloudflaredTunnel running the stand-in program (stubs/cloudflared) as the app does. */
@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val driver = AppDriver()
    private val tunnel = CloudflaredTunnel(driver.app, 8080)

    @After
    fun tearDown() = tunnel.stop()

    private fun online(): String {
        tunnel.start()
        // The URL is read only once the phase is ONLINE, when it is set.
        driver.await(what = "tunnel online") { TunnelState.status.value.phase == TunnelPhase.ONLINE }
        return TunnelState.status.value.url!!
    }

    private fun log() = TunnelState.status.value.log

    @Test
    fun quickTunnelReadsItsAddressFromTheLog() {
        val url = online()
        // The address is taken from the log line that prints it, which stays in the log.
        assertTrue(url, url.matches(Regex("https://quick-[0-9]+\\.trycloudflare\\.com")))
        assertTrue(log().any { it.contains("Visit it at: $url") })
        tunnel.stop()
        assertEquals(TunnelPhase.DISABLED, TunnelState.status.value.phase)
    }

    @Test
    fun malformedTokensAreRefusedBeforeAnyProcess() {
        // No base64 at all, a token missing its secret, and a secret too short: each must end in
        // ERROR with its message and no launch line starting 启动.
        for ((token, message) in listOf(
            "not a token!" to "隧道令牌格式不正确，请从 Cloudflare 后台复制完整令牌",
            encode("""{"t":"tunnel-id"}""") to "隧道令牌不完整（缺少隧道 ID 或密钥），请重新复制完整令牌",
            encode("""{"t":"tunnel-id","s":"short"}""") to "隧道令牌的密钥长度异常，可能复制时被截断，请重新复制完整令牌",
        )) {
            ServerConfig.tunnelToken = token
            tunnel.start()
            driver.await(what = "refusal") { TunnelState.status.value.phase == TunnelPhase.ERROR }
            assertEquals(message, TunnelState.status.value.message)
            assertFalse(log().any { it.startsWith("启动") })
            // Stopping resets the state before the next case.
            tunnel.stop()
        }
    }

    @Test
    fun namedTunnelRunsWithTokenAndUsesTheCustomDomain() {
        ServerConfig.tunnelToken = GOOD_TOKEN
        // The trailing slash is dropped from the reported URL.
        ServerConfig.customDomain = "https://app.example.com/"
        assertEquals("https://app.example.com", online())
        assertTrue(log().any { it.startsWith("启动自定义域名隧道") })
        assertTrue(log().any { it.contains("Starting tunnel tunnelID=") })
    }

    @Test
    fun namedTunnelTakesATokenInStandardBase64() {
        // Standard base64 of this JSON contains /, so the parser must accept that alphabet too,
        // not only the URL-safe one.
        ServerConfig.tunnelToken = Base64.getEncoder().encodeToString("""{"a":"account","t":"tunnel-id","s":"${"k?".repeat(22)}"}""".toByteArray())
        assertTrue(ServerConfig.tunnelToken.contains('/'))
        ServerConfig.customDomain = "app.example.com"
        assertEquals("https://app.example.com", online())
    }

    @Test
    fun namedTunnelWithoutDomainAsksForThePublicHostname() {
        ServerConfig.tunnelToken = GOOD_TOKEN
        tunnel.start()
        // With a token but no domain the tunnel stays CONNECTING and its message asks for a Public
        // Hostname, within 30 seconds.
        driver.await(seconds = 30, what = "hostname hint") { TunnelState.status.value.message?.contains("Public Hostname") == true }
        assertEquals(TunnelPhase.CONNECTING, TunnelState.status.value.phase)
    }

    @Test
    fun oldProgramAnswersUnknownFlagThenRunsWithMinimalArgumentsOnTheNextStrategy() {
        // An older program that knows no --protocol, in front of the stand-in.
        val program = File(driver.app.applicationInfo.nativeLibraryDir, "libcloudflared.so")
        // The program is moved aside as stub; a script under its name prints the flag error and
        // exits 1 when the first argument is --protocol, otherwise runs stub with all arguments.
        val stub = File(program.parentFile, "stub")
        program.renameTo(stub)
        program.writeText("#!/bin/sh\n[ \"$1\" = --protocol ] && { echo 'flag provided but not defined: -protocol'; exit 1; }\nexec ${stub.path} \"$@\"\n")
        program.setExecutable(true)

        tunnel.start()
        driver.await(what = "failure") { TunnelState.status.value.phase == TunnelPhase.ERROR }
        // The first strategy, HTTP2 / IPv4, fails with that error and retries in 6 seconds; the
        // log notes the switch, and QUIC / IPv4 then starts without --protocol first and goes
        // ONLINE.
        assertEquals("隧道未连通（HTTP2 / IPv4）：flag provided but not defined: -protocol，6 秒后重试", TunnelState.status.value.message)
        assertTrue(log().contains("当前隧道组件不支持高级参数，改用兼容参数重试"))
        driver.await(what = "retry") { TunnelState.status.value.phase == TunnelPhase.ONLINE }
        assertTrue(log().any { it == "启动快速隧道（QUIC / IPv4）" })
    }

    companion object {
        /**
         * URL-safe base64 without padding.
         */
        private fun encode(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

        /**
         * Account, tunnel id and a 44-character secret, long enough to pass the length check that
         * short fails.
         */
        val GOOD_TOKEN = encode("""{"a":"account","t":"tunnel-id","s":"${"k".repeat(44)}"}""")
    }
}
