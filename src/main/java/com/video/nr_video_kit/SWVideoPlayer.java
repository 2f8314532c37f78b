/*
 * Connects a Flutter texture to an RTC engine session: remote video frames are drawn through
 * native code on a dedicated GL thread, and can also be recorded to MP4 or saved as a still image.
 * The constructor runs initPlayer, which starts the GL thread, loads the native correction maps
 * and creates the engine with its video and audio observers. onMethodCall then turns Dart commands
 * into engine calls or into the flags isRecording and needCapture. The frame callback reads those
 * flags once per frame to choose plain or extended rendering. Events and deferred replies go back
 * to Dart through MethodChannelProvider.post or the main-thread handler.
 */
package com.video.nr_video_kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import com.video.nr_video_kit.utils.SaveUtils;
import com.video.nr_video_kit.videorecord.MediaMuxerWrapper;
import com.video.nr_video_kit.videorecord.NRVideoEncoder;

import io.agora.base.VideoFrame;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.audio.AudioParams;
import io.agora.rtc2.internal.EncryptionConfig;
import io.agora.rtc2.video.IVideoFrameObserver;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class SWVideoPlayer extends NRBaseVideoPlayer {
    /**
     * Texture the GL thread draws into; its default buffer size is reset whenever mSize changes.
     */
    public SurfaceTexture mSurfaceTexture;
    /**
     * Current output size: it starts as the constructor size and is replaced in
     * updateFrameSizeIfNeed, and it sizes the display, record and capture buffers.
     */
    public Size mSize;

    /**
     * Size of each correction map (width × height × 2 bytes), and the output size while distortion
     * correction is on.
     */
    public static final int IMAGE_WIDTH = 1280;
    public static final int IMAGE_HEIGHT = 720;

    private Handler handler;
    private static final int MAP_HEIGHT = 720;
    private static final int MAP_WIDTH = 1280;

    /**
     * Serializes the record and capture commands with the capture handoff in the frame callback.
     */
    private final ReentrantLock reentrantLock = new ReentrantLock();
    /**
     * Set true in startRecord before the muxer exists and set false on setup failure or in
     * stopRecord; the frame callback reads it without the lock.
     */
    private boolean isRecording = false;
    public MediaMuxerWrapper mediaMuxerWrapper;
    public NRVideoEncoder nrVideoEncoder;
    public ExternalGLThread renderGLThread;
    private String mAppId;
    private int mAreaCode;
    private RtcEngineEx mRtcEngine;
    private RtcConnection mConnection;
    private String mChannel;
    private String mToken;
    private int mUid;
    private String mEncryptionKdfSaltBase64;
    private String mEncryptionSecret;
    private Context mContext;
    private MethodChannel.Result captureResult;
    /**
     * One-shot capture request: set by video_kit_capture and cleared after the next rendered frame
     * is saved. While it is set, further capture calls answer false.
     */
    public boolean needCapture = false;
    /**
     * Reply for video_kit_stop, held until onLeaveChannel answers it with the session statistics.
     */
    private MethodChannel.Result stopResult;
    private TextureRegistry.SurfaceTextureEntry mSurfaceEntry;
    private MethodChannelProvider mMethodChannelProvider;
    /**
     * Lets renderedFirstFrame be posted only for the first frame rendered after construction.
     */
    private boolean firstFrameMark = true;
    private String TAG = "SWVideoPlayer";

    public SWVideoPlayer(Context context, String appId, int areaCode, TextureRegistry.SurfaceTextureEntry surfaceEntry, SurfaceTexture surfaceTexture, Size size, MethodChannelProvider methodChannelProvider) {
        mContext = context;
        mAppId = appId;
        mAreaCode = areaCode;
        mMethodChannelProvider = methodChannelProvider;
        mSurfaceEntry = surfaceEntry;
        mSurfaceTexture = surfaceTexture;
        mSize = size;
        handler = new Handler(Looper.getMainLooper());
        // initPlayer reads mSurfaceTexture, mContext, mAppId, mAreaCode and
        // mMethodChannelProvider, so all of them must be assigned before this call.
        initPlayer();
        // Reports the starting size to Dart as doubles, in the same shape that
        // updateFrameSizeIfNeed uses later.
        mMethodChannelProvider.post("frameSizeUpdate", new HashMap<String, Double>() {{
            put("width", (double) mSize.getWidth());
            put("height", (double) mSize.getHeight());
        }});
    }

    // 打印日志
    private void videoLog(String msg) {
        // Sends a message to Dart as a "log" event under the key "message".
        mMethodChannelProvider.post("log", new HashMap<>(Collections.singletonMap("message", msg)));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "video_kit_start":
                // The start arguments are stored in fields for start() to read. The reply is sent
                // before the join finishes, so the join outcome reaches Dart only through
                // connectionState events.
                mToken = ((Map<String, String>) call.arguments).get("token");
                mChannel = ((Map<String, String>) call.arguments).get("channel");
                // Read through Number because a Dart int can arrive as either Integer or Long.
                mUid = ((Number) ((Map<String, Object>) call.arguments).get("uid")).intValue();
                mEncryptionKdfSaltBase64 = ((Map<String, String>) call.arguments).get("salt");
                mEncryptionSecret = ((Map<String, String>) call.arguments).get("key");
                start();
                result.success(null);
                break;
            case "video_kit_stop":
                // No reply here; onLeaveChannel answers this result once the engine reports the
                // leave.
                stopResult = result;
                stop();
                break;
            case "video_kit_startVideoRecord":
                reentrantLock.lock();
                // The native watermark flag is set before recording begins, so the recorded frames
                // follow this request.
                NRVideoKitJni.setNeedWatermark(Boolean.TRUE.equals(((Map<?, ?>) call.arguments).get("watermark")));
                startRecord(mSize.getWidth(), mSize.getHeight());
                // Answers false when muxer setup threw, because startRecord resets isRecording in
                // that case.
                result.success(isRecording);
                reentrantLock.unlock();
                break;
            case "video_kit_stopVideoRecord":
                reentrantLock.lock();
                // stopRecord answers the result itself, through the muxer or with false when
                // nothing is recording.
                stopRecord(result);
                reentrantLock.unlock();
                break;
            case "video_kit_capture":
                reentrantLock.lock();
                // A capture still waiting for a frame makes this request answer false at once; the
                // lock is released before returning.
                if (needCapture) {
                    reentrantLock.unlock();
                    result.success(false);
                    return;
                }
                NRVideoKitJni.setNeedWatermark(Boolean.TRUE.equals(((Map<?, ?>) call.arguments).get("watermark")));
                // The result is kept for the frame callback, which answers it after the next
                // rendered frame is saved. It stays pending until a frame arrives.
                captureResult = result;
                needCapture = true;
                reentrantLock.unlock();
                break;
            case "video_kit_setLensDistortionCorrection":
                final boolean open = Boolean.TRUE.equals(((Map<?, ?>) call.arguments).get("turnOn"));
                // The switch is queued on the GL thread, where the native renderer was
                // initialized, and the reply goes out before the switch runs.
                renderGLThread.requestEvent(() -> NRVideoKitJni.switchDistortionCorrection(open));
                result.success(null);
                break;
            case "video_kit_closeDistortionCorrection":
                renderGLThread.requestEvent(() -> NRVideoKitJni.switchDistortionCorrection(false));
                result.success(null);
                break;
            case "video_kit_stopAudio":
                // Turns local microphone capture off again; initPlayer starts with it off.
                stopLiveIntercom();
                result.success(null);
                break;
            case "video_kit_startAudio":
                startLiveIntercom();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * [启动推流]
     */
    public void start() {
        // Uses the channel and uid from the last video_kit_start on the connection object created
        // in initPlayer.
        mConnection.channelId = mChannel;
        mConnection.localUid = mUid;
        byte[] bytes;
        // java.util.Base64 needs API 26; older devices fall back to android.util.Base64 with flags
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bytes = Base64.getDecoder().decode(mEncryptionKdfSaltBase64);
        } else {
            bytes = android.util.Base64.decode(mEncryptionKdfSaltBase64, 0);
        }
        EncryptionConfig encryptionConfig = new EncryptionConfig();
        encryptionConfig.encryptionMode = EncryptionConfig.EncryptionMode.AES_128_GCM2;
        encryptionConfig.encryptionKey = mEncryptionSecret;
        // Copies exactly as many bytes as the config's salt array holds, so the decoded salt must
        // be at least that long or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(
                bytes,
                0,
                encryptionConfig.encryptionKdfSalt,
                0,
                encryptionConfig.encryptionKdfSalt.length);
        int res = mRtcEngine.enableEncryptionEx(
                true,
                encryptionConfig,
                mConnection);
        // A nonzero result is reported as enableEncryptionFailed, but the join below still goes
        // ahead.
        if (res != 0) {
            mMethodChannelProvider.post("enableEncryptionFailed", new HashMap<>(Collections.singletonMap("res", res)));
        }
        // Joins as a live broadcaster that publishes the microphone but not the camera; no audio
        // is captured until startLiveIntercom enables local audio.
        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
        channelMediaOptions.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        channelMediaOptions.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
        channelMediaOptions.publishCameraTrack = false;
        channelMediaOptions.publishMicrophoneTrack = true;

        // Connection events from this join go to mRtcEventHandler, including onLeaveChannel after
        // stop().
        mRtcEngine.joinChannelEx(mToken, mConnection, channelMediaOptions, mRtcEventHandler);
    }


    /**
     * [结束推流]
     */
    public void stop() {
        // onLeaveChannel later answers stopResult with the session statistics.
        mRtcEngine.leaveChannelEx(mConnection);
    }

    public void stopLiveIntercom() {
        mRtcEngine.enableLocalAudio(false);
    }

    public void startLiveIntercom() {
        mRtcEngine.enableLocalAudio(true);
    }

    /**
     * [销毁SDK]
     */
    @Override
    public void dispose() {
        // Drops main-thread posts still waiting, including queued capture or stop replies.
        handler.removeCallbacksAndMessages(null);
        mRtcEngine.disableAudio();
        mRtcEngine.disableVideo();
        mRtcEngine.leaveChannelEx(mConnection);
        // Destroys the engine created in initPlayer after leaving the channel.
        RtcEngine.destroy();
        if (isRecording) {
            // Passing null finishes the recording without sending a reply.
            stopRecord(null);
        }
        // 销毁视频抓取
        renderGLThread.requestEvent(() -> {
            NRVideoKitJni.destroy();
            renderGLThread.dispose();
        });
        mSurfaceEntry.release();
        mSurfaceTexture.release();
    }

    public void initPlayer() {

        // Both listener callbacks are left empty.
        renderGLThread = new ExternalGLThread(mSurfaceTexture, new ExternalGLThread.ExternalGLThreadListener() {
            @Override
            public void onCreate() {

            }

            @Override
            public void onDispose() {

            }
        });
        renderGLThread.start();
        // Runs first on the GL thread. It loads two correction maps of 1280 × 720 × 2 = 1,843,200
        // bytes each; readFully throws EOFException if an asset is shorter, and that error is
        // rethrown as RuntimeException on the GL thread.
        renderGLThread.requestEvent(() -> {
            byte[] sparseMapX = new byte[IMAGE_WIDTH * IMAGE_HEIGHT * 2];
            byte[] sparseMapY = new byte[IMAGE_WIDTH * IMAGE_HEIGHT * 2];
            try {
                InputStream is = mContext.getResources().getAssets().open("sparse_map_x.bin");
                DataInputStream dis = new DataInputStream(is);
                dis.readFully(sparseMapX);
                dis.close();
                InputStream is2 = mContext.getResources().getAssets().open("sparse_map_y.bin");
                DataInputStream dis2 = new DataInputStream(is2);
                dis2.readFully(sparseMapY);
                dis2.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The asset manager is set before init, and the maps, watermark and rotation are
            // applied after it.
            NRVideoKitJni.setAssetManager(mContext.getResources().getAssets());
            NRVideoKitJni.init();
            NRVideoKitJni.setDenseMap(sparseMapX, sparseMapY);
            NRVideoKitJni.setWatermark("watermark.png");
            NRVideoKitJni.setRotationMode(0);
        });

        try {
            RtcEngineConfig.LogConfig logConfig = new RtcEngineConfig.LogConfig();
            logConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_ERROR);
            // Writes one log file per minute timestamp under the cache directory, each capped at
            // 20 × 1024 = 20480 KB.
            logConfig.filePath = mContext.getCacheDir().getAbsolutePath()+ "/WellanexLogs/files/agorasdk_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + ".log";
            logConfig.fileSizeInKB = 20 * 1024;
            RtcEngineConfig config = new RtcEngineConfig();
            config.mAppId = mAppId;
            config.mAreaCode = mAreaCode;
            config.mContext = mContext;
            config.mLogConfig = logConfig;
            videoLog("set AreaCode:"+mAreaCode);
            mRtcEngine = (RtcEngineEx) RtcEngine.create(config);
            mConnection = new RtcConnection();
        } catch (Exception e) {
            // Any failure in config or engine creation ends the constructor with this
            // RuntimeException.
            throw new RuntimeException("Check the error.");
        }
        mRtcEngine.enableVideo();
        mRtcEngine.enableAudio();
        // Audio is enabled but microphone capture stays off until video_kit_startAudio.
        mRtcEngine.enableLocalAudio(false);
        // Only onRenderVideoFrame does any work; the other callbacks and getters return fixed
        // values.
        mRtcEngine.registerVideoFrameObserver(new IVideoFrameObserver() {
            @Override
            public boolean onCaptureVideoFrame(int sourceType, VideoFrame videoFrame) {
                return false;
            }

            @Override
            public boolean onPreEncodeVideoFrame(int sourceType, VideoFrame videoFrame) {
                return false;
            }

            @Override
            public boolean onMediaPlayerVideoFrame(VideoFrame videoFrame, int i) {
                return false;
            }

            @Override
            public boolean onRenderVideoFrame(String channelId, int uid, VideoFrame videoFrame) {
                // Each frame is handled inside renderGLThread.syncEvent, the thread that ran
                // NRVideoKitJni.init.
                renderGLThread.syncEvent(() -> {
                    if (videoFrame == null) {
                        return;
                    }
                    if(firstFrameMark){
                        mMethodChannelProvider.post("renderedFirstFrame",null);
                        firstFrameMark=false;
                    }
                    // The size is updated before any buffer is allocated, so the buffers match the
                    // mSize passed to native code.
                    updateFrameSizeIfNeed(videoFrame);
                    // Both flags are read once, so buffer allocation and the flags passed to
                    // native code agree even if a command changes them mid-frame.
                    boolean isNeedRecord = isRecording;
                    boolean isNeedCapture = needCapture;
                    if (isNeedRecord || isNeedCapture) {
                        ByteBuffer recordBuffer = null;
                        int recordBufferSize = 0;
                        if (isNeedRecord) {
                            // I420 holds 1.5 bytes per pixel, so 1280 × 720 needs 1,382,400 bytes.
                            recordBufferSize = mSize.getWidth() * mSize.getHeight() * 3 / 2;
                            recordBuffer = ByteBuffer.allocateDirect(recordBufferSize);
                        }
                        ByteBuffer captureBuffer = null;
                        if (isNeedCapture) {
                            // RGBA holds 4 bytes per pixel, so 1280 × 720 needs 3,686,400 bytes
                            // for the bitmap copy below.
                            captureBuffer = ByteBuffer.allocateDirect(mSize.getWidth() * mSize.getHeight() * 4);
                        }
                        // 获取当前时间并格式化为字符串
                        Date currentDate = new Date();
                        // This local time, to the minute, is passed to the native renderer with
                        // each extended frame.
                        String formattedDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(currentDate);
                        // Converts the frame to I420 planes; the buffer is released right after
                        // the native call.
                        VideoFrame.I420Buffer buffer = videoFrame.getBuffer().toI420();
                        // Draws to the display and, depending on the two flags, also fills the
                        // record buffer and the capture buffer, all at mSize.
                        NRVideoKitJni.renderSWAndExtend(
                                buffer.getWidth(),
                                buffer.getHeight(),
                                buffer.getDataY(),
                                buffer.getStrideU(),
                                buffer.getHeight() / 2,
                                buffer.getDataU(),
                                buffer.getStrideV(),
                                buffer.getHeight() / 2,
                                buffer.getDataV(),
                                mSize.getWidth(),
                                mSize.getHeight(),
                                mSize.getWidth(),
                                mSize.getHeight(),
                                recordBuffer,
                                isNeedRecord,
                                mSize.getWidth(),
                                mSize.getHeight(),
                                captureBuffer,
                                isNeedCapture,
                                formattedDateTime
                        );
                        buffer.release();

                        // 录屏

                        if (isNeedRecord) {
                            // The null check covers the gap in startRecord where isRecording is
                            // already true but the encoder is not yet built. The duration from
                            // appendPixelbuffer is posted to Dart as recordDuration.
                            if (nrVideoEncoder != null) {
                                nrVideoEncoder.frameAvailableSoon();
                                long duration = nrVideoEncoder.appendPixelbuffer(
                                        recordBuffer,
                                        recordBufferSize,
                                        videoFrame.getTimestampNs()
                                );
                                mMethodChannelProvider.post("recordDuration", new HashMap<>(Collections.singletonMap("duration", duration)));
                            }
                            recordBuffer.clear();
                        }

                        // 图片截取

                        reentrantLock.lock();
                        // Done under the lock, so a new video_kit_capture can't interleave with
                        // finishing this one.
                        if (isNeedCapture) {
                            // copyPixelsFromBuffer reads from the buffer's position, which is
                            // still 0 on this new direct buffer.
                            Bitmap bitmap = Bitmap.createBitmap(mSize.getWidth(), mSize.getHeight(), Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(captureBuffer);
                            boolean res = SaveUtils.saveBitmapToAlbum(mContext, bitmap);
                            // Replies go to Flutter on the main thread.
                            MethodChannel.Result reply = captureResult;
                            handler.post(() -> reply.success(res));
                            captureResult = null;
                            needCapture = false;
                            captureBuffer.clear();

                        }
                        reentrantLock.unlock();
                    } else {
                        // Plain path: the frame is rendered only to the display, with no extra
                        // buffers.
                        VideoFrame.I420Buffer buffer = videoFrame.getBuffer().toI420();
                        NRVideoKitJni.renderSW(
                                buffer.getWidth(),
                                buffer.getHeight(),
                                buffer.getDataY(),
                                buffer.getStrideU(),
                                buffer.getHeight() / 2,
                                buffer.getDataU(),
                                buffer.getStrideV(),
                                buffer.getHeight() / 2,
                                buffer.getDataV(),
                                mSize.getWidth(),
                                mSize.getHeight()
                        );
                        buffer.release();
                    }
                });
                return false;
            }

            // 更新FrameSize
            void updateFrameSizeIfNeed(VideoFrame frame) {
                // The target size is the frame's rotated size, or 1280 × 720 while correction is
                // on; for example, a 1920 × 1080 frame with correction on gives 1280 × 720.
                boolean isDistortionCorrection = NRVideoKitJni.distortionCorrection();
                Size tempSize = new Size(frame.getRotatedWidth(), frame.getRotatedHeight());
                if (isDistortionCorrection) {
                    tempSize = new Size(IMAGE_WIDTH, IMAGE_HEIGHT);
                }
                // Only an actual change resizes the surface, tells the GL thread and notifies
                // Dart, so a steady stream costs one comparison per frame.
                if (mSize.getWidth() != tempSize.getWidth() || mSize.getHeight() != tempSize.getHeight()) {
                    mSize = tempSize;
                    mSurfaceTexture.setDefaultBufferSize(mSize.getWidth(), mSize.getHeight());
                    renderGLThread.updateSurfaceSize();
                    mMethodChannelProvider.post("frameSizeUpdate", new HashMap<String, Double>() {{
                        put("width", (double) mSize.getWidth());
                        put("height", (double) mSize.getHeight());
                    }});
                }
            }

            @Override
            public int getObservedFramePosition() {
                return 0;
            }

            @Override
            public int getVideoFrameProcessMode() {
                return 0;
            }

            @Override
            public boolean getRotationApplied() {
                return false;
            }

            @Override
            public boolean getMirrorApplied() {
                return false;
            }

            @Override
            public int getVideoFormatPreference() {
                return 0;
            }
        });

        mRtcEngine.registerAudioFrameObserver(new IAudioFrameObserver() {
            @Override
            public boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type) {
                // Number of 16-bit samples in the frame. With the parameters set at the end of
                // initPlayer (1024 samples, mono, 2 bytes) it is 1024.
                int lengthData = samplesPerChannel * channels * bytesPerSample / 2;
                // Resets position and limit; the reads below use absolute indexes.
                buffer.clear();
                int total = 0;
                // sample every 10th 16-bit value and sum the magnitudes
                for (int i = 0; i < lengthData; i += 10) {
                    // Samples are read little-endian: byte 2i + 1 is the signed high byte and byte
                    // 2i is the low byte.
                    int s = getInt16(buffer.get((i * 2) + 1), buffer.get(i * 2));
                    if (s < 0) {
                        s = -s;
                    }
                    total += s;
                }
                // With 1024 samples the loop reads indexes 0, 10, …, 1020, which is 103 values,
                // and the divisor is 1024 / 10 = 102 by integer division.
                int avg = total / (lengthData / 10);
                // The level is posted to Dart as a string.
                mMethodChannelProvider.post("volume", new HashMap<String, String>() {{
                    put("volume", String.valueOf(avg));
                }});
                return false;
            }

            @Override
            public boolean onPlaybackAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type) {
                return false;
            }

            @Override
            public boolean onMixedAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type) {
                return false;
            }

            @Override
            public boolean onPlaybackAudioFrameBeforeMixing(String channelId, int uid, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type, int rtp_timestamp) {
                return false;
            }

            @Override
            public boolean onEarMonitoringAudioFrame(int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type) {
                return false;
            }

            @Override
            public int getObservedAudioFramePosition() {
                return 0;
            }

            @Override
            public AudioParams getRecordAudioParams() {
                return null;
            }

            @Override
            public AudioParams getPlaybackAudioParams() {
                return null;
            }

            @Override
            public AudioParams getMixedAudioParams() {
                return null;
            }

            @Override
            public AudioParams getEarMonitoringAudioParams() {
                return null;
            }
        });
        // Asks for 16000 Hz mono frames of 1024 samples per callback, which fixes the sizes
        // onRecordAudioFrame works with.
        mRtcEngine.setRecordingAudioFrameParameters(16000, 1, 2, 1024);
    }

    public void startRecord(int width, int height) {
        try {
            // Set first, so a frame arriving during setup sees recording on; the encoder null
            // check covers that frame.
            isRecording = true;
            mediaMuxerWrapper = new MediaMuxerWrapper(".mp4", mContext);
            nrVideoEncoder = new NRVideoEncoder(mediaMuxerWrapper);
            mediaMuxerWrapper.prepare(width, height);
            mediaMuxerWrapper.startRecording();
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException, all three fields are reset so no frame tries to record.
            isRecording = false;
            mediaMuxerWrapper = null;
            nrVideoEncoder = null;
        }
    }

    public void stopRecord(MethodChannel.Result result) {
        // A second stop, or a stop without a recording, answers false (nothing saved); result
        // may be null.
        if (mediaMuxerWrapper != null) {
            isRecording = false;
            mediaMuxerWrapper.stopRecording(result);
            mediaMuxerWrapper = null;
        } else if (result != null) {
            result.success(false);
        }
    }

    /**
     * Engine callbacks forward state to Dart through post, and only onLeaveChannel answers a
     * pending method call.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onUserJoined(int uid, int elapsed) {
            Log.i(TAG, "onUserJoined: ");
            // Besides posting to Dart, the join is written to logcat.
            mMethodChannelProvider.post("remoteUidJoined", new HashMap<>(Collections.singletonMap("uid", uid)));
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);
            mMethodChannelProvider.post("remoteUidOffline", new HashMap<>(Collections.singletonMap("uid", uid)));
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            super.onConnectionStateChanged(state, reason);
            // State and reason are sent as the engine reports them, with no mapping.
            mMethodChannelProvider.post("connectionState", new HashMap<String, Object>() {{
                put("state", state);
                put("reason", reason);
            }});
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteVideoStateChanged(uid, state, reason, elapsed);
            mMethodChannelProvider.post("remoteVideoState", new HashMap<String, Object>() {{
                put("state", state);
                put("reason", reason);
                put("uid", uid);
            }});
        }

        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteAudioStateChanged(uid, state, reason, elapsed);
            mMethodChannelProvider.post("remoteAudioState", new HashMap<String, Object>() {{
                put("state", state);
                put("reason", reason);
                put("uid", uid);
            }});
        }

        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            super.onFirstRemoteVideoFrame(uid, width, height, elapsed);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            // Flattens the leave statistics into a map; this becomes the reply to video_kit_stop.
            HashMap<String, Object> data = new HashMap<String, Object>() {{
                put("duration", stats.totalDuration);
                put("txBytes", stats.txBytes);
                put("rxBytes", stats.rxBytes);
                put("txKBitrate", stats.txKBitRate);
                put("rxKBitrate", stats.rxKBitRate);
                put("txAudioKBitrate", stats.txAudioKBitRate);
                put("rxAudioKBitrate", stats.rxAudioKBitRate);
                put("txVideoKBitrate", stats.txVideoKBitRate);
                put("rxVideoKBitrate", stats.rxVideoKBitRate);
                put("txAudioBytes", stats.txAudioBytes);
                put("txVideoBytes", stats.txVideoBytes);
                put("rxAudioBytes", stats.rxAudioBytes);
                put("rxVideoBytes", stats.rxVideoBytes);
                put("lastmileDelay", stats.lastmileDelay);
                put("userCount", stats.users);
                put("memoryAppUsageRatio", stats.memoryAppUsageRatio);
                put("memoryTotalUsageRatio", stats.memoryTotalUsageRatio);
                put("memoryAppUsageInKbytes", stats.memoryAppUsageInKbytes);
                put("connectTimeMs", stats.connectTimeMs);
                put("txPacketLossRate", stats.txPacketLossRate);
                put("rxPacketLossRate", stats.rxPacketLossRate);
            }};
            // Only a leave started by video_kit_stop has a waiting result. A leave from dispose
            // posts nothing, and the result is answered once at most, on the main thread.
            if (stopResult != null) {
                MethodChannel.Result result = stopResult;
                handler.post(() -> result.success(data));
                stopResult = null;
            }
        }

    };

    /**
     * high keeps its sign; low is masked to 0..255. For example, high = 0xFF and low = 0xFF give
     * -1.
     */
    public static short getInt16(byte high, byte low) {
        return (short) ((high << 8) | (low & 0xff));
    }

    /**
     * Every event sent to Dart goes through post, as a method name and a payload that may be null.
     */
    public interface MethodChannelProvider {
        void post(String method, Object data);
    }
}
