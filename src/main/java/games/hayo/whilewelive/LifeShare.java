/*
 * Lets Godot share one PNG, text or HTML file from the app's exports folder through the Android
 * chooser. share_file checks the file, builds a send intent carrying its title and text, and
 * launches it on the UI thread. The busy flag blocks overlapping shares until onMainActivityResult
 * or a failed launch clears it and emits share_finished.
 */
package games.hayo.whilewelive;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class LifeShare extends GodotPlugin {
    /**
     * Request code that ties the chooser launch to its result; onMainActivityResult ignores any
     * other code.
     */
    private static final int SHARE_REQUEST = 5041;
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public LifeShare(final Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "LifeShare";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Collections.singleton(new SignalInfo("share_finished", String.class));
    }

    @UsedByGodot
    public boolean share_file(final String path, final String title, final String text) {
        Activity activity = getActivity();
        // Quick early reject; the real claim on busy is the compareAndSet further down.
        if (activity == null || busy.get()) {
            return false;
        }
        try {
            // Canonical paths resolve .. and symlinks, so a path that only looks as if it is
            // inside exports cannot escape it.
            File file = new File(path).getCanonicalFile();
            File exports = new File(activity.getFilesDir(), "exports").getCanonicalFile();
            // The added separator rejects siblings such as files/exportsOld/a.png, and the exports
            // directory itself.
            if (!file.getPath().startsWith(exports.getPath() + File.separator)
                    || !file.isFile() || !file.canRead()) {
                return false;
            }
            String mime;
            // The suffix match is case-sensitive, so a.PNG is refused like any other type.
            if (file.getName().endsWith(".png")) mime = "image/png";
            else if (file.getName().endsWith(".txt")) mime = "text/plain";
            else if (file.getName().endsWith(".html")) mime = "text/html";
            else return false;
            // getUriForFile throws if the file lies outside the provider's configured paths, and
            // the catch below turns that into false.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".life.exports", file);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TITLE, title)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), title, uri));
            // Claimed only after every check has passed, so a rejected call never leaves busy set;
            // a racing caller loses here.
            if (!busy.compareAndSet(false, true)) {
                return false;
            }
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivityForResult(Intent.createChooser(intent, title), SHARE_REQUEST);
                } catch (RuntimeException exception) {
                    // Release the claim so a later share can start, because no activity result
                    // will arrive for a launch that failed.
                    busy.set(false);
                    emitSignal("share_finished", "error");
                }
            });
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    @Override
    public void onMainActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == SHARE_REQUEST && busy.getAndSet(false)) {
            emitSignal("share_finished", "closed");
        }
    }
}
