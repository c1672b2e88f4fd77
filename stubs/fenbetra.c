/*
 * Stand-in for libfenbetra.so, the native game, which is not part of this repository. Each entry
 * point of talvavan.QuadNative writes one line to the Android log under the tag QuadNative: its
 * name, then its arguments separated by spaces (the activity and the Surface left out). The game,
 * its renderer and its calls back into MainActivity are not rebuilt.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(JNIEnv *env, const char *format, ...) {
	va_list args;
	va_start(args, format);
	int size = vsnprintf(NULL, 0, format, args) + 1;
	va_end(args);
	char *line = malloc(size);
	va_start(args, format);
	vsnprintf(line, size, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "QuadNative"), message = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, log);
	free(line);
}

#define ENTRY(name) JNIEXPORT void JNICALL Java_talvavan_QuadNative_##name

ENTRY(activityOnCreate)(JNIEnv *env, jclass c, jobject activity) { say(env, "activityOnCreate"); }
ENTRY(activityOnResume)(JNIEnv *env, jclass c) { say(env, "activityOnResume"); }
ENTRY(activityOnPause)(JNIEnv *env, jclass c) { say(env, "activityOnPause"); }
ENTRY(activityOnDestroy)(JNIEnv *env, jclass c) { say(env, "activityOnDestroy"); }
ENTRY(surfaceOnSurfaceCreated)(JNIEnv *env, jclass c, jobject surface) { say(env, "surfaceOnSurfaceCreated"); }
ENTRY(surfaceOnSurfaceChanged)(JNIEnv *env, jclass c, jobject surface, jint width, jint height) { say(env, "surfaceOnSurfaceChanged %d %d", width, height); }
ENTRY(surfaceOnTouchTime)(JNIEnv *env, jclass c, jlong nanos) { say(env, "surfaceOnTouchTime %lld", (long long) nanos); }
ENTRY(surfaceOnTouch)(JNIEnv *env, jclass c, jint id, jint action, jfloat x, jfloat y) { say(env, "surfaceOnTouch %d %d %g %g", id, action, x, y); }
ENTRY(surfaceOnSurfaceDestroyed)(JNIEnv *env, jclass c, jobject surface) { say(env, "surfaceOnSurfaceDestroyed"); }
ENTRY(surfaceOnKeyDown)(JNIEnv *env, jclass c, jint code) { say(env, "surfaceOnKeyDown %d", code); }
ENTRY(surfaceOnKeyUp)(JNIEnv *env, jclass c, jint code) { say(env, "surfaceOnKeyUp %d", code); }
ENTRY(surfaceOnCharacter)(JNIEnv *env, jclass c, jint unicode) { say(env, "surfaceOnCharacter %d", unicode); }
ENTRY(surfaceOnKeyboard)(JNIEnv *env, jclass c, jint under) { say(env, "surfaceOnKeyboard %d", under); }
ENTRY(surfaceOnSideBars)(JNIEnv *env, jclass c, jint left, jint right) { say(env, "surfaceOnSideBars %d %d", left, right); }

ENTRY(surfaceOnText)(JNIEnv *env, jclass c, jstring text, jint start, jint end, jint composeStart, jint composeEnd, jint generation) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	say(env, "surfaceOnText %s %d %d %d %d %d", chars, start, end, composeStart, composeEnd, generation);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}
