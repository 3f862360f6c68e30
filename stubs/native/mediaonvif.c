/*
 * Stand-in for the SDK's native library, libmediaonvif.so: on a phone it is the maker's ONVIF/RTSP
 * engine talking to a camera. Neither the engine nor a camera is part of this repository; this
 * plain stand-in lets the SDK's Java code run whole. It opens no socket and moves no camera: it
 * keeps a session's state, properties and presets as the calls set them, reports statuses to the
 * callback, and while playing hands it blank YUV 4:2:0 frames of the size set in the properties.
 * It accepts no licence key: every session runs as a trial.
 */
#define _GNU_SOURCE /* PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* MediaOnvif.OnvifState */
enum { OPENING, OPENED, STARTED, PAUSED, STOPPED, CLOSING, CLOSED };
/* MediaOnvif.OnvifNotifyCodes */
enum {
    OUT_OF_RANGE_ERROR = -5, TRIAL_VERSION = -999, CONNECTED_SUCCESSFUL = 4, CONNECTED_FAILED = 6,
    CLOSE_SUCCESSFUL = 8, PLAY_PLAY = 14, PLAY_PAUSE = 15, PLAY_STOP = 16, OK = 20
};
/* MediaOnvif.OnvifPTZPresetCommands */
enum { PRESET_REMOVE, PRESET_SET, PRESET_GOTO, PRESET_GET_NUM, PRESET_SET_HOME, PRESET_GOTO_HOME };

#define PROPERTIES 37 /* MediaOnvif.OnvifProperties, ids 0..36 */
#define VIDEO_ENCODER_HEIGHT 6
#define VIDEO_ENCODER_WIDTH 7
#define PRESET_SLOTS 16

typedef struct session {
    struct session *next;
    jobject callback; /* global reference, or NULL */
    jmethodID status, on_receive_data;
    int flags, state, home_set;
    long long play_start_ms;
    int ints[PROPERTIES];
    char *strings[PROPERTIES];
    char presets[PRESET_SLOTS];
} session;

/* Calls come from the app's thread and the worker's; a callback may call back in on its thread. */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static session *live = NULL;

/* Locks, and gives the live session whose address is in inst[0], or NULL. */
static session *enter(JNIEnv *env, jlongArray inst) {
    jlong handle = 0;
    session *s;
    pthread_mutex_lock(&lock);
    if (inst != NULL)
        (*env)->GetLongArrayRegion(env, inst, 0, 1, &handle);
    for (s = live; s != NULL && (intptr_t)s != handle; s = s->next)
        ;
    return s;
}

static jint leave(jint rc) {
    pthread_mutex_unlock(&lock);
    return rc;
}

