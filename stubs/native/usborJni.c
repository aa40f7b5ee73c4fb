/*
 * Stand-in for the native usborJni library rbxUsborJni.so (see README, stubs/), built by the
 * Maven build with gcc. It exports the JNI natives of com.altavio.usbor.NativeUsbor and hands
 * each call to the static method of the same name of the Java simulator usborjni.UsborSim
 * (stubs/java/usborjni), which simulates the Usbor driver and boards; an exception thrown there
 * reaches the caller as a NativeUsborException. Likewise the com.altavio.camera.NativeCam natives
 * go to usborjni.CamSim (simulated cameras; NativeCamException) and Vision.extractCognits to
 * usborjni.SimVision (VisionException).
 */
#include <jni.h>

#define LIB_VERSION 0x01010000
#define SIM_CLASS "usborjni/UsborSim"
#define USBOR_EXC "com/altavio/usbor/NativeUsborException"

static jmethodID simIn(JNIEnv *env, jclass *cls, const char *className, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, className);
	return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* A pending Java exception of the simulator becomes one of the class the caller expects. */
static void rethrow(JNIEnv *env, const char *exClass)
{
	jthrowable ex = (*env)->ExceptionOccurred(env);
	if (ex == NULL)
		return;
	(*env)->ExceptionClear(env);
	jclass thr = (*env)->FindClass(env, "java/lang/Throwable");
	jstring msg = (*env)->CallObjectMethod(env, ex, (*env)->GetMethodID(env, thr, "getMessage", "()Ljava/lang/String;"));
	const char *text = msg == NULL ? NULL : (*env)->GetStringUTFChars(env, msg, NULL);
	(*env)->ThrowNew(env, (*env)->FindClass(env, exClass), text == NULL ? "usborJni stand-in error" : text);
	if (text != NULL)
		(*env)->ReleaseStringUTFChars(env, msg, text);
}

#define sim(env, cls, name, sig) simIn(env, cls, SIM_CLASS, name, sig)

#define CALL_VOID(className, exClass, name, sig, ...) { \
	jclass c; jmethodID m = simIn(env, &c, className, name, sig); \
	if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__); \
	rethrow(env, exClass); }
#define CALL_RETURN(className, exClass, Kind, type, name, sig, ...) { \
	jclass c; jmethodID m = simIn(env, &c, className, name, sig); \
	type r = m == NULL ? 0 : (*env)->CallStatic##Kind##Method(env, c, m, ##__VA_ARGS__); \
	rethrow(env, exClass); \
	return r; }

#define USBOR(name) JNICALL Java_com_altavio_usbor_NativeUsbor_##name
#define SIM_VOID(name, sig, ...) CALL_VOID(SIM_CLASS, USBOR_EXC, name, sig, ##__VA_ARGS__)
#define SIM_RETURN(Kind, type, name, sig, ...) CALL_RETURN(SIM_CLASS, USBOR_EXC, Kind, type, name, sig, ##__VA_ARGS__)

