/*
 * Stand-in for the native media library "stream" (the SWIG module behind nbstreamJNI).
 * A plain C JNI library built by the pom with gcc: it is not a decoder and talks to no camera.
 * It implements the entry points the app reaches; see the README.
 *
 * A CNBStream keeps one slot per channel. open parses the RTSP URL the app built (StreamUrl) and
 * starts a thread for the channel that generates plain RGB_565 pictures of 640x360 (a
 * solid color taken from the camera id and profile in the URL, a black band along the top eighth
 * so that up and down can be told apart, and a moving white bar) at FRAME_RATE,
 * plus PCM16 tone audio when the stream is opened with audio. Frames and events go to Java only
 * through the static SwigDirector_CNBCallback_callback{Video,Audio,Event} methods of nbstreamJNI,
 * called from that thread. Open, play and close results are the return values (MediaStream turns
 * them into events itself); the thread sends "first packet" (3) before the first frame, and pause
 * answers with a pause event (1).
 *
 * Cameras named in the Java system property "standin.stream.offline" (camera ids, comma
 * separated) do not answer: an open of such a camera fails with ERR_CONNECT, and an open stream of
 * it sends no frames (video loss) while it is named there.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNI_FN(name) Java_com_samsung_techwin_ipolis_stream_nbstreamJNI_##name

#define FRAME_RATE      10
#define DEFAULT_WIDTH   640
#define DEFAULT_HEIGHT  360
#define AUDIO_RATE      8000
#define AUDIO_SAMPLES   (AUDIO_RATE / FRAME_RATE)
#define EVENT_SLOTS     8
#define EVENT_QUEUE     16

/* Event types and media types as EventInfo names them. */
#define EVENT_PAUSE         1
#define EVENT_FIRST_PACKET  3
#define MEDIA_CHANNEL       0
#define MEDIA_VIDEO         1

/* Results: 0 is success; 1000..99999 are "libstream" errors for the app. */
#define ERR_INVALID_CHANNEL 1001
#define ERR_INVALID_URL     1002
#define ERR_NOT_OPEN        1003
#define ERR_THREAD          1004
#define ERR_CONNECT         1005

typedef struct { int unused; } util_t;

typedef struct {
    int handle, event_type, event_info, media_type;
} event_info_t;

typedef struct {
    int handle, channel, width, height;
    double timestamp;
    int size;
    uint8_t *data;
} video_info_t;

typedef struct {
    int handle, channel, channels, rate, fmt;
    int size;
    uint8_t *data;
} audio_info_t;

/* The native side of a CNBCallback: the Java object it forwards to. */
typedef struct {
    jobject ref;
    int weak;
} director_t;

typedef struct stream stream_t;

typedef struct {
    stream_t *owner;
    int index;
    int open, gen;
    int handle;
    char camera[128];
    int profile;
    int audio, transcode, speed, paused;
    double pos;
    uint16_t color;
    unsigned frame_no, phase;
    pthread_t thread;
    int has_thread;
    pthread_cond_t cond;
    event_info_t queue[EVENT_QUEUE];
    int q_head, q_count;
    event_info_t events[EVENT_SLOTS];
    int event_slot;
    video_info_t video;
    audio_info_t audio_info;
} channel_t;

struct stream {
    int count;
    channel_t *channels;
    director_t *callbacks[3];  /* 0 video, 1 audio, 2 event (MediaStream's CALLBACK_TYPE_*) */
    stream_t *next;
};

static JavaVM *g_vm;
static jclass g_cls;
static jmethodID g_video_mid, g_audio_mid, g_event_mid;
static jclass g_system;
static jmethodID g_get_property;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static stream_t *g_streams;

#define STREAM(p) ((stream_t *) (intptr_t) (p))
#define EVENT(p) ((event_info_t *) (intptr_t) (p))
#define VIDEO(p) ((video_info_t *) (intptr_t) (p))
#define AUDIO(p) ((audio_info_t *) (intptr_t) (p))

/* ---- module ---- */

