/*
 * tssuggestai: the word-suggestion engine behind com.ralnelia.gkbd.dic.TSSuggestAI.
 *
 * Dictionaries are UTF-8 text fed in chunks:
 *   main dictionary       word<TAB>frequency          one per line
 *   situation dictionary  condition<TAB>word          condition = TSInputSituation.COND_* index
 * Learned data lives in files under the directory given at creation, loaded again on creation:
 *   tssuggest_user.dic    word<TAB>count              words the user typed
 *   tssuggest_ai.dic      previous<TAB>word<TAB>count  words that followed another word
 *
 * Suggestions for (previous, current): words starting with current, learned next words after
 * previous first, then learned words, then the dictionary by frequency, words of an active
 * situation raised; with an empty current, the learned next words after previous.
 * Instances are kept in a table and named by their index + 1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_INSTANCES 16
#define MAX_WORD 64
#define MAX_RESULTS 24
#define MAX_CONDITIONS 64
#define SITUATION_BOOST 1000000L

typedef unsigned short wchar16;

typedef struct {
	wchar16 *text;
	int len;
	long freq;
} Word;

typedef struct {
	Word *items;
	int count;
	int cap;
} WordList;

typedef struct {
	wchar16 *prev;
	int prevLen;
	Word next;
} Pair;

typedef struct {
	Pair *items;
	int count;
	int cap;
} PairList;

typedef struct {
	char *data;
	size_t len;
	size_t cap;
} Buffer;

typedef struct {
	int used;
	pthread_mutex_t lock;
	char dir[1024];
	WordList main;
	WordList situation; /* freq holds the condition */
	WordList user;
	PairList ai;
	Buffer dicStream;
	Buffer situStream;
	int open;
	int userEnabled;
	int aiEnabled;
	int conditions[MAX_CONDITIONS];
	int conditionCount;
} Engine;

static Engine g_engines[MAX_INSTANCES];
static pthread_mutex_t g_tableLock = PTHREAD_MUTEX_INITIALIZER;

/* ------------------------------------------------------------ text */

static wchar16 lower16(wchar16 c) {
	if (c >= 'A' && c <= 'Z')
		return c + 32;
	if (c >= 0xC0 && c <= 0xDE && c != 0xD7)
		return c + 32;
	if (c >= 0x391 && c <= 0x3A9)
		return c + 32;
	if (c >= 0x410 && c <= 0x42F)
		return c + 32;
	return c;
}

static int equalsIgnoreCase(const wchar16 *a, int alen, const wchar16 *b, int blen) {
	int i;
	if (alen != blen)
		return 0;
	for (i = 0; i < alen; i++)
		if (lower16(a[i]) != lower16(b[i]))
			return 0;
	return 1;
}

static int startsWithIgnoreCase(const wchar16 *s, int slen, const wchar16 *prefix, int plen) {
	int i;
	if (plen > slen)
		return 0;
	for (i = 0; i < plen; i++)
		if (lower16(s[i]) != lower16(prefix[i]))
			return 0;
	return 1;
}

/* UTF-8 to UTF-16; returns the number of units written (at most max). */
static int utf8to16(const char *s, int n, wchar16 *out, int max) {
	int i = 0, o = 0;
	while (i < n && o < max) {
		unsigned int c = (unsigned char) s[i];
		unsigned int cp;
		int extra;
		if (c < 0x80) { cp = c; extra = 0; }
		else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; extra = 1; }
		else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; extra = 2; }
		else if ((c & 0xF8) == 0xF0) { cp = c & 0x07; extra = 3; }
		else { i++; continue; }
		if (i + extra >= n)
			break;
		i++;
		while (extra-- > 0 && i < n) {
			cp = (cp << 6) | ((unsigned char) s[i] & 0x3F);
			i++;
		}
		if (cp >= 0x10000) {
			if (o + 2 > max) break;
			cp -= 0x10000;
			out[o++] = (wchar16) (0xD800 + (cp >> 10));
			out[o++] = (wchar16) (0xDC00 + (cp & 0x3FF));
		} else {
			out[o++] = (wchar16) cp;
		}
	}
	return o;
}

