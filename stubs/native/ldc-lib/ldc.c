/* Stand-in for the ldc-lib video renderer behind com.video.nr_video_kit.NRVideoKitJni (a GL
 * renderer with lens distortion correction, not available here): it draws nothing and only keeps
 * the distortion correction switch. */
#include <jni.h>

static jboolean distortion_correction;

#define NR_JNI(ret, name) JNIEXPORT ret JNICALL Java_com_video_nr_1video_1kit_NRVideoKitJni_##name

NR_JNI(void, init)(JNIEnv *env, jclass clazz) {}

NR_JNI(void, destroy)(JNIEnv *env, jclass clazz) {}

NR_JNI(void, setAssetManager)(JNIEnv *env, jclass clazz, jobject asset_manager) {}

NR_JNI(void, setDenseMap)(JNIEnv *env, jclass clazz, jbyteArray dense_map_data, jbyteArray dense_map_index) {}

NR_JNI(void, render)(JNIEnv *env, jclass clazz, jint width, jint height, jobject buffer, jint image_format, jint ability) {}

NR_JNI(void, setNeedWatermark)(JNIEnv *env, jclass clazz, jboolean need_watermark) {}

NR_JNI(void, setWatermark)(JNIEnv *env, jclass clazz, jstring name) {}

NR_JNI(void, setRotationMode)(JNIEnv *env, jclass clazz, jint rotation) {}

NR_JNI(void, renderAndExtend)(JNIEnv *env, jclass clazz, jint width, jint height, jobject buffer,
                              jint texture, jint target, jint texture_width, jint texture_height,
                              jobject skybox_data, jboolean change_skybox, jint src_index, jint dst_index,
                              jobject peak_point_distribute_data, jboolean change_peak_point_distribute, jstring path) {}

NR_JNI(void, renderSW)(JNIEnv *env, jclass clazz, jint width, jint height, jobject y_buffer, jint y_stride,
                       jint y_offset, jobject u_buffer, jint u_stride, jint u_offset, jobject v_buffer,
                       jint v_stride, jint v_offset) {}

NR_JNI(void, renderSWAndExtend)(JNIEnv *env, jclass clazz, jint width, jint height, jobject y_buffer, jint y_stride,
                                jint y_offset, jobject u_buffer, jint u_stride, jint u_offset, jobject v_buffer,
                                jint v_stride, jint v_offset, jint texture, jint target, jobject skybox_data,
                                jboolean change_skybox, jint src_index, jint dst_index, jobject pp_data_distribution,
                                jboolean change_pp_data_distribution, jstring path) {}

NR_JNI(jboolean, distortionCorrection)(JNIEnv *env, jclass clazz) {
    return distortion_correction;
}

NR_JNI(void, switchDistortionCorrection)(JNIEnv *env, jclass clazz, jboolean open) {
    distortion_correction = open;
}
