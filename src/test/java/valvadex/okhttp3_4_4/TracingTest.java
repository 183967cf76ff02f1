/*
 * Drives real OkHttpClient calls against a local mock server and checks what the tracing leaves
 * behind: how many tracing interceptors a built client holds, which steps a transaction records,
 * and which propagation headers reach the server. Helpers start and end a transaction around a
 * blocking call, and turn an enqueued call into a future the test can wait on. They also compare a
 * recorded request with the header values the TraceContext derives. The cases cover a call outside
 * any transaction, tracing switched off through configuration, failing calls, and a transaction
 * with mtid 0.
 */
package valvadex.okhttp3_4_4;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/**
 * What the woven plug-in does, run under the stand-in agent as an application meets it.
 */
public class TracingTest {
    /**
     * As a JUnit rule the server is started before each test and shut down after it, so
     * takeRequest only sees requests made by that test.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Nothing is ever enqueued, so with fail-fast set the queue dispatcher answers every request
     * with this response instead of waiting. Each call therefore gets code 201 and message "Made".
     */
    @Before
    public void respond() {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setStatus("HTTP/1.1 201 Made"));
    }

    /**
     * Matches application interceptors by their simple class name; the tests expect a count of
     * exactly 0 or 1.
     */
    private static long tracers(OkHttpClient client) {
        return client.interceptors().stream().filter(i -> i.getClass().getSimpleName().equals("ValvadexTracingInterceptor")).count();
    }

    /**
     * Every call uses this path and query, which assertTraced expects to find split into url
     * "/a/b" and parameter "x=1".
     */
    private Call call(OkHttpClient client) {
        return client.newCall(new Request.Builder().url(server.url("/a/b?x=1")).build());
    }

    /**
     * The transaction ends in finally, so a failing call still leaves no context bound to the test
     * thread; callers then inspect the ended context.
     */
    private TraceContext executeIn(long mtid, OkHttpClient client) throws IOException {
        TraceContext ctx = TraceContextManager.start("/page", mtid);
        try {
            call(client).execute().close();
        } finally {
            TraceContextManager.end(ctx);
        }
        return ctx;
    }

    /**
     * The callback runs on OkHttp's dispatcher thread. get() on the future blocks until it fires,
     * and a failure surfaces there wrapped in an ExecutionException.
     */
    private CompletableFuture<Response> enqueue(OkHttpClient client) {
        final CompletableFuture<Response> done = new CompletableFuture<Response>();
        call(client).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                done.completeExceptionally(e);
            }

            public void onResponse(Call call, Response response) {
                response.close();
                done.complete(response);
            }
        });
        return done;
    }

    /**
     * Requires exactly one recorded step, then checks the step's fields as one joined string and
     * each propagation header against the value the transaction derives for that step.
     */
    private void assertTraced(RecordedRequest request, TraceContext ctx) {
        assertEquals(1, ctx.steps.size());
        HttpcContext step = ctx.steps.get(0);
        assertEquals("OkHttp3 " + server.getHostName() + ":" + server.getPort() + "/a/b?x=1 201 Made", step.spec.driver + " "
            + step.spec.host + ":" + step.spec.port + step.spec.url + "?" + step.spec.parameter + " " + step.code + " " + step.message);
        assertEquals(TraceContext.transferPOID(), request.getHeader(ConfMTrace._trace_mtrace_poid_key));
        assertEquals("/page", request.getHeader(ConfMTrace._trace_mtrace_spec_key1));
        // The caller value joins mtid, txid and stepId; for example, mtid 7, txid 3 and step 5
        // give "7,3,5".
        assertEquals(ctx.transferMTID_CALLERTX(step.spec.stepId), request.getHeader(ConfMTrace._trace_mtrace_caller_key));
        // For the same step the traceparent is "00-" followed by 7 as 32 hex digits, then 5 as 16
        // hex digits, then "-01".
        assertEquals(ctx.trasferMTID_TRACEPARENT(step.spec.stepId), request.getHeader(ConfMTrace._trace_mtrace_traceparent_key));
    }

    private static void assertUntraced(RecordedRequest request, TraceContext ctx) {
        assertNull(request.getHeader(ConfMTrace._trace_mtrace_poid_key));
        assertTrue(ctx.steps.isEmpty());
    }

    /**
     * Passes only if two builds of the same builder, and a rebuild through newBuilder() from a
     * client that already holds the tracer, each end with a single tracer.
     */
    @Test
    public void buildAddsOneTracingInterceptor() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        assertEquals(1, tracers(builder.build()));
        assertEquals(1, tracers(builder.build()));
        assertEquals(1, tracers(builder.build().newBuilder().build()));
    }

    /**
     * Because the mtid is non-zero, the caller and traceparent headers are both expected alongside
     * the POID and spec headers.
     */
    @Test
    public void syncCallInTransactionIsTraced() throws Exception {
        TraceContext ctx = executeIn(7, new OkHttpClient.Builder().build());
        assertTraced(server.takeRequest(), ctx);
    }

    /**
     * The call runs and is recorded on a dispatcher thread with no transaction bound to it. The
     * step still has to land in the caller's transaction, which stays open until get() returns or
     * times out after ten seconds.
     */
    @Test
    public void enqueuedCallIsTracedUnderCallersTransaction() throws Exception {
        TraceContext ctx = TraceContextManager.start("/page", 7);
        try {
            enqueue(new OkHttpClient.Builder().build()).get(10, TimeUnit.SECONDS);
        } finally {
            TraceContextManager.end(ctx);
        }
        assertTraced(server.takeRequest(), ctx);
    }

    @Test
    public void tracingSwitchesOffAndOnWithConfiguration() throws Exception {
        // This client is built while tracing is still on and is used again after the switch is
        // off. So switching off must also stop tracing in a client that already holds the
        // interceptor.
        OkHttpClient client = new OkHttpClient.Builder().build();
        System.setProperty("trace_okhttp3_enabled", "false");
        ConfObserver.run();
        try {
            assertEquals(0, tracers(new OkHttpClient.Builder().build()));
            TraceContext ctx = executeIn(7, client);
            assertUntraced(server.takeRequest(), ctx);
        } finally {
            // Clearing the property and signalling again in finally restores the default even when
            // an assertion fails, so later tests see tracing on.
            System.clearProperty("trace_okhttp3_enabled");
            ConfObserver.run();
        }
        assertEquals(1, tracers(new OkHttpClient.Builder().build()));
    }

    @Test
    public void noTraceOutsideAnOpenTransaction() throws Exception {
        // No transaction is open on this thread yet, so this plain call must go out without a POID
        // header.
        call(new OkHttpClient.Builder().build()).execute().close();
        assertNull(server.takeRequest().getHeader(ConfMTrace._trace_mtrace_poid_key));

        // The dispatcher's only thread is held until the transaction has ended.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch gate = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
            }
        });
        TraceContext ctx = TraceContextManager.start("/page", 7);
        CompletableFuture<Response> done = enqueue(new OkHttpClient.Builder().dispatcher(new Dispatcher(executor)).build());
        TraceContextManager.end(ctx);
        // The gate is released only after end(), so the queued call starts after its transaction
        // has closed, and it must then be left untraced.
        gate.countDown();
        done.get(10, TimeUnit.SECONDS);
        executor.shutdown();
        assertUntraced(server.takeRequest(), ctx);
    }

    /**
     * Covers two ways to fail: an unchecked exception thrown by a network interceptor, and an
     * IOException from a server that has been shut down.
     */
    @Test
    public void failedCallEndsItsStepAndThrows() throws Exception {
        RuntimeException bug = new IllegalStateException();
        TraceContext ctx = TraceContextManager.start("/page", 7);
        try {
            call(new OkHttpClient.Builder().addNetworkInterceptor(chain -> { throw bug; }).build()).execute();
            fail();
        } catch (IllegalStateException e) {
            // The step is already recorded when the exception reaches the caller, and it holds
            // that very exception object as its error.
            assertSame(bug, ctx.steps.get(0).error);
        } finally {
            TraceContextManager.end(ctx);
        }
        // The call is built while the server still runs; after the shutdown, execute cannot
        // connect and throws IOException.
        Call call = call(new OkHttpClient.Builder().build());
        server.shutdown();
        ctx = TraceContextManager.start("/page", 7);
        try {
            call.execute();
            fail();
        } catch (IOException e) {
            HttpcContext step = ctx.steps.get(0);
            // No status line was ever received, so the step holds code -1 and no message.
            assertEquals(-1, step.code);
            assertNull(step.message);
            assertSame(e, step.error);
        } finally {
            TraceContextManager.end(ctx);
        }
    }

    /**
     * With mtid 0 the context yields no traceparent value. The request must then carry neither the
     * traceparent nor the caller header, while the POID header is still sent.
     */
    @Test
    public void mtidZeroSendsNoCallerTxNorTraceparent() throws Exception {
        executeIn(0, new OkHttpClient.Builder().build());
        RecordedRequest request = server.takeRequest();
        assertNotNull(request.getHeader(ConfMTrace._trace_mtrace_poid_key));
        assertNull(request.getHeader(ConfMTrace._trace_mtrace_caller_key));
        assertNull(request.getHeader(ConfMTrace._trace_mtrace_traceparent_key));
    }
}