/* UTF-16 to UTF-8 into out (zero-terminated). */
static void utf16to8(const wchar16 *s, int n, char *out, int max) {
	int i, o = 0;
	for (i = 0; i < n; i++) {
		unsigned int cp = s[i];
		if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n) {
			cp = 0x10000 + ((cp - 0xD800) << 10) + (s[i + 1] - 0xDC00);
			i++;
		}
		if (cp < 0x80) {
			if (o + 1 >= max) break;
			out[o++] = (char) cp;
		} else if (cp < 0x800) {
			if (o + 2 >= max) break;
			out[o++] = (char) (0xC0 | (cp >> 6));
			out[o++] = (char) (0x80 | (cp & 0x3F));
		} else if (cp < 0x10000) {
			if (o + 3 >= max) break;
			out[o++] = (char) (0xE0 | (cp >> 12));
			out[o++] = (char) (0x80 | ((cp >> 6) & 0x3F));
			out[o++] = (char) (0x80 | (cp & 0x3F));
		} else {
			if (o + 4 >= max) break;
			out[o++] = (char) (0xF0 | (cp >> 18));
			out[o++] = (char) (0x80 | ((cp >> 12) & 0x3F));
			out[o++] = (char) (0x80 | ((cp >> 6) & 0x3F));
			out[o++] = (char) (0x80 | (cp & 0x3F));
		}
	}
	out[o] = 0;
}

static wchar16 *dup16(const wchar16 *s, int n) {
	wchar16 *d = (wchar16 *) malloc(sizeof(wchar16) * (n > 0 ? n : 1));
	if (d && n > 0)
		memcpy(d, s, sizeof(wchar16) * n);
	return d;
}

/* ------------------------------------------------------------ lists */

static void wordsClear(WordList *l) {
	int i;
	for (i = 0; i < l->count; i++)
		free(l->items[i].text);
	free(l->items);
	l->items = NULL;
	l->count = l->cap = 0;
}

static Word *wordsFind(WordList *l, const wchar16 *s, int n) {
	int i;
	for (i = 0; i < l->count; i++)
		if (equalsIgnoreCase(l->items[i].text, l->items[i].len, s, n))
			return &l->items[i];
	return NULL;
}

static void wordsAdd(WordList *l, const wchar16 *s, int n, long freq) {
	if (n <= 0 || n > MAX_WORD)
		return;
	if (l->count == l->cap) {
		int cap = l->cap ? l->cap * 2 : 64;
		Word *items = (Word *) realloc(l->items, sizeof(Word) * cap);
		if (!items)
			return;
		l->items = items;
		l->cap = cap;
	}
	l->items[l->count].text = dup16(s, n);
	l->items[l->count].len = n;
	l->items[l->count].freq = freq;
	l->count++;
}

static void pairsClear(PairList *l) {
	int i;
	for (i = 0; i < l->count; i++) {
		free(l->items[i].prev);
		free(l->items[i].next.text);
	}
	free(l->items);
	l->items = NULL;
	l->count = l->cap = 0;
}

static void pairsAdd(PairList *l, const wchar16 *p, int pn, const wchar16 *w, int wn, long count) {
	int i;
	if (pn <= 0 || wn <= 0 || pn > MAX_WORD || wn > MAX_WORD)
		return;
	for (i = 0; i < l->count; i++) {
		Pair *pair = &l->items[i];
		if (equalsIgnoreCase(pair->prev, pair->prevLen, p, pn)
				&& equalsIgnoreCase(pair->next.text, pair->next.len, w, wn)) {
			pair->next.freq += count;
			return;
		}
	}
	if (l->count == l->cap) {
		int cap = l->cap ? l->cap * 2 : 64;
		Pair *items = (Pair *) realloc(l->items, sizeof(Pair) * cap);
		if (!items)
			return;
		l->items = items;
		l->cap = cap;
	}
	l->items[l->count].prev = dup16(p, pn);
	l->items[l->count].prevLen = pn;
	l->items[l->count].next.text = dup16(w, wn);
	l->items[l->count].next.len = wn;
	l->items[l->count].next.freq = count;
	l->count++;
}

