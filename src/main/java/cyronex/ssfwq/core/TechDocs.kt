/*
 * Supplies the program's documentation as an ordered list of nine entries, each pairing a file
 * name with a content string taken from constants such as GUIDE and OPS. Because FILES is a
 * getter, every read builds a new list, and the list order matches the two-digit prefixes 00 to 08
 * at the start of the names.
 */
package cyronex.ssfwq.core

// The list of documentation files, the Doc type that holds each file's name and
// content, and the content strings themselves.
object TechDocs {

    /**
     * The documentation files in display order, rebuilt on each access.
     */
    val FILES: List<Doc>
        get() = listOf(

            Doc(
                name = "00-目录与学习路线.txt",
                content = GUIDE
            ),

            Doc(
                name = "01-从零认识这个服务器.txt",
                content = SERVER
            ),

            Doc(
                name = "02-写第一个网页.txt",
                content = WEB
            ),

            Doc(
                name = "03-接口完全参考.txt",
                content = API
            ),

            Doc(
                name = "04-网站文件管理实战.txt",
                content = SITE
            ),

            Doc(
                name = "05-安全机制与如何避免误拦.txt",
                content = SECURITY
            ),

            Doc(
                name = "06-样式与前端资源.txt",
                content = ASSETS
            ),

            Doc(
                name = "07-故障排查手册.txt",
                content = TROUBLESHOOT
            ),

            Doc(
                name = "08-运维与能力边界.txt",
                content = OPS
            )

        )

    /**
     * Holds one entry as two read-only values. Being a data class, two Docs are equal exactly when
     * both name and content match.
     */
    data class Doc(
        val name: String,
        val content: String
    )

    private val GUIDE = """
        随身服务器技术档案 · 目录与学习路线

        本文件夹（技术档案）由服务器自动维护：缺失的文件会在下次自检时补回，已有的文件不会被覆盖。

        工作区 Download/随身服务器 的结构：
          主页面/           公开网站，/site/ 从这里取文件，首页是 主页面/index.html
          控制台/           控制台页面（需要令牌），访问 /console 打开
          技术档案/         本文件夹
          服务器配置.txt    高级参数，见 08
        备份不放在工作区里，而是放在 Download/随身服务器备份。

        建议阅读顺序：
          01 从零认识这个服务器 → 02 写第一个网页 → 04 网站文件管理实战
          → 03 接口完全参考 → 05 安全机制 → 06 样式与前端资源
          → 07 故障排查手册 → 08 运维与能力边界
    """.trimIndent()

    private val SERVER = """
        从零认识这个服务器

        随身服务器在手机上运行一个 HTTP 服务，端口默认 8080，只监听本机回环地址 127.0.0.1。
        外网访问靠 Cloudflare 隧道：应用启动隧道组件 cloudflared，把公网地址转发到本机端口。
          快速隧道：不填任何设置即可用，地址形如 https://xxx.trycloudflare.com，每次启动都会变。
          命名隧道：在「服务器 → 固定域名」填入隧道令牌和自己的域名，地址固定。

        服务器提供三类内容：
          1. 公开网站：/site/…，无需令牌，拿到地址的人都能看。
          2. 控制台与文件接口：/console、/api/…、/files/…、/download/…，需要访问令牌。
          3. 网站文件管理页：/manage，页面里的操作调用 /api/site/* 接口。

        访问令牌在应用首页的访问地址里（?token=…），每七天自动更换。
        带令牌打开 / 会记住登录（Cookie ps_token）并进入控制台；也可以在 /login 输入令牌。

        服务器由前台服务常驻运行，通知栏显示公网状态，点「停止」即关闭服务器和隧道。
        每隔「自检间隔秒」服务器自检一次，补回缺失的配置文件、网站首页、控制台页面、技术档案与保护清单。
    """.trimIndent()

