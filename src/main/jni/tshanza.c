/*
 * tshanza: hangul-to-hanja lookup behind com.ralnelia.gkbd.automata.hanja.TSKoreanHanja, over
 * libhangul's hanja table (Debian's libhangul-data).
 *
 * nativeGetHanzaEx(hangul): every hanja reading exactly as the hangul given, as long as it,
 * concatenated in the table's order; "" when there is none.
 * nativeGetHanzaMean(hanja, hangul): the table's meaning of that hanja for that reading.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <hangul.h>

static HanjaTable *g_table;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static HanjaTable *table(void) {
	pthread_mutex_lock(&g_lock);
	if (!g_table)
		g_table = hanja_table_load(NULL);
	pthread_mutex_unlock(&g_lock);
	return g_table;
}

/* The number of UTF-16 units of a UTF-8 string. */
static int utf16Length(const char *s) {
	int n = 0;
	const unsigned char *p = (const unsigned char *) s;
	for (; *p; p++) {
		if ((*p & 0xC0) != 0x80)
			n++;
		if ((*p & 0xF8) == 0xF0)
			n++;
	}
	return n;
}

static HanjaList *lookup(JNIEnv *env, jstring hangul, int *length) {
	const char *key;
	HanjaList *list;
	if (!hangul || !table())
		return NULL;
	*length = (*env)->GetStringLength(env, hangul);
	key = (*env)->GetStringUTFChars(env, hangul, NULL);
	list = hanja_table_match_exact(g_table, key);
	(*env)->ReleaseStringUTFChars(env, hangul, key);
	return list;
}

static jstring candidates(JNIEnv *env, jstring hangul) {
	int i, n, length = 0;
	size_t used = 0;
	char *joined;
	jstring result;
	HanjaList *list = lookup(env, hangul, &length);
	n = list ? hanja_list_get_size(list) : 0;
	joined = calloc(1, 1);
	for (i = 0; i < n; i++) {
		const char *value = hanja_list_get_nth_value(list, i);
		size_t len = strlen(value);
		if (utf16Length(value) != length)
			continue;
		joined = realloc(joined, used + len + 1);
		memcpy(joined + used, value, len + 1);
		used += len;
	}
	if (list)
		hanja_list_delete(list);
	result = (*env)->NewStringUTF(env, joined);
	free(joined);
	return result;
}

#define FN(name) Java_com_ralnelia_gkbd_automata_hanja_TSKoreanHanja_##name

JNIEXPORT jstring JNICALL FN(nativeGetVersion)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "libhangul hanja table");
}

JNIEXPORT jstring JNICALL FN(nativeGetHanza)(JNIEnv *env, jclass cls, jchar ch) {
	return candidates(env, (*env)->NewString(env, &ch, 1));
}

JNIEXPORT jstring JNICALL FN(nativeGetHanzaEx)(JNIEnv *env, jclass cls, jstring hangul) {
	return candidates(env, hangul);
}

JNIEXPORT jstring JNICALL FN(nativeGetHanzaMean)(JNIEnv *env, jclass cls, jchar hanja, jchar hangul) {
	int i, n, length = 0;
	jstring result = NULL;
	jstring hanjaString = (*env)->NewString(env, &hanja, 1);
	const char *wanted = (*env)->GetStringUTFChars(env, hanjaString, NULL);
	HanjaList *list = lookup(env, (*env)->NewString(env, &hangul, 1), &length);
	n = list ? hanja_list_get_size(list) : 0;
	for (i = 0; i < n && !result; i++)
		if (strcmp(hanja_list_get_nth_value(list, i), wanted) == 0)
			result = (*env)->NewStringUTF(env, hanja_list_get_nth_comment(list, i));
	if (list)
		hanja_list_delete(list);
	(*env)->ReleaseStringUTFChars(env, hanjaString, wanted);
	return result;
}