JNIEXPORT void JNICALL JNI_FN(swig_1module_1init)(JNIEnv *env, jclass cls) {
    const char *sig = "(Lcom/samsung/techwin/ipolis/stream/CNBCallback;J)V";
    (*env)->GetJavaVM(env, &g_vm);
    g_cls = (jclass) (*env)->NewGlobalRef(env, cls);
    g_video_mid = (*env)->GetStaticMethodID(env, cls, "SwigDirector_CNBCallback_callbackVideo", sig);
    g_audio_mid = (*env)->GetStaticMethodID(env, cls, "SwigDirector_CNBCallback_callbackAudio", sig);
    g_event_mid = (*env)->GetStaticMethodID(env, cls, "SwigDirector_CNBCallback_callbackEvent", sig);
    g_system = (jclass) (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
    g_get_property = (*env)->GetStaticMethodID(env, g_system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
}

/* 1 when the camera id is in the comma separated list of the property "standin.stream.offline". */
static int camera_offline(JNIEnv *env, const char *camera) {
    jstring key = (*env)->NewStringUTF(env, "standin.stream.offline");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, g_system, g_get_property, key);
    const char *list, *p;
    size_t n = strlen(camera);
    int found = 0;
    (*env)->DeleteLocalRef(env, key);
    if (value == NULL) return 0;
    list = (*env)->GetStringUTFChars(env, value, NULL);
    for (p = list; p != NULL && *p; p = strchr(p, ',') ? strchr(p, ',') + 1 : NULL)
        if (strncmp(p, camera, n) == 0 && (p[n] == ',' || p[n] == 0)) found = 1;
    (*env)->ReleaseStringUTFChars(env, value, list);
    (*env)->DeleteLocalRef(env, value);
    return found;
}

/* ---- CNBUtil ---- */

JNIEXPORT jlong JNICALL JNI_FN(new_1CNBUtil)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return (jlong) (intptr_t) calloc(1, sizeof(util_t));
}

JNIEXPORT void JNICALL JNI_FN(delete_1CNBUtil)(JNIEnv *env, jclass cls, jlong ptr) {
    (void) env; (void) cls;
    free((void *) (intptr_t) ptr);
}

/* The app encrypts stored credentials with this string: it must stay the same across runs. */
JNIEXPORT jstring JNICALL JNI_FN(CNBUtil_1getTemporaryRandomString)(JNIEnv *env, jclass cls,
        jlong ptr, jobject self) {
    (void) cls; (void) ptr; (void) self;
    return (*env)->NewStringUTF(env, "5f3a9c2e71b84d06");
}

/* ---- CNBCallback (director) ---- */

JNIEXPORT jlong JNICALL JNI_FN(new_1CNBCallback)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return (jlong) (intptr_t) calloc(1, sizeof(director_t));
}

JNIEXPORT void JNICALL JNI_FN(CNBCallback_1director_1connect)(JNIEnv *env, jclass cls, jobject obj,
        jlong cptr, jboolean mem_own, jboolean weak_global) {
    director_t *d = (director_t *) (intptr_t) cptr;
    (void) cls; (void) mem_own;
    if (d == NULL) return;
    pthread_mutex_lock(&g_lock);
    if (d->ref != NULL) {
        if (d->weak) (*env)->DeleteWeakGlobalRef(env, d->ref);
        else (*env)->DeleteGlobalRef(env, d->ref);
    }
    d->weak = weak_global ? 1 : 0;
    d->ref = weak_global ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_FN(delete_1CNBCallback)(JNIEnv *env, jclass cls, jlong cptr) {
    director_t *d = (director_t *) (intptr_t) cptr;
    stream_t *s;
    int i;
    (void) cls;
    if (d == NULL) return;
    pthread_mutex_lock(&g_lock);
    for (s = g_streams; s != NULL; s = s->next)
        for (i = 0; i < 3; i++)
            if (s->callbacks[i] == d) s->callbacks[i] = NULL;
    if (d->ref != NULL) {
        if (d->weak) (*env)->DeleteWeakGlobalRef(env, d->ref);
        else (*env)->DeleteGlobalRef(env, d->ref);
    }
    pthread_mutex_unlock(&g_lock);
    free(d);
}

/* Calls nbstreamJNI.SwigDirector_CNBCallback_callback<type>(callback, ptr); caller holds no lock. */
static void deliver(JNIEnv *env, stream_t *s, int type, void *info) {
    jmethodID mid = type == 0 ? g_video_mid : type == 1 ? g_audio_mid : g_event_mid;
    jobject obj = NULL;
    pthread_mutex_lock(&g_lock);
    if (s->callbacks[type] != NULL && s->callbacks[type]->ref != NULL)
        obj = (*env)->NewLocalRef(env, s->callbacks[type]->ref);
    pthread_mutex_unlock(&g_lock);
    if (obj == NULL || mid == NULL) return;
    (*env)->CallStaticVoidMethod(env, g_cls, mid, obj, (jlong) (intptr_t) info);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, obj);
}

