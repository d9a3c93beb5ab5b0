/*
 * Starts the update stand-in (UpdateStub) on 127.0.0.1, port from the first argument or 8791, and
 * prints the address to put under "updateApi" in rd-debug.json.
 */
package dev.beldevio.stubs.update

fun main(args: Array<String>) {
    val stub = UpdateStub(listen = args.firstOrNull()?.toIntOrNull() ?: 8791)
    println("update stand-in: ${stub.api}  release ${stub.tag}, ${stub.apkSize} bytes  (rd-debug.json: \"updateApi\": \"${stub.api}\")")
    Thread.currentThread().join()
}
