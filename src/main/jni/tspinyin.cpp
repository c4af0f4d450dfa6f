/*
 * tspinyin: the pinyin engine behind com.ralnelia.gkbd.automata.pinyin.TSPinyin, over Google's
 * pinyin decoder (Debian's libgooglepinyin0): its system dictionary is the "pindb" file and the
 * user dictionary it learns into is the "pinsdb" file, both unpacked by TSPinyin from
 * raw/ts_pinyin_dbfiles.
 *
 * Keys: letters add to the spelling, '{' separates syllables, '\b' takes back the last letter,
 * ' ' with op 1 chooses candidate param (the chosen characters stay fixed and the rest of the
 * spelling gets candidates of its own; when nothing is left, the sentence is committed), '\r'
 * commits the letters as typed. After a key: the composition (fixed characters, then the
 * spelling split into syllables by "'"), the text to commit, the delete count and candidates,
 * most likely first.
 */
#include <jni.h>
#include <pthread.h>
#include <string>
#include <vector>
#include <googlepinyin/pinyinime.h>

using namespace ime_pinyin;

namespace {

const size_t MAX_CANDIDATES = 60;
const int OP_SELECT_CANDIDATE = 1;

pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
bool g_open = false;
std::string g_spelling;
std::u16string g_composition;
std::u16string g_out;
std::vector<std::u16string> g_candidates;

std::u16string candidate(size_t i) {
	char16 buf[kMaxSearchSteps + 1];
	if (!im_get_candidate(i, buf, kMaxSearchSteps))
		return std::u16string();
	return std::u16string(reinterpret_cast<char16_t *>(buf));
}

void clearResult() {
	g_composition.clear();
	g_candidates.clear();
}

/* Reads the decoder's state after a search or a choice. */
void readState(size_t count) {
	clearResult();
	if (g_spelling.empty())
		return;
	size_t fixed = im_get_fixed_len();
	std::u16string sentence = candidate(0);
	const uint16 *start = NULL;
	size_t syllables = im_get_spl_start_pos(start);
	size_t decoded = 0;
	const char *sps = im_get_sps_str(&decoded);
	std::u16string fixedText = sentence.substr(0, fixed < sentence.size() ? fixed : sentence.size());
	std::u16string spelled;
	for (size_t i = fixed; i < syllables && start; i++) {
		if (!spelled.empty())
			spelled += u'\'';
		for (size_t p = start[i]; p < start[i + 1]; p++)
			if (sps[p] != '\'')
				spelled += (char16_t) sps[p];
	}
	for (size_t p = decoded; p < g_spelling.size(); p++)
		spelled += (char16_t) g_spelling[p];
	g_composition = fixedText + spelled;
	for (size_t i = 0; i < count && i < MAX_CANDIDATES; i++)
		g_candidates.push_back(i == 0 ? sentence.substr(fixedText.size()) : candidate(i));
}

void search() {
	if (g_spelling.empty()) {
		im_reset_search();
		clearResult();
		return;
	}
	readState(im_search(g_spelling.c_str(), g_spelling.size()));
}

void reset() {
	g_spelling.clear();
	if (g_open)
		im_reset_search();
	clearResult();
}

bool isLetter(jchar c) {
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
}

jstring toJava(JNIEnv *env, const std::u16string &s) {
	return env->NewString(reinterpret_cast<const jchar *>(s.data()), (jsize) s.size());
}

}

#define FN(name) Java_com_ralnelia_gkbd_automata_pinyin_TSPinyin_##name

extern "C" {

JNIEXPORT jboolean JNICALL FN(nativePrepareDB)(JNIEnv *env, jclass, jstring db, jstring sentence) {
	const char *dbPath = env->GetStringUTFChars(db, NULL);
	const char *userPath = env->GetStringUTFChars(sentence, NULL);
	pthread_mutex_lock(&g_lock);
	if (g_open)
		im_close_decoder();
	g_open = im_open_decoder(dbPath, userPath);
	pthread_mutex_unlock(&g_lock);
	env->ReleaseStringUTFChars(db, dbPath);
	env->ReleaseStringUTFChars(sentence, userPath);
	return g_open;
}

JNIEXPORT jboolean JNICALL FN(nativeInit)(JNIEnv *, jclass) {
	pthread_mutex_lock(&g_lock);
	reset();
	g_out.clear();
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(nativeGetVersion)(JNIEnv *env, jclass) {
	return env->NewStringUTF("googlepinyin");
}

JNIEXPORT jboolean JNICALL FN(nativeIsValidKey)(JNIEnv *, jclass, jchar key) {
	if (isLetter(key))
		return JNI_TRUE;
	return (key == '{' || key == ' ' || key == '\b' || key == '\r') && !g_spelling.empty();
}

JNIEXPORT jboolean JNICALL FN(nativeProcessKey)(JNIEnv *, jclass, jchar key, jint param, jint op) {
	bool handled = true;
	pthread_mutex_lock(&g_lock);
	g_out.clear();
	if (!g_open) {
		handled = false;
	} else if (isLetter(key)) {
		g_spelling += (char) (key | 0x20);
		search();
	} else if (key == '{' && !g_spelling.empty()) {
		if (g_spelling.back() != '\'')
			g_spelling += '\'';
		search();
	} else if (key == '\b' && !g_spelling.empty()) {
		g_spelling.pop_back();
		search();
	} else if (key == ' ' && op == OP_SELECT_CANDIDATE && param >= 0 && (size_t) param < g_candidates.size()) {
		const uint16 *start = NULL;
		size_t count = im_choose(param);
		if (im_get_fixed_len() >= im_get_spl_start_pos(start)) {
			g_out = candidate(0);
			reset();
		} else {
			readState(count);
		}
	} else if (key == '\r' && !g_spelling.empty()) {
		for (char c : g_spelling)
			if (c != '\'')
				g_out += (char16_t) c;
		reset();
	} else {
		handled = false;
	}
	pthread_mutex_unlock(&g_lock);
	return handled;
}

JNIEXPORT jint JNICALL FN(nativeGetResultDelCount)(JNIEnv *, jclass) {
	return 0;
}

JNIEXPORT jstring JNICALL FN(nativeGetResultOutString)(JNIEnv *env, jclass) {
	return g_out.empty() ? NULL : toJava(env, g_out);
}

JNIEXPORT jstring JNICALL FN(nativeGetResultCompoString)(JNIEnv *env, jclass) {
	return g_composition.empty() ? NULL : toJava(env, g_composition);
}

JNIEXPORT jstring JNICALL FN(nativeGetResultCandiAt)(JNIEnv *env, jclass, jint index) {
	if (index < 0 || (size_t) index >= g_candidates.size())
		return NULL;
	return toJava(env, g_candidates[index]);
}

}
