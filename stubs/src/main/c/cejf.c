/*
 * STAND-IN for Custom's native transport libraries (CeJFSo64, CeJFDll64, CeJFDylib):
 * not the maker's code, written from what LinPortComm, WinPortComm and MacOSXProtComm call.
 * Built once per class (-DJCLASS=LinPortComm|WinPortComm|MacOSXProtComm) under that class's
 * library name. deviceBus "Ethernet": TCP to portName "host:port"; otherwise portName is a
 * serial device (7 data bits, odd parity). readData returns one reply frame's DATA
 * (STX, counter, ident, checksum and ETX taken off), or null when none comes in time.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define NOME2(c, n) Java_com_custom_jpos_services_##c##_##n
#define NOME1(c, n) NOME2(c, n)
#define JN(n) NOME1(JCLASS, n)

#define STX 0x02
#define ETX 0x03
#define ACK 0x06
#define MAX_PORTE 16
#define MAX_FRAME 4096

/* una connessione per oggetto PortComm: piu' servizi possono essere aperti insieme */
static struct { jobject obj; int fd; } porte[MAX_PORTE];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* i timeout (secondi) restano validi per le connessioni successive */
static long readTimeout = 3, writeTimeout = 3;

static int cerca(JNIEnv *env, jobject self) {
	for (int i = 0; i < MAX_PORTE; i++)
		if (porte[i].obj != NULL && (*env)->IsSameObject(env, porte[i].obj, self))
			return i;
	return -1;
}

static int fdDi(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int i = cerca(env, self);
	int fd = i < 0 ? -1 : porte[i].fd;
	pthread_mutex_unlock(&lock);
	return fd;
}

static int apriTcp(const char *porta) {
	char host[256];
	const char *sep = strrchr(porta, ':');
	if (sep == NULL || sep - porta >= (long) sizeof(host)) return -1;
	memcpy(host, porta, sep - porta);
	host[sep - porta] = 0;
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res, *r;
	if (getaddrinfo(host, sep + 1, &hints, &res) != 0) return -1;
	int fd = -1;
	for (r = res; r != NULL && fd < 0; r = r->ai_next) {
		fd = socket(r->ai_family, r->ai_socktype, r->ai_protocol);
		if (fd >= 0 && connect(fd, r->ai_addr, r->ai_addrlen) != 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

static speed_t velocita(int baud) {
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	default: return B9600;
	}
}

static int apriSeriale(const char *porta, int baud) {
	int fd = open(porta, O_RDWR | O_NOCTTY);
	struct termios t;
	if (fd < 0) return -1;
	if (tcgetattr(fd, &t) == 0) {
		cfmakeraw(&t);
		t.c_cflag &= ~(CSIZE | CSTOPB);
		t.c_cflag |= CS7 | PARENB | PARODD | CLOCAL | CREAD;
		cfsetispeed(&t, velocita(baud));
		cfsetospeed(&t, velocita(baud));
		tcsetattr(fd, TCSANOW, &t);
	}
	return fd;
}

static void chiudi(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int i = cerca(env, self);
	if (i >= 0) {
		close(porte[i].fd);
		(*env)->DeleteGlobalRef(env, porte[i].obj);
		porte[i].obj = NULL;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL JN(openDevice)(JNIEnv *env, jobject self, jstring deviceBus, jstring portName,
		jint baudRate, jboolean debug, jint verbosity) {
	if (deviceBus == NULL || portName == NULL) return -1;
	const char *bus = (*env)->GetStringUTFChars(env, deviceBus, NULL);
	const char *porta = (*env)->GetStringUTFChars(env, portName, NULL);
	int fd = strcasecmp(bus, "Ethernet") == 0 ? apriTcp(porta) : apriSeriale(porta, baudRate);
	(*env)->ReleaseStringUTFChars(env, deviceBus, bus);
	(*env)->ReleaseStringUTFChars(env, portName, porta);
	if (fd < 0) return -1;
	chiudi(env, self);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_PORTE; i++)
		if (porte[i].obj == NULL) {
			porte[i].obj = (*env)->NewGlobalRef(env, self);
			porte[i].fd = fd;
			pthread_mutex_unlock(&lock);
			return 0;
		}
	pthread_mutex_unlock(&lock);
	close(fd);
	return -1;
}

JNIEXPORT jlong JNICALL JN(closeDevice)(JNIEnv *env, jobject self) {
	chiudi(env, self);
	return 0;
}

JNIEXPORT void JNICALL JN(SetDeviceTimeout)(JNIEnv *env, jobject self, jlong write, jlong read) {
	writeTimeout = (long) write;
	readTimeout = (long) read;
}

static jlong scrivi(JNIEnv *env, jobject self, jbyteArray data) {
	int fd = fdDi(env, self);
	if (fd < 0 || data == NULL) return -1;
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	jsize fatti = 0;
	while (fatti < n) {
		struct pollfd p = { .fd = fd, .events = POLLOUT };
		if (poll(&p, 1, (int) (writeTimeout * 1000)) <= 0) break;
		ssize_t w = write(fd, buf + fatti, n - fatti);
		if (w <= 0) break;
		fatti += w;
	}
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	return fatti == n ? fatti : -1;
}

static long adessoMs(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static jbyteArray leggi(JNIEnv *env, jobject self) {
	int fd = fdDi(env, self);
	if (fd < 0) return NULL;
	unsigned char frame[MAX_FRAME];
	int n = 0, dentro = 0;
	long fine = adessoMs() + readTimeout * 1000L;
	for (;;) {
		long resto = fine - adessoMs();
		struct pollfd p = { .fd = fd, .events = POLLIN };
		if (resto <= 0 || poll(&p, 1, (int) resto) <= 0) return NULL;
		unsigned char c;
		if (read(fd, &c, 1) != 1) return NULL;
		if (!dentro) {
			dentro = c == STX; /* ACK, NUL e altro fuori dal frame si saltano */
			continue;
		}
		if (c == ETX) break;
		if (n < MAX_FRAME) frame[n++] = c;
	}
	unsigned char ack = ACK;
	if (write(fd, &ack, 1) != 1) return NULL;
	/* contatore (2), ident (1) ... checksum (2) */
	int len = n >= 5 ? n - 5 : 0;
	jbyteArray ris = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, ris, 0, len, (jbyte *) frame + 3);
	return ris;
}

/* WinPortComm passa un timeout in piu' (0): vale quello di SetDeviceTimeout */
#ifdef IS_WinPortComm
#define TIMEOUT , jlong timeout
#else
#define TIMEOUT
#endif

JNIEXPORT jlong JNICALL JN(writeData)(JNIEnv *env, jobject self, jbyteArray data TIMEOUT) {
	return scrivi(env, self, data);
}

JNIEXPORT jbyteArray JNICALL JN(readData)(JNIEnv *env, jobject self TIMEOUT) {
	return leggi(env, self);
}
