/*
 * Bridges a Flutter texture to a live video stream and an intercom session, running every native
 * render call on one GL thread. The constructor queues native setup on that thread and configures
 * the player for external rendering. Each decoded-frame notification queues a render on the GL
 * thread, which can also produce recording or capture output. Flutter method calls set the
 * recording and capture flags, guarded by a shared lock that the GL thread reads. Player state,
 * errors, SEI timing data, intercom volume and periodic stats are pushed back to Flutter through
 * the channel provider.
 */
package com.video.nr_video_kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.iotx.linkvisual.media.liveintercom.LVLiveIntercom;
import com.aliyun.iotx.linkvisual.media.liveintercom.bean.LVLiveIntercomError;
import com.aliyun.iotx.linkvisual.media.liveintercom.bean.LVLiveIntercomMode;
import com.aliyun.iotx.linkvisual.media.liveintercom.listener.ILVLiveIntercomListener;
import com.aliyun.iotx.linkvisual.media.liveintercom.listener.ILVLiveIntercomVoiceChangeListener;
import com.aliyun.iotx.linkvisual.media.player.LVLivePlayer;
import com.aliyun.iotx.linkvisual.media.player.bean.LVPlayInfo;
import com.aliyun.iotx.linkvisual.media.player.bean.LVPlayerError;
import com.aliyun.iotx.linkvisual.media.player.bean.LVPlayerState;
import com.aliyun.iotx.linkvisual.media.player.bean.LVStreamConnectType;
import com.aliyun.iotx.linkvisual.media.player.bean.LVStreamType;
import com.aliyun.iotx.linkvisual.media.player.bean.LVVideoRotationMode;
import com.aliyun.iotx.linkvisual.media.player.bean.LVVideoScalingMode;
import com.aliyun.iotx.linkvisual.media.player.listener.ILVPlayerExternalRenderListener;
import com.aliyun.iotx.linkvisual.media.player.listener.ILVPlayerListener;
import com.aliyun.iotx.linkvisual.media.video.beans.Yuv420pFrame;
import com.video.nr_video_kit.utils.SaveUtils;
import com.video.nr_video_kit.videorecord.MediaMuxerWrapper;
import com.video.nr_video_kit.videorecord.NRVideoEncoder;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instances must be built with a started-but-not-yet-playing player; disposal is one-way because
 * the GL thread and surfaces are released.
 */
public class NRVideoPlayer extends NRBaseVideoPlayer {
    /**
     * Guards isRecording, needCapture, captureResult and the recorder fields, which both Flutter
     * method calls and the GL thread touch.
     */
    private final ReentrantLock reentrantLock = new ReentrantLock();

    public static final int RECONNECT_COUNT = 3;
    public static final int BUFFER_FRAME_COUNT = 5;
    public static final int BUFFER_SIZE_IN_MS = 200;

    /**
     * Fixed output size for recorded frames and captured images, and the resolution shown in the
     * display-info text.
     */
    public static final int IMAGE_WIDTH = 1280;
    public static final int IMAGE_HEIGHT = 720;
    /**
     * Size of the dense map loaded at init; each axis file must hold MAP_WIDTH * MAP_HEIGHT * 2
     * bytes, i.e. 1,843,200 bytes.
     */
    private static final int MAP_WIDTH = 1280;
    private static final int MAP_HEIGHT = 720;

    private Context mContext;
    private String mIotId;
    public Size mSize;
    /**
     * Display size handed to every native render call as the target size.
     */
    public SurfaceTexture mSurfaceTexture;
    private TextureRegistry.SurfaceTextureEntry mSurfaceEntry;
    private MethodChannelProvider mMethodChannelProvider;
    private LVLivePlayer mLivePlayer;
    private LVLiveIntercom mLiveIntercom;
    private Handler handler;

    private Timer displayInfoTimer;
    private Timer packetLossRateTimer;
    /**
     * actualPacketCount rises once per frame notification and theoryPacketCount by 20 per second;
     * both appear only in the display-info text.
     */
    private int actualPacketCount;
    private int theoryPacketCount;

    public ExternalGLThread renderGLThread;

    private MethodChannel.Result captureResult;

    public MediaMuxerWrapper mediaMuxerWrapper;
    public NRVideoEncoder nrVideoEncoder;
    private boolean isRecording = false;