    private val WEB = """
        写第一个网页

        网站的根目录是 Download/随身服务器/主页面。
          /site/            返回 主页面/index.html（没有时找 index.htm）
          /site/a/b.html    返回 主页面/a/b.html
          /site/blog/       返回 主页面/blog/index.html

        第一步：用手机的文件管理器或 /manage 页面打开 主页面/index.html，换成你自己的内容：

        <!doctype html>
        <html lang="zh-CN">
        <head><meta charset="utf-8"><title>我的网页</title></head>
        <body><h1>你好</h1><p>这是我的第一个网页。</p></body>
        </html>

        第二步：浏览器打开 公网地址/site/ 即可看到，改完刷新就生效（页面不会被浏览器缓存）。

        也可以用接口改首页：POST /api/site，正文为 {"html":"…"} 或直接是 HTML，需要令牌，
        不超过 2,000,000 字节；GET /api/site 读出当前首页。

        注意：主页面/index.html 默认受保护（见 04、05），删除前先取消保护。
        首页被删掉时，服务器会在下次自检时写回默认首页。
    """.trimIndent()

    private val API = """
        接口完全参考

        令牌：需要令牌的接口按顺序取第一个非空值比对：查询参数 ?token=、请求头 X-Token、
        Authorization: Bearer …、Cookie ps_token。令牌不符返回 401 {"error":"未通过身份验证"}。
        路径参数一律相对工作区根目录，含 .. 的路径被拒绝。

        无需令牌：
          GET  /health               返回 ok
          GET  /favicon.ico          返回 204
          GET  /login?next=/路径      登录页；已带有效令牌时直接跳到 next
          POST /login                表单字段 token、next；成功写 Cookie 并跳转，失败 401；
                                     同一地址连续失败 8 次锁定 1 分钟（429）
          GET  /                     带有效令牌：写 Cookie 并跳到 /console；否则显示网站首页
          GET  /site/路径             网站文件
          GET  /manage               网站文件管理页

        需要令牌：
          POST /api/auth             令牌放在 JSON 正文 {"token":"…"}、?token= 或 X-Token；
                                     成功写 Cookie 并回 {"ok":true}，失败 401，连续 8 次后 429
          GET  /console              控制台页面（未登录时跳到 /login）
          GET  /console/路径          控制台目录里的文件
          GET  /api/info             name、version、root、lanAddress、publicUrl、entries、tokenRequired、
                                     homeFile、powerMode、gzip、cacheSeconds、conditional、bufferSize
          GET  /api/ping             {"ok":true,"version":…}
          GET  /api/site             读 主页面/index.html：{"html":"…"}
          POST /api/site             写 主页面/index.html
          GET  /api/files?path=目录   列目录，每项有 name、dir、size、modified、protected
          GET  /files/路径            读取文件（目录返回其中的 index.html）
          GET  /download/路径         以附件下载
          POST /api/upload?path=目录  multipart 表单上传第一个文件；或原始正文加 &name=文件名；
                                     不能覆盖受保护文件（403），超过上传上限 413
          POST /api/mkdir            正文 {"path":"上级/新目录"}，已存在 409
          DELETE /api/files?path=路径 删除；非空目录需 &force=1；受保护的项目或含受保护项目的目录
                                     一律拒绝（403）
          GET  /api/protect          保护清单（数组）
          POST /api/protect          正文 {"path":"…","on":true} 打开保护，"on":false 取消

        /manage 页面调用的接口：
          GET /api/site/files?path=目录、DELETE /api/site/files?path=路径&force=1、
          POST /api/site/upload?path=目录、POST /api/site/mkdir {"path":"…"}、
          POST /api/site/rename {"path":"…","name":"新名字"}、POST /api/site/protect?path=路径&on=1|0
    """.trimIndent()

