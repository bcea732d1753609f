/*
 * Replacement for liblocalSock.so, the device's local-socket library: the native side of
 * org.dalsabex.localsocket.UnixSocket as a plain AF_UNIX stream client. The socket's path is read
 * from the Java system property "localsock.path". Each call makes the real system call and throws
 * java.lang.Exception with the system's message when it fails.
 */
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define PATH_PROPERTY "localsock.path"

#define LOCALSOCK(name) JNICALL Java_org_dalsabex_localsocket_UnixSocket_##name

static void throwException(JNIEnv *env, const char *call, const char *message)
{
    char text[512];
    snprintf(text, sizeof(text), "%s: %s", call, message);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), text);
}

JNIEXPORT jint LOCALSOCK(unixSocketConnect)(JNIEnv *env, jobject thiz)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring property = (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                      (*env)->NewStringUTF(env, PATH_PROPERTY));
    if (property == NULL) {
        throwException(env, "connect", "system property " PATH_PROPERTY " is not set");
        return -1;
    }

    struct sockaddr_un address;
    memset(&address, 0, sizeof(address));
    address.sun_family = AF_UNIX;
    const char *path = (*env)->GetStringUTFChars(env, property, NULL);
    int tooLong = strlen(path) >= sizeof(address.sun_path);
    strncpy(address.sun_path, path, sizeof(address.sun_path) - 1);
    (*env)->ReleaseStringUTFChars(env, property, path);
    if (tooLong) {
        throwException(env, "connect", strerror(ENAMETOOLONG));
        return -1;
    }

    int fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0) {
        throwException(env, "socket", strerror(errno));
        return -1;
    }
    if (connect(fd, (struct sockaddr *) &address, sizeof(address)) < 0) {
        int error = errno;
        close(fd);
        throwException(env, "connect", strerror(error));
        return -1;
    }
    return fd;
}

/* Sends all dataLen bytes at the start of buf. */
JNIEXPORT jint LOCALSOCK(unixSocketSend)(JNIEnv *env, jobject thiz, jint socketFd, jint dataLen, jbyteArray buf)
{
    if (buf == NULL || dataLen < 0 || dataLen > (*env)->GetArrayLength(env, buf)) {
        throwException(env, "send", strerror(EINVAL));
        return -1;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    jint sent = 0;
    while (sent < dataLen) {
        ssize_t count = send(socketFd, data + sent, dataLen - sent, MSG_NOSIGNAL);
        if (count < 0 && errno == EINTR) {
            continue;
        }
        if (count < 0) {
            int error = errno;
            (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
            throwException(env, "send", strerror(error));
            return -1;
        }
        sent += count;
    }
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return sent;
}

/* Reads what has arrived, up to the length of recvBuf; 0 when the peer has closed. */
JNIEXPORT jint LOCALSOCK(unixSocketRecv)(JNIEnv *env, jobject thiz, jint socketFd, jbyteArray recvBuf)
{
    if (recvBuf == NULL) {
        throwException(env, "recv", strerror(EINVAL));
        return -1;
    }
    jsize capacity = (*env)->GetArrayLength(env, recvBuf);
    jbyte *data = malloc(capacity > 0 ? capacity : 1);
    ssize_t count;
    do {
        count = recv(socketFd, data, capacity, 0);
    } while (count < 0 && errno == EINTR);
    if (count < 0) {
        int error = errno;
        free(data);
        throwException(env, "recv", strerror(error));
        return -1;
    }
    (*env)->SetByteArrayRegion(env, recvBuf, 0, (jsize) count, data);
    free(data);
    return (jint) count;
}

JNIEXPORT void LOCALSOCK(unixSocketDisConnect)(JNIEnv *env, jobject thiz, jint socketFd)
{
    if (close(socketFd) < 0) {
        throwException(env, "close", strerror(errno));
    }
}
