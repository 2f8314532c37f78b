/*
 * Calls the "nr_common_pro" plugin's methods through a freshly launched DartSide and checks the
 * answers against Robolectric's shadows: the settings screens started, the location and Bluetooth
 * state, a shared preference, an installed package, a build-time asset and a screenshot listener.
 * MediaImages stands in for the media provider. Each insert notifies the listener's observer, and
 * the provider answers the listener's id-filtered queries.
 */
package com.wellanex.nr_common_pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import com.wellanex.pita_global.DartSide;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NrCommonProPluginTest {
    private static final String CHANNEL = "nr_common_pro";
    private DartSide app;
    private Application context;

    @Before
    public void setUp() {
        app = DartSide.launch();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void openSettingsStartTheMatchingScreen() {
        // Each pair gives a method and the action of the screen it must start;
        // getNextStartedActivity takes intents in order, so each check sees its own call's intent.
        String[][] cases = {
                {"openWifiSetting", "android.net.wifi.PICK_WIFI_NETWORK"},
                {"openBlueSetting", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"openGps", Settings.ACTION_LOCATION_SOURCE_SETTINGS}};
        for (String[] c : cases) {
            assertEquals(true, app.call(CHANNEL, c[0], null).value);
            assertEquals(c[1], shadowOf(context).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void gpsAndBluetoothAnswerTheDeviceState() {
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The two states are set opposite in each round, so each answer must follow its own
        // setting: in the first round GPS answers true and Bluetooth false.
        for (boolean on : new boolean[] {true, false}) {
            shadowOf(location).setLocationEnabled(on);
            shadowOf(bluetooth.getAdapter()).setEnabled(!on);
            assertEquals(on, app.call(CHANNEL, "isGPSOpen", null).value);
            assertEquals(!on, app.call(CHANNEL, "isBluetoothOn", null).value);
        }
    }

    /** FlutterApp's getAppEnv (the video kit callback) reads this preference. */
    @Test
    public void setAppEnvStoresTheEnvironmentOnlyWhenGiven() {
        // Only a map with "appEnv" stores a value; another key or null arguments answer false and
        // leave "test" stored.
        assertEquals(true, app.call(CHANNEL, "setAppEnv", Map.of("appEnv", "test")).value);
        assertEquals(false, app.call(CHANNEL, "setAppEnv", Map.of("other", "x")).value);
        assertEquals(false, app.call(CHANNEL, "setAppEnv", null).value);
        assertEquals("test", context.getSharedPreferences("FlutterSharedPreferencesEnv", Context.MODE_PRIVATE)
                .getString("appEnv", null));
    }

    @Test
    public void isAlexaInstalledFollowsThePackage() {
        assertEquals(false, app.call(CHANNEL, "isAlexaInstalled", null).value);
        PackageInfo alexa = new PackageInfo();
        alexa.packageName = "com.amazon.dee.app";
        shadowOf(context.getPackageManager()).installPackage(alexa);
        assertEquals(true, app.call(CHANNEL, "isAlexaInstalled", null).value);
    }

    @Test
    public void getBuildTimeAnswersTheTimeTheBuildWrote() throws Exception {
        // The asset is read from the module's source tree, relative to the working directory.
        String written = new String(Files.readAllBytes(new File("src/main/assets/build_time.txt").toPath()),
                StandardCharsets.UTF_8).trim();
        // The file must hold a date and time in the form YYYY-MM-DD HH:MM:SS.
        assertTrue(written, written.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(written, app.call(CHANNEL, "getBuildTime", null).value);
    }

    /** Only the file name marks a screenshot here: the test's folders are named after this method. */
    @Test
    public void newScreenImagesReachDartUntilTheListenerStops() throws Exception {
        // MediaImages is registered under the authority "media", which MediaStore's image URIs
        // use.
        Robolectric.setupContentProvider(MediaImages.class, "media");
        // An image that already exists when the listener starts is never reported.
        addImage("Screenshot_old.png", "old");
        assertEquals(true, app.call(CHANNEL, "setScreenShotListener", null).value);
        addImage("IMG_0001.jpg", "photo");
        addImage("Screenshot_0002.png", "shot");
        List<MethodCall> sent = app.sent(CHANNEL);
        // Only the new image whose name starts with Screenshot_ is reported, and its file's bytes
        // are the call's arguments.
        assertEquals(1, sent.size());
        assertEquals("onTakeScreenShot", sent.get(0).method);
        assertArrayEquals("shot".getBytes(StandardCharsets.UTF_8), (byte[]) sent.get(0).arguments);

        assertEquals(true, app.call(CHANNEL, "stopScreenShotListener", null).value);
        addImage("Screenshot_0003.png", "later");
        // After the listener stops, a new screenshot adds no call.
        assertEquals(1, app.sent(CHANNEL).size());
    }

    private void addImage(String name, String content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        ContentValues values = new ContentValues();
        // DATA holds the path of the file whose bytes reach Dart.
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The media store's images in memory: ids in insertion order, the "_id > ?" selection, "DESC" order. */
    public static class MediaImages extends ContentProvider {
        /**
         * A row's id is its index plus one.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<ContentValues> ordered = new ArrayList<>(rows);
            // A DESC order reverses insertion order, so the newest row comes first.
            if (sortOrder != null && sortOrder.endsWith("DESC")) {
                Collections.reverse(ordered);
            }
            for (ContentValues row : ordered) {
                // Any selection is treated as "_id > ?": args {"1"} keeps rows 2 and 3.
                if (selection == null || row.getAsLong("_id") > Long.parseLong(args[0])) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection) {
                        // Only the projected columns are filled, with null for a column the row
                        // lacks.
                        builder.add(column, row.get(column));
                    }
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids start at 1 in insertion order; the returned URI ends in the same id, because
            // rows.size() now equals it.
            row.put("_id", (long) rows.size() + 1);
            rows.add(row);
            // The change notice is what wakes observers registered on the images URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report no rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
