/*
 * Starts the cloud sign-in stand-in (CloudStub) on 127.0.0.1, port from the first argument or 8790,
 * and prints the base to put under "cloudBase" in rd-debug.json. Sign-in codes are printed here.
 */
package dev.beldevio.stubs.cloud

fun main(args: Array<String>) {
    val stub = CloudStub(port = args.firstOrNull()?.toIntOrNull() ?: 8790)
    println("cloud sign-in stand-in: ${stub.base}  (rd-debug.json: \"cloudBase\": \"${stub.base}\")")
    Thread.currentThread().join()
}
