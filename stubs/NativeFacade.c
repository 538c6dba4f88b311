/*
 * Stand-in for the Windows native library NativeFacade (libNativeFacade.so; launch.sh builds it):
 * the two calls of WSJNI that the programs make.
 * GetRegIntValue reads a REG_DWORD from the registry store of bin/reg under $WINHOST_STATE;
 * GetAllDnsSuffixes adds the names of the search and domain lines of /etc/resolv.conf.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERROR_FILE_NOT_FOUND 2
#define ERROR_INVALID_DATA 13

JNIEXPORT jint JNICALL Java_com_ca_arcflash_webservice_jni_WSJNI_GetRegIntValue(
		JNIEnv *env, jclass cls, jstring keyName, jstring valueName, jstring rootKey, jobject value)
{
	const char *state = getenv("WINHOST_STATE");
	const char *key = (*env)->GetStringUTFChars(env, keyName, NULL);
	const char *name = (*env)->GetStringUTFChars(env, valueName, NULL);
	const char *root = (*env)->GetStringUTFChars(env, rootKey, NULL);
	char path[4096], type[64], data[64];
	jint result = ERROR_FILE_NOT_FOUND;

	snprintf(path, sizeof path, "%s/registry/%s/%s/%s", state ? state : ".", root, key, name);
	for (char *p = path; *p; p++) {
		if (*p == '\\')
			*p = '/';
	}
	FILE *f = fopen(path, "r");
	if (f) {
		result = ERROR_INVALID_DATA;
		if (fgets(type, sizeof type, f) && strcmp(type, "REG_DWORD\n") == 0 && fgets(data, sizeof data, f)) {
			jmethodID setValue = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "setValue", "(J)V");
			(*env)->CallVoidMethod(env, value, setValue, (jlong)strtoul(data, NULL, 0));
			result = 0;
		}
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, keyName, key);
	(*env)->ReleaseStringUTFChars(env, valueName, name);
	(*env)->ReleaseStringUTFChars(env, rootKey, root);
	return result;
}

JNIEXPORT jint JNICALL Java_com_ca_arcflash_webservice_jni_WSJNI_GetAllDnsSuffixes(
		JNIEnv *env, jclass cls, jobject suffixes)
{
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, suffixes), "add", "(Ljava/lang/Object;)Z");
	char line[1024];
	FILE *f = fopen("/etc/resolv.conf", "r");
	if (!f)
		return ERROR_FILE_NOT_FOUND;
	while (fgets(line, sizeof line, f)) {
		char *word = strtok(line, " \t\r\n");
		if (!word || (strcmp(word, "search") != 0 && strcmp(word, "domain") != 0))
			continue;
		while ((word = strtok(NULL, " \t\r\n")) != NULL) {
			(*env)->CallBooleanMethod(env, suffixes, add, (*env)->NewStringUTF(env, word));
		}
	}
	fclose(f);
	return 0;
}
