/* Stand-in for the 3D renderer behind com.wellanex.app.filament.render.nr_render.FilamentAppJni (library nr_render).
   Each app keeps what it was given (scene, skybox and environment sizes, model scale, view size, pan, frames,
   shots) and draws nothing. A handle that no live app has (0, or one shut down) is ignored. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) Java_com_wellanex_app_filament_render_nr_1render_FilamentAppJni_##name

typedef struct App {
    struct App *next;
    jint glb_length, skybox_length, env_length;
    jfloat scale;
    jint width, height;
    jfloat pan_x, pan_y;
    jint pan_action;
    jlong frames, last_frame_nanos;
    jint shots;
} App;

static App *apps;

static App *find(jlong handle) {
    for (App *app = apps; app != NULL; app = app->next) {
        if ((jlong) (intptr_t) app == handle) {
            return app;
        }
    }
    return NULL;
}

JNIEXPORT jlong JNICALL FN(createFilamentApp)(JNIEnv *env, jclass clazz, jobject surface) {
    App *app = calloc(1, sizeof(App));
    if (app == NULL) {
        return 0;
    }
    app->next = apps;
    apps = app;
    return (jlong) (intptr_t) app;
}

JNIEXPORT void JNICALL FN(loadEnvData)(JNIEnv *env, jclass clazz, jlong handle, jbyteArray data, jint length) {
    App *app = find(handle);
    if (app != NULL) {
        app->env_length = length;
    }
}

JNIEXPORT void JNICALL FN(loadSkyboxData)(JNIEnv *env, jclass clazz, jlong handle, jbyteArray data, jint length) {
    App *app = find(handle);
    if (app != NULL) {
        app->skybox_length = length;
    }
}

JNIEXPORT void JNICALL FN(loadGlbData)(JNIEnv *env, jclass clazz, jlong handle, jbyteArray data, jint length, jfloat scale) {
    App *app = find(handle);
    if (app != NULL) {
        app->glb_length = length;
        app->scale = scale;
    }
}

JNIEXPORT jboolean JNICALL FN(recreateSwapChain)(JNIEnv *env, jclass clazz, jlong handle, jobject surface) {
    return find(handle) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(updateNativeViewSize)(JNIEnv *env, jclass clazz, jlong handle, jint width, jint height) {
    App *app = find(handle);
    if (app != NULL) {
        app->width = width;
        app->height = height;
    }
}

JNIEXPORT void JNICALL FN(render)(JNIEnv *env, jclass clazz, jlong handle, jlong frame_time_nanos) {
    App *app = find(handle);
    if (app != NULL) {
        app->frames++;
        app->last_frame_nanos = frame_time_nanos;
    }
}

JNIEXPORT jboolean JNICALL FN(shutdown)(JNIEnv *env, jclass clazz, jlong handle) {
    for (App **link = &apps; *link != NULL; link = &(*link)->next) {
        if ((jlong) (intptr_t) *link == handle) {
            App *app = *link;
            *link = app->next;
            free(app);
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(takeshot)(JNIEnv *env, jclass clazz, jlong handle) {
    App *app = find(handle);
    if (app != NULL) {
        app->shots++;
    }
}

JNIEXPORT void JNICALL FN(pan)(JNIEnv *env, jclass clazz, jlong handle, jfloat x, jfloat y, jint action) {
    App *app = find(handle);
    if (app != NULL) {
        app->pan_x = x;
        app->pan_y = y;
        app->pan_action = action;
    }
}
