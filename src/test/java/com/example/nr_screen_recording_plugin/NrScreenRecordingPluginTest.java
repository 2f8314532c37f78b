/*
 * Runs the screen recording plugin end to end under Robolectric. The Dart side calls the plugin's
 * channel, the activity's shadow stands in for the permission and capture prompts, and a
 * RecorderService built by hand stands in for the bound service. startRecording first asks for
 * storage and audio permissions, then opens the media projection prompt. It answers 1 only after
 * the prompt returns OK and the service has been started with a file path. stopRecording releases
 * the recorder, unbinds and shows a saving dialog; once the main looper has run on for two
 * seconds, it broadcasts a media scan and shows a toast.
 */
package com.example.nr_screen_recording_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.widget.TextView;
import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NrScreenRecordingPluginTest {
    private static final String CHANNEL = PluginConstants.CHANNEL_NAME;
    /**
     * The order matters: the permission request is compared as a list against this array, and the
     * denial test flips index 2, RECORD_AUDIO.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private Application application;
    private ShadowApplication shadowApp;
    private DartSide app;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(application);
        app = DartSide.launch();
        // The shadow of the launched activity records permission requests and activities started
        // for result, which the tests read back in order.
        shadowActivity = shadowOf(app.activity());
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        // The reply is the word Android followed by the device's release string.
        assertEquals("Android " + Build.VERSION.RELEASE, app.call(CHANNEL, "getPlatformVersion", null).value);
    }

    @Test
    public void recordsTwiceAfterPermissionsAndCaptureEachSavedOnce() throws Exception {
        // Binding to RecorderService is answered with this controller's binder, so the plugin
        // talks to the same service instance that the test later starts and inspects.
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(application, RecorderService.class), service.get().onBind(null));

        // Two rounds check that a second recording reuses the granted permissions and that scans
        // and toasts add up to one per saved file.
        for (int round = 1; round <= 2; round++) {
            // startRecording answers only once the capture prompt does, so it is called without waiting.
            DartExecutor.Reply start = app.engine.getDartExecutor().callFromDart(CHANNEL, "startRecording", null);
            // Permissions are requested only in round 1; once they are granted, round 2 goes
            // straight to the capture prompt.
            if (round == 1) {
                ShadowActivity.PermissionsRequest asked = shadowActivity.getLastRequestedPermission();
                assertEquals(NrScreenRecordingPlugin.REQUEST_CODE_RECORD, asked.requestCode);
                assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
                shadowApp.grantPermissions(PERMISSIONS);
                app.activity().onRequestPermissionsResult(asked.requestCode, PERMISSIONS, granted());
            }
            ShadowActivity.IntentForResult capture = shadowActivity.getNextStartedActivityForResult();
            assertEquals(NrScreenRecordingPlugin.REQUEST_MEDIA_PROJECTION, capture.requestCode);
            // The reply's kind is still null here because the plugin has not answered; it waits
            // for the capture result.
            assertNull(start.kind);

            // Idling the main looper after the OK result lets the plugin's reply and the service
            // start go through.
            shadowActivity.receiveResult(capture.intent, Activity.RESULT_OK, projectionToken());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, start.value);
            Intent started = shadowApp.getNextStartedService();
            assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
            String filePath = started.getStringExtra("filePath");
            // The file is named with digits and dashes, sits under DCIM/Screenshot and ends in
            // .mp4.
            assertTrue(filePath, filePath.matches(".*/DCIM/Screenshot/[-0-9]+\\.mp4"));

            // Starting the service with the plugin's own intent, using the round as the start id,
            // puts it in the foreground and sets the media recorder recording to that same path.
            service.withIntent(started).startCommand(0, round);
            assertEquals(R.drawable.ic_stat_recording, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
            // The recorder is read by reflection from the service's field named mediaRecorder.
            ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service.get(), "mediaRecorder"));
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            assertEquals(filePath, recorder.getOutputPath());

            // stopRecording with needSave answers success at once; the release, the unbinding and
            // the saving dialog only show after the main looper idles.
            DartExecutor.Reply stop = app.engine.getDartExecutor().callFromDart(CHANNEL, "stopRecording", Collections.singletonMap("needSave", true));
            assertEquals("success", stop.kind);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
            ShadowProgressDialog saving = shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog());
            assertEquals(application.getString(R.string.j3_recorder_saving_file), saving.getMessage().toString());
            assertTrue(shadowApp.getBoundServiceConnections().isEmpty());

            // Two seconds of looper time let the deferred save finish, which sends the scan
            // broadcast and the saved toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            List<Intent> scans = new ArrayList<>();
            for (Intent sent : shadowApp.getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) scans.add(sent);
            }
            // Broadcasts and toasts pile up across rounds, so round n expects n of each and checks
            // the URI of the latest scan.
            assertEquals(round, scans.size());
            assertEquals(Uri.fromFile(new File(filePath)), scans.get(round - 1).getData());
            assertEquals(round, ShadowToast.shownToastCount());
            assertEquals(application.getString(R.string.j3_recorder_saved_file), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refusedPermissionOrCaptureAnswersZeroAndStopBeforeAnyStartAnswersAnError() {
        // Stopping before anything has started answers error, and the channel still serves other
        // calls afterwards.
        DartExecutor.Reply stop = app.call(CHANNEL, "stopRecording", Collections.singletonMap("needSave", true));
        assertEquals("error", stop.kind);
        assertEquals("Android " + Build.VERSION.RELEASE, app.call(CHANNEL, "getPlatformVersion", null).value);

        // Denying only RECORD_AUDIO makes startRecording answer 0, and the next activity started
        // for result carries REQUEST_CODE_RECORD rather than the capture code.
        DartExecutor.Reply denied = app.engine.getDartExecutor().callFromDart(CHANNEL, "startRecording", null);
        int[] results = granted();
        results[2] = PackageManager.PERMISSION_DENIED;
        app.activity().onRequestPermissionsResult(NrScreenRecordingPlugin.REQUEST_CODE_RECORD, PERMISSIONS, results);
        assertEquals(0, denied.value);
        assertEquals(NrScreenRecordingPlugin.REQUEST_CODE_RECORD, shadowActivity.getNextStartedActivityForResult().requestCode);

        // With permissions granted beforehand, startRecording skips the request and opens the
        // capture prompt; a cancelled result answers 0 and starts no service.
        shadowApp.grantPermissions(PERMISSIONS);
        DartExecutor.Reply start = app.engine.getDartExecutor().callFromDart(CHANNEL, "startRecording", null);
        ShadowActivity.IntentForResult capture = shadowActivity.getNextStartedActivityForResult();
        shadowActivity.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, start.value);
        assertNull(shadowApp.peekNextStartedService());

        // A service started without a usable projection leaves the foreground and stops itself.
        RecorderService service = Robolectric.buildService(RecorderService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void previewShowsTheFileNameSharesThroughAChooserAndGoesBack() {
        // The preview label shows only the file name, and sharing uses a content URI under the
        // recordings path, keeping the DCIM/Screenshot/rec.mp4 part of the path.
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshot/rec.mp4");
        Intent open = new Intent(application, PreviewActivity.class).putExtra("filePath", video.getPath());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();

        assertEquals("rec.mp4", ((TextView) preview.findViewById(R.id.path_text)).getText().toString());
        preview.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.wellanex.pita_global.fileprovider/recordings/DCIM/Screenshot/rec.mp4", shared.toString());
        // The read grant lets whichever app receives the share open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        preview.findViewById(R.id.back_button).performClick();
        assertTrue(preview.isFinishing());
    }

    /**
     * One PERMISSION_GRANTED for each entry of PERMISSIONS, in the same order; callers may
     * overwrite single slots.
     */
    private static int[] granted() {
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        return results;
    }

    /** The capture prompt's answer as the system gives it: a projection token whose binder holds an IMediaProjection. */
    private static Intent projectionToken() throws ClassNotFoundException {
        // The interface is loaded by name and implemented with a dynamic proxy whose methods
        // answer true, 0 or null depending on their return type.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        Bundle extras = new Bundle();
        // queryLocalInterface hands the proxy back directly, so anything that converts this binder
        // to the interface gets the projection in the same process.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        });
        return new Intent().putExtras(extras);
    }
}
