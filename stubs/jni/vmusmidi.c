/*
 * Stand-in for the synth (library "vmusmidi"), which this project does not hold. It binds only
 * what the app calls: MidiDriver.init, render, shutdown and write. write keeps the notes that
 * note-on and note-off messages leave sounding; render fills the 16-bit stereo buffer with a sine
 * wave at each sounding note's pitch, scaled by its velocity, and silence when none sounds.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>

#define SAMPLE_RATE 22050 /* as MidiDriver plays it */
#define FRAMES 512 /* per render */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int velocity[128]; /* 0 for a note that is not sounding */
static double phase[128];

static void clear(void) {
	pthread_mutex_lock(&lock);
	memset(velocity, 0, sizeof velocity);
	memset(phase, 0, sizeof phase);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_landevia_verymusik_MidiDriver_init(JNIEnv *env, jobject driver) {
	clear();
	return FRAMES * 2;
}

JNIEXPORT jboolean JNICALL Java_com_landevia_verymusik_MidiDriver_shutdown(JNIEnv *env, jobject driver) {
	clear();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_landevia_verymusik_MidiDriver_write(JNIEnv *env, jobject driver, jbyteArray buffer) {
	jbyte msg[3];
	if ((*env)->GetArrayLength(env, buffer) < 3)
		return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, buffer, 0, 3, msg);
	int status = msg[0] & 0xF0, note = msg[1] & 0x7F, vel = msg[2] & 0x7F;
	if (status != 0x80 && status != 0x90)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	velocity[note] = status == 0x90 ? vel : 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_landevia_verymusik_MidiDriver_render(JNIEnv *env, jobject driver, jshortArray buffer) {
	jsize length = (*env)->GetArrayLength(env, buffer);
	jshort samples[FRAMES * 2];
	int sounding[128];
	if (length > FRAMES * 2)
		length = FRAMES * 2;
	/* Only the notes are shared with write; the phases belong to the thread that renders. */
	pthread_mutex_lock(&lock);
	memcpy(sounding, velocity, sizeof sounding);
	pthread_mutex_unlock(&lock);
	for (int i = 0; i + 1 < length; i += 2) {
		double sum = 0;
		for (int n = 0; n < 128; n++) {
			if (sounding[n] == 0)
				continue;
			sum += sin(phase[n]) * 3000.0 * sounding[n] / 127.0;
			phase[n] = fmod(phase[n] + 2 * M_PI * 440.0 * pow(2, (n - 69) / 12.0) / SAMPLE_RATE, 2 * M_PI);
		}
		if (sum > 32767)
			sum = 32767;
		if (sum < -32768)
			sum = -32768;
		samples[i] = samples[i + 1] = (jshort) sum;
	}
	(*env)->SetShortArrayRegion(env, buffer, 0, length, samples);
	return length;
}