    /**
     * Set by a capture request and cleared by the GL thread once the next frame has been saved;
     * while true, further capture requests are refused.
     */
    public boolean needCapture = false;
    /**
     * Checked inside queued frame events so frames already queued at disposal do not touch
     * released native state.
     */
    private boolean dispose = false;


    /**
     * Sink for events sent to Flutter; every notification in this class goes through post with a
     * name and a map or null.
     */
    public interface MethodChannelProvider {
        void post(String name, Object args);
    }

    /**
     * Construction order matters: the GL thread must exist before the player can deliver frames,
     * so initPlayer runs before intercom setup.
     */
    public NRVideoPlayer(Context context, String iotId, LVLivePlayer livePlayer, LVLiveIntercom liveIntercom, TextureRegistry.SurfaceTextureEntry surfaceEntry, SurfaceTexture surfaceTexture, Size size, MethodChannelProvider provider) {
        this.mContext = context;
        this.mIotId = iotId;
        this.mMethodChannelProvider = provider;
        this.mLivePlayer = livePlayer;
        this.mLiveIntercom = liveIntercom;
        this.mSurfaceEntry = surfaceEntry;
        this.mSurfaceTexture = surfaceTexture;
        this.mSize = size;
        handler = new Handler(Looper.getMainLooper());

        initPlayer();
        initLiveIntercom();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Most cases reply at once; capture stores the result and answers later from the GL
        // thread, and record stop lets the muxer reply.
        switch (call.method) {
            case "video_kit_stop":
                stop();
                result.success(null);
                return;
            case "video_kit_start":
                start();
                result.success(null);
                return;
            case "video_kit_stopVideoRecord":
                // Taken so the flag change cannot land while the GL thread is encoding a frame
                // under the same lock.
                reentrantLock.lock();
                stopRecord(result);
                reentrantLock.unlock();
                return;
            case "video_kit_startVideoRecord":
                reentrantLock.lock();
                // 带上水印
                NRVideoKitJni.setNeedWatermark(Boolean.TRUE.equals(((Map<?, ?>) call.arguments).get("watermark")));
                // The reply reports isRecording, which startRecord leaves false when the muxer
                // could not be set up.
                startRecord(IMAGE_WIDTH, IMAGE_HEIGHT);
                result.success(isRecording);
                reentrantLock.unlock();
                return;
            case "video_kit_stopAudio":
                stopLiveIntercom();
                result.success(null);
                return;
            case "video_kit_closeDistortionCorrection":
                // Native render state belongs to the GL thread.
                renderGLThread.requestEvent(() -> NRVideoKitJni.switchDistortionCorrection(false));
                result.success(null);
                return;
            case "video_kit_capture":
                // Only one capture can be pending; a second request gets false immediately and the
                // first stays outstanding.
                reentrantLock.lock();
                if (needCapture) {
                    reentrantLock.unlock();
                    result.success(false);
                    return;
                }
                // 带上水印
                NRVideoKitJni.setNeedWatermark(Boolean.TRUE.equals(((Map<?, ?>) call.arguments).get("watermark")));
                // The result is kept for the GL thread, which replies with the album-save outcome
                // after the next rendered frame.
                captureResult = result;
                needCapture = true;
                reentrantLock.unlock();
                return;
            case "video_kit_startAudio":
                startLiveIntercom();
                result.success(null);
                return;
            default:
                result.notImplemented();
                break;
        }
    }

    public void start() {
        mLivePlayer.start();
        videoLog("java video start");
    }

    public void stop() {
        mLivePlayer.stop();
    }


    public void stopLiveIntercom() {
        mLiveIntercom.stop();
    }

    public void startLiveIntercom() {
        mLiveIntercom.start(mIotId);
    }

    /**
     * 释放所有资源
     */
    @Override
    public void dispose() {
        // Set first so any frame event already queued on the GL thread returns without rendering.
        dispose = true;
        // Drops main-thread callbacks still waiting, such as queued SEI parsing.
        handler.removeCallbacksAndMessages(null);
        stopDisplayInfoTimer();
        stopPacketLossRateTimer();

        mLivePlayer.stop();

        // Passing null means no Flutter reply is sent for this stop.
        if (isRecording) {
            stopRecord(null);
        }
        // 线程结束，释放opengl es资源
        renderGLThread.requestEvent(() -> {
            // Queued behind any pending frame events, so native teardown runs after them on the
            // thread that owns the GL context, then the thread stops.
            NRVideoKitJni.destroy();
            renderGLThread.dispose();
        });

        // The Flutter texture entry and its surface are released on the calling thread,
        // independent of the queued GL teardown.
        mSurfaceEntry.release();
        mSurfaceTexture.release();
    }