    private val SITE = """
        网站文件管理实战

        打开 公网地址/manage。先带令牌打开一次 / 或在 /login 登录，浏览器会记住 Cookie。
        页面从工作区根目录开始列出文件，文件夹在前；点文件夹进入，顶部显示当前路径。

          上传：选好的文件逐个上传到当前目录，单个文件上限见 服务器配置.txt 的「普通上传上限MB」。
          新建文件夹：一次只建一级，上级目录必须存在，同名已存在时提示。
          改名：只改最后一级名字，目标已存在时拒绝；受保护的项目改名后，保护标记跟着新名字走。
          删除：文件夹会连同里面的内容一起删除。此页的删除带 force=1，受保护的项目也会被删掉，请谨慎。
          保护：给文件或文件夹打上保护标记。受保护的项目不能通过 DELETE /api/files 删除，
                也不能被 /api/upload 覆盖；含受保护项目的文件夹同样删不掉。

        默认受保护的项目（相对工作区根目录）：
          服务器配置.txt、主页面/index.html、控制台/index.html、控制台、技术档案

        保护清单保存在应用自己的私有目录，不随工作区备份；恢复备份后会重新读取清单。
    """.trimIndent()

    private val SECURITY = """
        安全机制与如何避免误拦

        响应头：
          Content-Security-Policy
            /site/…               同源脚本（允许内联与 eval）；图片、媒体、字体、fetch 可来自任意地址；
                                  禁止插件，禁止被嵌入框架。
            /files/…、/download/…  sandbox：不运行脚本、不能提交表单，只显示图片、媒体、样式和字体。
            其他（控制台、接口）    只允许同源资源，表单只能提交到本服务器，禁止被嵌入框架。
          X-Content-Type-Options: nosniff       浏览器不猜测文件类型
          Referrer-Policy: no-referrer          跳转时不带来源地址，令牌不会经 Referer 泄露
          X-Frame-Options: DENY                 禁止被任何页面用 iframe 嵌入
          Cross-Origin-Opener-Policy: same-origin
          Permissions-Policy                    禁用定位、摄像头、麦克风、USB、支付

        令牌与登录：令牌比较不会因第一个不同的字节提前结束；登录连续失败 8 次，该地址锁定 1 分钟；
        登录后的跳转只接受站内路径（以 / 开头）。登录 Cookie 只发往本站（HttpOnly、SameSite=Strict）。
        路径：含 .. 或解析到工作区之外的路径一律拒绝。
        文件名：不能为空、. 或 ..，不能含 / \ 与控制字符；/api 接口的文件名不超过 200 字符。

        如何避免误拦：
          - 网页用到的脚本放在 主页面/ 里同源引用；从别的网站加载脚本会被拦下。
          - 不要把本站页面放进 iframe。
          - 要给别人看的文件放在 主页面/ 下，用 /site/ 链接；/files/ 与 /download/ 需要令牌且不运行脚本。
          - 请求回 401：令牌可能已更换（每七天一次），从应用首页重新复制链接。
          - 登录回 429：连续输错太多次，等 1 分钟再试。
    """.trimIndent()

    private val ASSETS = """
        样式与前端资源

        文件类型按扩展名识别，文本类（html、css、js、json 等）按 UTF-8 发送；另外识别 md、mjs、avif、opus、
        wasm、webmanifest。

        缓存与压缩由「服务器 → 服务器工作模式 / 性能功能开关」决定，重启服务器后生效：
          gzip 压缩：超过 1KB 的响应压缩传输。
          浏览器缓存 1 小时：图片、脚本、样式等带 Cache-Control: public, max-age=3600；
                            页面（.html、.htm）从不加这个头，改完刷新就能看到。
          304 条件请求：每个文件带 ETag（大小与修改时间），浏览器带 If-None-Match 再次请求且文件没变时只回 304。
          分段下载：支持 Range 请求，大文件和音视频可以拖动进度。

        建议：
          - 样式、脚本、图片放在 主页面/ 下的子文件夹（如 主页面/assets/），用相对路径引用。
          - 开了缓存后改了脚本或样式，浏览器仍是旧的：换个文件名（app.v2.js）或在引用后加 ?v=2。
          - 外部图片、字体可以直接引用，外部脚本会被拦下（见 05）。
    """.trimIndent()

