/*
 * Does the engine's part, under Robolectric: creates LifeShare from the manifest entry, shares each
 * given file as the game would, reads it back as the receiving app would and prints the signal.
 * mvn -q test -Dtest=LifeShareExample -Dfiles=PATH[,PATH...] -Dtitle=TITLE -Dtext=TEXT
 */
package games.hayo.whilewelive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LifeShareExample {
    /**
     * Finds the plugin class the way the engine does, by name from the application's manifest
     * meta-data under this key, then builds it through its public constructor that takes a Godot.
     * LifeShareTest reuses this, so both go through the same lookup.
     */
    static LifeShare load(final Godot godot) throws Exception {
        Activity activity = godot.getActivity();
        String name = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("org.godotengine.plugin.v2.LifeShare");
        return (LifeShare) Class.forName(name).getConstructor(Godot.class).newInstance(godot);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LifeShare plugin = load(new Godot(activity,
                (signal, args) -> System.out.println("  signal " + signal + ": " + args[0])));
        // Inputs are copied into the app's files/exports folder, because share_file refuses paths
        // outside it, as refusesAnythingElse shows.
        File exports = new File(activity.getFilesDir(), "exports");
        exports.mkdirs();
        // -Dfiles is a comma-separated list. When it is absent, the default "" splits into one
        // empty path.
        for (String path : System.getProperty("files", "").split(",")) {
            // Only the file name is kept, so two inputs with the same name replace each other in
            // exports.
            File file = new File(exports, new File(path).getName());
            Files.copy(Paths.get(path), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            boolean shared = plugin.share_file(file.getPath(), System.getProperty("title"),
                    System.getProperty("text"));
            System.out.println(path + ": share_file " + shared);
            // A refused share starts nothing, so there is no intent to read.
            if (!shared) {
                continue;
            }
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // The started intent carries the actual SEND intent nested under EXTRA_INTENT.
            Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("  type " + send.getType()
                    + ", title " + send.getStringExtra(Intent.EXTRA_TITLE)
                    + ", text " + send.getStringExtra(Intent.EXTRA_TEXT) + ", stream " + uri);
            // Reading through the content resolver resolves the URI the way a receiving app would.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                System.out.println("  receiver read " + in.readAllBytes().length + " bytes");
            }
            // The plugin refuses a new share until this result arrives, so without it every later
            // file would fail.
            plugin.onMainActivityResult(started.requestCode, Activity.RESULT_OK, null);
        }
    }
}
