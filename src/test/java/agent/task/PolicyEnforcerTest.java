package agent.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import com.sun.net.httpserver.HttpServer;
import com.zenroren.device.agent.TestSupport;
import com.zenroren.device.security.NotifyPopup;
import com.zenroren.device.security.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** The policies that agent.task.PolicyEnforcer carries out, as the heartbeat brings them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PolicyEnforcerTest.HostNetworkStats.class)
public class PolicyEnforcerTest {
    /** Android's network statistics (Robolectric publishes none): 3 MB received on mobile data, no app details. */
    @Implements(NetworkStatsManager.class)
    public static class HostNetworkStats {
        /**
         * Returns 3 MB received for any network type and time range, so the usage check always
         * sees the same total.
         */
        @Implementation
        protected NetworkStats.Bucket querySummaryForUser(int networkType, String subscriberId, long startTime, long endTime) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // Bucket has no public setter for received bytes, so the field is set by reflection: 3
            // × 1024 × 1024 = 3,145,728 bytes, which the app reports as 3 MB.
            ReflectionHelpers.setField(bucket, "mRxBytes", 3L * 1024 * 1024);
            return bucket;
        }

        @Implementation
        protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long startTime, long endTime, int uid) {
            // No per-app details; the test checks the message only up to "Top used Apps are: ".
            return null;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private AgentServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandInSupport.start(context);
        // Every test runs with the app as device owner.
        TestSupport.becomeDeviceOwner(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aMonthlyDataLimitReachedIsReportedAndShownWithABeep() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        ShadowContextImpl host = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        // Robolectric provides no NetworkStatsManager, so one is registered on the application's
        // base context, and its queries go to HostNetworkStats through the class's @Config.
        host.setSystemService(Context.NETWORK_STATS_SERVICE, Shadow.newInstanceOf(NetworkStatsManager.class));
        // The expected message names a 2 MB monthly limit against 3 MB used, and the 3 MB comes
        // from HostNetworkStats.
        StandInSupport.heartbeat(context, server, "Data Usage", "Enable", "1", "Data Usage", "Rule", "M:MB:2:1:1:0");
        String message = "Mobile data usage monthly limit 2 MB is reached. Total Used: 3 MB. Top used Apps are: ";
        // The event is uploaded in the background, so the test waits for it: until polls 200 times
        // at 100 ms, about 20 s at most.
        StandInSupport.until(() -> !TestSupport.events(server).isEmpty());
        assertTrue(TestSupport.events(server).get(0).startsWith("DataUsage: " + message));

        // The popup is the next activity started on the application; building NotifyPopup from
        // that intent shows the same message.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NotifyPopup screen = Robolectric.buildActivity(NotifyPopup.class, popup).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.notifyMesgText)).getText().toString().startsWith(message));
        // The first tone played must be the proportional beep.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void theWallpaperIsDownloadedAndSet() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6 × 4 image, so width and height can be checked separately: the width on the bitmap
        // that was set and the height on the saved file.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free loopback port, which is read back to build the URL.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/brand.png", exchange -> {
            // As a file of no known type: the JVM (unlike Android) turns image/png content into an AWT ImageProducer.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // The content length is declared up front as the PNG's byte count before the body is
            // written.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/brand.png";
            StandInSupport.heartbeat(context, server, "Wallpaper", "Enable", "1", "Wallpaper", "Portrait", url);
            // The test waits for this cached portrait file to appear, which shows the download has
            // finished.
            File saved = new File(context.getCacheDir(), "wallpaper-P.png");
            StandInSupport.until(saved::exists);
            // HostWallpaperManager in TestSupport holds the bitmap the app set; its width of 6
            // matches the served image.
            assertEquals(6, TestSupport.HostWallpaperManager.wallpaper.getWidth());
            assertEquals(4, BitmapFactory.decodeFile(saved.getPath()).getHeight());
        } finally {
            // Stopping with a delay of 0 closes the image server at once, even when an assertion
            // failed.
            images.stop(0);
        }
    }

    /** Android's contacts provider, as far as the app uses it: it keeps the batches applied and finds one work number. */
    public static class HostContacts extends TestSupport.QueryOnlyProvider {
        /**
         * Holds each operation's toString, so tests match on text such as "type=insert uri=...".
         */
        final List<String> applied = new ArrayList<>();
        /**
         * The number whose lookup finds a contact; tests change it to put the work number on the
         * device or take it off.
         */
        String onDevice = "";

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
            operations.forEach(operation -> applied.add(operation.toString()));
            // An empty result array: the app gets no ids back from the batch.
            return new ContentProviderResult[0];
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor found = new MatrixCursor(new String[]{"_id"});
            if (uri.getLastPathSegment().equals(onDevice)) {
                found.addRow(new Object[]{7});
            }
            return found;
        }
    }

    @Test
    public void thePolicysContactsAreAddedThenSyncedWhenTheyChange() throws Exception {
        HostContacts contacts = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        String ann = "[{\"FN\":\"Ann\",\"LN\":\"Lee\",\"MP\":\"5550101\",\"WP\":\"5550102\"}]";
        StandInSupport.heartbeat(context, server, "Contacts Manager", "Enable", "1", "Contacts Manager", "Data", ann);
        // Positions in the batch: 0 inserts the raw contact, 1 carries the name and 6 the work
        // phone.
        assertTrue(contacts.applied.get(0).contains("type=insert uri=content://com.android.contacts/raw_contacts"));
        assertTrue(contacts.applied.get(1).contains("data2=Ann, data3=Lee"));
        assertTrue(contacts.applied.get(6).contains("data1=5550102, data2=3"));

        // Ann is on the device; the policy now names Bob instead.
        contacts.applied.clear();
        // Ann's work number now finds contact 7, so the changed policy deletes her before it
        // inserts Bob.
        contacts.onDevice = "5550102";
        StandInSupport.heartbeat(context, server, "Contacts Manager", "Data", ann.replace("Ann", "Bob"));
        assertTrue(contacts.applied.get(0).contains("type=delete uri=content://com.android.contacts/contacts/7"));
        assertTrue(contacts.applied.get(2).contains("data2=Bob, data3=Lee"));

        // Bob was deleted on the device: the next heartbeat puts him back.
        contacts.applied.clear();
        // Nothing is found by number any more, as if Bob had been deleted on the device.
        contacts.onDevice = "";
        // A heartbeat with no new policy rows; the app checks the device's contacts again anyway.
        StandInSupport.heartbeat(context, server);
        assertTrue(contacts.applied.get(1).contains("data2=Bob, data3=Lee"));
        List<String> messages = new ArrayList<>();
        server.calls("LogAgent").forEach(call -> messages.add(call.params.get("message")));
        // The LogAgent messages from all three heartbeats, in order: the first add, the
        // replacement, then the restore, which is logged as a deletion and then as separate
        // removed and added counts.
        assertEquals(List.of("Added Contacts: 1, Removed Contacts: 0", "Added Contacts: 1, Removed Contacts: 1",
                "Contact was deleted: Bob Lee", "Removed Contacts: 1", "Added Contacts: 1"), messages);
    }

    @Test
    public void contactDataThatIsNotJsonRemovesNoContact() throws Exception {
        HostContacts contacts = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        String ann = "[{\"FN\":\"Ann\",\"LN\":\"Lee\",\"MP\":\"5550101\",\"WP\":\"5550102\"}]";
        StandInSupport.heartbeat(context, server, "Contacts Manager", "Enable", "1", "Contacts Manager", "Data", ann);
        contacts.applied.clear();
        // Ann's work number can be found, so a removal would show up in applied.
        contacts.onDevice = "5550102";
        // The list is cut short.
        StandInSupport.heartbeat(context, server, "Contacts Manager", "Data", ann.substring(0, 30));
        // Cut to its first 30 characters, the data is no longer valid JSON, and the app applies no
        // batch at all, so Ann stays.
        assertEquals(List.of(), contacts.applied);
    }
}
