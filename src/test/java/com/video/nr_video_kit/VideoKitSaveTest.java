/*
 * Tests the saving that capture and recording depend on, against Robolectric's content resolver.
 * MediaMuxerWrapper and NRVideoEncoder turn raw frames into a MediaStore video.
 * SaveUtils.saveBitmapToAlbum writes a JPEG, or answers false when the write fails. galleryFile
 * registers a stream under the row URI that the first insert into a collection receives, so the
 * written bytes can be compared afterwards; inserted returns the values of the one insert.
 */
package com.video.nr_video_kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import com.video.nr_video_kit.utils.SaveUtils;
import com.video.nr_video_kit.videorecord.MediaMuxerWrapper;
import com.video.nr_video_kit.videorecord.NRVideoEncoder;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** What capture and recording rest on: frames and pictures end up in the gallery, or the answer says they did not. */
@RunWith(RobolectricTestRunner.class)
public class VideoKitSaveTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** Robolectric numbers the rows a collection gets from 1; the test stands in for MediaStore's files. */
    private ByteArrayOutputStream galleryFile(Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream must be registered before the insert, because the write looks up the stream
        // by the inserted row's URI.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(collection, "1"), out);
        return out;
    }

    private ContentValues inserted() {
        ShadowContentResolver shadow = shadowOf(resolver);
        // The check requires exactly one insert, so a test that saves twice cannot use this
        // helper.
        assertEquals(1, shadow.getInsertStatements().size());
        return shadow.getInsertStatements().get(0).getContentValues();
    }

    @Test
    public void recordedFramesAreEncodedIntoAVideoInTheGallery() throws Exception {
        ByteArrayOutputStream video = galleryFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(".mp4", context);
        NRVideoEncoder encoder = new NRVideoEncoder(muxer);
        // Robolectric's codec passes 16x16 I420 frames through as they are.
        int size = 16 * 16 * 3 / 2;
        // The muxer is prepared with the frame size and starts recording before any frame is
        // handed over.
        muxer.prepare(16, 16);
        muxer.startRecording();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 1; i <= 3; i++) {
            byte[] frame = new byte[size];
            // Each frame is filled with its own index, so the saved bytes show the order: 384
            // bytes of 1, then of 2, then of 3.
            java.util.Arrays.fill(frame, (byte) i);
            frames.write(frame);
            ByteBuffer buffer = ByteBuffer.allocateDirect(size).put(frame);
            // The encoder is told that a frame is coming before the frame's buffer is appended.
            encoder.frameAvailableSoon();
            encoder.appendPixelbuffer(buffer, size, i);
        }
        DartExecutor.Reply reply = new DartExecutor.Reply();
        // stopRecording answers through reply once the video is saved; each round waits with
        // await(10) and then runs the work posted to the main looper, for at most 500 rounds.
        muxer.stopRecording(reply);
        for (int i = 0; i < 500 && !reply.await(10); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(true, reply.value);
        // Because the codec passes frames through unchanged, the video file holds exactly the
        // three frames in order.
        assertArrayEquals(frames.toByteArray(), video.toByteArray());
        ContentValues values = inserted();
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The first update sets IS_PENDING back to 0, which makes the finished video visible.
        assertEquals(0, (int) shadowOf(resolver).getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void captureIsSavedAsAJpegOrAnswersFalseWhenTheGalleryCannotBeWritten() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Every write throws, so compressing the picture into the first image row fails.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        });
        assertFalse(SaveUtils.saveBitmapToAlbum(context, bitmap));
        // The failed save deletes the row it had inserted.
        assertEquals(1, shadowOf(resolver).getDeleteStatements().size());

        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The second insert gets row 2, so the working stream is registered under "2".
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), picture);
        assertTrue(SaveUtils.saveBitmapToAlbum(context, bitmap));
        byte[] jpeg = picture.toByteArray();
        // Decoding the saved bytes gives back the 4-pixel width, so the file is a readable image.
        assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }
}
