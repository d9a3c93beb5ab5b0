/*
 * Starts the web stand-in (search engines and pages, see WebStub) on a loopback port:
 * the first argument, or 8790. Point the app at it with "webBase": "http://127.0.0.1:8790"
 * in rd-debug.json.
 */
package dev.beldevio.stubs.web

fun main(args: Array<String>) {
    val stub = WebStub(args.firstOrNull()?.toIntOrNull() ?: 8790).start()
    println("web stand-in on ${stub.base}")
}