/* ---- channel thread ---- */

/* Queues an event for the channel thread; caller holds g_lock. */
static void queue_event(channel_t *c, int event_type, int event_info, int media_type) {
    event_info_t *e;
    if (c->q_count == EVENT_QUEUE) return;
    e = &c->queue[(c->q_head + c->q_count) % EVENT_QUEUE];
    e->handle = c->handle;
    e->event_type = event_type;
    e->event_info = event_info;
    e->media_type = media_type;
    c->q_count++;
    pthread_cond_signal(&c->cond);
}

static void fill_video(channel_t *c, double timestamp) {
    video_info_t *v = &c->video;
    uint16_t *px = (uint16_t *) v->data;
    int w = v->width, h = v->height, bar = w / 16 > 0 ? w / 16 : 1;
    int x0 = (int) ((c->frame_no * 8u) % (unsigned) w), x, y;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++)
            px[y * w + x] = y < h / 8 ? 0x0000 : ((x - x0 + w) % w) < bar ? 0xFFFF : c->color;
    v->timestamp = timestamp;
}

/* A quiet 400 Hz triangle tone: 20 samples a period at 8000 Hz. */
static void fill_audio(channel_t *c) {
    audio_info_t *a = &c->audio_info;
    int16_t *pcm = (int16_t *) a->data;
    int i, k;
    for (i = 0; i < AUDIO_SAMPLES; i++) {
        k = (int) (c->phase++ % 20u);
        pcm[i] = (int16_t) ((k < 10 ? k - 5 : 15 - k) * 600);
    }
}

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void *channel_thread(void *arg) {
    channel_t *c = (channel_t *) arg;
    stream_t *s = c->owner;
    JNIEnv *env = NULL;
    char name[32];
    JavaVMAttachArgs args;
    struct timespec next;
    int gen, audio;
    double timestamp;

    snprintf(name, sizeof name, "stream-ch%d", c->index);
    args.version = JNI_VERSION_1_6;
    args.name = name;
    args.group = NULL;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &args) != JNI_OK) return NULL;

    pthread_mutex_lock(&g_lock);
    gen = c->gen;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (c->gen == gen) {
        if (c->q_count > 0) {
            event_info_t *e = &c->events[c->event_slot];
            c->event_slot = (c->event_slot + 1) % EVENT_SLOTS;
            *e = c->queue[c->q_head];
            c->q_head = (c->q_head + 1) % EVENT_QUEUE;
            c->q_count--;
            pthread_mutex_unlock(&g_lock);
            deliver(env, s, 2, e);
            pthread_mutex_lock(&g_lock);
            continue;
        }
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (now.tv_sec > next.tv_sec || (now.tv_sec == next.tv_sec && now.tv_nsec >= next.tv_nsec)) {
            if (now.tv_sec > next.tv_sec + 1) next = now;
            next.tv_nsec += 1000000000L / FRAME_RATE;
            if (next.tv_nsec >= 1000000000L) { next.tv_sec++; next.tv_nsec -= 1000000000L; }
            if (!c->paused) {
                timestamp = c->transcode ? c->pos : now_seconds();
                if (c->transcode) c->pos += (double) c->speed / FRAME_RATE;
                audio = c->audio;
                pthread_mutex_unlock(&g_lock);
                if (!camera_offline(env, c->camera)) {
                    fill_video(c, timestamp);
                    deliver(env, s, 0, &c->video);
                    if (audio) {
                        fill_audio(c);
                        deliver(env, s, 1, &c->audio_info);
                    }
                }
                pthread_mutex_lock(&g_lock);
                c->frame_no++;
            }
            continue;
        }
        pthread_cond_timedwait(&c->cond, &g_lock, &next);
    }
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Stops the channel's thread and waits for it (unless called from it); caller holds no lock. */
static void close_channel(channel_t *c) {
    pthread_t thread;
    int has_thread;
    pthread_mutex_lock(&g_lock);
    c->gen++;
    c->open = 0;
    c->q_count = 0;
    has_thread = c->has_thread;
    thread = c->thread;
    c->has_thread = 0;
    pthread_cond_broadcast(&c->cond);
    pthread_mutex_unlock(&g_lock);
    if (!has_thread) return;
    if (pthread_equal(thread, pthread_self())) pthread_detach(thread);
    else pthread_join(thread, NULL);
}

