/*
 * Starts the web stand-in (search engines and pages, see WebStub) on a loopback port:
 * the first argument, or 8792. Point the app at it with "webBase": "http://127.0.0.1:8792"
 * in rd-debug.json.
 */
package dev.beldevio.stubs.web

fun main(args: Array<String>) {
    val stub = WebStub(args.firstOrNull()?.toIntOrNull() ?: 8792).start()
    println("web stand-in on ${stub.base}")
}
