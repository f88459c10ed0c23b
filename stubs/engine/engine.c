/*
 * Stand-in for the game's native engine (not rebuilt here). AppThread logs that the engine runs
 * and then keeps running, as a game loop does; the activity's Post methods log what they received
 * through android.util.Log with the tag IDS.LOG, so input that reached the engine can be seen.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static void Log(JNIEnv *env, const char *text)
{
	jclass ids = (*env)->FindClass(env, "com/callarex/hoggy2/IDS");
	jfieldID tag = (*env)->GetStaticFieldID(env, ids, "LOG", "Ljava/lang/String;");
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID v = (*env)->GetStaticMethodID(env, log, "v", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, v, (*env)->GetStaticObjectField(env, ids, tag), (*env)->NewStringUTF(env, text));
}

static void Post(JNIEnv *env, const char *what, jint value)
{
	char text[64];
	snprintf(text, sizeof text, "%s %d", what, (int) value);
	Log(env, text);
}

JNIEXPORT void JNICALL Java_com_callarex_hoggy2_GameThread_AppThread(JNIEnv *env, jobject thread, jstring message)
{
	Log(env, "Engine running");
	for (;;)
		sleep(1);
}

JNIEXPORT void JNICALL Java_com_callarex_hoggy2_Hoggy2Activity_PostChar(JNIEnv *env, jobject activity, jint value)
{
	Post(env, "PostChar", value);
}

JNIEXPORT void JNICALL Java_com_callarex_hoggy2_Hoggy2Activity_PostKeyDown(JNIEnv *env, jobject activity, jint value)
{
	Post(env, "PostKeyDown", value);
}

JNIEXPORT void JNICALL Java_com_callarex_hoggy2_Hoggy2Activity_PostKeyUp(JNIEnv *env, jobject activity, jint value)
{
	Post(env, "PostKeyUp", value);
}