/* ---- URL and time parsing ---- */

/*
 * rtsp://user:password@host:port/<camera>/<profile>[/playback]?limitResolution=..&quality=..
 * [&pwN=..]&iframeOnly=..: takes camera and profile from the path.
 */
static int parse_url(const char *url, channel_t *c) {
    const char *p, *end, *at, *slash, *query;
    char path[256], *seg, *last;
    size_t n;

    if (url == NULL || strncmp(url, "rtsp://", 7) != 0) return -1;
    p = url + 7;
    query = strchr(p, '?');
    end = query != NULL ? query : p + strlen(p);
    at = NULL;
    for (slash = p; slash < end; slash++)
        if (*slash == '@') at = slash;
    if (at != NULL) p = at + 1;
    slash = memchr(p, '/', (size_t) (end - p));
    if (slash == NULL || slash == p) return -1;
    n = (size_t) (end - slash - 1);
    if (n >= sizeof path) n = sizeof path - 1;
    memcpy(path, slash + 1, n);
    path[n] = 0;
    n = strlen(path);
    while (n > 0 && path[n - 1] == '/') path[--n] = 0;
    last = strrchr(path, '/');
    if (last != NULL && strcmp(last + 1, "playback") == 0) { *last = 0; last = strrchr(path, '/'); }
    c->profile = 0;
    if (last != NULL) { c->profile = atoi(last + 1); *last = 0; }
    seg = path;
    if (*seg == 0) return -1;
    snprintf(c->camera, sizeof c->camera, "%s", seg);
    return 0;
}

/* "yyyyMMdd'T'HHmmss" with an optional "Z"; both ends of a difference are read the same way. */
static int parse_time(const char *text, time_t *out) {
    struct tm tm;
    memset(&tm, 0, sizeof tm);
    if (text == NULL || sscanf(text, "%4d%2d%2dT%2d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday,
            &tm.tm_hour, &tm.tm_min, &tm.tm_sec) != 6) return -1;
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    *out = timegm(&tm);
    return 0;
}

static uint16_t camera_color(const char *camera, int profile) {
    uint32_t h = 2166136261u;
    const char *p;
    for (p = camera; *p; p++) h = (h ^ (uint8_t) *p) * 16777619u;
    h = (h ^ (uint32_t) profile) * 16777619u;
    /* 5-6-5 with every component at least half bright, never white (white is the bar). */
    return (uint16_t) ((((h & 0x0F) | 0x10) << 11) | ((((h >> 8) & 0x1F) | 0x20) << 5) | (((h >> 16) & 0x0F) | 0x10));
}

