// SuspendLambda is internal to the standard library, so its visibility check is suppressed here.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each value it is invoked with to the emit of collectState, as a hand-written suspend
 * lambda. invoke builds a fresh copy through create, which holds the value and the caller's
 * continuation, then runs invokeSuspend on that copy; label records whether emit has started, so a
 * resume after suspension finishes with Unit instead of emitting again.
 */
class CollectLambda(
    val collectState: FlowCollector<Any?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Continuation<Unit>, Any?> {
    /**
     * 0 before emit is called, 1 while waiting for emit to resume.
     */
    var label = 0

    var value: Any? = null
    override fun invoke(p1: Any?, p2: Continuation<Unit>): Any? {
        // Working on a fresh copy leaves this instance's label and value unchanged, so it can be
        // invoked repeatedly.
        return (create(p1, p2) as CollectLambda).invokeSuspend(Result.success(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val cont = CollectLambda(collectState, completion as Continuation<Any?>)
        cont.value = value
        return cont
    }

    override fun invokeSuspend(result: Result<Any?>): Any {
        if (label != 0) {
            if (label != 1) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            // Rethrows any exception that emit resumed with.
            result.getOrThrow()
        } else {
            result.getOrThrow()
            label = 1
            // Calls the suspending emit with this lambda as its continuation.
            @Suppress("UNCHECKED_CAST")
            val emit = collectState::emit as Function2<Any?, Continuation<Unit>, Any?>
            // Returning COROUTINE_SUSPENDED passes the suspension up; emit later resumes this
            // object, which then takes the label 1 branch.
            if (emit.invoke(value, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        return Unit
    }
}
