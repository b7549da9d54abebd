/*
 * Runs SetRingtoneService once under Robolectric for a remote WAV served by a local ContentServer.
 * It then checks four outcomes: the copy in the public Notifications folder matches the served
 * file byte for byte, exactly one media row was inserted with notification flags, the default
 * notification URI names that row, and a single success reply was broadcast. setUp must run first,
 * because it starts the server, registers the fake provider under MediaStore's authority and
 * attaches the local receiver before setTone runs the service.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContentServer;

/** The screens' "set as tone" job: the file is copied, registered and made the default. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * A new server on a free port for each test, stopped again in tearDown.
     */
    private ContentServer server;
    /**
     * Actions of the local broadcasts the service sent, in arrival order; it fills only when the
     * main looper is idled.
     */
    private final List<String> replies = new ArrayList<>();
    private Context context;
    /**
     * The provider registered under MediaStore.AUTHORITY, kept so the test can read the rows the
     * service inserted.
     */
    private MediaProvider media;

    /** Stands for the system's media store: keeps the rows inserted, and tells their type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Insert order fixes ids: a row's id is its 1-based position, so the first insert gets id
         * 1, which the parseId check below relies on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The size is read after the add, so ids start at 1 and never repeat, since nothing
            // removes rows.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Every URI reports audio/x-wav, whatever row it names.
         */
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Deletes and updates change nothing and report 0 rows, and query gives null instead of a
         * cursor.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; setTone reads it back through server.port().
        server = ContentServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Creating the provider with MediaStore.AUTHORITY sends the service's resolver calls on
        // that authority to this instance.
        media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
        // Registered as the screens register for the replies.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept, so the test checks which replies came and in what
                // order, not their extras.
                replies.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * type is a RingtoneManager TYPE_* constant and goes through unchanged as EXTRA_RINGTONE_TYPE.
     */
    private void setTone(int type) {
        // The URL targets the server's /audio/ route, which serves stubs/audio/remote1.wav, the
        // file the test compares against.
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.port() + "/audio/remote1.wav",
                AudioItem.TrackType.REMOTE, "Remote one", "");
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio543911");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent directly runs the work on the test thread, so it has finished
        // when this returns; create() comes first so the service has its context.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main thread, so without idling its looper replies
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteFileBecomesTheNotificationSound() throws Exception {
        setTone(RingtoneManager.TYPE_NOTIFICATION);

        // The copy is expected in the public Notifications folder, named like the last segment of
        // the URL.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "remote1.wav");
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/remote1.wav").toPath()),
                Files.readAllBytes(copy.toPath()));
        // One row means the service registered the file only once.
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        // The row must point at the copy's absolute path and be flagged as a notification sound
        // but not as a ringtone.
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Id 1 ties the default back to the single row the provider handed out above.
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(tone);
        assertEquals(1, ContentUris.parseId(tone));
        // Comparing the whole list also proves no ACTION_ERROR was sent and the success reply came
        // only once.
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), replies);
    }
}
