/*
 * Checks LifeShare inside a Robolectric activity, building the plugin through the same manifest
 * lookup as LifeShareExample and collecting each emitted signal as "name firstArgument" in
 * signals. Each test writes small files under the app's files folder, calls share_file and reads
 * back the intent that the plugin started for a result with request code 5041. The cases show that
 * only one share may be open at a time. A new share_file returns false until onMainActivityResult
 * arrives with 5041 or the launch fails, and either of those emits share_finished.
 */
package games.hayo.whilewelive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LifeShareTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> signals = new ArrayList<>();
    private Activity activity;
    private LifeShare share;

    @Before
    public void createPluginAsTheEngineDoes() throws Exception {
        // FileProvider caches its paths per authority across tests, but each test has its own
        // files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        share = LifeShareExample.load(
                new Godot(activity, (signal, args) -> signals.add(signal + " " + args[0])));
    }

    /**
     * Overwrites any earlier file at the same path with the four bytes of "life" and returns its
     * absolute path, creating missing folders on the way.
     */
    private String write(String path) throws Exception {
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "life".getBytes());
        return file.getPath();
    }

    /**
     * Takes the next launch that Robolectric recorded, so a test that calls this with nothing
     * started fails with a null dereference; it asserts the plugin's request code and unwraps the
     * SEND intent nested under EXTRA_INTENT.
     */
    private Intent sent() {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5041, started.requestCode);
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesAnExportAndReportsTheClose() throws Exception {
        assertEquals("LifeShare", share.getPluginName());
        assertTrue(share.share_file(write("exports/a.txt"), "Title", "Text"));
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI authority is fixed and does not follow the test package name.
        assertEquals("com.syvora.game.life.exports", uri.getAuthority());
        // Opening the stream through the resolver proves that the FileProvider URI maps back to
        // the file that was written.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("life".getBytes(), in.readAllBytes());
        }
        // The matching result closes the share and emits "closed", which is why the second
        // share_file below is accepted.
        share.onMainActivityResult(5041, Activity.RESULT_OK, null);
        assertEquals(List.of("share_finished closed"), signals);
        assertTrue(share.share_file(write("exports/b.txt"), "Title", "Text"));
    }

    @Test
    public void typeFollowsTheSuffix() throws Exception {
        // The MIME type comes from the suffix: a.png gives image/png and a.html gives text/html.
        assertTrue(share.share_file(write("exports/a.png"), "T", "X"));
        assertEquals("image/png", sent().getType());
        // The first share must be closed here, or the next share_file would be refused while it is
        // open.
        share.onMainActivityResult(5041, Activity.RESULT_OK, null);
        assertTrue(share.share_file(write("exports/a.html"), "T", "X"));
        assertEquals("text/html", sent().getType());
    }

    @Test
    public void refusesAnythingElse() throws Exception {
        // The refused cases are: a path that climbs out of exports with "..", a sibling folder
        // whose name only starts with "exports", the folder itself, a file that does not exist, an
        // upper-case suffix and a .jpg suffix.
        String exports = new File(activity.getFilesDir(), "exports").getPath();
        write("a.png");
        String[] refused = {exports + "/../a.png", write("exportsOld/a.png"), exports,
                exports + "/missing.png", write("exports/a.PNG"), write("exports/a.jpg")};
        for (String path : refused) {
            assertFalse(path, share.share_file(path, "T", "X"));
        }
        // A plugin whose Godot has no activity refuses even a valid export.
        assertFalse(new LifeShare(new Godot(null, null)).share_file(write("exports/a.txt"), "T", "X"));
        // None of the refused calls started anything.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        assertTrue(share.share_file(write("exports/a.txt"), "T", "X"));
        // This consumes the recorded launch, so the null check at the end only sees launches that
        // come after it.
        sent();
        // While a share is open, a second one is refused.
        assertFalse(share.share_file(write("exports/a.txt"), "T", "X"));
        // A result with any request code other than 5041 does not close the open share.
        share.onMainActivityResult(1, Activity.RESULT_OK, null);
        assertFalse(share.share_file(write("exports/a.txt"), "T", "X"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Refusals and the unrelated result emit no signal.
        assertTrue(signals.isEmpty());
    }

    @Test
    public void aFailedLaunchReportsAnError() throws Exception {
        // With activity checking on, Robolectric fails a launch that no activity resolves.
        // share_file still returns true, but it reports the failure as an error signal instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(share.share_file(write("exports/a.txt"), "T", "X"));
        assertEquals(List.of("share_finished error"), signals);
        shadowOf(activity.getApplication()).checkActivities(false);
        // The failed launch left no share open, so a new share is accepted at once.
        assertTrue(share.share_file(write("exports/a.txt"), "T", "X"));
    }
}
