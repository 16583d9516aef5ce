package games.hayo.whilewelive;

import androidx.core.content.FileProvider;

// FileProvider that serves the exported life files for sharing.
public final class LifeExportProvider extends FileProvider {
}