static const char *get_chars(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_chars(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL && c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Looks up a channel of an open stream; NULL when the pointer or index is not valid. */
static channel_t *channel_of(jlong ptr, jint ch) {
    stream_t *s = STREAM(ptr);
    if (s == NULL || ch < 0 || ch >= s->count) return NULL;
    return &s->channels[ch];
}

/* ---- CNBStream ---- */

JNIEXPORT jlong JNICALL JNI_FN(new_1CNBStream)(JNIEnv *env, jclass cls, jint count) {
    stream_t *s = calloc(1, sizeof(stream_t));
    pthread_condattr_t attr;
    int i;
    (void) env; (void) cls;
    if (count < 0) count = 0;
    s->count = count;
    s->channels = calloc((size_t) (count > 0 ? count : 1), sizeof(channel_t));
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    for (i = 0; i < count; i++) {
        s->channels[i].owner = s;
        s->channels[i].index = i;
        pthread_cond_init(&s->channels[i].cond, &attr);
    }
    pthread_condattr_destroy(&attr);
    pthread_mutex_lock(&g_lock);
    s->next = g_streams;
    g_streams = s;
    pthread_mutex_unlock(&g_lock);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL JNI_FN(CNBStream_1destroy)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    stream_t *s = STREAM(ptr);
    int i;
    (void) env; (void) cls; (void) self;
    if (s == NULL) return;
    for (i = 0; i < s->count; i++) close_channel(&s->channels[i]);
}

JNIEXPORT jint JNICALL JNI_FN(CNBStream_1init)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    (void) env; (void) cls; (void) self;
    return STREAM(ptr) == NULL ? ERR_INVALID_CHANNEL : 0;
}

JNIEXPORT jint JNICALL JNI_FN(CNBStream_1setLogLevel)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jint level) {
    (void) env; (void) cls; (void) self; (void) level;
    return STREAM(ptr) == NULL ? ERR_INVALID_CHANNEL : 0;
}

JNIEXPORT jint JNICALL JNI_FN(CNBStream_1setMobileViewerType)(JNIEnv *env, jclass cls, jlong ptr,
        jobject self, jint type) {
    (void) env; (void) cls; (void) self; (void) type;
    return STREAM(ptr) == NULL ? ERR_INVALID_CHANNEL : 0;
}

