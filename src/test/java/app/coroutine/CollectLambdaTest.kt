/*
 * Checks that a CollectLambda, called as a suspending one-value function, passes each value to the
 * collector's emit in call order, stays suspended while emit is suspended, and rethrows emit's
 * exceptions.
 */
package app.coroutine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

class CollectLambdaTest {
    private fun relay(collector: FlowCollector<Any?>): suspend (Any?) -> Unit =
        CollectLambda(collector, null) as suspend (Any?) -> Unit

    @Test
    fun relaysEachValueInOrder() = runBlocking<Unit> {
        val received = mutableListOf<Any?>()
        val call = relay { received += it }
        // Null is included to show that a null value is relayed rather than dropped.
        val values = listOf<Any?>(1, "two", null)
        for (value in values) call(value)
        assertEquals(values, received)
    }

    @Test
    fun suspendsUntilEmitResumes() = runBlocking<Unit> {
        val channel = Channel<Any?>()
        val call = relay { channel.send(it) }
        val job = launch { call("a"); call("b") }
        // The channel has no buffer, so send waits for a receiver; after one yield the job must
        // still be waiting on "a".
        yield()
        assertFalse(job.isCompleted)
        assertEquals("a", channel.receive())
        assertEquals("b", channel.receive())
        job.join()
    }

    @Test
    fun emitFailureReachesCallerBeforeAndAfterSuspension() = runBlocking<Unit> {
        val before = relay { throw IllegalStateException("before") }
        assertEquals("before", assertFailsWith<IllegalStateException> { before(1) }.message)
        // Calling yield first makes emit really suspend, so this exception comes out after
        // resumption, not from the first call frame.
        val after = relay { yield(); throw IllegalStateException("after") }
        assertEquals("after", assertFailsWith<IllegalStateException> { after(1) }.message)
    }
}
