/*
 * Stand-in for libralneria_native, the app's native audio engine (an FLV decoder and audio
 * renderer on the device), which can't be had here. It keeps the engine's JNI surface for
 * com.ralneria.android.playback.NativePlayer and does the part that needs no device: it opens the
 * stream over plain HTTP with the given headers, checks and reads the FLV bytes without decoding
 * them, and calls back PLAYING once FLV data arrives, INPUT_OPEN_FAILED when the connection or the
 * response fails, READ_FAILED when the body is not FLV, and STREAM_STALLED when the stream ends or
 * sends nothing for STALL_MS. Diagnostics count the real bytes and reads; the meter stays silent,
 * since nothing is decoded. stop and release end the reading thread.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define RECV_BUFFER_SIZE 16384
#define READ_TIMEOUT_MS 250
#define STALL_MS 5000

typedef struct {
    JavaVM *vm;
    jobject callback;
    pthread_mutex_t lock;
    pthread_t thread;
    int thread_started;
    volatile int stop_requested;
    int sock;
    char *url;
    int header_count;
    char **header_names;
    char **header_values;
    jlong session_id;
    int playback_mode;
    int output_channels;
    int volume;
    int muted;
    jlong underruns;
    jlong callbacks;
    jlong rendered_bytes;
} player_t;

static player_t *as_player(jlong handle) { return (player_t *) (intptr_t) handle; }

static void call_back(player_t *player, JNIEnv *env, const char *method, const char *first, const char *second) {
    jclass type = (*env)->GetObjectClass(env, player->callback);
    jmethodID id = (*env)->GetMethodID(env, type, method, "(JLjava/lang/String;Ljava/lang/String;)V");
    jstring a = (*env)->NewStringUTF(env, first);
    jstring b = second ? (*env)->NewStringUTF(env, second) : NULL;
    (*env)->CallVoidMethod(env, player->callback, id, player->session_id, a, b);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, a);
    if (b) (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, type);
}

static void report_error(player_t *player, JNIEnv *env, const char *code, const char *message) {
    if (!player->stop_requested) call_back(player, env, "onNativeError", code, message);
}

/* Splits http://host[:port]/path; anything but plain HTTP is refused. */
static int parse_url(const char *url, char *host, size_t host_size, char *port, size_t port_size, const char **path) {
    const char *prefix = "http://";
    if (strncmp(url, prefix, strlen(prefix)) != 0) return -1;
    const char *start = url + strlen(prefix);
    const char *slash = strchr(start, '/');
    *path = slash ? slash : "/";
    size_t authority = slash ? (size_t) (slash - start) : strlen(start);
    const char *colon = memchr(start, ':', authority);
    size_t host_length = colon ? (size_t) (colon - start) : authority;
    if (host_length == 0 || host_length >= host_size) return -1;
    memcpy(host, start, host_length);
    host[host_length] = '\0';
    if (colon) {
        size_t port_length = authority - host_length - 1;
        if (port_length == 0 || port_length >= port_size) return -1;
        memcpy(port, colon + 1, port_length);
        port[port_length] = '\0';
    } else {
        snprintf(port, port_size, "80");
    }
    return 0;
}

static int open_connection(const char *host, const char *port) {
    struct addrinfo hints = {0}, *addresses = NULL;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addresses) != 0) {
        errno = EHOSTUNREACH;
        return -1;
    }
    int sock = -1;
    for (struct addrinfo *address = addresses; address; address = address->ai_next) {
        sock = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
        if (sock < 0) continue;
        if (connect(sock, address->ai_addr, address->ai_addrlen) == 0) break;
        int saved = errno;
        close(sock);
        sock = -1;
        errno = saved;
    }
    freeaddrinfo(addresses);
    return sock;
}

/* Reads until the end of the response head; what follows it is left in body/body_length. */
static int read_response_head(player_t *player, char *buffer, size_t size, int *status, long *content_length, char **body, size_t *body_length) {
    size_t used = 0;
    int idle_ms = 0;
    while (used < size - 1 && !player->stop_requested) {
        ssize_t count = recv(player->sock, buffer + used, size - 1 - used, 0);
        if (count < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) {
            if ((idle_ms += READ_TIMEOUT_MS) >= STALL_MS) return -1;
            continue;
        }
        if (count <= 0) return -1;
        used += (size_t) count;
        buffer[used] = '\0';
        char *end = strstr(buffer, "\r\n\r\n");
        if (end) {
            if (sscanf(buffer, "HTTP/%*d.%*d %d", status) != 1) return -1;
            /* A live stream sends no length; a response that does ends when it is all read. */
            *content_length = -1;
            for (char *line = strstr(buffer, "\r\n"); line && line < end; line = strstr(line + 2, "\r\n")) {
                if (strncasecmp(line + 2, "Content-Length:", 15) == 0) *content_length = atol(line + 17);
            }
            *body = end + 4;
            *body_length = used - (size_t) (*body - buffer);
            return 0;
        }
    }
    return -1;
}

