/*
 * Plays back a recorded video whose path comes in the "filePath" intent extra, showing its file
 * name and offering share and back buttons. Views and the player are set up in onPostCreate,
 * playback starts in onResume and is paused in onDestroy, and onPrepared installs a listener that
 * clears the view's background once frames begin to render.
 */
package com.example.nr_screen_recording_plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class PreviewActivity extends Activity implements MediaPlayer.OnPreparedListener
{
    private VideoView videoView;
    private Bitmap bitmap;
    private MediaController mediaController;
    private String filePath;

    /**
     * Setup runs in onPostCreate, which comes before onResume, so videoView already exists when
     * onResume starts playback.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent=getIntent();
        // The launching intent must carry "filePath"; without it the File constructor below throws
        // on null.
        filePath = intent.getStringExtra("filePath");
        setContentView(R.layout.activity_preview);

        File file = new File(filePath);

        TextView textView = findViewById(R.id.path_text);
        textView.setText(file.getName());

        findViewById(R.id.share_button).setOnClickListener(view -> {
            //分享视频
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            // A content address from the app's FileProvider, readable by the app that receives it.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            // The read grant lets the chosen app open the shared content address.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, file.getName()));
        });
        findViewById(R.id.back_button).setOnClickListener(view -> {//返回
            finish();
        });

        videoView = findViewById(R.id.video_view);

        mediaController=new MediaController(this);
        // The prepared listener is set along with the path so onPrepared can install the info
        // listener once the player is ready.
        videoView.setVideoPath(filePath);
        videoView.setOnPreparedListener(this);
        videoView.setMediaController(mediaController);

        //让videoView seek到起点，并获取焦点
        videoView.seekTo(0);
        videoView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts or resumes playback every time the activity comes back to the foreground.
        videoView.start();
    }

    protected void onDestroy(){
        //如果视频播放正在播放状态，则暂停
        if(videoView.isPlaying())
        {
            videoView.pause();
        }
        mediaController = null;
        super.onDestroy();
    }

    private void share2wechat(){
        Intent share2wx = new Intent(Intent.ACTION_SEND);
        share2wx.setPackage("com.tencent.mm");
        share2wx.setType("text/plain");
        share2wx.putExtra(Intent.EXTRA_TEXT, "分享到微信的内容");
        startActivity(share2wx);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Video-rendering-start is handled here; every other info code returns false and is left
        // to default handling.
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)//视频开始渲染后，清除背景让画面正常显示
            {
                //生成位图
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                // Reads a frame from the same file into the bitmap field, then releases the
                // retriever.
                mediaMetadataRetriever.setDataSource(filePath);
                // 获取视频帧
                bitmap = mediaMetadataRetriever.getFrameAtTime();
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Color 0 is fully transparent, so the rendered video shows through the view.
                videoView.setBackgroundColor(0);
                return true;
            }
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            {
                Log.e(PluginConstants.PLUGIN_TAG, "缓冲结束");
            }
            return false;
        });
    }
}
