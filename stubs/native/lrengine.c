/*
 * Stand-in for the native engine library liblrengine that
 * net.zalneza.android.chess_problems.chess.engines.LREngine loads (not served anywhere).
 * It runs a UCI engine as a child process on pipes: Debian's stockfish, or the program named by
 * the environment variable LRENGINE_UCI. nativeSendUciCommand writes each command as one line to
 * the engine's stdin; a reader thread, attached to the JVM, calls the static
 * LREngine.jniCallback(String) once for each line the engine prints.
 * Built by the Maven build into target/native/liblrengine.so (pom.xml, execution lrengine).
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

extern char **environ;

static JavaVM *jvm;
static jclass engineClass;
static jmethodID callback;
static int toEngine = -1;

static void *readLines(void *arg) {
    FILE *fromEngine = (FILE *) arg;
    JNIEnv *env;
    char *line = NULL;
    size_t size = 0;
    ssize_t len;

    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    while ((len = getline(&line, &size, fromEngine)) >= 0) {
        while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
            line[--len] = 0;
        jstring text = (*env)->NewStringUTF(env, line);
        (*env)->CallStaticVoidMethod(env, engineClass, callback, text);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env); /* prints and clears it; the next line still goes */
        (*env)->DeleteLocalRef(env, text);
    }
    free(line);
    fclose(fromEngine);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_net_zalneza_android_chess_1problems_chess_engines_LREngine_nativeInit(JNIEnv *env, jobject self) {
    const char *path = getenv("LRENGINE_UCI");
    char *argv[2];
    int in[2], out[2];
    pid_t pid;
    pthread_t reader;
    posix_spawn_file_actions_t actions;

    if (path == NULL || *path == 0)
        path = "/usr/games/stockfish";
    (*env)->GetJavaVM(env, &jvm);
    engineClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
    callback = (*env)->GetStaticMethodID(env, engineClass, "jniCallback", "(Ljava/lang/String;)V");

    /* close-on-exec, so only the engine holds these pipes; dup2 clears it on its stdin/stdout */
    if (pipe2(in, O_CLOEXEC) != 0 || pipe2(out, O_CLOEXEC) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "pipe failed");
        return;
    }
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, in[0], 0);
    posix_spawn_file_actions_adddup2(&actions, out[1], 1);
    argv[0] = (char *) path;
    argv[1] = NULL;
    int failed = posix_spawn(&pid, path, &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(in[0]);
    close(out[1]);
    if (failed) {
        close(in[1]);
        close(out[0]);
        char message[512];
        snprintf(message, sizeof message, "cannot start the UCI engine %s: %s", path, strerror(failed));
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
        return;
    }
    toEngine = in[1];
    pthread_create(&reader, NULL, readLines, fdopen(out[0], "r"));
    pthread_detach(reader);
}

JNIEXPORT void JNICALL
Java_net_zalneza_android_chess_1problems_chess_engines_LREngine_nativeSendUciCommand(JNIEnv *env, jobject self,
                                                                                    jstring command) {
    const char *text = (*env)->GetStringUTFChars(env, command, NULL);
    size_t len = strlen(text);
    char *line = malloc(len + 1);

    memcpy(line, text, len);
    line[len] = '\n';
    (*env)->ReleaseStringUTFChars(env, command, text);
    for (size_t done = 0; done <= len;) {
        ssize_t n = write(toEngine, line + done, len + 1 - done);
        if (n <= 0)
            break;
        done += (size_t) n;
    }
    free(line);
}