static void bufferAppend(Buffer *b, const char *data, size_t n) {
	if (b->len + n > b->cap) {
		size_t cap = b->cap ? b->cap : 4096;
		char *d;
		while (cap < b->len + n)
			cap *= 2;
		d = (char *) realloc(b->data, cap);
		if (!d)
			return;
		b->data = d;
		b->cap = cap;
	}
	memcpy(b->data + b->len, data, n);
	b->len += n;
}

static void bufferClear(Buffer *b) {
	free(b->data);
	b->data = NULL;
	b->len = b->cap = 0;
}

/* ------------------------------------------------------------ files */

/*
 * Calls line(fields, lengths, count, ctx) for each line of text, split at tabs (at most 3 fields).
 */
static void forEachLine(const char *text, size_t len,
		void (*line)(const char **f, const int *fl, int nf, void *ctx), void *ctx) {
	size_t i = 0;
	while (i < len) {
		size_t end = i;
		const char *f[3];
		int fl[3], nf = 0;
		size_t start = i;
		while (end < len && text[end] != '\n')
			end++;
		{
			size_t j = start, fs = start;
			for (; j <= end && nf < 3; j++) {
				if (j == end || text[j] == '\t') {
					size_t fe = j;
					if (fe > fs && text[fe - 1] == '\r')
						fe--;
					f[nf] = text + fs;
					fl[nf] = (int) (fe - fs);
					nf++;
					fs = j + 1;
				}
			}
		}
		if (nf > 0 && fl[0] > 0 && text[start] != '#')
			line(f, fl, nf, ctx);
		i = end + 1;
	}
}

static long parseLong(const char *s, int n) {
	char tmp[32];
	if (n <= 0 || n >= (int) sizeof(tmp))
		return 0;
	memcpy(tmp, s, n);
	tmp[n] = 0;
	return strtol(tmp, NULL, 10);
}

static void mainLine(const char **f, const int *fl, int nf, void *ctx) {
	wchar16 w[MAX_WORD];
	int n = utf8to16(f[0], fl[0], w, MAX_WORD);
	wordsAdd((WordList *) ctx, w, n, nf > 1 ? parseLong(f[1], fl[1]) : 1);
}

static void situationLine(const char **f, const int *fl, int nf, void *ctx) {
	wchar16 w[MAX_WORD];
	int n;
	if (nf < 2)
		return;
	n = utf8to16(f[1], fl[1], w, MAX_WORD);
	wordsAdd((WordList *) ctx, w, n, parseLong(f[0], fl[0]));
}

static void aiLine(const char **f, const int *fl, int nf, void *ctx) {
	wchar16 p[MAX_WORD], w[MAX_WORD];
	int pn, wn;
	if (nf < 3)
		return;
	pn = utf8to16(f[0], fl[0], p, MAX_WORD);
	wn = utf8to16(f[1], fl[1], w, MAX_WORD);
	pairsAdd((PairList *) ctx, p, pn, w, wn, parseLong(f[2], fl[2]));
}

static char *readFile(const char *path, size_t *len) {
	FILE *fp = fopen(path, "rb");
	char *data = NULL;
	size_t cap = 0, n;
	char chunk[8192];
	*len = 0;
	if (!fp)
		return NULL;
	while ((n = fread(chunk, 1, sizeof(chunk), fp)) > 0) {
		if (*len + n > cap) {
			char *d;
			cap = (cap ? cap * 2 : 16384) + n;
			d = (char *) realloc(data, cap);
			if (!d)
				break;
			data = d;
		}
		memcpy(data + *len, chunk, n);
		*len += n;
	}
	fclose(fp);
	return data;
}

static void filePath(Engine *e, const char *name, char *out, size_t max) {
	snprintf(out, max, "%s/%s", e->dir, name);
}

