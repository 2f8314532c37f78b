/* Stand-in for the ldc-lib video renderer behind com.video.nr_video_kit.NRVideoKitJni (a GL
 * renderer with lens distortion correction, not available here): it draws nothing and only keeps
 * the distortion correction switch. */
#include <jni.h>

static jboolean distortion_correction;

#define NR_JNI(ret, name) JNIEXPORT ret JNICALL Java_com_video_nr_1video_1kit_NRVideoKitJni_##name

NR_JNI(void, init)(JNIEnv *env, jclass clazz) {}

NR_JNI(void, destroy)(JNIEnv *env, jclass clazz) {}

NR_JNI(void, setAssetManager)(JNIEnv *env, jclass clazz, jobject asset_manager) {}

NR_JNI(void, setDenseMap)(JNIEnv *env, jclass clazz, jbyteArray dense_map_x, jbyteArray dense_map_y) {}

NR_JNI(void, render)(JNIEnv *env, jclass clazz, jint width, jint height, jobject buffer, jint surface_width, jint surface_height) {}

NR_JNI(void, setNeedWatermark)(JNIEnv *env, jclass clazz, jboolean need_watermark) {}

NR_JNI(void, setWatermark)(JNIEnv *env, jclass clazz, jstring name) {}

NR_JNI(void, setRotationMode)(JNIEnv *env, jclass clazz, jint rotation) {}

NR_JNI(void, renderAndExtend)(JNIEnv *env, jclass clazz, jint width, jint height, jobject buffer,
                              jint surface_width, jint surface_height, jint record_width, jint record_height,
                              jobject record_buffer, jboolean need_record, jint capture_width, jint capture_height,
                              jobject capture_buffer, jboolean need_capture, jstring time) {}

NR_JNI(void, renderSW)(JNIEnv *env, jclass clazz, jint width, jint height, jobject y_buffer, jint y_stride,
                       jint y_offset, jobject u_buffer, jint u_stride, jint u_offset, jobject v_buffer,
                       jint v_stride, jint v_offset) {}

NR_JNI(void, renderSWAndExtend)(JNIEnv *env, jclass clazz, jint width, jint height, jobject y_buffer, jint y_stride,
                                jint y_offset, jobject u_buffer, jint u_stride, jint u_offset, jobject v_buffer,
                                jint v_stride, jint v_offset, jint record_width, jint record_height, jobject record_buffer,
                                jboolean need_record, jint capture_width, jint capture_height, jobject capture_buffer,
                                jboolean need_capture, jstring time) {}

NR_JNI(jboolean, distortionCorrection)(JNIEnv *env, jclass clazz) {
    return distortion_correction;
}

NR_JNI(void, switchDistortionCorrection)(JNIEnv *env, jclass clazz, jboolean open) {
    distortion_correction = open;
}
