/*
 * Runs the local file server and its public tunnel inside a foreground service, driven by the
 * action carried in each start Intent. onStartCommand enters the foreground first, then starts the
 * server, reapplies tunnel access or restarts the tunnel. startServer builds the server on an IO
 * coroutine and only afterwards starts power locks, the workspace guard, the notification observer
 * and the tunnel. The stopping flag, ServerConfig.userStopped and a one-second restart alarm
 * together decide whether the service keeps running after it is stopped, recreated by the system
 * or swiped from recents. onDestroy undoes all of this in a fixed order.
 */
package cyronex.ssfwq.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import cyronex.ssfwq.core.LocalServerConfig
import cyronex.ssfwq.core.NetworkUtils
import cyronex.ssfwq.core.ProtectionStore
import cyronex.ssfwq.core.ServerConfig
import cyronex.ssfwq.core.ServerPhase
import cyronex.ssfwq.core.ServerState
import cyronex.ssfwq.core.StorageManager
import cyronex.ssfwq.server.LocalServer
import cyronex.ssfwq.tunnel.CloudflaredTunnel
import cyronex.ssfwq.tunnel.TunnelPhase
import cyronex.ssfwq.tunnel.TunnelState

/**
 * 后台服务：持有前台通知与 WakeLock，让本地服务与公网隧道在后台持续运行。
 */
class ServerService : Service() {
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling its siblings. The whole scope
   * is cancelled only in onDestroy.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var localServer: LocalServer? = null
  private var tunnel: CloudflaredTunnel? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null
  private var guardJob: Job? = null
  private var notificationJob: Job? = null
  /**
   * Set on the calling thread before the start coroutine launches and cleared in its finally
   * block, so onStartCommand does not launch a second start while one is in flight.
   */
  private var starting = false
  /**
   * Volatile because IO coroutines read it after the service begins stopping, for example after
   * server.start() and in notifyStatus.
   */
  @Volatile private var stopping = false

  override fun onCreate() {
    super.onCreate()
    // Initialised before any command runs, because every later path reads port, token, power mode
    // and userStopped from ServerConfig.
    ServerConfig.init(this)
    NotificationHelper.createChannel(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      // 用户显式停止：立即收掉所有后台运行与监视。
      stopping = true
      ServerConfig.userStopped = true
      cancelPendingRestart()
      ServerState.stopped()
      cancelNotification()
      releasePowerLocks()
      stopSelf()
      return START_NOT_STICKY
    }

    // 系统以 null Intent 重建服务时，若用户已明确停止，则不再继续运行。
    if (intent == null && ServerConfig.userStopped) {
      stopping = true
      cancelPendingRestart()
      // Calling startForeground before stopping meets the foreground-service start requirement.
      // The notification is then removed straight away.
      startInForeground()
      cancelNotification()
      stopSelf()
      return START_NOT_STICKY
    }

    // Clearing the flag here means any non-stop command resumes service, including the
    // ACTION_START sent by the restart alarm.
    ServerConfig.userStopped = false
    stopping = false
    // 先进入前台状态，再执行命令。
    startInForeground()

    when (intent?.action) {
      ACTION_RESTART -> restartEverything()
      // The starting flag stops a second startServer while the first is still starting
      // asynchronously; the start in progress brings up the tunnel itself.
      ACTION_APPLY   -> if (localServer == null && !starting) startServer() else applyPublicAccess()
      ACTION_TUNNEL_RESTART -> if (localServer == null && !starting) startServer() else restartTunnel()
      else -> if (localServer == null && !starting) startServer()
    }
    // START_STICKY：进程被系统杀死后自动重建服务。
    return START_STICKY
  }

