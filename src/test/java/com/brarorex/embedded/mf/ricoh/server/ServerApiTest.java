package com.brarorex.embedded.mf.ricoh.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brarorex.embedded.mf.ricoh.http.ApiCallback;
import com.brarorex.embedded.mf.ricoh.http.ConnectionException;
import com.brarorex.embedded.mf.ricoh.http.TransactionException;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Panel;
import standin.StandInApplication;
import standin.server.BackEndStandIn;

/**
 * The server's binary RPC calls, from the started app to the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class ServerApiTest {
    private BackEndStandIn backEnd;

    @Before
    public void startConfigured() throws Exception {
        backEnd = Panel.startConfigured();
    }

    @After
    public void cleanUp() throws Exception {
        // The second test stops the back-end itself and sets the field to null, so it is stopped
        // here only while still running.
        if (backEnd != null) {
            backEnd.stop();
        }
        Panel.cleanUp();
    }

    /**
     * The callback completes a future that the test blocks on for at most 10 s. A failure comes
     * out of get wrapped in an ExecutionException, and a call that never calls back ends in a
     * timeout.
     */
    private static <T> T await(Consumer<ApiCallback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(new ApiCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.complete(value);
            }

            @Override
            public void onFailure(Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * The AssertionError is thrown outside the try, so a call that succeeds fails the test rather
     * than being returned as a failure.
     */
    private static Exception failure(Consumer<ApiCallback<Void>> call) throws Exception {
        try {
            await(call);
        } catch (ExecutionException e) {
            return (Exception) e.getCause();
        }
        throw new AssertionError("the call succeeded");
    }

    @Test
    public void sessionThenBeginAndCompleteATransaction() throws Exception {
        ServerApi api = ServerApi.getInstance();
        await(api::createNewSessionAsync);
        // The new session ID maps to this device on the back-end.
        assertEquals(Panel.DEVICE_ID, backEnd.sessions.get(api.getSessionId()));

        // The transaction is begun for user jdoe with an empty second argument; the reply map
        // carries the transaction ID.
        Map<String, Object> reply = await(callback -> api.beginDeviceTransactionAsync("jdoe", "", callback));
        String txId = (String) reply.get("transactionId");
        assertNotNull(txId);
        assertEquals("jdoe", backEnd.transactions.get(txId).user);

        Vector<Vector<Object>> jobs = new Vector<>();
        jobs.add(new Vector<>(Arrays.asList("COPY", "A4", true, false, 3)));
        // Void can't be inferred from the lambda alone, so the type is given; the job vector is
        // sent with -1.0, a null comment and false.
        ServerApiTest.<Void>await(callback -> api.completeDeviceTransactionAsync(txId, -1.0, jobs, null, false, callback));
        BackEndStandIn.Transaction done = backEnd.transactions.get(txId);
        assertTrue(done.completed);
        assertEquals(jobs, done.jobs);
        // The null comment reaches the back-end as an empty string, and the false flag leaves the
        // transaction not invoiced.
        assertEquals("", done.comment);
        assertFalse(done.invoiced);
    }

    @Test
    public void unknownTransactionAndServerDownReachTheCallback() throws Exception {
        ServerApi api = ServerApi.getInstance();
        await(api::createNewSessionAsync);
        // With the server up, an unknown transaction ID fails with a TransactionException.
        assertTrue(failure(callback -> api.completeDeviceTransactionAsync("no-such-id", -1.0, new Vector<>(), "", false, callback))
                instanceof TransactionException);

        backEnd.stop();
        backEnd = null;
        Exception down = failure(callback -> api.completeDeviceTransactionAsync("no-such-id", -1.0, new Vector<>(), "", false, callback));
        // With the server down the same call fails with a ConnectionException that is not a
        // TransactionException, so the callback can tell the two cases apart.
        assertTrue(down instanceof ConnectionException);
        assertFalse(down instanceof TransactionException);
    }
}
