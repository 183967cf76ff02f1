/*
 * Sends each command-line URL twice through one client and prints its status code or exception. A
 * latch makes the main thread wait until every asynchronous callback has run, and only then is the
 * transaction ended.
 */
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Does the host's part: one transaction around an execute() and an enqueue() call for each URL given.
 * The agent's log lines show the traced steps.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().build();
        // Holds one count per URL, and each URL's callback counts down once, by onFailure or
        // onResponse. With no arguments the count starts at zero and await returns at once.
        final CountDownLatch done = new CountDownLatch(args.length);
        TraceContext ctx = TraceContextManager.start("/example", System.currentTimeMillis());
        for (final String url : args) {
            Request request = new Request.Builder().url(url).build();
            // The try-with-resources block closes the blocking call's response, which releases its
            // connection for the next request.
            try (Response response = client.newCall(request).execute()) {
                System.out.println("execute " + url + " " + response.code());
            }
            client.newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    System.out.println("enqueue " + url + " " + e);
                    done.countDown();
                }

                public void onResponse(Call call, Response response) {
                    // Closing only releases the body; code() still returns the status line that
                    // was already read.
                    response.close();
                    System.out.println("enqueue " + url + " " + response.code());
                    done.countDown();
                }
            });
        }
        done.await();
        // The transaction is ended only after await, so the enqueued calls have all finished while
        // it is still open.
        TraceContextManager.end(ctx);
        // Shutting down the dispatcher's executor lets its worker threads end once idle, so the
        // JVM can exit without waiting for them.
        client.dispatcher().executorService().shutdown();
    }
}