    private val TROUBLESHOOT = """
        故障排查手册

        按应用或接口给出的提示查找：

        「请先在“服务器”页授予存储权限」
          到「服务器 → 存储位置」点「授予存储权限」，允许管理所有文件后回到应用再启动。
        「无法创建 Download/随身服务器（Android …）：…」
          冒号后是系统给出的原因。检查存储权限和剩余空间，或在文件管理器里手动建这个文件夹。
        「启动失败」并附英文原因（如 Address already in use）
          端口被占用或上次未完全退出：停止服务器，稍等几秒再启动。
        「当前设备架构不含内置隧道组件」
          安装包里没有适合本机的隧道组件，只能在本机访问。
        「隧道未连通（HTTP2 / IPv4）：…，N 秒后重试」
          隧道会轮换协议与出口自动重试（3、6、10 秒）；长时间不通时检查网络，或在「隧道日志」看原因后点「重新连接」。
        「隧道令牌格式不正确」「隧道令牌不完整」「隧道令牌的密钥长度异常」
          固定域名里的令牌复制不完整，从 Cloudflare 后台重新复制整段令牌再保存。
        「令牌无效（Invalid tunnel secret）」
          Cloudflare 不认这个令牌：在后台刷新令牌，重新保存并重连。
        「隧道已连接，但未识别到域名」
          在 Cloudflare 后台给这个隧道添加 Public Hostname（指向 http://localhost:端口），或在应用里填上自定义域名。
        「公网连接波动，正在自动重连…」
          网络切换或信号不好，通常会自己恢复。
        接口回 401「未通过身份验证」：令牌不对或已更换，从首页重新复制链接。
        登录回 429：连续输错 8 次，等 1 分钟。
        「该项目受保护，请先取消保护再删除」「该文件受保护，不能覆盖」：先在 /manage 取消保护。
        「目录不为空」：删除文件夹时加 force=1。
        「文件超过大小上限」：调大 服务器配置.txt 的「普通上传上限MB」并重启服务器。
        「备份失败，请检查存储空间」「恢复失败：备份文件无效或存储空间不足」：检查剩余空间与备份文件是否完整。
        页面是旧的：见 06 的缓存说明。
    """.trimIndent()

    private val OPS = """
        运维与能力边界

        服务器配置.txt（工作区根目录）：每行 键=整数，# 开头为注释，改完重启服务器生效；
        超出范围或写错的值按默认处理，文件被删后按默认值重建。
          自检间隔秒=10          1-3600，页面与技术档案的自检间隔
          普通上传上限MB=2048    1-10240，单个上传文件的上限
          会话有效天数=30        1-3650，登录 Cookie 的有效期
          传输缓冲KB=256         4-4096，上传写盘缓冲区

        工作模式：省电（不压缩、不缓存、无 304、不持唤醒锁）、标准（gzip + 304）、
        性能（gzip + 缓存 1 小时 + 304 + CPU 唤醒锁）。切换模式会把四个性能开关重置为该模式的值；
        Wi-Fi 锁在所有模式下都开启。

        备份：首页「立即备份」把整个工作区打包成 zip，存到 Download/随身服务器备份；正在传输的临时文件不打包。
        恢复前自动再做一次安全备份，然后清空工作区再解压；完成后建议重启服务器。

        保活：前台服务常驻；被系统回收后自动重建（用户主动停止的除外）；从最近任务划掉后约 1 秒重新启动；
        「设置」里可打开电池优化白名单与开机自动启动。隧道连续三个自检周期处于异常时自动重连。

        能力边界：
          - 只监听 127.0.0.1，其他设备通过 Cloudflare 隧道访问。
          - 快速隧道的地址每次启动都会变；要固定地址请用命名隧道和自己的域名。
          - 访问令牌每七天更换，旧链接随之失效。
          - /api/site 写入的首页不超过 2,000,000 字节；/api 接口的文件名不超过 200 字符。
          - 只提供静态文件和文件管理接口，没有数据库，也不运行服务端脚本。
    """.trimIndent()
}
