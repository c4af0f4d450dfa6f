/*
 * tskorautomata: the Hangul automaton behind com.ralnelia.gkbd.automata.TSKoreanAutomata.
 *
 * Each key gives one input unit: a compatibility jamo, a chunjiin stroke (U+318D) or another
 * character of a multitap set. The units of the syllable being composed are kept and parsed
 * again after every key: initial, medial (compound vowels and strokes combine), final (compound
 * finals combine), a final moving to the next syllable when a vowel follows. Everything before
 * the last syllable is committed, so delete takes back one unit, i.e. one jamo or stroke.
 * Keys whose slot has a cycle (e.g. chunjiin ㄱ→ㅋ→ㄲ) replace their unit when pressed again
 * while the cycle is open; with multitap on, the Java timer closes it after the delay.
 * Results are written as "text\ndelete-count\n". Instances are named by their index + 1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define MAX_INSTANCES 16
#define MAX_SLOTS 40
#define MAX_UNITS 32
#define MAX_MULTITAP 16
#define MAX_SET 12
#define MAX_OUT 64

typedef unsigned short wchar16;

enum { MODE_QWERTY, MODE_17, MODE_DANMOEUM, MODE_CHUNJIIN, MODE_NARAGUL, MODE_VEGA, MODE_COUNT };

#define ARAEA 0x318D      /* ㆍ, one chunjiin stroke */
#define SSANG_ARAEA 0x11A2 /* two strokes */
#define MIDDLE_DOT 0x00B7 /* the stroke key's label */
#define HOEK 0xD68D       /* 획: adds a stroke to the last jamo */
#define SSANG 0xC30D      /* 쌍: doubles the last consonant */

/* The jamo of each slot, in the order of TSKoreanAutomata.mKeyLabelsForMode. */
static const char *const SLOT_LABELS[MODE_COUNT] = {
	"ㅁㅠㅊㅇㄷㄹㅎㅗㅑㅓㅏㅣㅡㅜㅐㅔㅂㄱㄴㅅㅕㅍㅈㅌㅛㅋ",
	"ㅣ·ㅡㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ",
	"ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎㅓㅏㅣㅗㅐㅔㅜㅡ",
	"ㅣ·ㅡㄱㄴㄷㅂㅅㅈㅇ",
	"획쌍ㄱㄴㅏㄹㅁㅗㅅㅇㅣㅡ",
	"ㄱㅣㅏㄷㄴㅓㅁㅂㅗㅈㅇㅜ"
};

/* What repeated presses of a slot's key cycle through, per mode (first char = the slot). */
static const char *const CYCLES[MODE_COUNT][13] = {
	{ 0 },
	{ "ㄱㄲ", "ㄷㄸ", "ㅂㅃ", "ㅅㅆ", "ㅈㅉ", 0 },
	{ "ㄱㄲ", "ㄷㄸ", "ㅂㅃ", "ㅅㅆ", "ㅈㅉ", "ㅏㅑ", "ㅓㅕ", "ㅗㅛ", "ㅜㅠ", "ㅐㅒ", "ㅔㅖ", 0 },
	{ "ㄱㅋㄲ", "ㄴㄹ", "ㄷㅌㄸ", "ㅂㅍㅃ", "ㅅㅎㅆ", "ㅈㅊㅉ", "ㅇㅁ", 0 },
	{ "ㅏㅓ", "ㅗㅜ", 0 },
	{ "ㄱㅋㄲ", "ㄴㄹ", "ㄷㅌㄸ", "ㅁㅅㅆ", "ㅂㅍㅃ", "ㅈㅊㅉ", "ㅇㅎ", "ㅏㅑ", "ㅓㅕ", "ㅗㅛ", "ㅜㅠ", "ㅣㅡ", 0 }
};

