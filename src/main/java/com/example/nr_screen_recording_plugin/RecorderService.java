/*
 * Runs a foreground service that records the screen into an MP4 file. onStartCommand reads the
 * projection permission result, output path and display size from the start intent, puts up a
 * foreground notification, then builds a MediaProjection, a MediaRecorder and a VirtualDisplay
 * that mirrors the screen onto the recorder's surface, and starts recording. A bound client ends
 * the session through RecorderBinder.stopRecord, which clears the notification, releases every
 * resource and broadcasts ACTION_FINISHED with the path and save flag for RecorderReceiver. The
 * fields hold the single active session that these methods share.
 */
package com.example.nr_screen_recording_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class RecorderService extends Service {

    private static final String CHANNEL_ID = "Recording";
    private static final String CHANNEL_NAME = "Screen Recorder Notifications";
    private static final int NOTIFICATION_ID = 0x1FFF;  //前台服务通知
    private final long limitedTime = 60 * 60 * 24 * 7 * 1000;   //录屏限制时长
    private Notification notification;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private Intent resultData = null;
    private int resultCode;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private String filePath;
    private MediaProjection mediaProjection = null;
    private MediaRecorder mediaRecorder = null;
    private VirtualDisplay virtualDisplay = null;
    private CountDownTimer countDownTimer;
    private long lastFiredTime = System.currentTimeMillis();
    private int notificationId = NOTIFICATION_ID;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them act on the same service fields.
        return new RecorderBinder();
    }

    public class RecorderBinder extends Binder {
        public void stopRecord(boolean needSaved) {
            Log.d("ScreenRecording", "stopRecorder:needSaved=" + needSaved + ", filePath=" + filePath);
            Intent recordIntent = new Intent();
            recordIntent.putExtra("filePath", filePath);
            recordIntent.putExtra("needSaved", needSaved);
            recordIntent.setAction(RecorderReceiver.ACTION_FINISHED);
            clearNotification();
            releaseSource();
            // The finished broadcast goes out once releaseSource has stopped and released the
            // recorder, so the file is complete.
            sendBroadcast(recordIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The manager must exist before clearNotification, which calls cancelAll on it.
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Drops any notification and foreground state left from an earlier start before a new one
        // is posted.
        clearNotification();
        // From API 26 a notification using CHANNEL_ID is only shown once that channel exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Version 8
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The service goes into the foreground before getMediaProjection is called, which media
        // projection requires on newer Android versions.
        resentNotification();
        // On a null intent or any other failure, what was created is released and the service
        // leaves the foreground and stops; START_NOT_STICKY keeps it from being recreated after a kill.
        try {
            resultCode = intent.getIntExtra("resultCode", -1);
            resultData = intent.getParcelableExtra("resultData");
            filePath = intent.getStringExtra("filePath");
            screenWidth = intent.getIntExtra("screenWidth", 720);
            screenHeight = intent.getIntExtra("screenHeight", 1080);
            screenDensity = intent.getIntExtra("screenDensity", 0);
            // 宽高上限 1080*1920
            screenWidth = Math.min(screenWidth,1080);
            screenHeight = Math.min(screenHeight,1920);
            Log.d("ScreenRecording", "屏幕宽高" + screenWidth + "x" + screenHeight);
            // The projection must be created first because createMediaRecorder reads the
            // mediaProjection field to build the virtual display.
            mediaProjection = createMediaProjection();
            mediaRecorder = createMediaRecorder();
            mediaRecorder.start();
            lastFiredTime = System.currentTimeMillis();
            // The next onStartCommand then calls startForeground under a different id.
            notificationId++;
        } catch (Exception e) {
            e.printStackTrace();
            releaseSource();
            clearNotification();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public MediaProjection createMediaProjection() {
        // Uses the resultCode and resultData that onStartCommand has just read from the intent.
        return ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(resultCode, resultData);
    }

    /**
     * 创建录屏
     */
    private MediaRecorder createMediaRecorder() {
        Log.d("ScreenRecording", "screen: Width * Height => " + screenWidth +"x"+screenHeight);
        MediaRecorder mediaRecorder = new MediaRecorder();

        // MediaRecorder needs its sources set before setOutputFormat, and the encoders, size and
        // rate after it; calling them out of order throws IllegalStateException.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // 输出格式为mp4
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 视频比特率
        mediaRecorder.setVideoEncodingBitRate(4096 * 1000);
        // 音频声道
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 音频采样率
        mediaRecorder.setAudioSamplingRate(8000);
        // 音频比特率
        mediaRecorder.setAudioEncodingBitRate(8000);
        // 视频尺寸与帧率
        mediaRecorder.setVideoSize(1080, 1920);
        mediaRecorder.setVideoFrameRate(30);
        try {
            // 设置保存路径
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // The mediaRecorder field is not yet assigned here, so releaseSource would not reach
            // this instance; it is released locally, and the rethrow lets onStartCommand's catch
            // release the projection.
            mediaRecorder.release();
            throw new IllegalStateException(e);
        }
        // Newer Android versions require a callback to be registered before createVirtualDisplay.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // getSurface is only valid after prepare; the display is kept in a field so releaseSource
        // can release it.
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecording",
                1080, 1920,
                screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
        return mediaRecorder;
    }

    /**
     * Each resource is released and then set to null, so a later call, such as stopRecord after a
     * failed start, skips whatever is already gone.
     */
    private void releaseSource() {
        // 中止媒体记录器
        if (mediaRecorder != null) {
            // stop() throws a RuntimeException when no valid data was recorded; the recorder is
            // still released.
            try {
                // The recorder is stopped before the virtual display feeding it is released, so
                // the file is closed while frames can still arrive.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // 虚拟显示释放
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // 媒体投影器释放
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void resentNotification() {
        // The notification comes from the cached builder, so after clearNotification has reset it,
        // a fresh builder and start time are used.
        notification = getBuilder().setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // FLAG_NO_CLEAR keeps the user from swiping the notification away while recording.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground type must name media projection for the projection to be
            // allowed.
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }else {
            startForeground(notificationId, notification);
        }
    }

    /**
     * 获取Notification.Builder对象，支持8.0以上
     */
    private Notification.Builder getBuilder() {
        if (notificationBuilder == null) {
            // setWhen is fixed when the builder is created, and the chronometer enabled below
            // counts from that time, so it restarts only after clearNotification.
            notificationBuilder = new Notification.Builder(this)
                    .setOngoing(true)           //设置ongoing属性为true,表示是个正在进行的通知
                    .setLocalOnly(true)         //本地的，不转发到其他设备
                    .setOnlyAlertOnce(true)     //设置仅在第一次提醒通知。防止震动和提示音一直持续
                    .setWhen(System.currentTimeMillis())        //设置通知创建的系统时间
                    .setSmallIcon(R.drawable.ic_stat_recording);    // 设置小图标

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //设置通知渠道
                notificationBuilder.setChannelId(CHANNEL_ID).setUsesChronometer(true);
        }
        return notificationBuilder;
    }

    /**
     * 清空并取消所有通知
     */
    private void clearNotification() {
        // cancelAll removes every notification this app has posted, not only the foreground one.
        lastFiredTime = System.currentTimeMillis();
        notificationBuilder = null;
        notificationManager.cancelAll();
        // stopForeground(true) also removes the foreground notification; it is skipped until a
        // notification has been built.
        if (notification != null) stopForeground(true);
    }
}
