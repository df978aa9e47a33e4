/* Stand-in for the native psnpn1117r2_quic library over msquic, neither of which can be had here.
 * It keeps the external functions of pr.com.prono.android.psnpn1117r2_quic and calls its on...
 * callbacks as the real library does, but carries each connection over one TCP socket on this
 * machine's loopback instead of QUIC (no TLS, no UDP). Each side's own certificate DER, taken
 * from the pkcs12 given to open, reaches the other side through onCert before onConnected.
 * On the wire every frame is [kind:1][stream:8][length:4][bytes]; the dialler numbers its
 * streams odd, the listener even. */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { HELLO = 1, OPEN_BIDI, OPEN_UNI, DATA, FIN, FIN_SEEN };

typedef struct Conn {
    struct Conn *next;
    jlong handle, listener;
    int fd, dialler, up, running, released, local_port, port;
    char host[64], remote[80];
    uint64_t wire;
    pthread_mutex_t write;
} Conn;

typedef struct Stream {
    struct Stream *next;
    jlong handle;
    Conn *conn;
    uint64_t wire;
    int uni, mine, sent_fin, fin_seen, peer_fin, over;
} Stream;

typedef struct Listener {
    struct Listener *next;
    jlong handle;
    int fd;
    pthread_t thread;
} Listener;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass cls;
static jmethodID on_accept, on_rejected, on_connected, on_closed, on_stream, on_cert, on_data, on_fin, on_stream_closed;
static unsigned char *cert;
static int cert_len;
static jlong next_handle = 1;
static Conn *conns;
static Stream *streams;
static Listener *listeners;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) { vm = v; return JNI_VERSION_1_6; }

/* Lookups and list changes happen under lock. */
static Conn *conn_of(jlong h) { for (Conn *c = conns; c; c = c->next) if (c->handle == h) return c; return NULL; }
static Stream *stream_of(jlong h) { for (Stream *s = streams; s; s = s->next) if (s->handle == h) return s; return NULL; }
static Stream *wire_of(Conn *c, uint64_t w) {
    for (Stream *s = streams; s; s = s->next) if (s->conn == c && s->wire == w) return s;
    return NULL;
}

static void drop_stream(Stream *gone) {
    for (Stream **p = &streams; *p; p = &(*p)->next) if (*p == gone) { *p = gone->next; free(gone); return; }
}

/* Frees a connection once its thread has ended and Kotlin has let go of it. */
static void free_conn(Conn *c) {
    for (Stream **p = &streams; *p;) {
        if ((*p)->conn == c) { Stream *s = *p; *p = s->next; free(s); } else p = &(*p)->next;
    }
    for (Conn **p = &conns; *p; p = &(*p)->next) if (*p == c) { *p = c->next; break; }
    if (c->fd >= 0) close(c->fd);
    pthread_mutex_destroy(&c->write);
    free(c);
}

static Conn *new_conn(int dialler) {
    Conn *c = calloc(1, sizeof(Conn));
    c->fd = -1;
    c->dialler = dialler;
    c->wire = dialler ? 1 : 2;
    pthread_mutex_init(&c->write, NULL);
    pthread_mutex_lock(&lock);
    c->handle = next_handle++;
    c->next = conns; conns = c;
    pthread_mutex_unlock(&lock);
    return c;
}

static int write_all(int fd, const void *b, size_t n) {
    const char *p = b;
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k <= 0) return 0;
        p += k; n -= (size_t)k;
    }
    return 1;
}

static int read_all(int fd, void *b, size_t n) {
    char *p = b;
    while (n > 0) {
        ssize_t k = recv(fd, p, n, 0);
        if (k <= 0) return 0;
        p += k; n -= (size_t)k;
    }
    return 1;
}

static int frame(Conn *c, int kind, uint64_t wire, const void *data, uint32_t len) {
    unsigned char h[13];
    h[0] = (unsigned char)kind;
    for (int i = 0; i < 8; i++) h[1 + i] = (unsigned char)(wire >> (56 - 8 * i));
    for (int i = 0; i < 4; i++) h[9 + i] = (unsigned char)(len >> (24 - 8 * i));
    pthread_mutex_lock(&c->write);
    int ok = write_all(c->fd, h, 13) && (len == 0 || write_all(c->fd, data, len));
    pthread_mutex_unlock(&c->write);
    return ok;
}

