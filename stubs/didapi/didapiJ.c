/*
 * Stand-in for the maker's Windows sensor library (didapiJ.dll, the DIDAPI X-ray sensor
 * interface), which can't be had here. It exports the JNI functions that branovo.DidapiWrapper
 * declares and acts as one intraoral sensor (device type 3): after InitGrabbing and
 * ExposureEnabled the "exposure" completes on the third status poll, and the image is a 512 x 400
 * 16-bit gradient that GetImage copies out and SaveImage writes as an 8- or 16-bit grey TIFF.
 * It has two parameters (0: pixel size in micrometres, 1: device name) and no SmartPan data.
 *
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *            -o libdidapiJ.so stubs/didapi/didapiJ.c
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define OK 1
#define DEV_NOT_PRESENT 2
#define NOT_INITIALIZED 3
#define GRAB_NOT_READY 7
#define GRAB_BUSY 8
#define BAD_PARAM_INDEX 10
#define BAD_PARAM_OPERATION 12
#define ROI_OUT_OF_BOUNDS 13
#define FILE_NOT_OPENED 16
#define NO_IMAGE_DATA 24
#define DEVICE_NOT_SELECTED 38
#define TIFF_8 3
#define TIFF_16 4
#define TYPE_INTRA 3
#define W 512
#define H 400
#define PIXEL_UM 20
#define POLLS_TO_IMAGE 3

static int initialized = 0, selected = -1, grabbing = 0, exposing = 0, polls = 0, haveImage = 0;
static short mode = 2;
static double pixelSize = PIXEL_UM;
static char deviceName[64] = "Stand-in intraoral sensor";
static unsigned short image[W * H];

static void set1s(JNIEnv *env, jshortArray a, jshort v) { if (a && (*env)->GetArrayLength(env, a) > 0) (*env)->SetShortArrayRegion(env, a, 0, 1, &v); }
static void set1i(JNIEnv *env, jintArray a, jint v) { if (a && (*env)->GetArrayLength(env, a) > 0) (*env)->SetIntArrayRegion(env, a, 0, 1, &v); }

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_Initialize(JNIEnv *env, jobject o, jshortArray versnr)
{
	initialized = 1;
	set1s(env, versnr, 10);
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_InquireDevices(JNIEnv *env, jobject o, jshort element, jshortArray type, jshortArray hw, jshortArray sw)
{
	if (!initialized)
		return NOT_INITIALIZED;
	if (element != 0)
		return DEV_NOT_PRESENT;
	set1s(env, type, TYPE_INTRA);
	set1s(env, hw, 10);
	set1s(env, sw, 10);
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SelectDevice(JNIEnv *env, jobject o, jshort id)
{
	if (!initialized)
		return NOT_INITIALIZED;
	if (id == 100) { selected = -1; return OK; }
	if (id != 0)
		return DEV_NOT_PRESENT;
	selected = 0;
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SetDevResolution(JNIEnv *env, jobject o, jshort m)
{
	if (selected < 0)
		return DEVICE_NOT_SELECTED;
	mode = m;
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_InquireImage(JNIEnv *env, jobject o, jshort m, jshort prog, jshort flag,
		jshortArray w, jshortArray h, jshortArray ph, jshortArray pv, jshortArray depth)
{
	if (selected < 0)
		return DEVICE_NOT_SELECTED;
	set1s(env, w, W); set1s(env, h, H); set1s(env, ph, PIXEL_UM); set1s(env, pv, PIXEL_UM); set1s(env, depth, 16);
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_InitGrabbing(JNIEnv *env, jobject o)
{
	if (selected < 0)
		return DEVICE_NOT_SELECTED;
	grabbing = 1; exposing = 1; polls = 0; haveImage = 0;
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_FinishGrabbing(JNIEnv *env, jobject o)
{
	if (!grabbing)
		return GRAB_NOT_READY;
	grabbing = 0; exposing = 0;
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_ExposureEnabled(JNIEnv *env, jobject o, jshort enable)
{
	if (selected < 0)
		return DEVICE_NOT_SELECTED;
	exposing = enable != 0;
	polls = 0;
	return OK;
}

/* the sensor "reads out" an image after a few polls */
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetDeviceStatus(JNIEnv *env, jobject o, jshortArray scanlen)
{
	int x, y;
	if (selected < 0)
		return DEVICE_NOT_SELECTED;
	if (!haveImage && ++polls >= POLLS_TO_IMAGE) {
		for (y = 0; y < H; y++)
			for (x = 0; x < W; x++)
				image[y * W + x] = (unsigned short)((x * 4095 / (W - 1) + y * 4095 / (H - 1)) * 8);
		haveImage = 1;
		exposing = 0;
	}
	set1s(env, scanlen, haveImage ? H : 0);
	return haveImage ? OK : GRAB_BUSY;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_ExposureDone(JNIEnv *env, jobject o, jshortArray realTime)
{
	set1s(env, realTime, haveImage ? 100 : 0);
	return haveImage ? OK : GRAB_BUSY;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetImage(JNIEnv *env, jobject o, jbyteArray out, jshort x0, jshort x1, jshort y0, jshort y1, jshort bitdepth, jshort format)
{
	int x, y, n = 0, bytes = bitdepth > 8 ? 2 : 1;
	jsize len = (*env)->GetArrayLength(env, out);
	jbyte *buf;
	if (!haveImage)
		return NO_IMAGE_DATA;
	if (x0 < 0 || y0 < 0 || x1 >= W || y1 >= H || x0 > x1 || y0 > y1 || len < (x1 - x0 + 1) * (y1 - y0 + 1) * bytes)
		return ROI_OUT_OF_BOUNDS;
	buf = (*env)->GetByteArrayElements(env, out, NULL);
	for (y = y0; y <= y1; y++)
		for (x = x0; x <= x1; x++) {
			unsigned short v = image[y * W + x];
			if (bytes == 2) { buf[n++] = (jbyte)(v & 0xff); buf[n++] = (jbyte)(v >> 8); }
			else buf[n++] = (jbyte)(v >> 8);
		}
	(*env)->ReleaseByteArrayElements(env, out, buf, 0);
	return OK;
}

static void put16(FILE *f, unsigned v) { fputc(v & 0xff, f); fputc((v >> 8) & 0xff, f); }
static void put32(FILE *f, unsigned v) { put16(f, v & 0xffff); put16(f, v >> 16); }
static void entry(FILE *f, unsigned tag, unsigned type, unsigned value)
{
	put16(f, tag); put16(f, type); put32(f, 1);
	if (type == 3) { put16(f, value); put16(f, 0); } else put32(f, value);
}

static jshort save(const char *path, int format)
{
	int i, bytes = format == TIFF_16 ? 2 : 1;
	FILE *f = fopen(path, "wb");
	if (!f)
		return FILE_NOT_OPENED;
	fputs("II", f); put16(f, 42); put32(f, 8 + W * H * bytes);
	for (i = 0; i < W * H; i++) {
		if (bytes == 2) put16(f, image[i]); else fputc(image[i] >> 8, f);
	}
	put16(f, 9);
	entry(f, 256, 3, W); entry(f, 257, 3, H); entry(f, 258, 3, 8 * bytes); entry(f, 259, 3, 1);
	entry(f, 262, 3, 1); entry(f, 273, 4, 8); entry(f, 277, 3, 1); entry(f, 278, 3, H);
	entry(f, 279, 4, W * H * bytes);
	put32(f, 0);
	return fclose(f) == 0 ? OK : FILE_NOT_OPENED;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SaveImage(JNIEnv *env, jobject o, jstring name, jshort format)
{
	const char *path;
	jshort ret;
	if (!haveImage)
		return NO_IMAGE_DATA;
	path = (*env)->GetStringUTFChars(env, name, NULL);
	ret = save(path, format);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return ret;
}

/* reprocessing of a saved image: copies it */
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_ReprocessImage(JNIEnv *env, jobject o, jstring in, jstring out, jshort format)
{
	const char *pi = (*env)->GetStringUTFChars(env, in, NULL), *po = (*env)->GetStringUTFChars(env, out, NULL);
	FILE *fi = fopen(pi, "rb"), *fo = fi ? fopen(po, "wb") : NULL;
	char buf[8192];
	size_t n;
	jshort ret = fi && fo ? OK : FILE_NOT_OPENED;
	while (fi && fo && (n = fread(buf, 1, sizeof buf, fi)) > 0)
		fwrite(buf, 1, n, fo);
	if (fi) fclose(fi);
	if (fo) fclose(fo);
	(*env)->ReleaseStringUTFChars(env, in, pi);
	(*env)->ReleaseStringUTFChars(env, out, po);
	return ret;
}

JNIEXPORT jint JNICALL Java_branovo_DidapiWrapper_GetMaxParam(JNIEnv *env, jobject o) { return 2; }

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetParamType(JNIEnv *env, jobject o, jint index)
{
	return index == 0 ? 0 : index == 1 ? 1 : 2;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetDParam(JNIEnv *env, jobject o, jint index, jdoubleArray val)
{
	if (index != 0)
		return BAD_PARAM_INDEX;
	(*env)->SetDoubleArrayRegion(env, val, 0, 1, &pixelSize);
	return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SetDParam(JNIEnv *env, jobject o, jint index, jdouble value)
{
	if (index != 0)
		return BAD_PARAM_INDEX;
	pixelSize = value;
	return OK;
}

JNIEXPORT jstring JNICALL Java_branovo_DidapiWrapper_GetSParam(JNIEnv *env, jobject o, jint index, jshortArray retval)
{
	set1s(env, retval, index == 1 ? OK : BAD_PARAM_INDEX);
	return index == 1 ? (*env)->NewStringUTF(env, deviceName) : NULL;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SetSParam(JNIEnv *env, jobject o, jint index, jstring value)
{
	const char *s;
	if (index != 1)
		return BAD_PARAM_INDEX;
	s = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(deviceName, sizeof deviceName, "%s", s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	return OK;
}

JNIEXPORT void JNICALL Java_branovo_DidapiWrapper_Exit(JNIEnv *env, jobject o)
{
	initialized = 0; selected = -1; grabbing = 0; haveImage = 0;
}

/* no SmartPan (panoramic autofocus) data on an intraoral sensor */
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SmartPan_1done(JNIEnv *env, jobject o) { return NO_IMAGE_DATA; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SmartPan_1layer(JNIEnv *env, jobject o, jint layer) { return NO_IMAGE_DATA; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SmartPan_1min_1max_1layers(JNIEnv *env, jobject o, jintArray mn, jintArray mx) { return NO_IMAGE_DATA; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_Save_1Image_1Slice(JNIEnv *env, jobject o, jstring name, jshortArray oserr, jshort format, jint slice, jintArray count)
{
	set1i(env, count, 0);
	return NO_IMAGE_DATA;
}
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetAFStatus(JNIEnv *env, jobject o, jintArray result) { set1i(env, result, 0); return NO_IMAGE_DATA; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetAFImage(JNIEnv *env, jobject o) { return NO_IMAGE_DATA; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetTopographyInfo(JNIEnv *env, jobject o, jintArray w, jintArray h) { set1i(env, w, 0); set1i(env, h, 0); return NO_IMAGE_DATA; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetTopography(JNIEnv *env, jobject o, jdoubleArray map, jint w, jint h) { return NO_IMAGE_DATA; }

JNIEXPORT jstring JNICALL Java_branovo_DidapiWrapper_GetErrorString(JNIEnv *env, jobject o, jshort code, jshortArray retval)
{
	char text[64];
	snprintf(text, sizeof text, "Sensor error %d", code);
	set1s(env, retval, OK);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_branovo_DidapiWrapper_GetString(JNIEnv *env, jobject o, jint id, jintArray args, jshortArray retval)
{
	char text[64];
	snprintf(text, sizeof text, "Sensor text %d", (int)id);
	set1s(env, retval, OK);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetVersion(JNIEnv *env, jobject o, jint sw, jintArray major, jintArray minor, jintArray fix, jintArray build, jintArray type)
{
	set1i(env, major, 1); set1i(env, minor, 0); set1i(env, fix, 0); set1i(env, build, 0); set1i(env, type, 0);
	return OK;
}