static void loadLearned(Engine *e) {
	char path[1100];
	size_t len;
	char *data;
	filePath(e, "tssuggest_user.dic", path, sizeof(path));
	data = readFile(path, &len);
	if (data) {
		forEachLine(data, len, mainLine, &e->user);
		free(data);
	}
	filePath(e, "tssuggest_ai.dic", path, sizeof(path));
	data = readFile(path, &len);
	if (data) {
		forEachLine(data, len, aiLine, &e->ai);
		free(data);
	}
}

static void saveUser(Engine *e) {
	char path[1100], tmp[1110], w[MAX_WORD * 4 + 1];
	FILE *fp;
	int i;
	filePath(e, "tssuggest_user.dic", path, sizeof(path));
	snprintf(tmp, sizeof(tmp), "%s.tmp", path);
	fp = fopen(tmp, "wb");
	if (!fp)
		return;
	for (i = 0; i < e->user.count; i++) {
		utf16to8(e->user.items[i].text, e->user.items[i].len, w, sizeof(w));
		fprintf(fp, "%s\t%ld\n", w, e->user.items[i].freq);
	}
	fclose(fp);
	rename(tmp, path);
}

static void saveAi(Engine *e) {
	char path[1100], tmp[1110], p[MAX_WORD * 4 + 1], w[MAX_WORD * 4 + 1];
	FILE *fp;
	int i;
	filePath(e, "tssuggest_ai.dic", path, sizeof(path));
	snprintf(tmp, sizeof(tmp), "%s.tmp", path);
	fp = fopen(tmp, "wb");
	if (!fp)
		return;
	for (i = 0; i < e->ai.count; i++) {
		utf16to8(e->ai.items[i].prev, e->ai.items[i].prevLen, p, sizeof(p));
		utf16to8(e->ai.items[i].next.text, e->ai.items[i].next.len, w, sizeof(w));
		fprintf(fp, "%s\t%s\t%ld\n", p, w, e->ai.items[i].next.freq);
	}
	fclose(fp);
	rename(tmp, path);
}

/* ------------------------------------------------------------ suggestions */

typedef struct {
	const Word *word;
	int tier;  /* 0 learned after previous, 1 learned word, 2 dictionary */
	long score;
} Candidate;

static int situationActive(Engine *e, const Word *w) {
	int i, c;
	for (i = 0; i < e->situation.count; i++) {
		if (!equalsIgnoreCase(e->situation.items[i].text, e->situation.items[i].len, w->text, w->len))
			continue;
		for (c = 0; c < e->conditionCount; c++)
			if (e->conditions[c] == (int) e->situation.items[i].freq)
				return 1;
	}
	return 0;
}

static void addCandidate(Candidate *list, int *count, const Word *w, int tier, long score) {
	int i;
	for (i = 0; i < *count; i++) {
		if (equalsIgnoreCase(list[i].word->text, list[i].word->len, w->text, w->len)) {
			if (tier < list[i].tier || (tier == list[i].tier && score > list[i].score)) {
				list[i].tier = tier;
				list[i].score = score;
			}
			return;
		}
	}
	list[*count].word = w;
	list[*count].tier = tier;
	list[*count].score = score;
	(*count)++;
}

static int compareCandidates(const void *a, const void *b) {
	const Candidate *x = (const Candidate *) a, *y = (const Candidate *) b;
	if (x->tier != y->tier)
		return x->tier - y->tier;
	if (x->score != y->score)
		return x->score > y->score ? -1 : 1;
	return x->word->len - y->word->len;
}