static void *run_session(void *argument) {
    player_t *player = argument;
    JNIEnv *env = NULL;
    (*player->vm)->AttachCurrentThread(player->vm, (void **) &env, NULL);
    char host[256], port[16], message[512];
    const char *path = NULL;
    if (parse_url(player->url, host, sizeof host, port, sizeof port, &path) != 0) {
        report_error(player, env, "INPUT_OPEN_FAILED", "Protocol not supported: only plain HTTP streams can be opened");
        goto done;
    }
    int sock = open_connection(host, port);
    pthread_mutex_lock(&player->lock);
    player->sock = sock;
    pthread_mutex_unlock(&player->lock);
    if (sock < 0) {
        report_error(player, env, "INPUT_OPEN_FAILED", strerror(errno));
        goto done;
    }
    struct timeval timeout = {0, READ_TIMEOUT_MS * 1000};
    setsockopt(player->sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);

    size_t request_size = strlen(path) + strlen(host) + strlen(port) + 128;
    for (int i = 0; i < player->header_count; i++) request_size += strlen(player->header_names[i]) + strlen(player->header_values[i]) + 4;
    char *request = malloc(request_size);
    int length = snprintf(request, request_size, "GET %s HTTP/1.0\r\nHost: %s:%s\r\n", path, host, port);
    for (int i = 0; i < player->header_count; i++) {
        length += snprintf(request + length, request_size - (size_t) length, "%s: %s\r\n", player->header_names[i], player->header_values[i]);
    }
    length += snprintf(request + length, request_size - (size_t) length, "Connection: close\r\n\r\n");
    ssize_t sent = send(player->sock, request, (size_t) length, MSG_NOSIGNAL);
    free(request);
    if (sent != length) {
        report_error(player, env, "INPUT_OPEN_FAILED", strerror(errno));
        goto done;
    }

    char buffer[RECV_BUFFER_SIZE];
    int status = 0;
    long content_length = -1, remaining = -1;
    char *body = NULL;
    size_t body_length = 0;
    if (read_response_head(player, buffer, sizeof buffer, &status, &content_length, &body, &body_length) != 0) {
        report_error(player, env, "INPUT_OPEN_FAILED", "Connection timed out before the response");
        goto done;
    }
    if (status < 200 || status > 299) {
        snprintf(message, sizeof message, "Server returned HTTP %d", status);
        report_error(player, env, "INPUT_OPEN_FAILED", message);
        goto done;
    }

    /* The FLV signature must arrive before the stream counts as playing. */
    char signature[3];
    size_t signature_length = 0;
    int playing = 0, idle_ms = 0;
    remaining = content_length;
    while (!player->stop_requested) {
        size_t chunk = body_length;
        if (remaining >= 0) remaining -= (long) chunk;
        if (chunk > 0) {
            pthread_mutex_lock(&player->lock);
            player->callbacks += 1;
            player->rendered_bytes += (jlong) chunk;
            pthread_mutex_unlock(&player->lock);
            idle_ms = 0;
            for (size_t i = 0; i < chunk && signature_length < sizeof signature; i++) signature[signature_length++] = body[i];
            if (!playing && signature_length == sizeof signature) {
                if (memcmp(signature, "FLV", sizeof signature) != 0) {
                    report_error(player, env, "READ_FAILED", "Invalid data found when processing input");
                    goto done;
                }
                playing = 1;
                if (!player->stop_requested) call_back(player, env, "onNativeState", "PLAYING", NULL);
            }
        }
        ssize_t count = remaining == 0 ? 0 : recv(player->sock, buffer, sizeof buffer, 0);
        if (count < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) {
            pthread_mutex_lock(&player->lock);
            player->underruns += 1;
            pthread_mutex_unlock(&player->lock);
            body_length = 0;
            if ((idle_ms += READ_TIMEOUT_MS) >= STALL_MS) {
                report_error(player, env, "STREAM_STALLED", "No FLV data arrived within 5 s");
                goto done;
            }
            continue;
        }
        if (count <= 0) {
            report_error(player, env, playing ? "STREAM_STALLED" : "INPUT_OPEN_FAILED", "The stream ended");
            goto done;
        }
        body = buffer;
        body_length = (size_t) count;
    }
done:
    pthread_mutex_lock(&player->lock);
    if (player->sock >= 0) close(player->sock);
    player->sock = -1;
    pthread_mutex_unlock(&player->lock);
    (*player->vm)->DetachCurrentThread(player->vm);
    return NULL;
}