/* pairs: from, to */
static const char *const SHIFTED = "ㄱㄲㄷㄸㅂㅃㅅㅆㅈㅉㅐㅒㅔㅖ";
static const char *const STROKE_ADDED = "ㄱㅋㄴㄷㄷㅌㅁㅂㅂㅍㅅㅈㅈㅊㅇㅎㅏㅑㅓㅕㅗㅛㅜㅠ";
/* triples: first, second, result */
static const char *const VOWEL_PAIRS = "ㅗㅏㅘㅗㅐㅙㅗㅣㅚㅜㅓㅝㅜㅔㅞㅜㅣㅟㅡㅣㅢ";
static const char *const VOWEL_PAIRS_I = "ㅏㅣㅐㅑㅣㅒㅓㅣㅔㅕㅣㅖㅘㅣㅙㅝㅣㅞ";
static const char *const STROKE_PAIRS = "ㅣㆍㅏㅏㆍㅑㆍㅣㅓᆢㅣㅕㆍㅡㅗᆢㅡㅛㅡㆍㅜㅜㆍㅠㅏㅣㅐㅑㅣㅒㅓㅣㅔㅕㅣㅖ"
	"ㅗㅣㅚㅚㆍㅘㅘㅣㅙㅜㅣㅟㅠㅣㅝㅝㅣㅞㅡㅣㅢ";
static const char *const FINAL_PAIRS = "ㄱㅅㄳㄴㅈㄵㄴㅎㄶㄹㄱㄺㄹㅁㄻㄹㅂㄼㄹㅅㄽㄹㅌㄾㄹㅍㄿㄹㅎㅀㅂㅅㅄ";
static const char *const INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
static const char *const FINALS = "ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";

typedef struct {
	int keyCode;
	wchar16 set[MAX_SET];
	int len;
} Cycle;

typedef struct {
	int used;
	int mode;
	int useMultitap;
	int keyCodes[MAX_SLOTS];
	int slotCount;
	Cycle multitap[MAX_MULTITAP];
	int multitapCount;
	wchar16 units[MAX_UNITS];
	int unitCount;
	int compLen;         /* length of the composition last reported */
	int lastKey;         /* key of the last unit, for cycles */
	int cycleIndex;
	int cycleOpen;
	wchar16 lastOutput;
} Automaton;

typedef struct {
	wchar16 cho, jung, jong1, jong2, other;
	int start;
} Syllable;

static Automaton g_automata[MAX_INSTANCES];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* UTF-8 (BMP only) to UTF-16; returns the count. */
static int decode(const char *s, wchar16 *out, int max) {
	int n = 0;
	const unsigned char *p = (const unsigned char *) s;
	while (*p && n < max) {
		if (*p < 0x80)
			out[n++] = *p++;
		else if ((*p & 0xE0) == 0xC0) {
			out[n++] = (wchar16) (((p[0] & 0x1F) << 6) | (p[1] & 0x3F));
			p += 2;
		} else {
			out[n++] = (wchar16) (((p[0] & 0x0F) << 12) | ((p[1] & 0x3F) << 6) | (p[2] & 0x3F));
			p += 3;
		}
	}
	return n;
}

static int indexIn(const char *table, wchar16 c) {
	wchar16 t[64];
	int i, n = decode(table, t, 64);
	for (i = 0; i < n; i++)
		if (t[i] == c)
			return i;
	return -1;
}

/* The second of the pair that starts with c, or 0. */
static wchar16 mapped(const char *pairs, wchar16 c) {
	wchar16 t[64];
	int i, n = decode(pairs, t, 64);
	for (i = 0; i + 1 < n; i += 2)
		if (t[i] == c)
			return t[i + 1];
	return 0;
}

static wchar16 combined(const char *triples, wchar16 a, wchar16 b) {
	wchar16 t[96];
	int i, n = decode(triples, t, 96);
	for (i = 0; i + 2 < n; i += 3)
		if (t[i] == a && t[i + 1] == b)
			return t[i + 2];
	return 0;
}

static int isConsonant(wchar16 c) {
	return c >= 0x3131 && c <= 0x314E;
}

static int isVowel(wchar16 c) {
	return (c >= 0x314F && c <= 0x3163) || c == ARAEA || c == SSANG_ARAEA;
}

static int isStrokeMode(int mode) {
	return mode == MODE_CHUNJIIN || mode == MODE_17;
}

static wchar16 combineVowels(const Automaton *a, wchar16 first, wchar16 second) {
	wchar16 c;
	if (isStrokeMode(a->mode)) {
		if (first == ARAEA && second == ARAEA)
			return SSANG_ARAEA;
		return combined(STROKE_PAIRS, first, second);
	}
	c = combined(VOWEL_PAIRS, first, second);
	if (!c && (a->mode == MODE_NARAGUL || a->mode == MODE_VEGA))
		c = combined(VOWEL_PAIRS_I, first, second);
	return c;
}

