/*
 * Starts the LLM stand-in (the OpenAI-style chat API) on 127.0.0.1 from the command line.
 * Arguments: [port] [api key]; the key may also come from LLM_STANDIN_KEY. Without a key any
 * bearer key is accepted.
 */
package dev.beldevio.stubs.llm

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 45990
    val key = args.getOrNull(1) ?: System.getenv("LLM_STANDIN_KEY")
    val server = LlmStandIn(port = port, apiKey = key).start()
    println("LLM stand-in at ${server.baseUrl} (models: ${server.models.joinToString()})")
    Thread.currentThread().join()
}