static void free_request(player_t *player) {
    free(player->url);
    player->url = NULL;
    for (int i = 0; i < player->header_count; i++) {
        free(player->header_names[i]);
        free(player->header_values[i]);
    }
    free(player->header_names);
    free(player->header_values);
    player->header_names = player->header_values = NULL;
    player->header_count = 0;
}

static void stop_session(player_t *player) {
    if (!player->thread_started) return;
    player->stop_requested = 1;
    pthread_mutex_lock(&player->lock);
    if (player->sock >= 0) shutdown(player->sock, SHUT_RDWR);
    pthread_mutex_unlock(&player->lock);
    pthread_join(player->thread, NULL);
    player->thread_started = 0;
}

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeCreate(JNIEnv *env, jobject self, jobject callback) {
    player_t *player = calloc(1, sizeof(player_t));
    (*env)->GetJavaVM(env, &player->vm);
    player->callback = (*env)->NewGlobalRef(env, callback);
    pthread_mutex_init(&player->lock, NULL);
    player->sock = -1;
    player->volume = 100;
    return (jlong) (intptr_t) player;
}

JNIEXPORT void JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeStart(
    JNIEnv *env, jobject self, jlong handle, jstring url, jobjectArray names, jobjectArray values,
    jlong session_id, jint playback_mode, jint output_channels) {
    player_t *player = as_player(handle);
    stop_session(player);
    free_request(player);
    player->url = copy_string(env, url);
    player->header_count = (*env)->GetArrayLength(env, names);
    player->header_names = calloc((size_t) player->header_count + 1, sizeof(char *));
    player->header_values = calloc((size_t) player->header_count + 1, sizeof(char *));
    for (int i = 0; i < player->header_count; i++) {
        jstring name = (*env)->GetObjectArrayElement(env, names, i);
        jstring value = (*env)->GetObjectArrayElement(env, values, i);
        player->header_names[i] = copy_string(env, name);
        player->header_values[i] = copy_string(env, value);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, value);
    }
    player->session_id = session_id;
    player->playback_mode = playback_mode;
    player->output_channels = output_channels;
    pthread_mutex_lock(&player->lock);
    player->underruns = player->callbacks = player->rendered_bytes = 0;
    pthread_mutex_unlock(&player->lock);
    player->stop_requested = 0;
    player->thread_started = pthread_create(&player->thread, NULL, run_session, player) == 0;
}

JNIEXPORT void JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeStop(JNIEnv *env, jobject self, jlong handle) {
    stop_session(as_player(handle));
}

JNIEXPORT void JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeSetPlaybackMode(JNIEnv *env, jobject self, jlong handle, jint mode) {
    as_player(handle)->playback_mode = mode;
}

JNIEXPORT void JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeSetAudioChannelMode(JNIEnv *env, jobject self, jlong handle, jint channels) {
    as_player(handle)->output_channels = channels;
}

JNIEXPORT void JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeSetVolume(JNIEnv *env, jobject self, jlong handle, jint percent) {
    as_player(handle)->volume = percent;
}

JNIEXPORT void JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeSetMuted(JNIEnv *env, jobject self, jlong handle, jboolean muted) {
    as_player(handle)->muted = muted;
}

/* queued, capacity, dropped, underruns, callbacks, rendered: nothing is buffered or dropped. */
JNIEXPORT jlongArray JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeGetDiagnostics(JNIEnv *env, jobject self, jlong handle) {
    player_t *player = as_player(handle);
    pthread_mutex_lock(&player->lock);
    jlong values[6] = {0, RECV_BUFFER_SIZE, 0, player->underruns, player->callbacks, player->rendered_bytes};
    pthread_mutex_unlock(&player->lock);
    jlongArray result = (*env)->NewLongArray(env, 6);
    (*env)->SetLongArrayRegion(env, result, 0, 6, values);
    return result;
}

JNIEXPORT jfloatArray JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeGetMeter(JNIEnv *env, jobject self, jlong handle) {
    jfloat values[4] = {0, 0, 0, 0};
    jfloatArray result = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, result, 0, 4, values);
    return result;
}

JNIEXPORT void JNICALL Java_com_ralneria_android_playback_NativePlayer_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
    player_t *player = as_player(handle);
    stop_session(player);
    free_request(player);
    (*env)->DeleteGlobalRef(env, player->callback);
    pthread_mutex_destroy(&player->lock);
    free(player);
}
