// Stand-in for the third-party app's shared player data, which can't be had here: a
// ContentProvider at "<package>.auth" holding the player it is given, and the app marked installed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

public class ThirdPartyAuthProvider extends ContentProvider {

    private static volatile String player;

    /** Installs the third-party app holding the given player's results string. */
    public static void install(Context context, String packageName, String playerResults) {
        player = playerResults;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(ThirdPartyAuthProvider.class, packageName + ".auth");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Ignores every argument and returns one auth_info column, with one row if a player was
     * installed and no rows otherwise.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"auth_info"});
        if (player != null) {
            cursor.addRow(new Object[]{player});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
