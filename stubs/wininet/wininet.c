/*
 * Stand-in for Windows' WinInet library, which the old browser VM bound to the native methods of
 * HttpPostStream, HttpResponseStream and WinInetInputStream. Only those natives are here. It
 * speaks HTTP/1.1 over plain sockets, with one handle table for the three classes, and reads
 * replies sent with Content-Length, chunked or closed at the end. https and NTLM are not spoken:
 * they fail with a WinInet error code, as a failed connect would.
 *
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libwininet.so wininet.c
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define ERROR_INVALID_HANDLE 6
#define ERROR_INTERNET_NAME_NOT_RESOLVED 12007
#define ERROR_INTERNET_LOGIN_FAILURE 12015
#define ERROR_INTERNET_CANNOT_CONNECT 12029
#define ERROR_INTERNET_CONNECTION_RESET 12031
#define ERROR_HTTP_INVALID_SERVER_RESPONSE 12152
#define INTERNET_FLAG_SECURE 0x00800000
#define MAX_HANDLES 256

enum kind { FREE, SESSION, CONNECT, REQUEST };

struct handle {
    enum kind kind;
    int parent;
    char *text;          /* session: agent; connect: host; request: path */
    int port;            /* connect */
    char verb[16];       /* request */
    int secure;
    char *headers;       /* request headers added so far */
    int fd;              /* request socket, -1 before it is sent */
    int send_ms, recv_ms;
    int replied;         /* reply head read */
    int chunked;
    long remaining;      /* body bytes left in this chunk or in Content-Length; -1 until closed */
    int done;
    char buf[8192];
    int have, at;        /* bytes buffered from the socket and how far they are used */
};

static struct handle table[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static __thread int last_error;

static int fail(int code) { last_error = code; return 0; }

static int new_handle(enum kind kind, int parent) {
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (table[i].kind == FREE) {
            memset(&table[i], 0, sizeof table[i]);
            table[i].kind = kind;
            table[i].parent = parent;
            table[i].fd = -1;
            if (parent) {
                table[i].send_ms = table[parent].send_ms;
                table[i].recv_ms = table[parent].recv_ms;
            }
            pthread_mutex_unlock(&lock);
            return i;
        }
    }
    pthread_mutex_unlock(&lock);
    return fail(ERROR_INVALID_HANDLE);
}

static struct handle *get(int h, enum kind kind) {
    if (h < 1 || h >= MAX_HANDLES || table[h].kind != kind) { last_error = ERROR_INVALID_HANDLE; return NULL; }
    return &table[h];
}

static char *jstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void append(char **to, const char *text, size_t len) {
    size_t old = *to ? strlen(*to) : 0;
    *to = realloc(*to, old + len + 3);
    memcpy(*to + old, text, len);
    (*to)[old + len] = 0;
    if (old + len >= 2 && strcmp(*to + old + len - 2, "\r\n") != 0) strcat(*to, "\r\n");
}

static int send_all(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0) return 0;
        data += n;
        len -= n;
    }
    return 1;
}

/* Connects the request and sends its head; content_length < 0 leaves the length to the caller. */
static int open_request(struct handle *r, long content_length) {
    struct handle *c = &table[r->parent], *s = &table[c->parent];
    if (r->secure) return fail(ERROR_INTERNET_CANNOT_CONNECT);
    char port[16];
    snprintf(port, sizeof port, "%d", c->port);
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(c->text, port, &hints, &res) != 0) return fail(ERROR_INTERNET_NAME_NOT_RESOLVED);
    int fd = -1;
    for (struct addrinfo *a = res; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) { close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    if (fd < 0) return fail(ERROR_INTERNET_CANNOT_CONNECT);
    struct timeval tv;
    if (r->send_ms > 0) { tv.tv_sec = r->send_ms / 1000; tv.tv_usec = r->send_ms % 1000 * 1000; setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv); }
    if (r->recv_ms > 0) { tv.tv_sec = r->recv_ms / 1000; tv.tv_usec = r->recv_ms % 1000 * 1000; setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv); }
    r->fd = fd;
    size_t size = 512 + strlen(r->text) + strlen(c->text) + (s->text ? strlen(s->text) : 0) + (r->headers ? strlen(r->headers) : 0);
    char *head = malloc(size);
    int n = snprintf(head, size, "%s %s HTTP/1.1\r\nHost: %s:%d\r\nUser-Agent: %s\r\n%s",
                     r->verb, r->text, c->text, c->port, s->text ? s->text : "", r->headers ? r->headers : "");
    if (content_length >= 0) n += snprintf(head + n, size - n, "Content-Length: %ld\r\n", content_length);
    n += snprintf(head + n, size - n, "Connection: close\r\n\r\n");
    int ok = send_all(fd, head, n);
    free(head);
    return ok ? 1 : fail(ERROR_INTERNET_CONNECTION_RESET);
}

static int fill(struct handle *r) {
    if (r->at < r->have) return 1;
    ssize_t n = recv(r->fd, r->buf, sizeof r->buf, 0);
    if (n <= 0) return 0;
    r->have = n;
    r->at = 0;
    return 1;
}

