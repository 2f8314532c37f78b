/*
 * Static entry points into native rendering code, covering setup and teardown, the distortion map,
 * watermark, rotation, and rendering of packed or planar YUV frames. The native library must be
 * loaded before any of these is called, or the call throws UnsatisfiedLinkError.
 */
package com.video.nr_video_kit;

import java.nio.ByteBuffer;

// jni接口定义
public class NRVideoKitJni {
    public static native void init();

    public static native void destroy();

    public static native void setAssetManager(Object assetManager);

    // 设置密集网格数据
    public static native void setDenseMap(byte[] dense_map_x, byte[] dense_map_y);

    // 渲染
    public static native void render(int width, int height, ByteBuffer buffer, int surface_width, int surface_height);

    // 设置是否开启水印
    public static native void setNeedWatermark(boolean need_watermark);

    // 设置水印文本
    public static native void setWatermark(String name);

    // 输入视频旋转角度
    public static native void setRotationMode(int rotation);

    // 畸变渲染
    public static native void renderAndExtend(int width, int height, ByteBuffer buffer,
                                              int surface_width, int surface_height, int record_width,
                                              int record_height, ByteBuffer record_buffer, boolean need_record,
                                              int capture_width, int capture_height, ByteBuffer capture_buffer,
                                              boolean need_capture, String time);

    // 渲染YUV平面数据
    public static native void renderSW(int width, int height, ByteBuffer y_buffer, int y_stride,
                                       int y_offset, ByteBuffer u_buffer, int u_stride, int u_offset,
                                       ByteBuffer v_buffer, int v_stride, int v_offset);

    // 畸变渲染YUV平面数据
    public static native void renderSWAndExtend(int width, int height, ByteBuffer y_buffer, int y_stride,
                                                int y_offset, ByteBuffer u_buffer, int u_stride, int u_offset,
                                                ByteBuffer v_buffer, int v_stride, int v_offset, int record_width,
                                                int record_height, ByteBuffer record_buffer, boolean need_record,
                                                int capture_width, int capture_height, ByteBuffer capture_buffer,
                                                boolean need_capture, String time);

    // 是否启用矫正
    public static native boolean distortionCorrection();

    // 启用/禁用矫正
    public static native void switchDistortionCorrection(boolean open);
}
