/*
 * Supplies the program's documentation as an ordered list of nine entries, each pairing a file
 * name with a content string taken from constants such as GUIDE and OPS. Because FILES is a
 * getter, every read builds a new list, and the list order matches the two-digit prefixes 00 to 08
 * at the start of the names.
 */
package cyronex.ssfwq.core

// This file shows part of the TechDocs class: the list of documentation files
// and the Doc type that holds each file's name and content. The remaining
// members, including the content strings, are declared in the other part.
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
}