/* Fills result with the ranked words (pointers into the engine) and returns their number. */
static int suggest(Engine *e, const wchar16 *prev, int pn, const wchar16 *cur, int cn, const Word **result) {
	Candidate *list;
	int count = 0, i, n;
	int cap = e->main.count + e->user.count + e->ai.count + 1;
	list = (Candidate *) malloc(sizeof(Candidate) * cap);
	if (!list)
		return 0;
	if (e->aiEnabled && pn > 0) {
		for (i = 0; i < e->ai.count; i++) {
			const Pair *p = &e->ai.items[i];
			if (equalsIgnoreCase(p->prev, p->prevLen, prev, pn)
					&& startsWithIgnoreCase(p->next.text, p->next.len, cur, cn))
				addCandidate(list, &count, &p->next, 0, p->next.freq);
		}
	}
	if (cn > 0) {
		if (e->userEnabled) {
			for (i = 0; i < e->user.count; i++) {
				const Word *w = &e->user.items[i];
				if (startsWithIgnoreCase(w->text, w->len, cur, cn))
					addCandidate(list, &count, w, 1, w->freq);
			}
		}
		for (i = 0; i < e->main.count; i++) {
			const Word *w = &e->main.items[i];
			if (startsWithIgnoreCase(w->text, w->len, cur, cn))
				addCandidate(list, &count, w, 2, w->freq + (situationActive(e, w) ? SITUATION_BOOST : 0));
		}
	}
	qsort(list, count, sizeof(Candidate), compareCandidates);
	n = count < MAX_RESULTS ? count : MAX_RESULTS;
	for (i = 0; i < n; i++)
		result[i] = list[i].word;
	free(list);
	return n;
}

/* ------------------------------------------------------------ JNI helpers */

static Engine *engine(jint handle) {
	if (handle < 1 || handle > MAX_INSTANCES || !g_engines[handle - 1].used)
		return NULL;
	return &g_engines[handle - 1];
}

static int jstring16(JNIEnv *env, jstring s, wchar16 *out, int max) {
	int n;
	if (!s)
		return 0;
	n = (*env)->GetStringLength(env, s);
	if (n > max)
		n = max;
	(*env)->GetStringRegion(env, s, 0, n, (jchar *) out);
	return n;
}

static int jchars16(JNIEnv *env, jcharArray a, wchar16 *out, int max) {
	int n, i;
	if (!a)
		return 0;
	n = (*env)->GetArrayLength(env, a);
	if (n > max)
		n = max;
	(*env)->GetCharArrayRegion(env, a, 0, n, (jchar *) out);
	for (i = 0; i < n; i++)
		if (out[i] == 0)
			return i;
	return n;
}

static int trimmed(wchar16 *s, int n) {
	int start = 0;
	while (start < n && s[start] <= ' ')
		start++;
	while (n > start && s[n - 1] <= ' ')
		n--;
	if (start > 0)
		memmove(s, s + start, sizeof(wchar16) * (n - start));
	return n - start;
}

#define FN(name) Java_com_ralnelia_gkbd_dic_TSSuggestAI_##name

JNIEXPORT jint JNICALL FN(nativeCreateObject)(JNIEnv *env, jclass cls, jstring dir) {
	int i, handle = 0;
	pthread_mutex_lock(&g_tableLock);
	for (i = 0; i < MAX_INSTANCES; i++) {
		if (!g_engines[i].used) {
			Engine *e = &g_engines[i];
			const char *d = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
			memset(e, 0, sizeof(Engine));
			e->used = 1;
			pthread_mutex_init(&e->lock, NULL);
			snprintf(e->dir, sizeof(e->dir), "%s", d ? d : ".");
			if (d)
				(*env)->ReleaseStringUTFChars(env, dir, d);
			e->userEnabled = e->aiEnabled = 1;
			loadLearned(e);
			handle = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&g_tableLock);
	return handle;
}

JNIEXPORT void JNICALL FN(nativeReleaseObject)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&g_tableLock);
	wordsClear(&e->main);
	wordsClear(&e->situation);
	wordsClear(&e->user);
	pairsClear(&e->ai);
	bufferClear(&e->dicStream);
	bufferClear(&e->situStream);
	pthread_mutex_destroy(&e->lock);
	e->used = 0;
	pthread_mutex_unlock(&g_tableLock);
}

