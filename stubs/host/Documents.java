/*
 * Maps content URIs to temp files in one shared folder, which create makes on first use. query,
 * getType and the other methods return null or zero, unlike a real documents provider.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the system's documents provider behind the ACTION_CREATE_DOCUMENT picker: each
 * picked document is a new, empty file that the app opens through the ContentResolver.
 */
public class Documents extends ContentProvider {
    public static final String AUTHORITY = "host.documents";
    private static File directory;

    /** The document that the user picks in the picker, under the name the picker offered. */
    public static Uri create(String title) throws IOException {
        if (directory == null) directory = Files.createTempDirectory("documents").toFile();
        File document = File.createTempFile("document", "-" + title, directory);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(document.getName()).build();
    }

    public static File file(Uri document) {
        return new File(directory, document.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File document = file(uri);
        if (!document.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(document, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