    /**
     * 初始化对讲
     */
    public void initLiveIntercom() {
        // The intercom runs alongside the live stream so talking does not stop playback.
        mLiveIntercom.setLiveIntercomMode(LVLiveIntercomMode.DoubleTalkWithLive);
        // Microphone audio is routed through this callback, which measures loudness and returns
        // true for every buffer.
        mLiveIntercom.setUseExternalVoiceChange(true, new ILVLiveIntercomVoiceChangeListener() {
            @Override
            public boolean onAudioData(byte[] bytes, int length) {
                // 音频数据内容为 16bit pcm 数据，计算平均音量
                int sum = 0;
                // Samples are read two bytes at a time, low byte first, and their absolute values
                // summed.
                for (int i = 0; i < length; i += 2) {
                    // Example: bytes FF 38 give 0xFF38, which getInt16 returns as -200 and the
                    // loop adds as 200.
                    int data = getInt16(bytes[i + 1], bytes[i]);
                    if (data < 0) {
                        data = -data;
                    }
                    sum += data;
                }

                // Mean absolute amplitude; e.g. samples -200 and 100 in a 4-byte buffer give 300 /
                // 2 = 150.
                int volume = sum / (length / 2);
                mMethodChannelProvider.post("volume", new HashMap<String, String>() {{
                    put("volume", String.valueOf(volume));
                }});

                return true;
            }
        });
        mLiveIntercom.setLiveIntercomListener(new ILVLiveIntercomListener() {
            @Override
            public void onError(LVLiveIntercomError error) {
                // Errors are logged to Flutter and then forwarded with code, sub-code and message
                // for the app to handle.
                videoLog("intercom error error-code: " + error.getCode() + "sub-code: " + error.getSubCode() + "message" + error.getMessage());
                HashMap<String, Object> map = new HashMap<>();
                map.put("subCode", error.getSubCode());
                map.put("code", error.getCode());
                map.put("message", error.getMessage());
                mMethodChannelProvider.post("liveIntercomFailed", map);
            }

            @Override
            public void onRecorderStart() {
            }

            @Override
            public void onTalkReady() {
            }

            @Override
            public void onRecorderVolume(int db) {
            }

            @Override
            public void onRecorderEnd() {
            }
        });
    }