static int parse(const Automaton *a, Syllable *out) {
	int i, n = 0;
	Syllable cur;
	memset(&cur, 0, sizeof(cur));
#define EMPTY (!cur.cho && !cur.jung && !cur.other)
#define PUSH() do { if (!EMPTY) out[n++] = cur; memset(&cur, 0, sizeof(cur)); } while (0)
	for (i = 0; i < a->unitCount; i++) {
		wchar16 x = a->units[i];
		if (isConsonant(x)) {
			int complete = cur.jung && cur.jung != ARAEA && cur.jung != SSANG_ARAEA;
			if (EMPTY)
				cur.cho = x, cur.start = i;
			else if (cur.cho && complete && !cur.jong1 && indexIn(FINALS, x) >= 0)
				cur.jong1 = x;
			else if (cur.jong1 && !cur.jong2 && combined(FINAL_PAIRS, cur.jong1, x))
				cur.jong2 = x;
			else {
				PUSH();
				cur.cho = x, cur.start = i;
			}
		} else if (isVowel(x)) {
			wchar16 c;
			if (EMPTY)
				cur.jung = x, cur.start = i;
			else if (cur.jong1) {
				/* the last final moves to the new syllable */
				wchar16 moved = cur.jong2 ? cur.jong2 : cur.jong1;
				if (cur.jong2)
					cur.jong2 = 0;
				else
					cur.jong1 = 0;
				PUSH();
				cur.cho = moved, cur.jung = x, cur.start = i - 1;
			} else if (cur.cho && !cur.jung)
				cur.jung = x;
			else if (cur.jung && (c = combineVowels(a, cur.jung, x)) != 0)
				cur.jung = c;
			else {
				PUSH();
				cur.jung = x, cur.start = i;
			}
		} else {
			PUSH();
			cur.other = x, cur.start = i;
		}
	}
	PUSH();
#undef PUSH
#undef EMPTY
	return n;
}

static int render(const Syllable *s, wchar16 *out) {
	int complete = s->jung && s->jung != ARAEA && s->jung != SSANG_ARAEA;
	if (s->other) {
		out[0] = s->other;
		return 1;
	}
	if (s->cho && complete) {
		int jong = 0;
		if (s->jong1)
			jong = 1 + indexIn(FINALS, s->jong2 ? combined(FINAL_PAIRS, s->jong1, s->jong2) : s->jong1);
		out[0] = (wchar16) (0xAC00 + (indexIn(INITIALS, s->cho) * 21 + (s->jung - 0x314F)) * 28 + jong);
		return 1;
	}
	if (s->cho && s->jung) {
		out[0] = s->cho;
		out[1] = s->jung;
		return 2;
	}
	out[0] = s->cho ? s->cho : s->jung;
	return 1;
}

/* Parses the units again, keeps the last syllable's and writes "text\ndelete-count\n". */
static int report(JNIEnv *env, Automaton *a, jcharArray buff) {
	Syllable syl[MAX_UNITS];
	wchar16 out[MAX_OUT];
	char num[16];
	int i, n = parse(a, syl), len = 0, comp = 0, max;
	for (i = 0; i < n; i++) {
		int l = render(&syl[i], out + len);
		len += l;
		comp = l;
	}
	if (n > 1) {
		int start = syl[n - 1].start;
		memmove(a->units, a->units + start, sizeof(wchar16) * (a->unitCount - start));
		a->unitCount -= start;
	}
	snprintf(num, sizeof(num), "%d", a->compLen);
	out[len++] = '\n';
	for (i = 0; num[i]; i++)
		out[len++] = (wchar16) num[i];
	out[len++] = '\n';
	a->compLen = comp;
	max = buff ? (*env)->GetArrayLength(env, buff) : 0;
	if (len > max)
		return -1;
	(*env)->SetCharArrayRegion(env, buff, 0, len, (const jchar *) out);
	return len;
}

static Automaton *automaton(jint h) {
	if (h < 1 || h > MAX_INSTANCES || !g_automata[h - 1].used)
		return NULL;
	return &g_automata[h - 1];
}

static void reset(Automaton *a) {
	a->unitCount = 0;
	a->compLen = 0;
	a->lastKey = 0;
	a->cycleOpen = 0;
	a->lastOutput = 0;
}