static void call(JNIEnv *env, jmethodID m, ...) {
    va_list a;
    va_start(a, m);
    (*env)->CallStaticVoidMethodV(env, cls, m, a);
    va_end(a);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static jbyteArray bytes(JNIEnv *env, const void *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, b);
    return a;
}

/* Marks a stream over and tells Kotlin, once. */
static void over(JNIEnv *env, Conn *c, Stream *s) {
    pthread_mutex_lock(&lock);
    int first = !s->over;
    s->over = 1;
    pthread_mutex_unlock(&lock);
    if (first) call(env, on_stream_closed, c->handle, s->handle);
}

static void name_peer(Conn *c) {
    struct sockaddr_in peer;
    socklen_t n = sizeof peer;
    char ip[INET_ADDRSTRLEN] = "?";
    if (getpeername(c->fd, (struct sockaddr *)&peer, &n) == 0) inet_ntop(AF_INET, &peer.sin_addr, ip, sizeof ip);
    snprintf(c->remote, sizeof c->remote, "%s:%d", ip, ntohs(peer.sin_port));
}

/* One thread per connection: connects (dialler) or asks Kotlin (listener), swaps certificates,
 * then reads frames until the socket ends. */
static void *run(void *arg) {
    Conn *c = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    int rejected = 0, accepted = 0;
    if (c->dialler) {
        struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(c->port) };
        int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        struct sockaddr_in from = { .sin_family = AF_INET, .sin_port = htons(c->local_port) };
        c->fd = fd;
        if (inet_pton(AF_INET, c->host, &to.sin_addr) != 1
            || (c->local_port > 0 && bind(fd, (struct sockaddr *)&from, sizeof from) != 0)
            || connect(fd, (struct sockaddr *)&to, sizeof to) != 0) rejected = 1;
    } else {
        name_peer(c);
        jboolean ok = (*env)->CallStaticBooleanMethod(env, cls, on_accept, c->listener, c->handle);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); ok = JNI_FALSE; }
        /* Refused: the dialler sees the socket end before any certificate. */
        if (!ok) goto end;
        accepted = 1;
    }
    if (!rejected) {
        if (c->dialler) name_peer(c);
        rejected = !frame(c, HELLO, 0, cert, (uint32_t)cert_len);
    }
    for (;;) {
        unsigned char h[13];
        if (rejected || !read_all(c->fd, h, 13)) break;
        uint64_t wire = 0;
        uint32_t len = 0;
        for (int i = 0; i < 8; i++) wire = (wire << 8) | h[1 + i];
        for (int i = 0; i < 4; i++) len = (len << 8) | h[9 + i];
        if (len > (64u << 20)) break;
        unsigned char *body = malloc(len ? len : 1);
        if (!read_all(c->fd, body, len)) { free(body); break; }
        int kind = h[0];
        if (kind == HELLO) {
            jbyteArray der = bytes(env, body, (int)len);
            call(env, on_cert, c->handle, der);
            (*env)->DeleteLocalRef(env, der);
            c->up = 1;
            call(env, on_connected, c->handle);
        } else if (c->up && (kind == OPEN_BIDI || kind == OPEN_UNI)) {
            Stream *s = calloc(1, sizeof(Stream));
            s->conn = c; s->wire = wire; s->uni = kind == OPEN_UNI;
            pthread_mutex_lock(&lock);
            s->handle = next_handle++;
            s->next = streams; streams = s;
            pthread_mutex_unlock(&lock);
            call(env, on_stream, c->handle, s->handle, (jboolean)s->uni);
        } else if (c->up) {
            pthread_mutex_lock(&lock);
            Stream *s = wire_of(c, wire);
            jlong sh = s && !s->over ? s->handle : 0;
            int done = 0;
            if (sh && kind == FIN) { s->peer_fin = 1; done = s->uni || s->fin_seen; }
            if (sh && kind == FIN_SEEN) { s->fin_seen = 1; done = s->uni || s->peer_fin; }
            pthread_mutex_unlock(&lock);
            if (sh && kind == DATA) {
                jbyteArray data = bytes(env, body, (int)len);
                call(env, on_data, c->handle, sh, data);
                (*env)->DeleteLocalRef(env, data);
            } else if (sh && kind == FIN) {
                frame(c, FIN_SEEN, wire, NULL, 0);
                call(env, on_fin, c->handle, sh);
            }
            if (done) over(env, c, s);
        }
        free(body);
    }
    if (c->up) {
        /* Every stream still open ends with the connection, then the connection itself. */
        for (;;) {
            pthread_mutex_lock(&lock);
            Stream *s = streams;
            while (s && (s->conn != c || s->over)) s = s->next;
            pthread_mutex_unlock(&lock);
            if (!s) break;
            over(env, c, s);
        }
        call(env, on_closed, c->handle);
    } else if (c->dialler || accepted) {
        /* Never connected: Kotlin forgets it and the handle is freed here. */
        call(env, on_rejected, c->handle);
    }
    end:
    pthread_mutex_lock(&lock);
    c->running = 0;
    if (!c->up) c->released = 1;
    if (c->released) free_conn(c);
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void spawn(Conn *c) {
    pthread_t t;
    c->running = 1;
    pthread_create(&t, NULL, run, c);
    pthread_detach(t);
}