    /**
     * 初始化播放器
     */
    public void initPlayer() {
        // The listener callbacks do nothing; the thread is used only through requestEvent.
        renderGLThread = new ExternalGLThread(mSurfaceTexture, new ExternalGLThread.ExternalGLThreadListener() {
            @Override
            public void onCreate() {
                // 线程开始
            }

            @Override
            public void onDispose() {
                // 线程结束
            }
        });
        renderGLThread.start();

        // All native init must run on the GL thread; this first queued event runs before any frame
        // event posted later.
        renderGLThread.requestEvent(() -> {
            // 加载稠密映射文件
            byte[] x = new byte[MAP_WIDTH * MAP_HEIGHT * 2];
            byte[] y = new byte[MAP_WIDTH * MAP_HEIGHT * 2];
            try {
                // readFully throws if an asset is shorter than its array, which ends in the
                // RuntimeException below.
                InputStream is = mContext.getResources().getAssets().open("sparse_map_x.bin");
                DataInputStream dataInputStream = new DataInputStream(is);
                dataInputStream.readFully(x);
                dataInputStream.close();
                is = mContext.getResources().getAssets().open("sparse_map_y.bin");
                dataInputStream = new DataInputStream(is);
                dataInputStream.readFully(y);
                dataInputStream.close();
            } catch (IOException e) {
                // A missing or short map asset fails the GL-thread event instead of rendering
                // without a map.
                throw new RuntimeException(e);
            }

            // The asset manager is set before init so native code can load the watermark asset
            // named below.
            NRVideoKitJni.setAssetManager(mContext.getResources().getAssets());
            // 初始化，但是需要在渲染线程内
            NRVideoKitJni.init();
            // 设置稠密映射文件到c++
            NRVideoKitJni.setDenseMap(x, y);
            // 设置水印
            NRVideoKitJni.setWatermark("watermark.png");
            // 设置旋转角度
            NRVideoKitJni.setRotationMode(0);
        });

        // 播放器设置====start
        // 设置播放器的方式:1:音接入麦；0:语音播放器不接入麦。
        mLivePlayer.setAudioStreamInCall(true);
        // 设置视频窗口的填充模式，如拉伸填充和裁剪填充
        mLivePlayer.setVideoScalingMode(LVVideoScalingMode.LV_VIDEO_SCALING_MODE_FIT);
        // 设置流的类型和数据源
        LVStreamType streamType = LVStreamType.LV_STREAM_TYPE_MAJOR;
        mLivePlayer.setLiveDataSource(mIotId, streamType);
        // 设置播放时，视频播放失败时的重试次数
        mLivePlayer.setReconnectCount(RECONNECT_COUNT);
        // 设置直播时专用延时设置buffer数量
        mLivePlayer.setBufferedFrameCount(BUFFER_FRAME_COUNT);
        // 最大延时
        mLivePlayer.setMaxJitterBufferSizeInMs(BUFFER_SIZE_IN_MS);
        // External rendering makes the player report frames here instead of drawing them itself;
        // the frames are then pulled as YUV420p on the GL thread.
        mLivePlayer.setUseExternalRender(true, false, new ILVPlayerExternalRenderListener() {
            @Override
            public boolean onAudioData(byte[] bytes, int i, long l) {
                // Returning false leaves audio data to the player.
                return false;
            }

            @Override
            public void onVideoFrameUpdate(int width, int height, long pts) {
                // 转到 opengl es 线程中
                renderGLThread.requestEvent(() -> {
                    // Frame events queued before dispose still run, so this check keeps them from
                    // calling into destroyed native state.
                    if (dispose) {
                        return;
                    }

                    // render==================
                    Yuv420pFrame yuv420pFrame = mLivePlayer.lockAndGetYuv420pFrame(LVVideoRotationMode.LV_VIDEO_ROTATE_0_CLOCKWISE);
                    if (yuv420pFrame != null) {
                        // Both flags are copied under the lock so this frame uses one consistent
                        // choice even if Flutter changes them meanwhile.
                        reentrantLock.lock();
                        boolean isRecordingLocal = isRecording;
                        boolean needCaptureLocal = needCapture;
                        // Plain playback path: the lock is released before rendering so Flutter
                        // calls are not held up by the draw.
                        if (!isRecordingLocal && !needCaptureLocal) {
                            reentrantLock.unlock();
                            // Draws the frame to the display-sized texture only; no extra buffers
                            // are produced.
                            NRVideoKitJni.render(yuv420pFrame.width, yuv420pFrame.height, yuv420pFrame.getDirectBuffer(), mSize.getWidth(), mSize.getHeight());
                        } else {
                            // 录制1280x720，一个像素1.5字节
                            ByteBuffer saveRecordBuffer = null;
                            int saveBufferSize = 0;
                            if (isRecordingLocal) {
                                // One YUV420p frame at 1280x720 is 1280 * 720 * 3 / 2 = 1,382,400
                                // bytes, allocated fresh for every recorded frame.
                                saveRecordBuffer = ByteBuffer.allocateDirect(IMAGE_WIDTH * IMAGE_HEIGHT * 3 / 2);
                                saveBufferSize = IMAGE_WIDTH * IMAGE_HEIGHT * 3 / 2;
                            }
                            // 截图1280x720，一个像素4字节
                            ByteBuffer saveCaptureBuffer = null;
                            if (needCaptureLocal) {
                                // RGBA output at 1280x720 is 1280 * 720 * 4 = 3,686,400 bytes,
                                // matching the ARGB_8888 bitmap filled below.
                                saveCaptureBuffer = ByteBuffer.allocateDirect(IMAGE_WIDTH * IMAGE_HEIGHT * 4);
                            }
                            // 去除秒
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm", Locale.getDefault());
                            // The current time, formatted to the minute, is passed to native code
                            // with the frame.
                            Date date = new Date();
                            String formattedTime = simpleDateFormat.format(date);
                            // Draws to the display and, for each enabled flag, writes a 1280x720
                            // copy into the matching buffer; a null buffer is passed for a flag
                            // that is off.
                            NRVideoKitJni.renderAndExtend(yuv420pFrame.width, yuv420pFrame.height, yuv420pFrame.getDirectBuffer(), mSize.getWidth(), mSize.getHeight(),
                                    IMAGE_WIDTH, IMAGE_HEIGHT, saveRecordBuffer, isRecordingLocal,
                                    IMAGE_WIDTH, IMAGE_HEIGHT, saveCaptureBuffer, needCaptureLocal, formattedTime);
                            ((Buffer) yuv420pFrame.getDirectBuffer()).clear();

                            // The lock is still held here, so a stop request waits until this
                            // frame has been handed to the encoder.
                            if (isRecordingLocal) {
                                if (nrVideoEncoder != null) {
                                    nrVideoEncoder.frameAvailableSoon();
                                    // The player's pts is forwarded as the frame time, and the
                                    // returned duration is pushed to Flutter once per recorded
                                    // frame.
                                    long duration = nrVideoEncoder.appendPixelbuffer(saveRecordBuffer, saveBufferSize, pts);

                                    mMethodChannelProvider.post("recordDuration", new HashMap<>(Collections.singletonMap("duration", duration)));
                                }
                                ((Buffer) saveRecordBuffer).clear();
                            }

                            // 保存截图到相册并返回结果，释放资源
                            if (needCaptureLocal) {
                                // copyPixelsFromBuffer reads from the buffer's position, which is
                                // still zero because the buffer was only written natively.
                                Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(saveCaptureBuffer);
                                boolean success = SaveUtils.saveBitmapToAlbum(mContext, bitmap);
                                // Replies go to Flutter on the main thread.
                                MethodChannel.Result reply = captureResult;
                                handler.post(() -> reply.success(success));
                                // The local copy above keeps the reply alive after the field is
                                // cleared, and clearing needCapture lets the next request in.
                                captureResult = null;
                                needCapture = false;
                                ((Buffer) saveCaptureBuffer).clear();
                            }
                            // Released only after recording and capture work finish, so the whole
                            // extended path runs under the lock.
                            reentrantLock.unlock();
                        }
                    }
                    // Runs for every frame event that gets past the dispose check, paired with the
                    // lock-and-get call above.
                    mLivePlayer.unlockYuv420pFrame();
                });
                // render==================

                actualPacketCount++;
            }

            @Override
            public void onAudioHeader(int i, int i1, int i2) {

            }
        });

        mLivePlayer.setPlayerListener(new ILVPlayerListener() {
            @Override
            public void onVideoJitterBufferEmpty() {
            }

            @Override
            public void onPlayerStateChange(LVPlayerState lvPlayerState) {
                // Every state change is reported as its numeric value before any local reaction.
                mMethodChannelProvider.post("playStatus", new HashMap<String, String>() {{
                    put("status", String.valueOf(lvPlayerState.getValue()));
                }});

                // Buffering (re)starts the once-a-second display-info push; other states leave the
                // timer as it is.
                switch (lvPlayerState) {
                    case STATE_BUFFERING: {
                        startDisplayInfoTimer();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
            }

            @Override
            public void onSeiInfoUpdate(byte[] bytes, int type, long pts) {
            }

            @Override
            public void onStandardSeiInfoUpdate(byte[] bytes, int type, long pts) {
                // Fewer than 5 bytes cannot reach the payload, which starts after the first four
                // bytes.
                if (bytes.length < 5) {
                    return;
                }
                // Taken on the callback thread before posting, so it marks arrival rather than
                // when the main thread gets to it.
                long recvTimestamp = SystemClock.elapsedRealtime();
                handler.post(() -> {
                    byte[] payload = new byte[bytes.length];
                    int payloadIndex = 0;
                    // Payload starts at index 4, and any 03 that follows two zero bytes is
                    // dropped; with no such sequence a 28-byte SEI yields 24 payload bytes.
                    for (int i = 4; i < bytes.length; i++) {
                        // The check looks at the unfiltered input bytes, so the first two bytes it
                        // can test are at indices 2 and 3.
                        if (bytes[i - 2] == 0 && bytes[i - 1] == 0 && bytes[i] == 3) {
                            // 去除防竞争字节 0x000003 中的 0x03
                        } else {
                            payload[payloadIndex++] = bytes[i];
                        }
                    }
                    // Payload layout: version int at 0, send_pts long at 4, frame_size int at 12,
                    // frame_index int at 16, frame_type int at 20, all little-endian.
                    int tpVersion = bytesToIntLittle(payload, 0);
                    if (tpVersion != VIDEO_SEI_VERSION) {
                        return;
                    }
                    // Version 1 must be exactly 24 bytes after unescaping; any other length is
                    // logged and dropped.
                    if (payloadIndex != VIDEO_SEI_LENGTH) {
                        videoLog("sei version 1 length error");
                        return;
                    }

                    // The connection type is read when the SEI is parsed and reported as
                    // tp_net_type.
                    LVStreamConnectType streamConnectType = mLivePlayer.getStreamConnectType();

                    LinkedHashMap<String, Object> seiPayload = new LinkedHashMap<>();
                    seiPayload.put("recv_time", recvTimestamp);
                    // frame_index int
                    seiPayload.put("frame_index", bytesToIntLittle(payload, 16));
                    // send_pts long
                    seiPayload.put("send_pts", bytesToLongLittle(payload, 4));
                    // frame_size int
                    seiPayload.put("frame_size", bytesToIntLittle(payload, 12));
                    // frame_type int
                    seiPayload.put("frame_type", bytesToIntLittle(payload, 20));
                    seiPayload.put("tp_net_type", streamConnectType.getValue());

                    LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<>();
                    jsonMap.put("version", VIDEO_SEI_VERSION);
                    jsonMap.put("sei_payload", seiPayload);

                    // The ordered map keeps keys in insertion order, so the JSON lists version
                    // first, then the payload fields in the order they were added.
                    JSONObject jsonObject = new JSONObject(jsonMap);
                    // The timing report is sent back over the stream only while the player is
                    // ready; in other states it is discarded.
                    if (mLivePlayer.getPlayerState() == LVPlayerState.STATE_READY) {
                        mLivePlayer.sendExtendedCommand(jsonObject.toJSONString());
                    }
                });
            }

            @Override
            public void onError(LVPlayerError lvPlayerError) {
                // Same report shape as intercom errors, under a separate event name.
                videoLog("player error error-code: " + lvPlayerError.getCode() + "sub-code: " + lvPlayerError.getSubCode());
                HashMap<String, Object> map = new HashMap<>();
                map.put("subCode", lvPlayerError.getSubCode());
                map.put("code", lvPlayerError.getCode());
                map.put("message", lvPlayerError.getMessage());
                mMethodChannelProvider.post("videoPlayerFailed", map);
            }

            @Override
            public void onRenderedFirstFrame(int pts) {
                // The loss counter starts only once frames are flowing, so theoryPacketCount
                // counts from the first rendered frame.
                startPacketLossRateTimer();
                mMethodChannelProvider.post("renderedFirstFrame", null);
            }
        });
    }

    /**
     * Payload size and version expected from standard SEI messages.
     */
    public static final int VIDEO_SEI_LENGTH = 24;
    public static final int VIDEO_SEI_VERSION = 1;

    /**
     * Little-endian: array[offset] is the lowest byte; each byte is masked to avoid sign extension
     * before shifting.
     */
    public static long bytesToLongLittle(byte[] array, int offset) {
        return ((array[offset + 7] & 0xFFL) << 56) |
                ((array[offset + 6] & 0xFFL) << 48) |
                ((array[offset + 5] & 0xFFL) << 40) |
                ((array[offset + 4] & 0xFFL) << 32) |
                ((array[offset + 3] & 0xFFL) << 24) |
                ((array[offset + 2] & 0xFFL) << 16) |
                ((array[offset + 1] & 0xFFL) << 8) |
                (array[offset + 0] & 0xFFL);
    }

    /**
     * Example: bytes 01 00 00 00 give 1, and FF FF FF FF give -1 because bit 31 is set.
     */
    public static int bytesToIntLittle(byte[] array, int offset) {
        return (array[offset + 3] & 0xFF) << 24 |
                (array[offset + 2] & 0xFF) << 16 |
                (array[offset + 1] & 0xFF) << 8 |
                (array[offset] & 0xFF);
    }

    /**
     * bHigh is sign-extended when shifted, but the short cast keeps only the low 16 bits, so the
     * result is the signed 16-bit sample.
     */
    public static short getInt16(byte bHigh, byte bLow) {
        return (short) ((bHigh << 8) | (bLow & 0xff));
    }

    /**
     * Callers hold the shared lock; isRecording is set before setup so a frame rendered after the
     * lock is released already sees it.
     */
    public void startRecord(int width, int height) {
        try {
            // If setup throws, the catch block clears the flag and both recorder fields, so the GL
            // thread skips the encoder.
            isRecording = true;
            mediaMuxerWrapper = new MediaMuxerWrapper(".mp4", mContext);
            nrVideoEncoder = new NRVideoEncoder(mediaMuxerWrapper);
            mediaMuxerWrapper.prepare(width, height);
            mediaMuxerWrapper.startRecording();
        } catch (IOException e) {
            // Recording is simply not started; the method-call reply carries the false flag.
            e.printStackTrace();
            isRecording = false;
            mediaMuxerWrapper = null;
            nrVideoEncoder = null;
        }
    }

    /**
     * With no muxer, any given result is answered with false; with a muxer, the result is handed
     * to stopRecording to reply.
     */
    public void stopRecord(MethodChannel.Result result) {
        if (mediaMuxerWrapper != null) {
            isRecording = false;
            // nrVideoEncoder is not cleared here; frames stop reaching it because isRecording is
            // already false.
            mediaMuxerWrapper.stopRecording(result);
            mediaMuxerWrapper = null;
        } else if (result != null) {
            // No recording: nothing was saved.
            result.success(false);
        }
    }

    /**
     * Connection types not listed leave the label empty, and the resolution shown is the fixed
     * output size, not the stream's.
     */
    private String getDisplayInfo(LVPlayInfo playInfo, LVStreamConnectType netType) {
        String connectType = "";
        switch (netType) {
            case LV_STREAM_CONNECT_TYPE_RELAY: {
                connectType = "云转发";
                break;
            }
            case LV_STREAM_CONNECT_TYPE_SRFLX: {
                connectType = "P2P穿透";
                break;
            }
            case LV_STREAM_CONNECT_TYPE_LOCAL: {
                connectType = "P2P本地直连";
                break;
            }
            case LV_STREAM_CONNECT_TYPE_IPV6: {
                connectType = "P2P ipv6直连";
                break;
            }
        }

        // Example: 48 frame notifications against a theory of 60 display as 48/60.
        return connectType + " - " + playInfo.bitRate + " bps " + playInfo.frameRate + " fps " + IMAGE_WIDTH + "x" + IMAGE_HEIGHT + " " + actualPacketCount + "/" + theoryPacketCount;
    }

    /**
     * Restarting cancels any previous timer first, so only one timer adds to theoryPacketCount.
     */
    private void startPacketLossRateTimer() {
        stopPacketLossRateTimer();
        packetLossRateTimer = new Timer();
        packetLossRateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first run happens at once, so after runs at 0, 1 s and 2 s the count is 60.
                theoryPacketCount += 20;
            }
        }, 0, 1000);
    }

    private void stopPacketLossRateTimer() {
        if (packetLossRateTimer != null) {
            packetLossRateTimer.cancel();
        }
    }

    /**
     * Runs once a second on the Timer's own thread, reading player stats and posting a fresh text
     * line each time.
     */
    private void startDisplayInfoTimer() {
        if (displayInfoTimer != null) {
            displayInfoTimer.cancel();
        }
        displayInfoTimer = new Timer();
        displayInfoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stats are read on the timer thread, not on the GL or main thread.
                LVStreamConnectType streamConnectType = mLivePlayer.getStreamConnectType();
                LVPlayInfo currentPlayInfo = mLivePlayer.getCurrentPlayInfo();
                String displayInfo = getDisplayInfo(currentPlayInfo, streamConnectType);
                mMethodChannelProvider.post("displayInfo", new HashMap<String, String>() {{
                    put("message", displayInfo);
                }});
            }
        }, 0, 1000);
    }

    private void stopDisplayInfoTimer() {
        if (displayInfoTimer != null) {
            displayInfoTimer.cancel();
        }
    }

    /**
     * Log lines go to Flutter through the channel provider rather than to the platform log.
     */
    private void videoLog(String message) {
        mMethodChannelProvider.post("log", new HashMap<String, String>() {{
            put("message", message);
        }});
    }
}
