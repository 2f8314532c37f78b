/* Stand-in for the native library xeon_bsdiff (not served): BsDiffTool.patch hands on to Debian's bspatch
   (package bsdiff) and answers its exit status, 0 on success. diff is called by no job and is left out. */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_yzq_bsdiff_BsDiffTool_patch(JNIEnv *env, jobject thiz, jstring oldPath,
                                                            jstring patchPath, jstring newPath) {
    if (oldPath == NULL || patchPath == NULL || newPath == NULL) return -1;
    const char *oldFile = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *patchFile = (*env)->GetStringUTFChars(env, patchPath, NULL);
    const char *newFile = (*env)->GetStringUTFChars(env, newPath, NULL);
    char *argv[] = {"bspatch", (char *) oldFile, (char *) newFile, (char *) patchFile, NULL};
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) == 0 && waitpid(pid, &status, 0) == pid) {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    } else {
        status = -1;
    }
    (*env)->ReleaseStringUTFChars(env, oldPath, oldFile);
    (*env)->ReleaseStringUTFChars(env, patchPath, patchFile);
    (*env)->ReleaseStringUTFChars(env, newPath, newFile);
    return status;
}