/* Reads one DER header at p; returns the body's start and sets its length. */
static const unsigned char *der(const unsigned char *p, const unsigned char *end, int *len) {
    if (end - p < 2) return NULL;
    int n = p[1];
    p += 2;
    if (n & 0x80) {
        int k = n & 0x7f;
        if (k > 3 || end - p < k) return NULL;
        for (n = 0; k > 0; k--) n = (n << 8) | *p++;
    }
    if (n > end - p) return NULL;
    *len = n;
    return p;
}

/* The certificate bag's x509Certificate value: OID 1.2.840.113549.1.9.22.1, [0], OCTET STRING. */
static int find_cert(const unsigned char *b, int n) {
    static const unsigned char oid[] = { 0x06, 0x0a, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x09, 0x16, 0x01 };
    for (int i = 0; i + (int)sizeof oid < n; i++) {
        if (memcmp(b + i, oid, sizeof oid)) continue;
        const unsigned char *end = b + n, *p = b + i + sizeof oid;
        int len;
        if (*p != 0xa0 || !(p = der(p, end, &len)) || *p != 0x04 || !(p = der(p, end, &len))) return 0;
        free(cert);
        cert = malloc(len);
        memcpy(cert, p, len);
        cert_len = len;
        return 1;
    }
    return 0;
}

#define F(name) Java_pr_com_prono_android_psnpn1117r2_1quic_##name

