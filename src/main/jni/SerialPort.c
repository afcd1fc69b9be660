/*
 * ssiserial_port: the native half of com.symbol.scanning.ssi.SerialPort.
 * Opens a tty raw at a baud rate and handles the RTS/CTS lines. The descriptor lives in the
 * Java object's FileDescriptor (mFd), which the Java streams close.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define POLL_SLICE_MS 100

static int log_level = 0;

#define LOGD(...) do { if (log_level > 0) { fprintf(stderr, "ssiserial_port: " __VA_ARGS__); fputc('\n', stderr); } } while (0)
#define LOGE(...) do { fprintf(stderr, "ssiserial_port: " __VA_ARGS__); fputc('\n', stderr); } while (0)

static speed_t get_speed(jint baudrate)
{
	switch (baudrate) {
	case 300: return B300;
	case 600: return B600;
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 500000: return B500000;
	case 921600: return B921600;
	default: return (speed_t) -1;
	}
}

/* The descriptor held by this SerialPort's mFd, or -1 once the Java side has closed it. */
static int get_fd(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID mFdID = (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;");
	jobject mFd = (*env)->GetObjectField(env, thiz, mFdID);
	if (mFd == NULL)
		return -1;
	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jfieldID fdID = (*env)->GetFieldID(env, fdClass, "fd", "I");
	return (*env)->GetIntField(env, mFd, fdID);
}

static int set_speed(int fd, speed_t speed)
{
	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0)
		return -1;
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	return tcsetattr(fd, TCSANOW, &cfg);
}

static int set_modem_bit(int fd, int bit, int on)
{
	return ioctl(fd, on ? TIOCMBIS : TIOCMBIC, &bit);
}

static jboolean get_modem_bit(int fd, int bit)
{
	int status = 0;
	if (ioctl(fd, TIOCMGET, &status) != 0)
		return JNI_FALSE;
	return (status & bit) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_symbol_scanning_ssi_SerialPort_open(JNIEnv *env, jobject thiz,
		jstring path, jint baudrate, jint flags, jboolean hardwareflow)
{
	speed_t speed = get_speed(baudrate);
	if (speed == (speed_t) -1) {
		LOGE("invalid baud rate %d", baudrate);
		return NULL;
	}

	const char *path_utf = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(path_utf, O_RDWR | O_NOCTTY | flags);
	LOGD("open %s baud %d fd %d", path_utf, baudrate, fd);
	if (fd < 0)
		LOGE("cannot open %s: %s", path_utf, strerror(errno));
	(*env)->ReleaseStringUTFChars(env, path, path_utf);
	if (fd < 0)
		return NULL;

	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		LOGE("tcgetattr failed: %s", strerror(errno));
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	cfg.c_cflag |= CLOCAL | CREAD;
	if (hardwareflow)
		cfg.c_cflag |= CRTSCTS;
	else
		cfg.c_cflag &= ~CRTSCTS;
	/* Reads block until at least one byte is there. */
	cfg.c_cc[VMIN] = 1;
	cfg.c_cc[VTIME] = 0;
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		LOGE("tcsetattr failed: %s", strerror(errno));
		close(fd);
		return NULL;
	}

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
	jfieldID fdID = (*env)->GetFieldID(env, fdClass, "fd", "I");
	jobject fileDescriptor = (*env)->NewObject(env, fdClass, init);
	(*env)->SetIntField(env, fileDescriptor, fdID, fd);
	return fileDescriptor;
}

JNIEXPORT jint JNICALL Java_com_symbol_scanning_ssi_SerialPort_close(JNIEnv *env, jobject thiz)
{
	int fd = get_fd(env, thiz);
	LOGD("close fd %d", fd);
	/* Closing the Java streams has usually closed the descriptor already. */
	if (fd < 0)
		return 0;
	return close(fd);
}

JNIEXPORT void JNICALL Java_com_symbol_scanning_ssi_SerialPort_FlushData(JNIEnv *env, jobject thiz)
{
	int fd = get_fd(env, thiz);
	if (fd >= 0)
		tcflush(fd, TCIOFLUSH);
}

JNIEXPORT void JNICALL Java_com_symbol_scanning_ssi_SerialPort_setRTS(JNIEnv *env, jobject thiz, jboolean holdRTS)
{
	int fd = get_fd(env, thiz);
	if (fd >= 0 && set_modem_bit(fd, TIOCM_RTS, holdRTS) != 0)
		LOGD("setRTS failed: %s", strerror(errno));
}

JNIEXPORT jboolean JNICALL Java_com_symbol_scanning_ssi_SerialPort_getRTS(JNIEnv *env, jobject thiz)
{
	int fd = get_fd(env, thiz);
	return fd >= 0 ? get_modem_bit(fd, TIOCM_RTS) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_symbol_scanning_ssi_SerialPort_getCTS(JNIEnv *env, jobject thiz)
{
	int fd = get_fd(env, thiz);
	return fd >= 0 ? get_modem_bit(fd, TIOCM_CTS) : JNI_FALSE;
}

/* Blocks until the CTS line changes: 0 on a change, negative on failure. */
JNIEXPORT jint JNICALL Java_com_symbol_scanning_ssi_SerialPort_WaitForCTS(JNIEnv *env, jobject thiz)
{
	int fd = get_fd(env, thiz);
	if (fd < 0)
		return -1;
	return ioctl(fd, TIOCMIWAIT, TIOCM_CTS);
}

/*
 * Waits for input in short poll slices, so that a port closed meanwhile ends the wait: 1 when
 * input is there, -1 when the port is closed or hung up.
 */
JNIEXPORT jint JNICALL Java_com_symbol_scanning_ssi_SerialPort_PollInput(JNIEnv *env, jobject thiz)
{
	for (;;) {
		int fd = get_fd(env, thiz);
		if (fd < 0)
			return -1;
		struct pollfd pfd = { fd, POLLIN, 0 };
		int ret = poll(&pfd, 1, POLL_SLICE_MS);
		if (ret < 0 && errno != EINTR)
			return -1;
		if (ret > 0)
			return (pfd.revents & POLLIN) ? 1 : -1;
	}
}

JNIEXPORT jboolean JNICALL Java_com_symbol_scanning_ssi_SerialPort_setBaudrate(JNIEnv *env, jobject thiz, jint baud)
{
	speed_t speed = get_speed(baud);
	int fd = get_fd(env, thiz);
	LOGD("setBaudrate %d", baud);
	if (speed == (speed_t) -1 || fd < 0)
		return JNI_FALSE;
	return set_speed(fd, speed) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_symbol_scanning_ssi_SerialPort_setLogDebugLevel(JNIEnv *env, jclass cls, jint val)
{
	log_level = val;
}