/* The slot jamo of a key code, 0 if the key has none. */
static wchar16 slotOf(const Automaton *a, int keyCode) {
	wchar16 labels[MAX_SLOTS];
	int i, n = decode(SLOT_LABELS[a->mode], labels, MAX_SLOTS);
	if (keyCode <= 0)
		return 0;
	for (i = 0; i < n && i < a->slotCount; i++)
		if (a->keyCodes[i] == keyCode)
			return labels[i] == MIDDLE_DOT ? ARAEA : labels[i];
	return 0;
}

/* The cycle of a key: its multitap set, or its slot's cycle in this mode. */
static int cycleOf(const Automaton *a, int keyCode, wchar16 slot, wchar16 *set) {
	int i;
	for (i = 0; i < a->multitapCount; i++)
		if (a->multitap[i].keyCode == keyCode) {
			memcpy(set, a->multitap[i].set, sizeof(wchar16) * a->multitap[i].len);
			return a->multitap[i].len;
		}
	for (i = 0; slot && CYCLES[a->mode][i]; i++) {
		int n = decode(CYCLES[a->mode][i], set, MAX_SET);
		if (set[0] == slot)
			return n;
	}
	return 0;
}

static void addUnit(Automaton *a, wchar16 u) {
	if (a->unitCount == MAX_UNITS) {
		memmove(a->units, a->units + 1, sizeof(wchar16) * (MAX_UNITS - 1));
		a->unitCount--;
	}
	a->units[a->unitCount++] = u;
	a->lastOutput = u;
}

static wchar16 shifted(wchar16 c, int upper) {
	wchar16 s = upper ? mapped(SHIFTED, c) : 0;
	return s ? s : c;
}

#define FN(name) Java_com_ralnelia_gkbd_automata_TSKoreanAutomata_##name

JNIEXPORT jint JNICALL FN(nativeCreateNativeInstance)(JNIEnv *env, jclass cls) {
	int i, handle = 0;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_INSTANCES; i++)
		if (!g_automata[i].used) {
			memset(&g_automata[i], 0, sizeof(Automaton));
			g_automata[i].used = 1;
			handle = i + 1;
			break;
		}
	pthread_mutex_unlock(&g_lock);
	return handle;
}

JNIEXPORT void JNICALL FN(nativeReleaseNativeInstance)(JNIEnv *env, jclass cls, jint h) {
	Automaton *a = automaton(h);
	if (a)
		a->used = 0;
}

JNIEXPORT void JNICALL FN(nativeInitAutomata)(JNIEnv *env, jclass cls, jint h) {
	Automaton *a = automaton(h);
	if (a)
		reset(a);
}

JNIEXPORT void JNICALL FN(nativeSetAutomataInfo)(JNIEnv *env, jclass cls, jint h, jint mode, jintArray codes,
		jint count, jboolean useMultitap) {
	Automaton *a = automaton(h);
	int n;
	if (!a)
		return;
	reset(a);
	a->mode = mode >= 0 && mode < MODE_COUNT ? mode : MODE_QWERTY;
	a->useMultitap = useMultitap;
	a->multitapCount = 0;
	n = codes ? (*env)->GetArrayLength(env, codes) : 0;
	if (count < n)
		n = count;
	if (n > MAX_SLOTS)
		n = MAX_SLOTS;
	memset(a->keyCodes, 0, sizeof(a->keyCodes));
	if (n > 0)
		(*env)->GetIntArrayRegion(env, codes, 0, n, (jint *) a->keyCodes);
	/* the last four are shift, delete, space and enter */
	a->slotCount = n > 4 ? n - 4 : 0;
}

JNIEXPORT void JNICALL FN(nativeAddMultitap)(JNIEnv *env, jclass cls, jint h, jint keyCode, jstring set) {
	Automaton *a = automaton(h);
	Cycle *c;
	if (!a || !set || a->multitapCount == MAX_MULTITAP)
		return;
	c = &a->multitap[a->multitapCount];
	c->len = (*env)->GetStringLength(env, set);
	if (c->len > MAX_SET)
		c->len = MAX_SET;
	if (c->len < 1)
		return;
	(*env)->GetStringRegion(env, set, 0, c->len, (jchar *) c->set);
	c->keyCode = keyCode;
	a->multitapCount++;
}