JNIEXPORT jint JNICALL JNI_FN(CNBStream_1setCallback)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jint type, jlong cb, jobject cb_obj) {
    stream_t *s = STREAM(ptr);
    (void) env; (void) cls; (void) self; (void) cb_obj;
    if (s == NULL || type < 0 || type > 2) return ERR_INVALID_CHANNEL;
    pthread_mutex_lock(&g_lock);
    s->callbacks[type] = (director_t *) (intptr_t) cb;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

static jint open_channel(JNIEnv *env, jlong ptr, jint ch, jstring url, jint handle, jint audio,
        jint transcode, jint speed, jstring begin, jstring anchor) {
    channel_t *c = channel_of(ptr, ch);
    channel_t parsed;
    const char *url_c, *begin_c, *end_c;
    time_t t_begin = 0, t_end = 0;
    int has_times, size;

    if (c == NULL) return ERR_INVALID_CHANNEL;
    memset(&parsed, 0, sizeof parsed);
    url_c = get_chars(env, url);
    if (parse_url(url_c, &parsed) != 0) {
        release_chars(env, url, url_c);
        return ERR_INVALID_URL;
    }
    release_chars(env, url, url_c);
    if (camera_offline(env, parsed.camera)) return ERR_CONNECT;
    begin_c = get_chars(env, begin);
    end_c = get_chars(env, anchor);
    has_times = parse_time(begin_c, &t_begin) == 0 && parse_time(end_c, &t_end) == 0;
    release_chars(env, begin, begin_c);
    release_chars(env, anchor, end_c);

    close_channel(c);

    pthread_mutex_lock(&g_lock);
    snprintf(c->camera, sizeof c->camera, "%s", parsed.camera);
    c->profile = parsed.profile;
    c->handle = handle;
    c->audio = audio != 0;
    c->transcode = transcode != 0;
    c->speed = speed != 0 ? speed : 1;
    c->paused = 0;
    c->pos = has_times ? (double) (t_end - t_begin) : 0.0;
    c->color = camera_color(c->camera, c->profile);
    c->frame_no = 0;
    c->phase = 0;
    c->q_head = c->q_count = 0;

    size = DEFAULT_WIDTH * DEFAULT_HEIGHT * 2;
    if (c->video.data == NULL) c->video.data = malloc((size_t) size);
    c->video.handle = handle;
    c->video.channel = ch;
    c->video.width = DEFAULT_WIDTH;
    c->video.height = DEFAULT_HEIGHT;
    c->video.size = size;
    if (c->audio_info.data == NULL) c->audio_info.data = malloc(AUDIO_SAMPLES * 2);
    c->audio_info.handle = handle;
    c->audio_info.channel = ch;
    c->audio_info.channels = 1;
    c->audio_info.rate = AUDIO_RATE;
    c->audio_info.fmt = 1;  /* PCM 16 bit (AudioInfo's ENCODING_PCM_16BIT) */
    c->audio_info.size = AUDIO_SAMPLES * 2;

    c->open = 1;
    queue_event(c, EVENT_FIRST_PACKET, 0, MEDIA_VIDEO);
    if (pthread_create(&c->thread, NULL, channel_thread, c) != 0) {
        c->open = 0;
        pthread_mutex_unlock(&g_lock);
        return ERR_THREAD;
    }
    c->has_thread = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* open(channel, url, handle, audio, replay, transcode, speed, begin, end, anchor, offset, step) */
JNIEXPORT jint JNICALL JNI_FN(CNBStream_1open_1_1SWIG_13)(JNIEnv *env, jclass cls, jlong ptr,
        jobject self, jint ch, jstring url, jint handle, jint audio, jint replay, jint transcode,
        jint speed, jstring begin, jstring end, jstring anchor, jint offset, jint step) {
    (void) cls; (void) self; (void) replay; (void) end; (void) offset; (void) step;
    /* a playback starts at the anchor (the resume time) when one is given, else at begin */
    return open_channel(env, ptr, ch, url, handle, audio, transcode, speed, begin, anchor);
}

JNIEXPORT jint JNICALL JNI_FN(CNBStream_1close)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jint ch) {
    channel_t *c = channel_of(ptr, ch);
    (void) env; (void) cls; (void) self;
    if (c == NULL) return ERR_INVALID_CHANNEL;
    close_channel(c);
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(CNBStream_1pause)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jint ch) {
    channel_t *c = channel_of(ptr, ch);
    int result = 0;
    (void) env; (void) cls; (void) self;
    if (c == NULL) return ERR_INVALID_CHANNEL;
    pthread_mutex_lock(&g_lock);
    if (!c->open) {
        result = ERR_NOT_OPEN;
    } else {
        c->paused = 1;
        queue_event(c, EVENT_PAUSE, 0, MEDIA_CHANNEL);
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

/* play(channel, position, speed): resumes at a position (seconds from the opened begin time),
 * at a speed when one is given. */
JNIEXPORT jint JNICALL JNI_FN(CNBStream_1play_1_1SWIG_12)(JNIEnv *env, jclass cls, jlong ptr,
        jobject self, jint ch, jdouble pos, jint speed) {
    channel_t *c = channel_of(ptr, ch);
    int result = 0;
    (void) env; (void) cls; (void) self;
    if (c == NULL) return ERR_INVALID_CHANNEL;
    pthread_mutex_lock(&g_lock);
    if (!c->open) {
        result = ERR_NOT_OPEN;
    } else {
        c->pos = pos;
        if (speed != 0) c->speed = speed;
        c->paused = 0;
        pthread_cond_signal(&c->cond);
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jint JNICALL JNI_FN(CNBStream_1setDisplaySize)(JNIEnv *env, jclass cls, jlong ptr,
        jobject self, jint ch, jint width, jint height) {
    (void) env; (void) cls; (void) self; (void) width; (void) height;
    return channel_of(ptr, ch) == NULL ? ERR_INVALID_CHANNEL : 0;
}

/* FRAME_RATE for an open channel, else 0. */
JNIEXPORT jint JNICALL JNI_FN(CNBStream_1getVideoFrameRate)(JNIEnv *env, jclass cls, jlong ptr,
        jobject self, jint ch) {
    channel_t *c = channel_of(ptr, ch);
    jint value = 0;
    (void) env; (void) cls; (void) self;
    if (c == NULL) return 0;
    pthread_mutex_lock(&g_lock);
    if (c->open) value = FRAME_RATE;
    pthread_mutex_unlock(&g_lock);
    return value;
}

/* "TC-RES=<code>;Message=<text>" for a playback (transcode) stream, else "". */
JNIEXPORT jstring JNICALL JNI_FN(CNBStream_1getAdditionalInfo)(JNIEnv *env, jclass cls, jlong ptr,
        jobject self, jint ch) {
    channel_t *c = channel_of(ptr, ch);
    int transcode = 0;
    (void) cls; (void) self;
    if (c != NULL) {
        pthread_mutex_lock(&g_lock);
        transcode = c->open && c->transcode;
        pthread_mutex_unlock(&g_lock);
    }
    return (*env)->NewStringUTF(env, transcode ? "TC-RES=0;Message=OK" : "");
}

/* ---- stEventInfo ---- */

JNIEXPORT jlong JNICALL JNI_FN(new_1stEventInfo)(JNIEnv *env, jclass cls, jint handle, jint channel,
        jint event_type, jint event_info, jint media_type) {
    event_info_t *e = malloc(sizeof(event_info_t));
    (void) env; (void) cls; (void) channel;
    e->handle = handle;
    e->event_type = event_type;
    e->event_info = event_info;
    e->media_type = media_type;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL JNI_FN(delete_1stEventInfo)(JNIEnv *env, jclass cls, jlong ptr) {
    (void) env; (void) cls;
    free(EVENT(ptr));
}

#define EVENT_FIELD(Name, field) \
    JNIEXPORT jint JNICALL JNI_FN(stEventInfo_1get##Name)(JNIEnv *env, jclass cls, jlong ptr, \
            jobject self) { \
        (void) env; (void) cls; (void) self; \
        return EVENT(ptr) == NULL ? 0 : EVENT(ptr)->field; \
    }

EVENT_FIELD(Handle, handle)
EVENT_FIELD(EventType, event_type)
EVENT_FIELD(EventInfo, event_info)
EVENT_FIELD(MediaType, media_type)

/* ---- stVideoInfo / stAudioInfo (owned by the channel, valid during the callback) ---- */

#define INFO_GETTER(Type, Macro, Name, jtype, field) \
    JNIEXPORT jtype JNICALL JNI_FN(Type##_1get##Name)(JNIEnv *env, jclass cls, jlong ptr, \
            jobject self) { \
        (void) env; (void) cls; (void) self; \
        return Macro(ptr) == NULL ? 0 : Macro(ptr)->field; \
    }

INFO_GETTER(stVideoInfo, VIDEO, Size, jint, size)
INFO_GETTER(stVideoInfo, VIDEO, ChannelID, jint, channel)
INFO_GETTER(stVideoInfo, VIDEO, Handle, jint, handle)
INFO_GETTER(stVideoInfo, VIDEO, Width, jint, width)
INFO_GETTER(stVideoInfo, VIDEO, Height, jint, height)
INFO_GETTER(stVideoInfo, VIDEO, TimeStamp, jdouble, timestamp)
INFO_GETTER(stAudioInfo, AUDIO, Size, jint, size)
INFO_GETTER(stAudioInfo, AUDIO, ChannelID, jint, channel)
INFO_GETTER(stAudioInfo, AUDIO, Handle, jint, handle)
INFO_GETTER(stAudioInfo, AUDIO, Channels, jint, channels)
INFO_GETTER(stAudioInfo, AUDIO, Rate, jint, rate)
INFO_GETTER(stAudioInfo, AUDIO, Fmt, jint, fmt)

/* Copies the frame into the caller's array, at most buffsize bytes; returns the bytes copied. */
static jint copy_out(JNIEnv *env, jbyteArray array, jint buffsize, const uint8_t *data, int size) {
    jint n = size;
    if (array == NULL || data == NULL) return 0;
    if (n > buffsize) n = buffsize;
    if (n > (*env)->GetArrayLength(env, array)) n = (*env)->GetArrayLength(env, array);
    if (n <= 0) return 0;
    (*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *) data);
    return n;
}

JNIEXPORT jint JNICALL JNI_FN(stVideoInfo_1getVideo)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jbyteArray data, jint buffsize) {
    (void) cls; (void) self;
    return VIDEO(ptr) == NULL ? 0 : copy_out(env, data, buffsize, VIDEO(ptr)->data, VIDEO(ptr)->size);
}

JNIEXPORT jint JNICALL JNI_FN(stAudioInfo_1getAudio)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jbyteArray data, jint buffsize) {
    (void) cls; (void) self;
    return AUDIO(ptr) == NULL ? 0 : copy_out(env, data, buffsize, AUDIO(ptr)->data, AUDIO(ptr)->size);
}