/* One line of the reply head or of the chunk sizes, without its CRLF. */
static int line(struct handle *r, char *out, int max) {
    int n = 0;
    while (fill(r)) {
        char ch = r->buf[r->at++];
        if (ch == '\n') { if (n > 0 && out[n - 1] == '\r') n--; out[n] = 0; return 1; }
        if (n < max - 1) out[n++] = ch;
    }
    return 0;
}

/* Reads the status line and headers, learning how the body is framed. */
static int read_reply(struct handle *r) {
    char text[4096];
    int status = 0, ntlm = 0;
    if (!line(r, text, sizeof text) || sscanf(text, "HTTP/%*s %d", &status) != 1) return fail(ERROR_HTTP_INVALID_SERVER_RESPONSE);
    r->remaining = -1;
    while (line(r, text, sizeof text) && text[0]) {
        if (strncasecmp(text, "Content-Length:", 15) == 0) r->remaining = atol(text + 15);
        if (strncasecmp(text, "Transfer-Encoding:", 18) == 0 && strstr(text, "chunked")) r->chunked = 1;
        if (strncasecmp(text, "WWW-Authenticate:", 17) == 0 && (strstr(text, "NTLM") || strstr(text, "Negotiate"))) ntlm = 1;
    }
    r->replied = 1;
    if (r->chunked) r->remaining = 0;
    if (status == 401 && ntlm) return fail(ERROR_INTERNET_LOGIN_FAILURE);
    return 1;
}

static jint do_open(JNIEnv *env, jstring agent) {
    int h = new_handle(SESSION, 0);
    if (h) table[h].text = jstr(env, agent);
    return h;
}

static jint do_connect(JNIEnv *env, jint session, jstring host, jint port) {
    if (!get(session, SESSION)) return 0;
    int h = new_handle(CONNECT, session);
    if (h) { table[h].text = jstr(env, host); table[h].port = port; }
    return h;
}

static jint do_open_request(JNIEnv *env, jint connect, jstring verb, jstring path, jint flags) {
    if (!get(connect, CONNECT)) return 0;
    int h = new_handle(REQUEST, connect);
    if (!h) return 0;
    char *v = jstr(env, verb);
    snprintf(table[h].verb, sizeof table[h].verb, "%s", v ? v : "GET");
    free(v);
    table[h].text = jstr(env, path);
    if (table[h].text == NULL || table[h].text[0] == 0) { free(table[h].text); table[h].text = strdup("/"); }
    table[h].secure = (flags & INTERNET_FLAG_SECURE) != 0;
    return h;
}

static jboolean do_add_headers(JNIEnv *env, jint request, jstring headers, jint len) {
    struct handle *r = get(request, REQUEST);
    if (!r) return JNI_FALSE;
    char *h = jstr(env, headers);
    if (h) {
        if (len < 0 || len > (jint) strlen(h)) len = strlen(h);
        append(&r->headers, h, len);
        free(h);
    }
    return JNI_TRUE;
}

static jboolean do_send(JNIEnv *env, jint request, jstring headers, jint len, jbyteArray optional, jint optlen) {
    struct handle *r = get(request, REQUEST);
    if (!r) return JNI_FALSE;
    if (headers) do_add_headers(env, request, headers, len);
    if (!open_request(r, optional || strcmp(r->verb, "GET") ? (optional ? optlen : 0) : -1)) return JNI_FALSE;
    if (optional && optlen > 0) {
        jbyte *data = (*env)->GetByteArrayElements(env, optional, NULL);
        int ok = send_all(r->fd, (char *) data, optlen);
        (*env)->ReleaseByteArrayElements(env, optional, data, JNI_ABORT);
        if (!ok) return fail(ERROR_INTERNET_CONNECTION_RESET);
    }
    return read_reply(r) ? JNI_TRUE : JNI_FALSE;
}

static jboolean do_read(JNIEnv *env, jint request, jbyteArray b, jint n, jintArray numread) {
    struct handle *r = get(request, REQUEST);
    jint got = 0;
    if (!r || r->fd < 0) return JNI_FALSE;
    if (!r->replied && !read_reply(r)) return JNI_FALSE;
    jbyte *out = (*env)->GetByteArrayElements(env, b, NULL);
    while (got < n && !r->done) {
        if (r->chunked && r->remaining == 0) {
            char size[64];
            if (!line(r, size, sizeof size)) { r->done = 1; break; }
            /* a blank line is the CRLF that ends the previous chunk */
            if (size[0] == 0 && !line(r, size, sizeof size)) { r->done = 1; break; }
            r->remaining = strtol(size, NULL, 16);
            if (r->remaining == 0) { r->done = 1; break; }
        }
        if (r->remaining == 0) { r->done = 1; break; }
        if (!fill(r)) { r->done = 1; break; }
        long take = r->have - r->at;
        if (take > n - got) take = n - got;
        if (r->remaining > 0 && take > r->remaining) take = r->remaining;
        memcpy(out + got, r->buf + r->at, take);
        r->at += take;
        got += take;
        if (r->remaining > 0) r->remaining -= take;
        if (r->at >= r->have) break;
    }
    (*env)->ReleaseByteArrayElements(env, b, out, 0);
    (*env)->SetIntArrayRegion(env, numread, 0, 1, &got);
    return JNI_TRUE;
}

