/*
 * Starts a suspend block directly in the calling thread, bypassing dispatcher interception, and
 * hands its result either to a continuation or back to the caller. startUnconfined installs the
 * completion's thread context around the first run of the block and delivers a result or a thrown
 * exception to the completion itself. runInScope attaches a scope coroutine to its parent job,
 * runs the block, and completes the coroutine with the result; it returns COROUTINE_SUSPENDED when
 * the coroutine cannot finish yet and otherwise returns the value or throws the failure.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineStarter {
    // Runs the block in the current thread under the completion's thread context;
    // the completion is resumed here unless the block suspends.
    fun <R, T> startUnconfined(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        // The completion is wrapped for coroutine debug probes, and that wrapper is what gets
        // resumed.
        val probeCompletion = probeCoroutineCreated(completion)
        val result: Any? = try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
            } finally {
                // Runs in finally so the thread's previous context comes back even when the block
                // throws.
                restoreThreadContext(context, oldValue)
            }
        } catch (throwable: Throwable) {
            // A synchronous exception goes to the completion rather than to the caller.
            probeCompletion.resumeWithException(throwable)
            return
        }
        // On suspension the block resumes the completion later by itself, so resuming here would
        // complete it twice.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            probeCompletion.resume(result as T)
        }
    }

    // Returns COROUTINE_SUSPENDED while the block or its children are still running.
    fun <T, R> runInScope(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
        // Links the coroutine to its parent job before the block runs, so the parent and the
        // block's children see it.
        coroutine.initParentJob()

        val result = try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            // A thrown exception is wrapped so it takes the same completion path as a normal
            // result.
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

        // makeCompletingOnce returns COMPLETING_WAITING_CHILDREN while children are still active;
        // the coroutine then finishes later through its continuation.
        val state = coroutine.makeCompletingOnce(result)
        if (state === COMPLETING_WAITING_CHILDREN)
            return COROUTINE_SUSPENDED
        if (state is CompletedExceptionally) {
            val exception = state.cause
            // When stack-trace recovery is on and the caller's continuation is a stack frame, the
            // exception is rebuilt with that frame's trace before it is thrown.
            throw if (!RECOVER_STACK_TRACES) exception else {
                (coroutine.uCont as? CoroutineStackFrame)?.let { recoverStackTrace(exception, it) } ?: exception
            }
        }
        return state.unboxState()
    }
}