JNIEXPORT jint USBOR(getLibVersion32)(JNIEnv *env, jclass cls) { return LIB_VERSION; }
JNIEXPORT void USBOR(setNativeLogFile)(JNIEnv *env, jclass cls, jstring file, jint level) SIM_VOID("setNativeLogFile", "(Ljava/lang/String;I)V", file, level)
JNIEXPORT void USBOR(refreshUsborList)(JNIEnv *env, jclass cls) SIM_VOID("refreshUsborList", "()V")
JNIEXPORT void USBOR(ref)(JNIEnv *env, jclass cls, jint h) SIM_VOID("ref", "(I)V", h)
JNIEXPORT void USBOR(unref)(JNIEnv *env, jclass cls, jint h) SIM_VOID("unref", "(I)V", h)
JNIEXPORT void USBOR(invalidate)(JNIEnv *env, jclass cls, jint h) SIM_VOID("invalidate", "(I)V", h)
JNIEXPORT jboolean USBOR(isGhost)(JNIEnv *env, jclass cls, jint h) SIM_RETURN(Boolean, jboolean, "isGhost", "(I)Z", h)
JNIEXPORT jboolean USBOR(resetDevice)(JNIEnv *env, jclass cls, jint h) SIM_RETURN(Boolean, jboolean, "resetDevice", "(I)Z", h)
JNIEXPORT jstring USBOR(getSerialNumber)(JNIEnv *env, jclass cls, jint h) SIM_RETURN(Object, jobject, "getSerialNumber", "(I)Ljava/lang/String;", h)
JNIEXPORT jstring USBOR(getOwnerName)(JNIEnv *env, jclass cls, jint h) SIM_RETURN(Object, jobject, "getOwnerName", "(I)Ljava/lang/String;", h)
JNIEXPORT jint USBOR(readUsborStatus)(JNIEnv *env, jclass cls, jint h, jbyteArray status) SIM_RETURN(Int, jint, "readUsborStatus", "(I[B)I", h, status)
JNIEXPORT void USBOR(setShutdownBehavior)(JNIEnv *env, jclass cls, jint h, jint behavior) SIM_VOID("setShutdownBehavior", "(II)V", h, behavior)
JNIEXPORT jboolean USBOR(restartFirmware)(JNIEnv *env, jclass cls, jint h) SIM_RETURN(Boolean, jboolean, "restartFirmware", "(I)Z", h)
JNIEXPORT void USBOR(shutdownFirmware)(JNIEnv *env, jclass cls, jint h) SIM_VOID("shutdownFirmware", "(I)V", h)
JNIEXPORT void USBOR(openQueues)(JNIEnv *env, jclass cls, jint h) SIM_VOID("openQueues", "(I)V", h)
JNIEXPORT void USBOR(closeQueues)(JNIEnv *env, jclass cls, jint h) SIM_VOID("closeQueues", "(I)V", h)
JNIEXPORT jint USBOR(readMsgBytes)(JNIEnv *env, jclass cls, jint h, jbyteArray buf) SIM_RETURN(Int, jint, "readMsgBytes", "(I[B)I", h, buf)
JNIEXPORT jboolean USBOR(waitForMsgAvail)(JNIEnv *env, jclass cls, jint h, jint ms) SIM_RETURN(Boolean, jboolean, "waitForMsgAvail", "(II)Z", h, ms)
JNIEXPORT jint USBOR(getMsgAvail)(JNIEnv *env, jclass cls, jint h) SIM_RETURN(Int, jint, "getMsgAvail", "(I)I", h)
JNIEXPORT void USBOR(sendMessage)(JNIEnv *env, jclass cls, jint h, jstring msg) SIM_VOID("sendMessage", "(ILjava/lang/String;)V", h, msg)
JNIEXPORT void USBOR(sendBytes)(JNIEnv *env, jclass cls, jint h, jbyteArray msg) SIM_VOID("sendBytes", "(I[B)V", h, msg)
JNIEXPORT void USBOR(updateFirmware)(JNIEnv *env, jclass cls, jint h, jbyteArray image) SIM_VOID("updateFirmware", "(I[B)V", h, image)

/* Fills the info of the index-th device of the last refresh; the int is a list index, not a handle. */
JNIEXPORT jboolean USBOR(getUsborInfo)(JNIEnv *env, jclass cls, jobject info, jint index)
{
	jclass c;
	jmethodID m = sim(env, &c, "getUsborHandle", "(I)I");
	jint h = m == NULL ? 0 : (*env)->CallStaticIntMethod(env, c, m, index);
	jobject serial = h == 0 ? NULL : (*env)->CallStaticObjectMethod(env, c, sim(env, &c, "getSerialNumber", "(I)Ljava/lang/String;"), h);
	if ((*env)->ExceptionCheck(env) || serial == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	jmethodID setInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, info), "setInfo", "(Ljava/lang/String;I)V");
	(*env)->CallVoidMethod(env, info, setInfo, serial, h);
	return JNI_TRUE;
}

