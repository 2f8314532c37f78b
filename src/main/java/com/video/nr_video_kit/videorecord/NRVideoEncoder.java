package com.video.nr_video_kit.videorecord;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes I420 frames to H.264 with MediaCodec and hands the output to its MediaMuxerWrapper. The
 * caller's thread queues frames (appendPixelbuffer); a thread of its own drains the encoder when
 * frameAvailableSoon says output is due, and ends the stream on stopRecording.
 */
public class NRVideoEncoder implements Runnable {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;

    private final MediaMuxerWrapper muxerWrapper;
    private final Object sync = new Object();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private int width;
    private int height;
    private int trackIndex = -1;
    private boolean capturing = false;
    private boolean stopRequested = false;
    private int drainRequests = 0;
    private long firstFrameNs = -1;
    private long durationMs = 0;

    public NRVideoEncoder(MediaMuxerWrapper muxerWrapper) {
        this.muxerWrapper = muxerWrapper;
        muxerWrapper.setEncoder(this);
    }

    void prepare(int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (RuntimeException e) {
            // This encoder can't take the format: no recording.
            codec.release();
            codec = null;
            throw new IOException(e);
        }
    }

    void startRecording() {
        synchronized (sync) {
            capturing = codec != null;
        }
        if (codec != null) {
            new Thread(this, "NRVideoEncoder").start();
        }
    }

    /** Ends the stream; the encoder's thread drains what is left and tells the muxer it stopped. */
    void stopRecording() {
        synchronized (sync) {
            if (capturing) {
                capturing = false;
                stopRequested = true;
                sync.notifyAll();
                return;
            }
        }
        // Never started: there is nothing to drain.
        muxerWrapper.encoderStopped();
    }

    /** Tells the encoder's thread that encoded output will soon be ready. */
    public void frameAvailableSoon() {
        synchronized (sync) {
            drainRequests++;
            sync.notifyAll();
        }
    }

    /**
     * Queues one I420 frame of size bytes. Frames are stamped with the time they arrive, as pts is
     * in each source's own unit. A frame that finds no free input buffer is dropped. Answers the
     * recorded duration in milliseconds.
     */
    public long appendPixelbuffer(ByteBuffer buffer, int size, long pts) {
        synchronized (sync) {
            if (!capturing) {
                return durationMs;
            }
            long now = System.nanoTime();
            if (firstFrameNs < 0) {
                firstFrameNs = now;
            }
            long presentationUs = (now - firstFrameNs) / 1000;
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                Image image = codec.getInputImage(index);
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    copyPlane(buffer, 0, width, height, planes[0]);
                    copyPlane(buffer, width * height, width / 2, height / 2, planes[1]);
                    copyPlane(buffer, width * height * 5 / 4, width / 2, height / 2, planes[2]);
                } else {
                    // Not an image buffer: the codec takes the planes as they are.
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    ByteBuffer frame = buffer.duplicate();
                    frame.position(0).limit(size);
                    input.put(frame);
                }
                codec.queueInputBuffer(index, 0, size, presentationUs, 0);
                durationMs = presentationUs / 1000;
            }
            return durationMs;
        }
    }

    /** Copies a w x h plane from src at offset into an image plane, with its strides. */
    private static void copyPlane(ByteBuffer src, int offset, int w, int h, Image.Plane plane) {
        ByteBuffer dst = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                dst.put(row * rowStride + col * pixelStride, src.get(offset + row * w + col));
            }
        }
    }

    @Override
    public void run() {
        boolean ending = false;
        while (!ending) {
            synchronized (sync) {
                while (drainRequests == 0 && !stopRequested) {
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        stopRequested = true;
                    }
                }
                drainRequests = 0;
                if (stopRequested) {
                    ending = true;
                    int index;
                    while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                        drain(false);
                    }
                    long presentationUs = firstFrameNs < 0 ? 0 : (System.nanoTime() - firstFrameNs) / 1000;
                    codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
            drain(ending);
        }
        codec.stop();
        codec.release();
        muxerWrapper.encoderStopped();
    }

    /** Writes the encoded output; at the end it waits for the end of the stream. */
    private void drain(boolean untilEnd) {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxerWrapper.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                boolean codecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!codecConfig && bufferInfo.size > 0 && trackIndex >= 0) {
                    muxerWrapper.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
