/*
 * Tests the access check PPHelper makes against a local access server that refuses with a two-day
 * duration. Each test starts a fresh server, points the client at it through the
 * photoplatform.endpoint property before the helper is built, and stops it afterwards. Time is
 * moved by rewriting the stored timestamp of the last attempt in the client's shared preferences,
 * not by a clock. The server's request count shows whether a check went out or was answered from
 * storage.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.htc.pphelper.PPHelper;

import hoststandin.AccessServer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The photo platform access check, run from PPHelper against the refusing access server. */
@RunWith(RobolectricTestRunner.class)
public class AccessCheckTest {
    /**
     * Two days in seconds (172800), the duration the server's refusal carries.
     */
    private static final long TWO_DAYS_S = 2 * 86400L;
    private Context mContext;
    private ConnectivityManager mCm;
    private AccessServer mServer;
    private PPHelper mHelper;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mCm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mServer = new AccessServer(TWO_DAYS_S);
        // Set before the helper is created and cleared in tearDown, so no other test reaches this
        // server.
        System.setProperty("photoplatform.endpoint", mServer.url());
        mHelper = new PPHelper(mContext);
    }

    @After
    public void tearDown() {
        System.clearProperty("photoplatform.endpoint");
        mServer.stop();
    }

    /** Runs the check and waits (idling the main looper, where retrofit answers) for its answer. */
    private Object[] check() throws InterruptedException {
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        mHelper.checkRequstAccess((canUse, duration, reason) ->
                answer.set(new Object[] {canUse, duration, reason}), mCm);
        // Polls for up to AlbumGrid.WAIT_MS (20 s), idling the main looper every 20 ms so a
        // callback posted there can run; the assertion below fails if no answer came.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (answer.get() == null) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", answer.get() != null);
        return answer.get();
    }

    private SharedPreferences clientPrefs() {
        return mContext.getSharedPreferences("PhotoPlatformClientImpl", Context.MODE_PRIVATE);
    }

    /** Lets time pass for the client (it reads System.currentTimeMillis) by ageing its last attempt. */
    private void age(Duration d) {
        // Example: a stamp taken at time T becomes T minus 23 h, so the client sees the attempt as
        // 23 h old; a missing stamp fails the assertion instead of ageing nothing.
        long stamp = clientPrefs().getLong("pref_access_timestamp", 0);
        assertTrue(stamp > 0);
        clientPrefs().edit().putLong("pref_access_timestamp", stamp - d.toMillis()).commit();
    }

    @Test
    public void refusalIsStoredAndHeldBackForAtMostOneDay() throws Exception {
        Object[] first = check();
        assertEquals(false, first[0]);
        assertEquals(TWO_DAYS_S, first[1]);
        assertEquals(1, mServer.requests());
        assertFalse(mHelper.isRequestAccessSuccess());
        // The stored duration is in milliseconds, so 172800 s becomes 172,800,000 ms.
        assertEquals(TWO_DAYS_S * 1000L, clientPrefs().getLong("pref_access_duration", 0));

        // inside the backoff window: answered from the store, no request
        age(Duration.ofHours(23));
        Object[] held = check();
        assertEquals(false, held[0]);
        assertEquals(TWO_DAYS_S, held[1]);
        assertEquals(1, mServer.requests());

        // the server's two days are capped at one day: asked again, refused again
        age(Duration.ofHours(1).plusSeconds(1));
        assertEquals(false, check()[0]);
        assertEquals(2, mServer.requests());
        assertFalse(mHelper.isRequestAccessSuccess());
    }

    /** The request's headers (application key, device id) stay out of the shared log. */
    @Test
    public void requestHeadersAreNotLogged() throws Exception {
        assertEquals(false, check()[0]);
        assertEquals(1, mServer.requests());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured log message is searched for the request headers' name prefix, and the
            // message itself becomes the failure text.
            assertFalse(item.msg, item.msg.contains("X-Htc-"));
        }
    }

    @Test
    public void noNetworkNoRequest() throws Exception {
        // With no active network, the check is refused before any request is made, and no attempt
        // time is stored.
        shadowOf(mCm).setActiveNetworkInfo(null);
        assertEquals(false, check()[0]);
        assertEquals(0, mServer.requests());
        assertFalse(clientPrefs().contains("pref_access_timestamp"));
    }

    @Test
    public void networkFailureRefusesAndClearsBackoff() throws Exception {
        // Stopping the server first makes the request fail. The answer then carries one day (86400
        // s), and both stored backoff values are removed.
        mServer.stop();
        Object[] answer = check();
        assertEquals(false, answer[0]);
        assertEquals(86400L, answer[1]);
        assertFalse(clientPrefs().contains("pref_access_timestamp"));
        assertFalse(clientPrefs().contains("pref_access_duration"));
        assertFalse(mHelper.isRequestAccessSuccess());
    }
}
