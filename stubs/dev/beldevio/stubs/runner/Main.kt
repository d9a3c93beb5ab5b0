/*
 * Starts the desktop-runner stand-in (see RunnerStub) on 127.0.0.1, by default on the LAN port
 * 45987 (first argument overrides), and prints a pairing code to paste into the app's connect
 * screen. Each line typed on stdin prints a fresh one-shot code.
 */
package dev.beldevio.stubs.runner

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: RunnerStub.DEFAULT_PORT
    val stub = RunnerStub(port = port).start()
    println("runner stand-in listening on ${stub.url}")
    println("pairing code (one use; press Enter for another):")
    println(stub.pairingCode())
    while (true) {
        readLine() ?: break
        println(stub.pairingCode())
    }
    // stdin closed (e.g. started in the background): keep serving.
    Thread.currentThread().join()
}
