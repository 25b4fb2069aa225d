package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the device's MediaStore: a ContentProvider for authority "media" whose image and
 * video rows are backed by real files. It answers queries on content://media/external/images/media
 * and .../video/media (a projection, "_id > ?", "_id ASC" or "_id DESC") and opens a row's file.
 */
public class MediaStoreProvider extends ContentProvider {
  private static final String[] COLUMNS = {"_id", "_display_name", "mime_type", "_size", "date_added",
      "date_modified", "relative_path"};
  private final List<Object[]> rows = new ArrayList<>();
  private final List<String> collections = new ArrayList<>();
  private final List<File> files = new ArrayList<>();
  private File dir;

  @Override
  public boolean onCreate() {
    return true;
  }

  /** Adds a row to "images" or "video" with a file holding these bytes; returns its _id. */
  public synchronized long add(String collection, String name, String mimeType, byte[] bytes) throws IOException {
    if (dir == null) dir = Files.createTempDirectory("media").toFile();
    long id = rows.size() + 1;
    File file = new File(dir, id + "-" + name);
    Files.write(file.toPath(), bytes);
    long now = System.currentTimeMillis() / 1000;
    String folder = "images".equals(collection) ? "DCIM/Camera/" : "Movies/";
    rows.add(new Object[]{id, name, mimeType, (long) bytes.length, now, now, folder});
    collections.add(collection);
    files.add(file);
    return id;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
    List<String> path = uri.getPathSegments();
    long after = selection == null ? Long.MIN_VALUE : Long.parseLong(selectionArgs[0]);
    if (selection != null && !selection.equals("_id > ?")) throw new IllegalArgumentException(selection);
    String[] columns = projection == null ? COLUMNS : projection;
    List<Object[]> found = new ArrayList<>();
    for (int i = 0; i < rows.size(); i++) {
      long id = (Long) rows.get(i)[0];
      if (collections.get(i).equals(path.get(1)) && id > after
          && (path.size() < 4 || id == ContentUris.parseId(uri))) found.add(rows.get(i));
    }
    Comparator<Object[]> byId = Comparator.comparing(row -> (Long) row[0]);
    found.sort(sortOrder != null && sortOrder.endsWith("DESC") ? byId.reversed() : byId);
    MatrixCursor cursor = new MatrixCursor(columns);
    for (Object[] row : found) {
      Object[] values = new Object[columns.length];
      for (int c = 0; c < columns.length; c++) values[c] = row[Arrays.asList(COLUMNS).indexOf(columns[c])];
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    int index = (int) ContentUris.parseId(uri) - 1;
    if (index < 0 || index >= files.size()) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(files.get(index), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read-only stand-in");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only stand-in");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only stand-in");
  }
}
