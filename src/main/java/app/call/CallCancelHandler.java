/*
 * Wraps an OkHttp Call as a one-argument Kotlin function whose invocation cancels that call.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;

public final class CallCancelHandler implements Function1 {

    public final Call call;

    public CallCancelHandler(Call call) {
        this.call = call;
    }

    @Override
    public final Object invoke(Object cause) {
        try {
            call.cancel();
        } catch (Throwable t) {
            // Failures while cancelling are ignored.
        }

        // The cause argument is never read, and Unit is returned even if cancel threw.
        return Unit.INSTANCE;
    }
}