static jint do_close(jint h) {
    if (h < 1 || h >= MAX_HANDLES || table[h].kind == FREE) return fail(ERROR_INVALID_HANDLE);
    pthread_mutex_lock(&lock);
    if (table[h].fd >= 0) close(table[h].fd);
    free(table[h].text);
    free(table[h].headers);
    table[h].kind = FREE;
    pthread_mutex_unlock(&lock);
    return 1;
}

static jint do_set_option(JNIEnv *env, jint h, jint option, jintArray value) {
    if (h < 1 || h >= MAX_HANDLES || table[h].kind == FREE) return fail(ERROR_INVALID_HANDLE);
    jint v;
    (*env)->GetIntArrayRegion(env, value, 0, 1, &v);
    if (option == 5) table[h].send_ms = v;
    if (option == 6) table[h].recv_ms = v;
    return 1;
}

#define COMMON(P) \
JNIEXPORT jint JNICALL P##_InternetOpen(JNIEnv *env, jclass c, jstring agent, jint access, jstring proxy, jstring bypass, jint flags) \
    { return do_open(env, agent); } \
JNIEXPORT jint JNICALL P##_InternetConnect(JNIEnv *env, jclass c, jint session, jstring host, jint port, jstring user, jstring pw, jint service, jint flags, jint context) \
    { return do_connect(env, session, host, port); } \
JNIEXPORT jint JNICALL P##_HttpOpenRequest(JNIEnv *env, jclass c, jint connect, jstring verb, jstring path, jstring version, jstring referrer, jstring accept, jint flags, jint context) \
    { return do_open_request(env, connect, verb, path, flags); } \
JNIEXPORT jboolean JNICALL P##_HttpAddRequestHeaders(JNIEnv *env, jclass c, jint request, jstring headers, jint len, jint flags) \
    { return do_add_headers(env, request, headers, len); } \
JNIEXPORT jboolean JNICALL P##_HttpSendRequest(JNIEnv *env, jclass c, jint request, jstring headers, jint len, jbyteArray optional, jint optlen) \
    { return do_send(env, request, headers, len, optional, optlen); } \
JNIEXPORT jint JNICALL P##_InternetCloseHandle(JNIEnv *env, jclass c, jint h) \
    { return do_close(h); } \
JNIEXPORT jint JNICALL P##_InternetSetOption(JNIEnv *env, jclass c, jint h, jint option, jintArray value, jint len) \
    { return do_set_option(env, h, option, value); } \
JNIEXPORT jint JNICALL P##_GetLastError(JNIEnv *env, jclass c) \
    { return last_error; }

COMMON(Java_zenbelia_filetransfer_HttpPostStream)
COMMON(Java_zenbelia_filetransfer_WinInetInputStream)

JNIEXPORT jboolean JNICALL Java_zenbelia_filetransfer_HttpPostStream_HttpSendRequestEx(JNIEnv *env, jclass c, jint request, jstring headers, jobject buffers, jint flags, jint context) {
    struct handle *r = get(request, REQUEST);
    if (!r) return JNI_FALSE;
    return open_request(r, -1) ? JNI_TRUE : JNI_FALSE;
}

/* Sends what one send() takes and says how much that was, as WinInet may. */
JNIEXPORT jboolean JNICALL Java_zenbelia_filetransfer_HttpPostStream_InternetWriteFile(JNIEnv *env, jclass c, jint request, jbyteArray bytes, jint num, jintArray written) {
    struct handle *r = get(request, REQUEST);
    if (!r || r->fd < 0) return JNI_FALSE;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    ssize_t n = send(r->fd, data, num, MSG_NOSIGNAL);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    if (n < 0) return fail(ERROR_INTERNET_CONNECTION_RESET);
    jint sent = (jint) n;
    (*env)->SetIntArrayRegion(env, written, 0, 1, &sent);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_zenbelia_filetransfer_HttpPostStream_HttpEndRequest(JNIEnv *env, jclass c, jint request, jobject buffers, jint flags, jint context) {
    struct handle *r = get(request, REQUEST);
    if (!r || r->fd < 0) return JNI_FALSE;
    return read_reply(r) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_zenbelia_filetransfer_HttpResponseStream_InternetReadFile(JNIEnv *env, jclass c, jint request, jbyteArray b, jint n, jintArray numread) {
    return do_read(env, request, b, n, numread);
}

JNIEXPORT jboolean JNICALL Java_zenbelia_filetransfer_WinInetInputStream_InternetReadFile(JNIEnv *env, jclass c, jint request, jbyteArray b, jint n, jintArray numread) {
    return do_read(env, request, b, n, numread);
}
