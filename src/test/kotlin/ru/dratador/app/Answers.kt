package ru.dratador.app

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/** The one answer a callback-taking call gives, waited for 10 s at most. */
fun <T> call(request: ((Result<T>) -> Unit) -> Unit): Result<T> {
    // The callback may run on another thread, and the latch lets this thread wait for it.
    val done = CountDownLatch(1)
    var result: Result<T>? = null
    request { result = it; done.countDown() }
    // A callback that never runs fails here with "no answer", before `result!!` is reached.
    assertTrue("no answer", done.await(10, TimeUnit.SECONDS))
    return result!!
}

/** Like [call], for an answer that must be a success. */
fun <T> ok(request: ((Result<T>) -> Unit) -> Unit): T = call(request).getOrThrow()