JNIEXPORT void JNICALL FN(nativeResetDicStream)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&e->lock);
	bufferClear(&e->dicStream);
	bufferClear(&e->situStream);
	pthread_mutex_unlock(&e->lock);
}

static void addStream(JNIEnv *env, Buffer *b, jbyteArray data, jint n) {
	jbyte *bytes;
	if (!data || n <= 0)
		return;
	if (n > (*env)->GetArrayLength(env, data))
		n = (*env)->GetArrayLength(env, data);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	bufferAppend(b, (const char *) bytes, (size_t) n);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(nativeAddDicStream)(JNIEnv *env, jclass cls, jint h, jbyteArray data, jint n) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&e->lock);
	addStream(env, &e->dicStream, data, n);
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeAddSituStream)(JNIEnv *env, jclass cls, jint h, jbyteArray data, jint n) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&e->lock);
	addStream(env, &e->situStream, data, n);
	pthread_mutex_unlock(&e->lock);
}

/* Parses the streamed dictionaries; open when the main dictionary holds a word. */
JNIEXPORT jboolean JNICALL FN(nativeFlushDicStream)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	jboolean open;
	if (!e)
		return JNI_FALSE;
	pthread_mutex_lock(&e->lock);
	wordsClear(&e->main);
	wordsClear(&e->situation);
	if (e->dicStream.len > 0)
		forEachLine(e->dicStream.data, e->dicStream.len, mainLine, &e->main);
	if (e->situStream.len > 0)
		forEachLine(e->situStream.data, e->situStream.len, situationLine, &e->situation);
	bufferClear(&e->dicStream);
	bufferClear(&e->situStream);
	e->open = e->main.count > 0;
	open = e->open ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&e->lock);
	return open;
}

JNIEXPORT jboolean JNICALL FN(nativeOpenDictFile)(JNIEnv *env, jclass cls, jint h,
		jbyteArray dic, jint dicLen, jbyteArray situ, jint situLen) {
	FN(nativeResetDicStream)(env, cls, h);
	FN(nativeAddDicStream)(env, cls, h, dic, dicLen);
	FN(nativeAddSituStream)(env, cls, h, situ, situLen);
	return FN(nativeFlushDicStream)(env, cls, h);
}

JNIEXPORT void JNICALL FN(nativeSetCurrentSitucation)(JNIEnv *env, jclass cls, jint h, jintArray situations, jint n) {
	Engine *e = engine(h);
	if (!e || !situations)
		return;
	if (n > (*env)->GetArrayLength(env, situations))
		n = (*env)->GetArrayLength(env, situations);
	if (n > MAX_CONDITIONS)
		n = MAX_CONDITIONS;
	pthread_mutex_lock(&e->lock);
	(*env)->GetIntArrayRegion(env, situations, 0, n, e->conditions);
	e->conditionCount = n;
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeClearUserDic)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&e->lock);
	wordsClear(&e->user);
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeClearAiDic)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&e->lock);
	pairsClear(&e->ai);
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeEnableAiDic)(JNIEnv *env, jclass cls, jint h, jboolean enable) {
	Engine *e = engine(h);
	if (e)
		e->aiEnabled = enable ? 1 : 0;
}

JNIEXPORT void JNICALL FN(nativeEnableUserDic)(JNIEnv *env, jclass cls, jint h, jboolean enable) {
	Engine *e = engine(h);
	if (e)
		e->userEnabled = enable ? 1 : 0;
}

JNIEXPORT jboolean JNICALL FN(nativeIsEnableAiDic)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	return e && e->aiEnabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeIsEnableUserDic)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	return e && e->userEnabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeIsOpen)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	return e && e->open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativeAddWordToUserDB)(JNIEnv *env, jclass cls, jint h, jstring word) {
	Engine *e = engine(h);
	wchar16 w[MAX_WORD];
	int n;
	Word *found;
	if (!e)
		return;
	n = trimmed(w, jstring16(env, word, w, MAX_WORD));
	if (n <= 0)
		return;
	pthread_mutex_lock(&e->lock);
	found = wordsFind(&e->user, w, n);
	if (found)
		found->freq++;
	else
		wordsAdd(&e->user, w, n, 1);
	pthread_mutex_unlock(&e->lock);
}

