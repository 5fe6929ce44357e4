/* Stand-in for the native miner library behind XMiner's native methods (libxminer.so): the phone's GPU
 * and the pool it mines for can't be had here. It logs in to the pool over TCP, prepares, then hashes
 * on the CPU in batches of the work size, calling XMiner back as the device and the pool would. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define TARGET (UINT64_MAX >> 20)

static volatile int stopping;
static volatile int workSize = 1000;
static volatile float hashRate, preparingRate;

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void call(JNIEnv *env, jclass cls, const char *name) {
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, name, "()V"));
}

static void sleepMs(int ms) {
    struct timespec t = {0, ms * 1000000L};
    nanosleep(&t, NULL);
}

/* scheme://wallet@host:port: connects, sends the login line; -1 when the pool can't be reached */
static int connectPool(const char *connection) {
    char wallet[256], host[256], port[16], line[400];
    const char *p = strstr(connection, "://");
    struct addrinfo hints = {0}, *addr;
    hints.ai_socktype = SOCK_STREAM;
    if (!p || sscanf(p + 3, "%255[^@]@%255[^:]:%15s", wallet, host, port) != 3 || getaddrinfo(host, port, &hints, &addr))
        return -1;
    int fd = socket(addr->ai_family, SOCK_STREAM, 0), err = 0;
    socklen_t len = sizeof err;
    struct pollfd pfd = {fd, POLLOUT, 0};
    fcntl(fd, F_SETFL, O_NONBLOCK);
    if (connect(fd, addr->ai_addr, addr->ai_addrlen) && errno != EINPROGRESS)
        err = errno;
    freeaddrinfo(addr);
    /* wait up to 10 s, or until jniStopMining */
    for (int i = 0; !err && !stopping && i < 100 && poll(&pfd, 1, 100) == 0; i++);
    if (err || stopping || !(pfd.revents & POLLOUT) || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) || err) {
        close(fd);
        return -1;
    }
    int n = snprintf(line, sizeof line, "{\"id\":1,\"method\":\"mining.authorize\",\"params\":[\"%s\",\"x\"]}\n", wallet);
    send(fd, line, n, MSG_NOSIGNAL);
    return fd;
}

JNIEXPORT void JNICALL Java_com_obroza_xm_XMiner_jniStartMining(JNIEnv *env, jobject self, jint algorithm, jstring connection) {
    jclass cls = (*env)->GetObjectClass(env, self);
    int fd = -1;
    stopping = 0;
    hashRate = preparingRate = 0;
    if (connection) {
        const char *c = (*env)->GetStringUTFChars(env, connection, NULL);
        fd = connectPool(c);
        (*env)->ReleaseStringUTFChars(env, connection, c);
        if (fd < 0) {
            if (!stopping) call(env, cls, "onMinerDisconnected");
            return;
        }
    }
    call(env, cls, "onMinerDeviceInit");
    for (int i = 1; i <= 20 && !stopping; i++) {
        sleepMs(100);
        preparingRate = i / 20.0f;
    }
    if (!stopping) call(env, cls, "onMinerDeviceMining");
    uint64_t nonce = 0;
    while (!stopping) {
        double start = now();
        int size = workSize;
        for (int i = 0; i < size; i++, nonce++) {
            /* FNV-1a over the algorithm and the nonce */
            uint64_t h = 14695981039346656037ULL, data[2] = {algorithm, nonce};
            for (size_t b = 0; b < sizeof data; b++)
                h = (h ^ ((unsigned char *)data)[b]) * 1099511628211ULL;
            if (h < TARGET) call(env, cls, "onMinerSolutionFound");
        }
        sleepMs(10); /* the device's pace: the batch leaves the GPU */
        hashRate = size / (now() - start);
    }
    hashRate = 0;
    if (fd >= 0) close(fd);
}

JNIEXPORT void JNICALL Java_com_obroza_xm_XMiner_jniStopMining(JNIEnv *env, jobject self) {
    stopping = 1;
}

JNIEXPORT jboolean JNICALL Java_com_obroza_xm_XMiner_jniSetGlobalWorkSizeMultiplier(JNIEnv *env, jobject self, jint size) {
    char text[32];
    jclass log = (*env)->FindClass(env, "android/util/Log");
    workSize = size;
    snprintf(text, sizeof text, "work size %d", size);
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
        (*env)->NewStringUTF(env, "xminer"), (*env)->NewStringUTF(env, text));
    return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL Java_com_obroza_xm_XMiner_jniGetHashRate(JNIEnv *env, jobject self) {
    return hashRate;
}

JNIEXPORT jfloat JNICALL Java_com_obroza_xm_XMiner_jniGetPreparingRate(JNIEnv *env, jobject self) {
    return preparingRate;
}

JNIEXPORT jfloat JNICALL Java_com_obroza_xm_XMiner_jniUpdate(JNIEnv *env, jobject self) {
    return hashRate;
}

JNIEXPORT jstring JNICALL Java_com_obroza_xm_XMiner_jniGetDeviceInfo(JNIEnv *env, jobject self) {
    char text[64];
    snprintf(text, sizeof text, "Stand-in GPU (%ld cores)", sysconf(_SC_NPROCESSORS_ONLN));
    return (*env)->NewStringUTF(env, text);
}
