/*
 * Runs screen recording for a Flutter app over a method channel. A "startRecording" call stores
 * its Result, then goes through initialization (storage and audio permissions, asking for them if
 * needed), realInitialize, startRecording (builds a timestamped .mp4 path and asks the user to
 * allow screen capture) and onActivityResult, which hands that consent to startMainService to
 * start and bind RecorderService. The stored result and the resultResponse flag are shared by
 * these steps, so a start is answered once: 1 when the service is launched, 0 when permission or
 * consent fails. "stopRecording" stops through the bound binder, and onFinish, reached through
 * RecorderCallback, shows a saving spinner before asking the media scanner to index the file.
 */
package com.example.nr_screen_recording_plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class NrScreenRecordingPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener,
    PluginRegistry.ActivityResultListener, RecorderCallback {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel methodChannel;

  private Activity activity;

  /**
   * Request code for the screen-capture consent screen; onActivityResult starts the service only
   * for this code.
   */
  public static final int REQUEST_MEDIA_PROJECTION = 0x1001;
  /**
   * Request code for the permission dialog; onRequestPermissionsResult ignores any other code.
   */
  static final int REQUEST_CODE_RECORD =  0x1003;

  private MediaProjectionManager mediaProjectionManager;
  /**
   * Set only when the service connection is made; stopRecorder calls through it, so a stop works
   * only after the binding has connected.
   */
  private RecorderService.RecorderBinder recorderBinder;
  private RecorderReceiver recorderReceiver;
  /**
   * Kept so the same receiver can be registered again with the same actions after a configuration
   * change.
   */
  private IntentFilter recorderFilter;

  /**
   * Set by startRecording and passed to the service as the "filePath" extra.
   */
  private String filePath;
  private DisplayMetrics displayMetrics;

  /**
   * Sent to the service as the "limitedTime" extra, so setLimitedTime only affects starts whose
   * startMainService runs after it.
   */
  private int limitedTime = PluginConstants.DEFAULT_LIMIT_TIME;
  /**
   * Overwritten by every channel call, so a late reply from the permission or consent callbacks
   * goes to whichever call arrived last.
   */
  private Result result;
  /**
   * Becomes true once the stored result has been answered. It is reset when a start begins so each
   * start gets exactly one reply.
   */
  private boolean resultResponse = false;

  public void setLimitedTime(int limitedTime) {
    this.limitedTime = limitedTime;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), PluginConstants.CHANNEL_NAME);
    methodChannel.setMethodCallHandler(this);
  }

  /**
   * Stores the binder only if it is a RecorderBinder; a disconnect leaves the last binder in
   * place.
   */
  public ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (service instanceof RecorderService.RecorderBinder) {
        recorderBinder = (RecorderService.RecorderBinder) service;
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Kept so the asynchronous permission and consent callbacks can answer this call later.
    this.result = result;

    Log.d(PluginConstants.PLUGIN_TAG, call.method + " " + call.arguments);
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        break;
      case "startRecording":
        //开始录制
        initialization();
        break;
      case "stopRecording":
        //停止录制
        resultResponse = true;
        // A missing "needSave" argument arrives as null, which stopRecorder treats as false.
        stopRecorder(call.argument("needSave"));
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    Log.d(PluginConstants.PLUGIN_TAG, "onDetachedFromEngine");
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // Registering both listeners routes the permission and consent results back to this object.
    binding.addActivityResultListener(this);
    binding.addRequestPermissionsResultListener(this);
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // The receiver exists only after startMainService, so it is unregistered only when it was
    // registered; it is kept and registered again on the new activity.
    if (recorderReceiver != null) {
      activity.unregisterReceiver(recorderReceiver);
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    binding.addActivityResultListener(this);
    binding.addRequestPermissionsResultListener(this);
    activity = binding.getActivity();
    if (recorderReceiver != null) {
      activity.registerReceiver(recorderReceiver, recorderFilter);
    }
  }

  @Override
  public void onDetachedFromActivity() {
    Log.d(PluginConstants.PLUGIN_TAG, "onDetachedFromActivity");
    //        活动销毁时注销录制广播接收器
    if (recorderReceiver != null) {
      // Clearing the field stops a later reattach or startMainService from unregistering it a
      // second time.
      activity.unregisterReceiver(recorderReceiver);
      recorderReceiver = null;
    }
  }


  /**
   * 检查权限
   */
  private boolean isPermissionGranted(String[] permissions) {
    // Counts granted permissions; the check passes only when every one is granted, and an empty
    // array passes.
    int granted = 0;
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
        granted++;
      }
    }
    return granted == permissions.length;
  }

  /**
   * 申请权限
   */
  public void askForPermissions(String[] permissions, int requestCode) {
    // The outcome comes back through onRequestPermissionsResult with this request code.
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  /**
   * 开启录屏
   */
  public void initialization() {
    resultResponse = false;
    // Storage and audio permissions; when any is missing, recording continues only after the
    // permission callback sees all granted.
    String[] permissions = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
    };

    if (isPermissionGranted(permissions)) {
      realInitialize();
    } else {
      askForPermissions(permissions, REQUEST_CODE_RECORD);
    }

  }

  private void realInitialize() {
    resultResponse = false;
    // Read later by startMainService, which sends width, height and density to the service.
    displayMetrics = activity.getResources().getDisplayMetrics();
    mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    Log.d(PluginConstants.PLUGIN_TAG, "初始化完成");
    startRecording();
  }

  @SuppressLint("SimpleDateFormat")
  public void startRecording() {
    // Names each file after the current time to the second, so two starts within one second get
    // the same path.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    Log.d(PluginConstants.PLUGIN_TAG, "手机品牌：" + android.os.Build.MANUFACTURER);

    File parentFolder;
    // Android O and later save under DCIM, older versions under Pictures, both in a "Screenshot"
    // subfolder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      parentFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
      Log.d(PluginConstants.PLUGIN_TAG, "DIRECTORY_DCIM");
    } else {
      parentFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      Log.d(PluginConstants.PLUGIN_TAG, "DIRECTORY_PICTURES");
    }

    File folder = new File(parentFolder, "Screenshot");
    if (!folder.exists()) {
      // The result of mkdirs is only logged; the path is used even if the folder could not be
      // made.
      boolean flag = folder.mkdirs();
      Log.d(PluginConstants.PLUGIN_TAG, "realInitialize-flag = " + flag);
    }
    // 创建
    File file = new File(folder, format.format(new Date()) + ".mp4");
    filePath = file.getAbsolutePath();

    Log.d(PluginConstants.PLUGIN_TAG, "文件路径" + filePath);
    //请求录屏授权
    Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();

    // The user's answer arrives in onActivityResult with REQUEST_MEDIA_PROJECTION.
    activity.startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
  }

  //启动录制服务
  public void startMainService(int resultCode, Intent data) {
    //接收录制广播
    if (recorderReceiver != null) activity.unregisterReceiver(recorderReceiver);
    // Any earlier receiver has been unregistered above, so only one receiver for these three
    // actions is registered at a time.
    recorderReceiver = new RecorderReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(RecorderReceiver.ACTION_PREPARED);
    filter.addAction(RecorderReceiver.ACTION_FINISHED);
    filter.addAction(RecorderReceiver.ACTION_RECORDING);
    activity.registerReceiver(recorderReceiver, filter);
    recorderFilter = filter;

    // The consent code and data, screen size, density, output path and time limit all go to the
    // service as extras.
    Intent service = new Intent(activity, RecorderService.class);
    service.putExtra("resultCode", resultCode);
    service.putExtra("resultData", data);
    service.putExtra("screenWidth", displayMetrics.widthPixels);
    service.putExtra("screenHeight", displayMetrics.heightPixels);
    service.putExtra("screenDensity", displayMetrics.densityDpi);
    service.putExtra("filePath", filePath);
    service.putExtra("limitedTime", limitedTime);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      //Android 10以上用这种方式启动
      activity.startForegroundService(service);
    } else {
      activity.startService(service);
    }
    // Binding is asynchronous; recorderBinder is filled in later by serviceConnection.
    activity.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    Log.d(PluginConstants.PLUGIN_TAG, "启动录制服务");

    // Answers the start with 1 once the service has been launched, unless it was already answered.
    if (result != null && !resultResponse) {
      result.success(1);
      resultResponse = true;
    }
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.d(PluginConstants.PLUGIN_TAG, requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    // Other request codes return false so that other listeners can handle them.
    if (requestCode == REQUEST_CODE_RECORD) {
      int granted = 0;
      for (int per : grantResults) {
        if (per == PackageManager.PERMISSION_GRANTED) {
          granted++;
        }
      }
      // Every requested permission must be granted. Otherwise the pending call is answered with 0.
      if (granted == permissions.length) {
        realInitialize();
        return true;
      }
      if (result != null && !resultResponse) {
        result.success(0);
        resultResponse = true;
      }
    }
    return false;
  }

  public void stopRecorder(Boolean needSave) {
    // Treats a null flag as false.
    boolean needSaveUse = needSave != null && needSave;

    // Stops through the binder with the save flag, then drops this binding.
    recorderBinder.stopRecord(needSaveUse);
    activity.unbindService(serviceConnection);
    Log.d(PluginConstants.PLUGIN_TAG, "结束录制");
  }


  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result with no data (for example when consent is refused) answers the pending call with 0,
    // whatever the request code.
    if (data == null) {
      if (result != null && !resultResponse) {
        result.success(0);
        resultResponse = true;
      }
      return false;
    }

    if (requestCode == REQUEST_MEDIA_PROJECTION) {
      //启动录制服务
      startMainService(resultCode, data);
      return true;
    }
    // Results with data but another request code also answer the pending call with 0.
    if (result != null && !resultResponse) {
      result.success(0);
      resultResponse = true;
    }
    return false;
  }

  @Override
  public void onFinish(String filePath, boolean needShowVideo) {
    // The spinner and gallery refresh happen only when the callback asks for the video to be
    // shown.
    if (needShowVideo) {
      ProgressDialog dialog = new ProgressDialog(activity);
      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.setMessage(activity.getString(R.string.j3_recorder_saving_file));
      dialog.show();
      // The toast saying the file was saved appears when the delayed task below dismisses the
      // dialog.
      dialog.setOnDismissListener(dialogInterface -> Toast.makeText(activity, R.string.j3_recorder_saved_file, Toast.LENGTH_SHORT).show());
      // Posts to the current thread's looper; after 2000 ms it broadcasts a media scan so gallery
      // apps see the new file, then dismisses the spinner.
      new Handler(Looper.myLooper()).postDelayed(() -> {
        File file = new File(filePath);
        //刷新相册
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        if (activity != null) {
          activity.sendBroadcast(mediaScanIntent);
        }
        dialog.dismiss();
      }, 2000);
    }
  }
}
