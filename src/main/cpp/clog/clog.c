/* The clog library behind com.wellanex.clog.Clogan: appends log lines to a file in a folder. */
#include <errno.h>
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define CLOG_FILE_NAME "clog.log"
#define CLOG_OK 0
#define CLOG_NO_FILE -1
#define CLOG_WRITE_FAILED -2
#define CLOG_OPEN_FAILED -3

static FILE *log_file;
static int debug_echo;

/* Creates dir and each missing parent. */
static int make_dirs(const char *dir) {
    char path[PATH_MAX];
    size_t len = strlen(dir);
    if (len == 0 || len >= sizeof(path)) {
        return -1;
    }
    memcpy(path, dir, len + 1);
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(path, 0700) != 0 && errno != EEXIST) {
                return -1;
            }
            *p = '/';
        }
    }
    return (mkdir(path, 0700) != 0 && errno != EEXIST) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_wellanex_clog_Clogan_openFile(JNIEnv *env, jclass clazz, jstring dir) {
    if (dir == NULL) {
        return CLOG_OPEN_FAILED;
    }
    const char *folder = (*env)->GetStringUTFChars(env, dir, NULL);
    char file[PATH_MAX];
    int status = CLOG_OPEN_FAILED;
    if (make_dirs(folder) == 0
            && snprintf(file, sizeof(file), "%s/%s", folder, CLOG_FILE_NAME) < (int) sizeof(file)) {
        FILE *opened = fopen(file, "a");
        if (opened != NULL) {
            if (log_file != NULL) {
                fclose(log_file);
            }
            log_file = opened;
            status = CLOG_OK;
        }
    }
    (*env)->ReleaseStringUTFChars(env, dir, folder);
    return status;
}

JNIEXPORT void JNICALL Java_com_wellanex_clog_Clogan_loganDebug(JNIEnv *env, jclass clazz, jint is_open) {
    debug_echo = is_open != 0;
}

JNIEXPORT jint JNICALL Java_com_wellanex_clog_Clogan_writeLog(JNIEnv *env, jclass clazz, jint state, jstring text) {
    if (log_file == NULL) {
        return CLOG_NO_FILE;
    }
    const char *line = text == NULL ? "" : (*env)->GetStringUTFChars(env, text, NULL);
    int written = fprintf(log_file, "%d %s\n", (int) state, line);
    int flushed = fflush(log_file);
    if (debug_echo) {
        fprintf(stderr, "%d %s\n", (int) state, line);
    }
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, text, line);
    }
    return (written < 0 || flushed != 0) ? CLOG_WRITE_FAILED : CLOG_OK;
}