  private fun startInForeground() {
    // 先以前台服务身份显示通知，服务器随后异步启动。
    val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
    } else 0
    ServiceCompat.startForeground(
      this, NOTIFICATION_ID,
      NotificationHelper.build(this, "正在启动…"), serviceType
    )
  }

  private fun startServer() {
    // Set synchronously rather than inside the coroutine, so a command delivered right after this
    // one already sees it.
    starting = true
    ServerState.starting()
    scope.launch {
      try {
        // 没有存储权限时无法使用公共下载目录。
        if (!StorageManager.hasPublicAccess(applicationContext)) {
          ServerState.error("请先在“服务器”页授予存储权限")
          stopSelf(); return@launch
        }

        // 工作区创建失败时，将失败细节显示给用户。
        val root = StorageManager.ensureWorkspace(applicationContext)
          ?: run {
            val detail = StorageManager.lastCreateError ?: "请检查存储权限"
            ServerState.error("无法创建 Download/随身服务器（Android ${Build.VERSION.SDK_INT}）：$detail")
            stopSelf(); return@launch
          }
        // Port and token are read once per start. Changing them takes effect only through
        // ACTION_RESTART or a new service instance.
        val port = ServerConfig.port
        val token = ServerConfig.getToken()

        // 受保护路径清单由本服务持有，reloadProtection 可直接重新加载它。
        val protection = ProtectionStore(
          File(filesDir, "protected-paths.txt"),
          LocalServer.defaultProtectedPaths()
        )
        // Published before the server starts, so reloadProtection reaches the same store the
        // server uses.
        activeProtection = protection

        val server = LocalServer(
          rootDir = root,
          port = port,
          token = token,
          lanAddressProvider = { NetworkUtils.localIpv4() },
          publicUrlProvider = { TunnelState.status.value.url },
          webHtml = readWebConsole(),
          siteDir = File(root, StorageManager.SITE_DIR_NAME),
          powerMode = ServerConfig.powerMode,
          gzip = ServerConfig.gzipEnabled,
          conditional = ServerConfig.conditionalEnabled,
          cacheSeconds = ServerConfig.cacheSeconds,
          protection = protection
        )
        server.start()

        // onDestroy 可能已在异步启动期间到达此处；不要留下无人清理的服务器。
        if (stopping || !scope.isActive) {
          server.stop()
          return@launch
        }
        // The server must be published before applyPublicAccess, which returns early while
        // localServer is null.
        localServer = server
        ServerState.running(port, token, NetworkUtils.localIpv4())
        applyPowerLocks()
        startWorkspaceGuard()
        observeTunnel()
        applyPublicAccess()
      } catch (error: Throwable) {
        ServerState.error(error.message ?: "启动失败")
        stopSelf()
      } finally {
        // Runs on the early-return paths as well, so a failed start never leaves later commands
        // blocked.
        starting = false
      }
    }
  }

  private fun applyPowerLocks() {
    // Releasing first lets this run again without keeping the previous locks.
    releasePowerLocks()
    val mode = ServerConfig.powerMode
    runCatching {
      // The Wi-Fi lock uses high-performance mode only when the power mode holds a wake lock.
      // Failures are swallowed so a missing lock never aborts a start.
      wifiLock = applicationContext.getSystemService(WifiManager::class.java)
        .createWifiLock(
          if (mode.holdWakeLock) WifiManager.WIFI_MODE_FULL_HIGH_PERF
          else WifiManager.WIFI_MODE_FULL,
          "pocketserver:wifi"
        ).apply { setReferenceCounted(false); acquire() }
    }
    if (ServerConfig.wakeLockEnabled) {
      runCatching {
        wakeLock = getSystemService(PowerManager::class.java)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pocketserver:power")
          .apply { setReferenceCounted(false); acquire() }
      }
    }
  }

  private fun releasePowerLocks() {
    // 仅当锁实际被持有时才释放。
    runCatching {
      wakeLock?.takeIf { it.isHeld }?.release()
    }
    runCatching {
      wifiLock?.takeIf { it.isHeld }?.release()
    }
    // Cleared even if a release threw, so stale handles are never reused.
    wakeLock = null
    wifiLock = null
  }

  /** 定期确保工作区存在，并在隧道持续异常时重启隧道。 */
  private fun startWorkspaceGuard() {
    guardJob?.cancel()
    guardJob = scope.launch {
      // The interval is read once when the guard starts. A changed policy applies only when
      // startWorkspaceGuard runs again.
      val policy = LocalServerConfig.loadOrCreate(StorageManager.root(applicationContext))
      val interval = policy.watchdogIntervalMs
      var tunnelFailures = 0
      while (isActive) {
        delay(interval)
        StorageManager.ensureWorkspace(applicationContext)
        // 连续三个检查周期处于异常时重启隧道。
        tunnelFailures = if (tunnel != null && TunnelState.status.value.phase == TunnelPhase.ERROR) {
          tunnelFailures + 1
        } else 0
        // For example, with a 10000 ms interval, a tunnel stuck in ERROR is restarted after about
        // 30 s. Any non-error check resets the count.
        if (tunnelFailures >= 3) {
          tunnelFailures = 0
          restartTunnel()
        }
      }
    }
  }

  /** 监听隧道状态，实时反映在前台通知上。 */
  private fun observeTunnel() {
    notificationJob?.cancel()
    notificationJob = scope.launch {
      TunnelState.status.collect { st ->
        val text = when (st.phase) {
          TunnelPhase.ONLINE -> st.url?.let { "公网已连通：$it" } ?: "公网已连通"
          TunnelPhase.CONNECTING -> st.message ?: "正在连接公网…"
          TunnelPhase.ERROR -> st.message ?: "公网连接异常"
          TunnelPhase.DISABLED -> "本地服务运行中"
        }
        // notifyStatus drops updates once the service is stopping or has no server.
        notifyStatus(text)
      }
    }
  }

  // Synchronized: the workspace guard restarts the tunnel on its own thread.
  @Synchronized
  private fun applyPublicAccess() {
    if (localServer == null) return
    if (tunnel == null) {
      // The tunnel is created with the configured port, the same value the server was given.
      tunnel = CloudflaredTunnel(applicationContext, ServerConfig.port).also { it.start() }
    } else if (!TunnelState.status.value.active) {
      // 隧道未处于活动状态时重新启动。
      tunnel?.start()
    }
  }

  @Synchronized
  private fun restartTunnel() {
    if (localServer == null) return
    // Stopping, clearing and resetting state before applyPublicAccess makes it build a fresh
    // tunnel instance rather than restart the old one.
    tunnel?.stop()
    tunnel = null
    TunnelState.reset()
    applyPublicAccess()
  }

  private fun restartEverything() {
    // The tunnel is torn down before the server it forwards to, and state is reset, before
    // startServer begins a full new start.
    scope.launch {
      tunnel?.stop(); tunnel = null
      localServer?.stop(); localServer = null
      TunnelState.reset()
      startServer()
    }
  }

  /**
   * Returns an empty page when the asset is missing or unreadable, instead of failing the start.
   */
  private fun readWebConsole(): String =
    runCatching {
      assets.open("web/index.html").bufferedReader().use { it.readText() }
    }.getOrDefault("")

  private fun notifyStatus(text: String) {
    // Keeps a late tunnel update from posting the notification again after it was removed during a
    // stop.
    if (stopping || localServer == null) return
    val mgr = getSystemService(NotificationManager::class.java)
    mgr.notify(NOTIFICATION_ID, NotificationHelper.build(this, text))
  }

  private fun cancelNotification() {
    // 先解除前台状态，使通知被可靠清除。
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    val manager = getSystemService(NotificationManager::class.java)
    manager?.cancel(NOTIFICATION_ID)
  }

  override fun onDestroy() {
    // Set first so an asynchronous start still running sees it and stops its own server.
    stopping = true
    guardJob?.cancel(); guardJob = null
    notificationJob?.cancel(); notificationJob = null
    // The field is cleared before the server stops, so notifyStatus and the guard see no server
    // during teardown.
    val server = localServer
    localServer = null
    activeProtection = null
    tunnel?.stop(); tunnel = null
    server?.stop()
    // Cancelling the scope also ends any start, restart or guard coroutine still running.
    scope.cancel()
    releasePowerLocks()
    cancelNotification()
    // 保留错误状态，避免被覆盖为已停止。
    if (ServerState.status.value.phase != ServerPhase.ERROR) ServerState.stopped()
    super.onDestroy()
  }

  // 任务从最近任务中移除时，安排一秒后重新启动服务。
  override fun onTaskRemoved(rootIntent: Intent?) {
    // Schedules a restart only for a running server the user has not stopped. The alarm's
    // ACTION_START goes through onStartCommand like any start.
    if (!stopping && !ServerConfig.userStopped && localServer != null) {
      runCatching {
        getSystemService(AlarmManager::class.java).set(
          AlarmManager.RTC_WAKEUP,
          System.currentTimeMillis() + 1_000,
          restartAlarm()
        )
      }
    }
    super.onTaskRemoved(rootIntent)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ACTION_START = "cyronex.ssfwq.action.START"
    const val ACTION_STOP = "cyronex.ssfwq.action.STOP"
    const val ACTION_RESTART = "cyronex.ssfwq.action.RESTART"
    const val ACTION_APPLY = "cyronex.ssfwq.action.APPLY"
    const val ACTION_TUNNEL_RESTART = "cyronex.ssfwq.action.TUNNEL_RESTART"
    const val NOTIFICATION_ID = 1001
    private const val ALARM_REQUEST_CODE = 2

    // 当前运行服务使用的受保护路径清单，供 reloadProtection 重新加载。
    @Volatile
    private var activeProtection: ProtectionStore? = null

    fun reloadProtection() {
      activeProtection?.reload()
    }

    /**
     * Started with startForegroundService, which onStartCommand answers by entering the foreground
     * before any other work.
     */
    fun start(context: Context) {
      val i = Intent(context, ServerService::class.java).setAction(ACTION_START)
      ContextCompat.startForegroundService(context, i)
    }

    fun stop(context: Context) {
      // Set before stopService so a sticky recreation with a null Intent or onTaskRemoved does not
      // bring the server back.
      ServerConfig.userStopped = true
      runCatching {
        // Same request code, Intent and flags as restartAlarm, so this PendingIntent matches the
        // scheduled alarm and cancels it.
        val pending = PendingIntent.getForegroundService(
          context,
          ALARM_REQUEST_CODE,
          Intent(context, ServerService::class.java).setAction(ACTION_START),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        context.getSystemService(AlarmManager::class.java)?.cancel(pending)
      }
      context.stopService(Intent(context, ServerService::class.java))
    }

    fun restart(context: Context) {
      val i = Intent(context, ServerService::class.java).setAction(ACTION_RESTART)
      ContextCompat.startForegroundService(context, i)
    }

    fun apply(context: Context) {
      val i = Intent(context, ServerService::class.java).setAction(ACTION_APPLY)
      ContextCompat.startForegroundService(context, i)
    }

    fun restartTunnel(context: Context) {
      val i = Intent(context, ServerService::class.java).setAction(ACTION_TUNNEL_RESTART)
      ContextCompat.startForegroundService(context, i)
    }
  }

  /**
   * Shared by scheduling and cancelling. FLAG_UPDATE_CURRENT reuses a single PendingIntent per
   * request code.
   */
  private fun restartAlarm(): PendingIntent =
    PendingIntent.getForegroundService(
      this,
      ALARM_REQUEST_CODE,
      Intent(this, ServerService::class.java).setAction(ACTION_START),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

  private fun cancelPendingRestart() {
    runCatching {
      getSystemService(AlarmManager::class.java)?.cancel(restartAlarm())
    }
  }
}
