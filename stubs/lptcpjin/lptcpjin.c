/*
 * Stand-in for liblptcpjin, the native library that com.syvodor.push.tool.Client loads.
 * A small JNI TCP client with just the natives that PushClient and ChannelCheck call: one
 * connection at a time, one message per line. When the environment variable LPTCP_SERVER
 * ("host:port") is set, it connects there instead of the server it is given.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <sys/socket.h>
#include <unistd.h>

static int fd = -1;
static char buf[65536];
static size_t len = 0;

/* "scheme://host:port/path" or "host:port" */
static int parse(const char *server, char *host, size_t hostsize, char *port, size_t portsize) {
    const char *p = strstr(server, "://");
    p = p ? p + 3 : server;
    size_t n = strcspn(p, ":/");
    if (n == 0 || n >= hostsize || p[n] != ':') return -1;
    memcpy(host, p, n);
    host[n] = 0;
    size_t m = strspn(p + n + 1, "0123456789");
    if (m == 0 || m >= portsize) return -1;
    memcpy(port, p + n + 1, m);
    port[m] = 0;
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_syvodor_push_tool_Client_LPTcpConnect(JNIEnv *env, jobject self, jstring servers) {
    const char *given = (*env)->GetStringUTFChars(env, servers, NULL);
    const char *server = getenv("LPTCP_SERVER") ? getenv("LPTCP_SERVER") : given;
    char host[256], port[16], where[300];
    struct addrinfo hints = {0}, *res = NULL, *ai;
    int ok = parse(server, host, sizeof host, port, sizeof port) == 0;
    (*env)->ReleaseStringUTFChars(env, servers, given);
    if (!ok) return NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return NULL;
    for (ai = res; ai; ai = ai->ai_next) {
        int s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (s < 0) continue;
        if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
            fd = s;
            len = 0;
            break;
        }
        close(s);
    }
    freeaddrinfo(res);
    if (!ai) return NULL;
    snprintf(where, sizeof where, "%s:%s", host, port);
    return (*env)->NewStringUTF(env, where);
}

/* a ping is the line "PING"; anything else is sent as its own line */
JNIEXPORT jint JNICALL Java_com_syvodor_push_tool_Client_LPTcpSend(JNIEnv *env, jobject self, jstring msg, jint isPing) {
    if (fd < 0) return -1;
    const char *text = isPing ? "PING" : (*env)->GetStringUTFChars(env, msg, NULL);
    size_t n = strlen(text);
    char *line = malloc(n + 1);
    memcpy(line, text, n);
    line[n] = '\n';
    if (!isPing) (*env)->ReleaseStringUTFChars(env, msg, text);
    ssize_t sent = send(fd, line, n + 1, MSG_NOSIGNAL);
    free(line);
    return sent == (ssize_t) (n + 1) ? (jint) sent : -1;
}

/* the next line, without its newline; null once the connection is closed */
JNIEXPORT jstring JNICALL Java_com_syvodor_push_tool_Client_LPTcpRecv(JNIEnv *env, jobject self) {
    char *nl;
    while (!(nl = memchr(buf, '\n', len))) {
        if (fd < 0 || len == sizeof buf) return NULL;
        ssize_t r = recv(fd, buf + len, sizeof buf - len, 0);
        if (r <= 0) return NULL;
        len += r;
    }
    jsize n = (jsize) (nl - buf);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) buf);
    len -= n + 1;
    memmove(buf, nl + 1, len);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* 1 when a line can be read, 0 after a second with nothing, -1 with no connection */
JNIEXPORT jint JNICALL Java_com_syvodor_push_tool_Client_LPTcpSelect(JNIEnv *env, jobject self) {
    int s = fd;
    if (memchr(buf, '\n', len)) return 1;
    if (s < 0) return -1;
    fd_set set;
    struct timeval timeout = {1, 0};
    FD_ZERO(&set);
    FD_SET(s, &set);
    return select(s + 1, &set, NULL, NULL, &timeout);
}

JNIEXPORT void JNICALL Java_com_syvodor_push_tool_Client_LPTcpCloseConnect(JNIEnv *env, jobject self) {
    if (fd >= 0) {
        shutdown(fd, SHUT_RDWR);
        close(fd);
        fd = -1;
    }
}
