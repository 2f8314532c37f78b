package com.video.nr_video_kit.videorecord;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.video.nr_video_kit.utils.SaveUtils;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the frames of one NRVideoEncoder into an MP4 file in the cache directory; when the
 * recording stops, the file is saved into the gallery as a video and then deleted.
 */
public class MediaMuxerWrapper {
    private final Context context;
    private final File file;
    private final MediaMuxer muxer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NRVideoEncoder encoder;
    private MethodChannel.Result stopResult;
    private boolean started = false;
    private int sampleCount = 0;

    public MediaMuxerWrapper(String extension, Context context) throws IOException {
        this.context = context;
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + extension;
        file = new File(context.getCacheDir(), name);
        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void setEncoder(NRVideoEncoder encoder) {
        this.encoder = encoder;
    }

    /** Sets up the encoder for frames of this size. */
    public void prepare(int width, int height) throws IOException {
        encoder.prepare(width, height);
    }

    public void startRecording() {
        encoder.startRecording();
    }

    /**
     * Finishes the recording. Once the encoder has written its last frame, the file is saved into
     * the gallery and result, when there is one, is answered with whether that worked.
     */
    public void stopRecording(MethodChannel.Result result) {
        stopResult = result;
        encoder.stopRecording();
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        muxer.start();
        started = true;
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(track, data, info);
            sampleCount++;
        }
    }

    /** Called by the encoder when it has stopped: closes the file and saves it. */
    synchronized void encoderStopped() {
        boolean written = false;
        if (started) {
            try {
                muxer.stop();
                written = sampleCount > 0;
            } catch (IllegalStateException e) {
                // A muxer that got no sample cannot finish the file.
            }
        }
        muxer.release();
        boolean saved = written && SaveUtils.saveVideoToAlbum(context, file);
        file.delete();
        MethodChannel.Result result = stopResult;
        if (result != null) {
            mainHandler.post(() -> result.success(saved));
        }
    }
}
