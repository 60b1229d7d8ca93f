/*
 * Stand-in for the maker's Windows TWAIN bridge library (PmTwainJ.dll), which can't be had here.
 * It exports the JNI functions that pelvanex.TwainWrapper declares and acts as one scanner source,
 * "Stand-in scanner", named as the callers read a source ("manufacturer,product family,product name"):
 * an acquire writes an 8-bit grey uncompressed TIFF (a 256 x 256 gradient) to the temporary folder
 * and returns its path. Only TIFF is written.
 *
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *            -o libPmTwainJ.so stubs/twain/PmTwainJ.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STATUS_OK 1
#define STATUS_OPEN_DSOURCE_FAILED 8
#define STATUS_COMPRESSSION_NOT_SUPPORTED 10
#define STATUS_TRANSFER_FAILED 13
#define FORMAT_TIFF 0
#define SOURCE_NAME "Stand-in,Stand-in,Stand-in scanner"
#define SIZE 256

static int initialized = 0;

JNIEXPORT jint JNICALL Java_pelvanex_TwainWrapper_Initialize(JNIEnv *env, jobject self, jint major, jint minor, jintArray libVersion)
{
	jint version[2] = { 1, 4 };
	if ((*env)->GetArrayLength(env, libVersion) >= 2)
		(*env)->SetIntArrayRegion(env, libVersion, 0, 2, version);
	initialized = 1;
	return STATUS_OK;
}

JNIEXPORT jint JNICALL Java_pelvanex_TwainWrapper_SelectSource(JNIEnv *env, jobject self)
{
	return initialized ? STATUS_OK : STATUS_OPEN_DSOURCE_FAILED;
}

JNIEXPORT jstring JNICALL Java_pelvanex_TwainWrapper_GetSourceNames(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, SOURCE_NAME);
}

JNIEXPORT jint JNICALL Java_pelvanex_TwainWrapper_SetSource(JNIEnv *env, jobject self, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int ok = strcmp(s, SOURCE_NAME) == 0;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return ok ? STATUS_OK : STATUS_OPEN_DSOURCE_FAILED;
}

static void put16(FILE *f, unsigned v) { fputc(v & 0xff, f); fputc((v >> 8) & 0xff, f); }
static void put32(FILE *f, unsigned v) { put16(f, v & 0xffff); put16(f, v >> 16); }
static void entry(FILE *f, unsigned tag, unsigned type, unsigned count, unsigned value)
{
	put16(f, tag); put16(f, type); put32(f, count);
	if (type == 3 && count == 1) { put16(f, value); put16(f, 0); } else put32(f, value);
}

/* little-endian baseline TIFF: header, pixel data, then one IFD */
static int write_tiff(const char *path)
{
	FILE *f = fopen(path, "wb");
	unsigned x, y, ifd = 8 + SIZE * SIZE;
	if (!f)
		return 0;
	fputs("II", f); put16(f, 42); put32(f, ifd);
	for (y = 0; y < SIZE; y++)
		for (x = 0; x < SIZE; x++)
			fputc((x + y) / 2, f);
	put16(f, 9);
	entry(f, 256, 3, 1, SIZE);       /* ImageWidth */
	entry(f, 257, 3, 1, SIZE);       /* ImageLength */
	entry(f, 258, 3, 1, 8);          /* BitsPerSample */
	entry(f, 259, 3, 1, 1);          /* Compression: none */
	entry(f, 262, 3, 1, 1);          /* Photometric: black is zero */
	entry(f, 273, 4, 1, 8);          /* StripOffsets */
	entry(f, 277, 3, 1, 1);          /* SamplesPerPixel */
	entry(f, 278, 3, 1, SIZE);       /* RowsPerStrip */
	entry(f, 279, 4, 1, SIZE * SIZE);/* StripByteCounts */
	put32(f, 0);
	return fclose(f) == 0;
}

JNIEXPORT jstring JNICALL Java_pelvanex_TwainWrapper_AcquireAndSave(JNIEnv *env, jobject self, jint format, jintArray status, jint patient)
{
	char path[512];
	const char *tmp = getenv("TMPDIR");
	jint st;
	if (format != FORMAT_TIFF) {
		st = STATUS_COMPRESSSION_NOT_SUPPORTED;
		(*env)->SetIntArrayRegion(env, status, 0, 1, &st);
		return NULL;
	}
	snprintf(path, sizeof path, "%s/twain_%d_%ld.tif", tmp ? tmp : "/tmp", (int)patient, (long)time(NULL));
	if (!write_tiff(path)) {
		st = STATUS_TRANSFER_FAILED;
		(*env)->SetIntArrayRegion(env, status, 0, 1, &st);
		return NULL;
	}
	st = STATUS_OK;
	(*env)->SetIntArrayRegion(env, status, 0, 1, &st);
	return (*env)->NewStringUTF(env, path);
}