static void status(JNIEnv *env, session *s, int code) {
    if (s->callback != NULL)
        (*env)->CallIntMethod(env, s->callback, s->status, code);
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Play, Pause and Stop: on an opened session, the new state and its status. */
static jint transition(JNIEnv *env, jlongArray inst, int state, int code) {
    session *s = enter(env, inst);
    if (s == NULL || s->state == CLOSED)
        return leave(-1);
    s->state = state;
    if (state == STARTED)
        s->play_start_ms = now_ms();
    status(env, s, code);
    return leave(0);
}

/* The PTZ moves and presets need an opened session. */
static jint ptz(JNIEnv *env, jlongArray inst) {
    session *s = enter(env, inst);
    return leave(s != NULL && s->state != CLOSED ? 0 : -1);
}

/* Init reads the key the SDK hands on; the stand-in accepts none, so the session is a trial. */
static void read_licence(JNIEnv *env, jobject owner) {
    jclass cls = (*env)->GetObjectClass(env, owner);
    const char *getters[] = { "getPath", "getLicense" };
    for (int i = 0; i < 2; i++) {
        jmethodID id = (*env)->GetMethodID(env, cls, getters[i], "()Ljava/lang/String;");
        jobject value = (*env)->CallObjectMethod(env, owner, id);
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jlong JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifInit(
        JNIEnv *env, jobject self, jlongArray inst, jobject owner) {
    session *s = calloc(1, sizeof(session));
    jlong handle = (intptr_t)s;
    if (s == NULL)
        return -1;
    read_licence(env, owner);
    s->state = CLOSED;
    pthread_mutex_lock(&lock);
    s->next = live;
    live = s;
    (*env)->SetLongArrayRegion(env, inst, 0, 1, &handle);
    return leave(0);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifUninit(
        JNIEnv *env, jobject self, jlongArray inst) {
    session *s = enter(env, inst), **p;
    if (s == NULL)
        return leave(-1);
    for (p = &live; *p != s; p = &(*p)->next)
        ;
    *p = s->next;
    if (s->callback != NULL)
        (*env)->DeleteGlobalRef(env, s->callback);
    for (int i = 0; i < PROPERTIES; i++)
        free(s->strings[i]);
    free(s);
    return leave(0);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetCallback(
        JNIEnv *env, jobject self, jlongArray inst, jobject callback) {
    session *s = enter(env, inst);
    jclass cls;
    if (s == NULL)
        return leave(-1);
    if (s->callback != NULL)
        (*env)->DeleteGlobalRef(env, s->callback);
    s->callback = callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
    if (callback != NULL) {
        cls = (*env)->GetObjectClass(env, callback);
        s->status = (*env)->GetMethodID(env, cls, "Status", "(I)I");
        s->on_receive_data = (*env)->GetMethodID(env, cls, "OnReceiveData", "(Ljava/nio/ByteBuffer;IJ)I");
        (*env)->DeleteLocalRef(env, cls);
    }
    return leave(0);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetOptions(
        JNIEnv *env, jobject self, jlongArray inst, jint flags) {
    session *s = enter(env, inst);
    if (s == NULL)
        return leave(-1);
    s->flags = flags;
    return leave(0);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifOpen(
        JNIEnv *env, jobject self, jlongArray inst, jstring ip, jint port, jstring path,
        jstring user, jstring password) {
    session *s = enter(env, inst);
    if (s == NULL)
        return leave(-1);
    if (ip == NULL || (*env)->GetStringLength(env, ip) == 0 || port < 1 || port > 65535) {
        status(env, s, CONNECTED_FAILED);
        return leave(-1);
    }
    s->state = OPENED;
    status(env, s, CONNECTED_SUCCESSFUL);
    status(env, s, TRIAL_VERSION);
    return leave(0);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifClose(
        JNIEnv *env, jobject self, jlongArray inst) {
    session *s = enter(env, inst);
    if (s == NULL)
        return leave(-1);
    s->state = CLOSED;
    status(env, s, CLOSE_SUCCESSFUL);
    return leave(0);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifGetState(
        JNIEnv *env, jobject self, jlongArray inst) {
    session *s = enter(env, inst);
    return leave(s != NULL ? s->state : -1);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPlay(
        JNIEnv *env, jobject self, jlongArray inst, jint flags) {
    return transition(env, inst, STARTED, PLAY_PLAY);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPause(
        JNIEnv *env, jobject self, jlongArray inst) {
    return transition(env, inst, PAUSED, PLAY_PAUSE);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifStop(
        JNIEnv *env, jobject self, jlongArray inst) {
    return transition(env, inst, STOPPED, PLAY_STOP);
}

/* Polled by the worker: while started, hands the callback one blank frame. */
JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifIsPlaying(
        JNIEnv *env, jobject self, jlongArray inst) {
    session *s = enter(env, inst);
    jclass cls;
    jobject frame;
    jint size;
    if (s == NULL)
        return leave(-1);
    size = s->ints[VIDEO_ENCODER_WIDTH] * s->ints[VIDEO_ENCODER_HEIGHT] * 3 / 2;
    if (s->state == STARTED && s->callback != NULL && size > 0) {
        cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
        frame = (*env)->CallStaticObjectMethod(env, cls,
                (*env)->GetStaticMethodID(env, cls, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), size);
        (*env)->CallIntMethod(env, s->callback, s->on_receive_data, frame, size,
                (jlong)(now_ms() - s->play_start_ms));
        (*env)->DeleteLocalRef(env, frame);
        (*env)->DeleteLocalRef(env, cls);
    }
    return leave(0);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetPropInt(
        JNIEnv *env, jobject self, jlongArray inst, jint prop, jint value) {
    session *s = enter(env, inst);
    if (s == NULL)
        return leave(-1);
    if (prop < 0 || prop >= PROPERTIES)
        return leave(OUT_OF_RANGE_ERROR);
    s->ints[prop] = value;
    return leave(OK);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifGetPropInt(
        JNIEnv *env, jobject self, jlongArray inst, jint prop) {
    session *s = enter(env, inst);
    if (s == NULL || prop < 0 || prop >= PROPERTIES)
        return leave(-1);
    return leave(s->ints[prop]);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetPropString(
        JNIEnv *env, jobject self, jlongArray inst, jint prop, jstring value) {
    session *s = enter(env, inst);
    const char *chars;
    if (s == NULL)
        return leave(-1);
    if (prop < 0 || prop >= PROPERTIES)
        return leave(OUT_OF_RANGE_ERROR);
    free(s->strings[prop]);
    s->strings[prop] = NULL;
    if (value != NULL) {
        chars = (*env)->GetStringUTFChars(env, value, NULL);
        s->strings[prop] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return leave(OK);
}

JNIEXPORT jstring JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifGetPropString(
        JNIEnv *env, jobject self, jlongArray inst, jint prop) {
    session *s = enter(env, inst);
    jstring value = NULL;
    if (s != NULL && prop >= 0 && prop < PROPERTIES)
        value = (*env)->NewStringUTF(env, s->strings[prop] != NULL ? s->strings[prop] : "");
    leave(0);
    return value;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZControl(
        JNIEnv *env, jobject self, jlongArray inst, jint pan_tilt_flag, jint timeout,
        jfloat pan_tilt_x, jfloat pan_tilt_y, jfloat zoom) {
    return ptz(env, inst);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZRelativeMove(
        JNIEnv *env, jobject self, jlongArray inst, jint shift_flag, jfloat shift_x,
        jfloat shift_y, jint speed_flag, jfloat speed_x, jfloat speed_y, jfloat zoom) {
    return ptz(env, inst);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZAbsoluteMove(
        JNIEnv *env, jobject self, jlongArray inst, jint pos_flag, jfloat pos_x, jfloat pos_y,
        jint speed_flag, jfloat speed_x, jfloat speed_y, jfloat zoom) {
    return ptz(env, inst);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZStop(
        JNIEnv *env, jobject self, jlongArray inst, jint pan_tilt, jint zoom) {
    return ptz(env, inst);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZPreset(
        JNIEnv *env, jobject self, jlongArray inst, jint command, jint num) {
    session *s = enter(env, inst);
    int count = 0;
    if (s == NULL || s->state == CLOSED)
        return leave(-1);
    if ((command == PRESET_REMOVE || command == PRESET_SET || command == PRESET_GOTO)
            && (num < 0 || num >= PRESET_SLOTS))
        return leave(-1);
    switch (command) {
        case PRESET_SET:
            s->presets[num] = 1;
            return leave(0);
        case PRESET_REMOVE:
        case PRESET_GOTO:
            if (!s->presets[num])
                return leave(-1);
            if (command == PRESET_REMOVE)
                s->presets[num] = 0;
            return leave(0);
        case PRESET_GET_NUM:
            for (int i = 0; i < PRESET_SLOTS; i++)
                count += s->presets[i];
            return leave(count);
        case PRESET_SET_HOME:
            s->home_set = 1;
            return leave(0);
        case PRESET_GOTO_HOME:
            return leave(s->home_set ? 0 : -1);
        default:
            return leave(-1);
    }
}