JNIEXPORT jboolean JNICALL F(open)(JNIEnv *env, jclass k, jbyteArray pkcs12) {
    if (!cls) cls = (*env)->NewGlobalRef(env, k);
    on_accept = (*env)->GetStaticMethodID(env, cls, "onAccept", "(JJ)Z");
    on_rejected = (*env)->GetStaticMethodID(env, cls, "onRejected", "(J)V");
    on_connected = (*env)->GetStaticMethodID(env, cls, "onConnected", "(J)V");
    on_closed = (*env)->GetStaticMethodID(env, cls, "onClosed", "(J)V");
    on_stream = (*env)->GetStaticMethodID(env, cls, "onStream", "(JJZ)V");
    on_cert = (*env)->GetStaticMethodID(env, cls, "onCert", "(J[B)V");
    on_data = (*env)->GetStaticMethodID(env, cls, "onData", "(JJ[B)V");
    on_fin = (*env)->GetStaticMethodID(env, cls, "onFin", "(JJ)V");
    on_stream_closed = (*env)->GetStaticMethodID(env, cls, "onStreamClosed", "(JJ)V");
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    int n = (*env)->GetArrayLength(env, pkcs12);
    jbyte *b = (*env)->GetByteArrayElements(env, pkcs12, NULL);
    int ok = find_cert((unsigned char *)b, n);
    (*env)->ReleaseByteArrayElements(env, pkcs12, b, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL F(connection)(JNIEnv *env, jclass k) { return new_conn(1)->handle; }

JNIEXPORT jboolean JNICALL F(start)(JNIEnv *env, jclass k, jlong conn, jstring host, jint port, jint local) {
    pthread_mutex_lock(&lock);
    Conn *c = conn_of(conn);
    int ok = c && !c->running && c->fd < 0;
    if (ok) {
        const char *h = (*env)->GetStringUTFChars(env, host, NULL);
        snprintf(c->host, sizeof c->host, "%s", h);
        (*env)->ReleaseStringUTFChars(env, host, h);
        c->port = port; c->local_port = local;
        spawn(c);
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL F(close)(JNIEnv *env, jclass k, jlong conn) {
    pthread_mutex_lock(&lock);
    Conn *c = conn_of(conn);
    if (c && !c->released) {
        c->released = 1;
        if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
        if (!c->running) free_conn(c);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL F(shutdown)(JNIEnv *env, jclass k, jlong conn) {
    pthread_mutex_lock(&lock);
    Conn *c = conn_of(conn);
    if (c && c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL F(remote)(JNIEnv *env, jclass k, jlong conn) {
    char r[80] = "?";
    pthread_mutex_lock(&lock);
    Conn *c = conn_of(conn);
    if (c && c->remote[0]) snprintf(r, sizeof r, "%s", c->remote);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, r);
}

static void *accepting(void *arg) {
    Listener *l = arg;
    for (;;) {
        int fd = accept(l->fd, NULL, NULL);
        if (fd < 0) break;
        Conn *c = new_conn(0);
        c->fd = fd;
        c->listener = l->handle;
        spawn(c);
    }
    return NULL;
}

JNIEXPORT jlong JNICALL F(listen)(JNIEnv *env, jclass k, jint port) {
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in at = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_ANY) };
    if (bind(fd, (struct sockaddr *)&at, sizeof at) != 0 || listen(fd, 16) != 0) { close(fd); return 0; }
    Listener *l = calloc(1, sizeof(Listener));
    l->fd = fd;
    pthread_mutex_lock(&lock);
    l->handle = next_handle++;
    l->next = listeners; listeners = l;
    pthread_mutex_unlock(&lock);
    pthread_create(&l->thread, NULL, accepting, l);
    return l->handle;
}

JNIEXPORT void JNICALL F(closeListener)(JNIEnv *env, jclass k, jlong handle) {
    Listener *l = NULL;
    pthread_mutex_lock(&lock);
    for (Listener **p = &listeners; *p; p = &(*p)->next)
        if ((*p)->handle == handle) { l = *p; *p = l->next; break; }
    pthread_mutex_unlock(&lock);
    if (!l) return;
    shutdown(l->fd, SHUT_RDWR);
    pthread_join(l->thread, NULL);
    close(l->fd);
    free(l);
}

JNIEXPORT jlong JNICALL F(openStream)(JNIEnv *env, jclass k, jlong conn, jboolean uni) {
    pthread_mutex_lock(&lock);
    Conn *c = conn_of(conn);
    Stream *s = NULL;
    if (c && c->up && !c->released) {
        s = calloc(1, sizeof(Stream));
        s->conn = c; s->uni = uni; s->mine = 1;
        s->wire = c->wire; c->wire += 2;
        s->handle = next_handle++;
        s->next = streams; streams = s;
    }
    jlong h = s ? s->handle : 0;
    uint64_t wire = s ? s->wire : 0;
    pthread_mutex_unlock(&lock);
    if (h && !frame(c, uni ? OPEN_UNI : OPEN_BIDI, wire, NULL, 0)) return 0;
    return h;
}

JNIEXPORT jboolean JNICALL F(send)(JNIEnv *env, jclass k, jlong stream, jbyteArray data, jboolean fin) {
    pthread_mutex_lock(&lock);
    Stream *s = stream_of(stream);
    /* Refused: an unknown or ended stream, one already finished, or a peer's one-way stream. */
    int ok = s && !s->over && !s->sent_fin && (s->mine || !s->uni) && !s->conn->released;
    Conn *c = ok ? s->conn : NULL;
    uint64_t wire = ok ? s->wire : 0;
    if (ok && fin) s->sent_fin = 1;
    pthread_mutex_unlock(&lock);
    if (!ok) return JNI_FALSE;
    int n = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    ok = (n == 0 || frame(c, DATA, wire, b, (uint32_t)n)) && (!fin || frame(c, FIN, wire, NULL, 0));
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL F(closeStream)(JNIEnv *env, jclass k, jlong stream) {
    pthread_mutex_lock(&lock);
    Stream *s = stream_of(stream);
    if (s) drop_stream(s);
    pthread_mutex_unlock(&lock);
}
