/*
 * Stand-in for the game's native engine library "PSEngine", which this machine can't have.
 * It renders nothing. nativeInit opens the main expansion file and reads its script: the lines
 * of text at its start, each naming one public NativeHelper method with its arguments, such as
 * "SoundPlay 3 1 0.5". Each nativeRender performs the next line on the NativeHelper it was given,
 * passing the main file's path where a method takes a fileName. Every call it receives is
 * appended, with its arguments and what a NativeHelper method returned, to engine.log in the
 * cache dir.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LINES 256
#define MAX_LINE 256

static const char *methods[][2] = {
	{ "PlayMovie", "(JILjava/lang/String;)V" }, { "SoundAssign", "(IJILjava/lang/String;)V" },
	{ "SoundPlay", "(IIF)V" }, { "SoundSetVolume", "(IF)V" }, { "SoundStop", "(I)V" },
	{ "SoundUnassign", "(I)V" }, { "SoundGetPos", "(I)I" }, { "SoundPlaying", "(I)I" },
	{ "SetOpenGLState", "(I)V" }, { "SetSleeping", "(I)V" }, { "GetOpenGLStateQueue", "()V" },
	{ "GetOpenGLState", "(I)I" }, { "GetOpenGLStateNormal", "(II)Ljava/lang/String;" },
	{ "QuitGame", "()V" },
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject helper;
static FILE *logFile;
static char mainFile[1024];
static char script[MAX_LINES][MAX_LINE];
static int lineCount, nextLine;

static void logLine(const char *format, ...)
{
	va_list args;
	if (logFile == NULL)
		return;
	va_start(args, format);
	vfprintf(logFile, format, args);
	va_end(args);
	fputc('\n', logFile);
	fflush(logFile);
}

static void readScript(void)
{
	char line[MAX_LINE];
	FILE *f = fopen(mainFile, "rb");
	lineCount = nextLine = 0;
	if (f == NULL)
		return;
	while (lineCount < MAX_LINES && fgets(line, sizeof line, f) != NULL && line[0] != '\0') {
		line[strcspn(line, "\r\n")] = '\0';
		if (line[0] == '\0')
			break;
		strcpy(script[lineCount++], line);
	}
	fclose(f);
}

/* Calls the method that a script line names; writes what it returned into result. */
static void perform(JNIEnv *env, const char *line, char *result, size_t size)
{
	char name[64], *rest;
	jvalue args[4];
	int i, n = 0, found = -1;
	const char *sig;
	jmethodID id;
	jobject text;

	result[0] = '\0';
	if (sscanf(line, "%63s", name) != 1)
		return;
	for (i = 0; i < (int) (sizeof methods / sizeof methods[0]); i++)
		if (strcmp(methods[i][0], name) == 0)
			found = i;
	if (found < 0) {
		snprintf(result, size, " = unknown method");
		return;
	}
	rest = (char *) line + strlen(name);
	for (sig = methods[found][1] + 1; *sig != ')'; sig++, n++) {
		if (*sig == 'I')
			args[n].i = (jint) strtol(rest, &rest, 10);
		else if (*sig == 'J')
			args[n].j = (jlong) strtoll(rest, &rest, 10);
		else if (*sig == 'F')
			args[n].f = strtof(rest, &rest);
		else {
			args[n].l = (*env)->NewStringUTF(env, mainFile);
			sig = strchr(sig, ';');
		}
	}
	id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, helper), name, methods[found][1]);
	if (*++sig == 'I')
		snprintf(result, size, " = %d", (int) (*env)->CallIntMethodA(env, helper, id, args));
	else if (*sig == 'L') {
		text = (*env)->CallObjectMethodA(env, helper, id, args);
		if (text != NULL) {
			const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
			snprintf(result, size, " = %s", chars);
			(*env)->ReleaseStringUTFChars(env, text, chars);
		}
	} else
		(*env)->CallVoidMethodA(env, helper, id, args);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		snprintf(result, size, " = exception");
	}
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngine_setNativeHelper(JNIEnv *env, jclass cls, jobject h)
{
	pthread_mutex_lock(&lock);
	if (helper != NULL)
		(*env)->DeleteGlobalRef(env, helper);
	helper = (*env)->NewGlobalRef(env, h);
	logLine("setNativeHelper");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngine_nativePause(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	logLine("nativePause");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngineGLSurface_nativeEvent(JNIEnv *env, jclass cls, jint msg, jint p1, jint p2)
{
	pthread_mutex_lock(&lock);
	logLine("nativeEvent %d %d %d", msg, p1, p2);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngineGLSurface_nativeFloatEvent(JNIEnv *env, jclass cls, jint msg, jfloat p1, jfloat p2, jfloat p3)
{
	pthread_mutex_lock(&lock);
	logLine("nativeFloatEvent %d %.3f %.3f %.3f", msg, p1, p2, p3);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngineRenderer_nativeInit(JNIEnv *env, jclass cls, jstring dataDir, jstring cacheDir,
	jstring mainFileName, jstring patchFileName, jstring language, jint width, jint height, jint dpi, jint memory, jint mode)
{
	const char *data = (*env)->GetStringUTFChars(env, dataDir, NULL);
	const char *cache = (*env)->GetStringUTFChars(env, cacheDir, NULL);
	const char *mainName = (*env)->GetStringUTFChars(env, mainFileName, NULL);
	const char *patchName = patchFileName == NULL ? "" : (*env)->GetStringUTFChars(env, patchFileName, NULL);
	const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
	char path[1024];

	pthread_mutex_lock(&lock);
	if (mainName[0] != '\0') {
		snprintf(mainFile, sizeof mainFile, "%s%s", data, mainName);
		readScript();
		snprintf(path, sizeof path, "%s%sengine.log", cache, strlen(cache) > 0 && cache[strlen(cache) - 1] != '/' ? "/" : "");
		if (logFile != NULL)
			fclose(logFile);
		logFile = fopen(path, "a");
	}
	logLine("nativeInit %s %s %s %s %s %d %d %d %d %d", data, cache, mainName, patchName, lang, width, height, dpi, memory, mode);
	pthread_mutex_unlock(&lock);

	(*env)->ReleaseStringUTFChars(env, dataDir, data);
	(*env)->ReleaseStringUTFChars(env, cacheDir, cache);
	(*env)->ReleaseStringUTFChars(env, mainFileName, mainName);
	if (patchFileName != NULL)
		(*env)->ReleaseStringUTFChars(env, patchFileName, patchName);
	(*env)->ReleaseStringUTFChars(env, language, lang);
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngineRenderer_nativeRender(JNIEnv *env, jclass cls)
{
	char result[MAX_LINE];

	pthread_mutex_lock(&lock);
	if (nextLine < lineCount && helper != NULL) {
		const char *line = script[nextLine++];
		perform(env, line, result, sizeof result);
		logLine("nativeRender %s%s", line, result);
	} else
		logLine("nativeRender");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngineRenderer_nativeResize(JNIEnv *env, jclass cls, jint width, jint height)
{
	pthread_mutex_lock(&lock);
	logLine("nativeResize %d %d", width, height);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixrator_psengine_PSEngineRenderer_nativeLowMemory(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	logLine("nativeLowMemory");
	pthread_mutex_unlock(&lock);
}
