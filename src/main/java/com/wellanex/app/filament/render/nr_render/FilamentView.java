/*
 * Captures what this SurfaceView shows into a bitmap with PixelCopy and hands it back as PNG
 * bytes. screenshotImage starts a HandlerThread for each request, and PixelCopy reports its result
 * on that thread. getBitmapByte then encodes the bitmap, the CallBack hears the outcome on the
 * same thread, and the thread is quit afterwards.
 */
package com.wellanex.app.filament.render.nr_render;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FilamentView extends SurfaceView {

    private String TAG = "FilamentView";
    public FilamentView(Context context) {
        super(context);
    }

    /**
     * 通过PixelCopy截取当前view，结果以PNG字节数组返回
     * @param callBack 截图回调，在后台HandlerThread上调用
     */
    public void screenshotImage(CallBack callBack) {

        // The bitmap takes the view's current size, so the view must already be laid out; a width
        // or height of 0 makes createBitmap throw here, before any callback.
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        // Each request gets its own thread, so several screenshots can be in flight at once.
        final HandlerThread handlerThread = new HandlerThread("FilamentView");
        handlerThread.start();
        // 创建异步处理任务
        // Create a handler thread to offload the processing of the image.
        final Handler handler = Handler.createAsync(handlerThread.getLooper());

        PixelCopy.request(this, bitmap, copyResult -> {
            try {
                if (copyResult == PixelCopy.SUCCESS && bitmap != null){
                    byte[] byteArray = getBitmapByte(bitmap);
                    if (callBack != null){
                        callBack.onSuccess(byteArray);
                    }
                }else {
                    if (callBack != null){
                        callBack.onFailure();
                    }
                }
            }catch (Throwable tr) {
                if (callBack != null){
                    callBack.onError(tr);
                }
            } finally {
                // The thread is quit however the copy ended, so no thread outlives one request.
                handlerThread.quitSafely();
            }
        }, handler);

    }

    private byte[] getBitmapByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
            // Closing a ByteArrayOutputStream does nothing, so toByteArray still returns the full
            // buffer.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * All three methods run on the screenshot's HandlerThread, not on the main thread.
     */
    public interface CallBack {
        void onSuccess(byte[] bitmapBytes);
        void onFailure();
        void onError(Throwable tr);
    }
}
