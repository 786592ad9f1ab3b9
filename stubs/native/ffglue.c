/*
 * Stand-in for the app's native ffmpeg bridge (libffglue with libavcodec, libavformat ... beside it),
 * which can't be had here: com.evdelin.ff.Ff's natives, handing each conversion on to Debian's
 * ffmpeg program. The build links the other library names LibraryLoader loads to this file.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_evdelin_ff_Ff_fixupLibraries(JNIEnv *env, jobject self) {
}

/* args[0] is the program name; the rest are ffmpeg's arguments. Returns ffmpeg's exit status. */
JNIEXPORT jint JNICALL Java_com_evdelin_ff_Ff_ffmpeg(JNIEnv *env, jobject self, jobjectArray args) {
    jsize n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    pid_t pid = fork();
    if (pid == 0) {
        int devnull = open("/dev/null", O_RDONLY);
        dup2(devnull, 0);
        execvp("ffmpeg", argv);
        _exit(127);
    }
    int status = -1;
    if (pid > 0) {
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
        }
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    for (jsize i = 0; i < n; i++) free(argv[i]);
    free(argv);
    return status;
}

static jint onPath(JNIEnv *env, jstring location, int make) {
    const char *path = (*env)->GetStringUTFChars(env, location, NULL);
    int ret = make ? mkfifo(path, 0600) : unlink(path);
    (*env)->ReleaseStringUTFChars(env, location, path);
    return ret == 0 ? 0 : errno;
}

JNIEXPORT jint JNICALL Java_com_evdelin_ff_Ff_nativeMakeFifo(JNIEnv *env, jobject self, jstring location) {
    return onPath(env, location, 1);
}

JNIEXPORT jint JNICALL Java_com_evdelin_ff_Ff_nativeRemoveFifo(JNIEnv *env, jobject self, jstring location) {
    return onPath(env, location, 0);
}
