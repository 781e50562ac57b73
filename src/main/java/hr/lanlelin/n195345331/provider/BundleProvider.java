/*
 * Opens bundle files read-only for the WebView by the first path segment: files maps to the files
 * directory, assets to an asset copied into the cache directory, and any other root fails. The
 * type comes from the url's extension; query, insert, delete and update change nothing.
 */
package hr.lanlelin.n195345331.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the web bundle: content://hr.lanlelin.n195345331.provider/assets/&lt;path&gt; from the app's
 * assets and /files/&lt;path&gt; from the app's files directory, where updates unpack.
 */
public class BundleProvider extends ContentProvider {
    private static final String ASSETS = "assets";
    private static final String FILES = "files";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // For /assets/www/index.html the path becomes assets/www/index.html, root assets and rest
        // www/index.html; with no slash, as for /files, rest is the whole path, so it is files
        // again.
        String path = uri.getPath().substring(1);
        int slash = path.indexOf('/');
        String root = slash < 0 ? path : path.substring(0, slash);
        String rest = path.substring(slash + 1);
        File file;
        if (FILES.equals(root)) {
            file = new File(getContext().getFilesDir(), rest);
        } else if (ASSETS.equals(root)) {
            // An asset may be stored compressed, so it is served from a copy in the cache directory.
            file = new File(getContext().getCacheDir(), path);
            // Creates the mirrored directories; each open rewrites the copy, so it always matches
            // the current asset.
            file.getParentFile().mkdirs();
            try {
                InputStream in = getContext().getAssets().open(rest);
                OutputStream out = new FileOutputStream(file);
                ByteStreams.copy(in, out);
                in.close();
                out.close();
            } catch (IOException e) {
                // Any read or write failure surfaces as FileNotFoundException, the only checked
                // exception openFile may throw.
                throw new FileNotFoundException(uri + ": " + e.getMessage());
            }
        } else {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // For .../www/index.html the extension is html and the type text/html; an unknown or
        // missing extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