/* A word that followed another: learned as a pair, and the word itself as a user word. */
JNIEXPORT void JNICALL FN(nativeAddWordSequnce)(JNIEnv *env, jclass cls, jint h, jstring prev, jstring word) {
	Engine *e = engine(h);
	wchar16 p[MAX_WORD];
	int pn;
	if (!e)
		return;
	pn = trimmed(p, jstring16(env, prev, p, MAX_WORD));
	{
		wchar16 w[MAX_WORD];
		int wn = trimmed(w, jstring16(env, word, w, MAX_WORD));
		if (wn <= 0)
			return;
		pthread_mutex_lock(&e->lock);
		pairsAdd(&e->ai, p, pn, w, wn, 1);
		pthread_mutex_unlock(&e->lock);
	}
	FN(nativeAddWordToUserDB)(env, cls, h, word);
}

JNIEXPORT jobjectArray JNICALL FN(nativeGetSuggest)(JNIEnv *env, jclass cls, jint h, jstring prev, jstring cur) {
	Engine *e = engine(h);
	wchar16 p[MAX_WORD], c[MAX_WORD];
	const Word *result[MAX_RESULTS];
	int pn, cn, n, i;
	jobjectArray out;
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	if (!e)
		return (*env)->NewObjectArray(env, 0, stringClass, NULL);
	pn = trimmed(p, jstring16(env, prev, p, MAX_WORD));
	cn = jstring16(env, cur, c, MAX_WORD);
	pthread_mutex_lock(&e->lock);
	n = suggest(e, p, pn, c, cn, result);
	out = (*env)->NewObjectArray(env, n, stringClass, NULL);
	for (i = 0; out && i < n; i++) {
		jstring s = (*env)->NewString(env, (const jchar *) result[i]->text, result[i]->len);
		(*env)->SetObjectArrayElement(env, out, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	pthread_mutex_unlock(&e->lock);
	return out;
}

/* Writes the words separated by '\n', zero-terminated, into out; returns the length written. */
JNIEXPORT jint JNICALL FN(nativeGetSuggestV3)(JNIEnv *env, jclass cls, jint h, jcharArray prev, jcharArray cur,
		jcharArray out, jint outLen) {
	Engine *e = engine(h);
	wchar16 p[MAX_WORD], c[MAX_WORD];
	const Word *result[MAX_RESULTS];
	wchar16 *buf;
	int pn, cn, n, i, len = 0;
	if (!e || !out)
		return 0;
	if (outLen > (*env)->GetArrayLength(env, out))
		outLen = (*env)->GetArrayLength(env, out);
	if (outLen <= 1)
		return 0;
	pn = trimmed(p, jchars16(env, prev, p, MAX_WORD));
	cn = jchars16(env, cur, c, MAX_WORD);
	buf = (wchar16 *) malloc(sizeof(wchar16) * outLen);
	if (!buf)
		return 0;
	pthread_mutex_lock(&e->lock);
	n = suggest(e, p, pn, c, cn, result);
	for (i = 0; i < n; i++) {
		if (len + result[i]->len + 2 > outLen)
			break;
		memcpy(buf + len, result[i]->text, sizeof(wchar16) * result[i]->len);
		len += result[i]->len;
		buf[len++] = '\n';
	}
	pthread_mutex_unlock(&e->lock);
	buf[len] = 0;
	(*env)->SetCharArrayRegion(env, out, 0, len + 1, (const jchar *) buf);
	free(buf);
	return len;
}

JNIEXPORT void JNICALL FN(nativeSaveAiDic)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&e->lock);
	saveAi(e);
	pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeSaveUserDic)(JNIEnv *env, jclass cls, jint h) {
	Engine *e = engine(h);
	if (!e)
		return;
	pthread_mutex_lock(&e->lock);
	saveUser(e);
	pthread_mutex_unlock(&e->lock);
}