static jobject queueHealth(JNIEnv *env, jint h, jboolean incoming)
{
	jint v[9];
	jclass c;
	jmethodID m = sim(env, &c, "getQueueHealth", "(IZ)[I");
	jintArray values = m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, h, incoming);
	rethrow(env, USBOR_EXC);
	if (values == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	(*env)->GetIntArrayRegion(env, values, 0, 9, v);
	jclass qh = (*env)->FindClass(env, "com/altavio/usbor/NativeQueueHealth");
	jmethodID init = (*env)->GetMethodID(env, qh, "<init>", "(IIIIIIIII)V");
	return (*env)->NewObject(env, qh, init, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
}

JNIEXPORT jobject USBOR(getBoxerHealth)(JNIEnv *env, jclass cls, jint h) { return queueHealth(env, h, JNI_TRUE); }
JNIEXPORT jobject USBOR(getWriterHealth)(JNIEnv *env, jclass cls, jint h) { return queueHealth(env, h, JNI_FALSE); }

JNIEXPORT jint JNICALL Java_com_altavio_vision_Vision_getLibVersion32(JNIEnv *env, jclass cls) { return LIB_VERSION; }

JNIEXPORT jobjectArray JNICALL Java_com_altavio_vision_Vision_extractCognits(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h,
	jboolean bright, jint bgPolyOrder, jfloat thresholdGain, jfloat red, jfloat blue, jfloat green, jint minPixels, jint maxPixels,
	jfloat minRatio, jint radialSamples, jfloat fitDiscrim, jint maxFits)
	CALL_RETURN("usborjni/SimVision", "com/altavio/vision/VisionException", Object, jobject, "extractCognits",
		"([BIIZIFFFFIIFIFI)[Lcom/altavio/vision/NexusCognit;", image, w, h, bright, bgPolyOrder, (jdouble) thresholdGain, (jdouble) red,
		(jdouble) blue, (jdouble) green, minPixels, maxPixels, (jdouble) minRatio, radialSamples, (jdouble) fitDiscrim, maxFits)

#define CAM(name) JNICALL Java_com_altavio_camera_NativeCam_##name
#define CAM_CLASS "usborjni/CamSim"
#define CAM_EXC "com/altavio/camera/NativeCamException"
#define CAM_VOID(name, sig, ...) CALL_VOID(CAM_CLASS, CAM_EXC, name, sig, ##__VA_ARGS__)
#define CAM_RETURN(Kind, type, name, sig, ...) CALL_RETURN(CAM_CLASS, CAM_EXC, Kind, type, name, sig, ##__VA_ARGS__)

JNIEXPORT void CAM(refreshCamList)(JNIEnv *env, jclass cls) CAM_VOID("refreshCamList", "()V")
JNIEXPORT jint CAM(getHandle)(JNIEnv *env, jclass cls, jint slot) CAM_RETURN(Int, jint, "getHandle", "(I)I", slot)
JNIEXPORT jint CAM(getHealthCode)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Int, jint, "getHealthCode", "(I)I", h)
JNIEXPORT jboolean CAM(isGhost)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Boolean, jboolean, "isGhost", "(I)Z", h)
JNIEXPORT jstring CAM(getPersistentId)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Object, jobject, "getPersistentId", "(I)Ljava/lang/String;", h)
JNIEXPORT jstring CAM(getDescription)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Object, jobject, "getDescription", "(I)Ljava/lang/String;", h)
JNIEXPORT jstring CAM(getDriverName)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Object, jobject, "getDriverName", "(I)Ljava/lang/String;", h)
JNIEXPORT jstring CAM(getDriverVer)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Object, jobject, "getDriverVer", "(I)Ljava/lang/String;", h)
JNIEXPORT jobjectArray CAM(getProperties)(JNIEnv *env, jclass cls, jint h)
	CAM_RETURN(Object, jobject, "getProperties", "(I)[Lcom/altavio/camera/CamProperty;", h)
JNIEXPORT jint CAM(getUsbBandwidth)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Int, jint, "getUsbBandwidth", "(I)I", h)
JNIEXPORT void CAM(setUsbBandwidth)(JNIEnv *env, jclass cls, jint h, jint bw) CAM_VOID("setUsbBandwidth", "(II)V", h, bw)
JNIEXPORT void CAM(enableCapture)(JNIEnv *env, jclass cls, jint h) CAM_VOID("enableCapture", "(I)V", h)
JNIEXPORT void CAM(disableCapture)(JNIEnv *env, jclass cls, jint h) CAM_VOID("disableCapture", "(I)V", h)
JNIEXPORT jint CAM(getImageWidth)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Int, jint, "getImageWidth", "(I)I", h)
JNIEXPORT jint CAM(getImageHeight)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Int, jint, "getImageHeight", "(I)I", h)
JNIEXPORT jint CAM(getImageSize)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Int, jint, "getImageSize", "(I)I", h)
JNIEXPORT jint CAM(getImageMod)(JNIEnv *env, jclass cls, jint h) CAM_RETURN(Int, jint, "getImageMod", "(I)I", h)
JNIEXPORT jboolean CAM(waitForImage)(JNIEnv *env, jclass cls, jint h, jint mod, jint ms)
	CAM_RETURN(Boolean, jboolean, "waitForImage", "(III)Z", h, mod, ms)
JNIEXPORT jint CAM(getImage)(JNIEnv *env, jclass cls, jint h, jbyteArray buf) CAM_RETURN(Int, jint, "getImage", "(I[B)I", h, buf)