JNIEXPORT jboolean JNICALL FN(nativeCanHandleKey)(JNIEnv *env, jclass cls, jint h, jint keyCode, jboolean upper) {
	Automaton *a = automaton(h);
	wchar16 set[MAX_SET];
	if (!a)
		return JNI_FALSE;
	if (a->slotCount > 1 && keyCode == a->keyCodes[a->slotCount + 1])
		return a->unitCount > 0;
	return slotOf(a, keyCode) != 0 || cycleOf(a, keyCode, 0, set) > 0;
}

JNIEXPORT jint JNICALL FN(nativeHandleKeyV2)(JNIEnv *env, jclass cls, jint h, jint keyCode, jboolean upper,
		jcharArray buff) {
	Automaton *a = automaton(h);
	wchar16 slot, set[MAX_SET];
	int len;
	if (!a)
		return -1;
	if (a->slotCount > 1 && keyCode == a->keyCodes[a->slotCount + 1]) {
		if (a->unitCount == 0)
			return -1;
		a->unitCount--;
		a->cycleOpen = 0;
		a->lastKey = 0;
		a->lastOutput = 0;
		return report(env, a, buff);
	}
	slot = slotOf(a, keyCode);
	len = cycleOf(a, keyCode, slot, set);
	if (!slot && !len)
		return -1;
	if (slot == HOEK || slot == SSANG) {
		wchar16 to = a->unitCount ? mapped(slot == HOEK ? STROKE_ADDED : SHIFTED, a->units[a->unitCount - 1]) : 0;
		if (to)
			a->units[a->unitCount - 1] = a->lastOutput = to;
		a->cycleOpen = 0;
		a->lastKey = keyCode;
		return report(env, a, buff);
	}
	if (len > 1 && a->cycleOpen && a->lastKey == keyCode && a->unitCount > 0) {
		a->cycleIndex = (a->cycleIndex + 1) % len;
		a->units[a->unitCount - 1] = a->lastOutput = set[a->cycleIndex];
	} else {
		addUnit(a, shifted(len ? set[0] : slot, upper));
		a->cycleIndex = 0;
		a->cycleOpen = len > 1;
	}
	a->lastKey = keyCode;
	return report(env, a, buff);
}

JNIEXPORT jint JNICALL FN(nativeAddCharacterV2)(JNIEnv *env, jclass cls, jint h, jchar c, jboolean upper,
		jcharArray buff) {
	Automaton *a = automaton(h);
	if (!a)
		return -1;
	addUnit(a, shifted(c, upper));
	a->cycleOpen = 0;
	a->lastKey = 0;
	return report(env, a, buff);
}

JNIEXPORT jint JNICALL FN(nativeGetStringForBubbleV2)(JNIEnv *env, jclass cls, jint h, jint keyCode, jboolean upper,
		jcharArray buff) {
	Automaton *a = automaton(h);
	wchar16 slot, set[MAX_SET], c;
	int len;
	if (!a || !buff)
		return 0;
	slot = slotOf(a, keyCode);
	len = cycleOf(a, keyCode, slot, set);
	if (slot == HOEK || slot == SSANG || (!slot && !len))
		return 0;
	if (len > 1 && a->cycleOpen && a->lastKey == keyCode)
		c = set[(a->cycleIndex + 1) % len];
	else
		c = shifted(len ? set[0] : slot, upper);
	(*env)->SetCharArrayRegion(env, buff, 0, 1, (const jchar *) &c);
	return 1;
}

JNIEXPORT jint JNICALL FN(nativeGetCompositionLength)(JNIEnv *env, jclass cls, jint h) {
	Automaton *a = automaton(h);
	return a ? a->compLen : 0;
}

JNIEXPORT jboolean JNICALL FN(nativeIsMultitapRunning)(JNIEnv *env, jclass cls, jint h) {
	Automaton *a = automaton(h);
	return a && a->useMultitap && a->cycleOpen;
}

JNIEXPORT void JNICALL FN(nativeTimerExpred)(JNIEnv *env, jclass cls, jint h) {
	Automaton *a = automaton(h);
	if (a)
		a->cycleOpen = 0;
}

JNIEXPORT jchar JNICALL FN(nativeGetLastOutputCharacter)(JNIEnv *env, jclass cls, jint h) {
	Automaton *a = automaton(h);
	return a ? a->lastOutput : 0;
}
