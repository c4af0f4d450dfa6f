#!/usr/bin/env python3
"""Builds src/main/res/raw/keytosound_<lang>.bin for every language of keylanguage_def that R.java
names a recording for, with an item for each key of that language's keyboards.

The recordings are placeholder art: one short tone, encoded once to AMR-WB frames with the
VisualOn encoder (Debian's libvo-amrwbenc0), serves every item. Layout, as TSKeyToSoundV2 reads
it (big-endian): key count n; n keys of 20 UTF-16 chars, zero-padded; n+1 offsets; the frames of
each item without the "#!AMR-WB" file header. Run it again when a language's keyboards change.
"""
import ctypes, json, math, os, re, struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main')
JSON = os.path.join(ROOT, 'assets', 'json')
RAW = os.path.join(ROOT, 'res', 'raw')
R_JAVA = open(os.path.join(ROOT, 'java', 'com', 'ralnelia', 'globalkeyboard', 'R.java'), encoding='utf-8').read()


def read_json(name):
    text = open(os.path.join(JSON, name + '.json'), encoding='utf-8').read()
    while '#include' in text:
        m = re.search(r'#include\s*"([^"]+)"', text)
        text = text[:m.start()] + open(os.path.join(JSON, m.group(1) + '.json'), encoding='utf-8').read() + text[m.end():]
    return json.loads(text)


def labels(keyboard_id):
    """Every label, shift label and long-press label of a keyboard, its parents' rows included."""
    kbd = read_json(keyboard_id)
    rows, parent = kbd.get('row'), kbd
    while not rows:
        parent = read_json(parent['parent'])
        rows = parent.get('row')
    out = []
    for row in rows:
        for key in row['key']:
            label = key.get('label', '')
            if 'abcd_chars' in kbd and len(label) == 1 and 'a' <= label <= 'z':
                i = ord(label) - ord('a')
                out += [kbd['abcd_chars'][i], kbd.get('abcd_chars_shift', kbd['abcd_chars'])[i]]
                continue
            out += [label, key.get('shift', label.upper())] + [k.get('label', '') for k in key.get('long', [])]
    return out


def pinyin_syllables():
    """Every syllable that Google's pinyin decoder (libgooglepinyin0) reads as one, v written ü."""
    dec = ctypes.CDLL('libgooglepinyin.so.0')
    dict_path = [os.path.join(d, 'googlepinyin', 'data', 'dict_pinyin.dat') for d in os.listdir('/usr/lib')
                 if os.path.exists(os.path.join('/usr/lib', d, 'googlepinyin', 'data', 'dict_pinyin.dat'))][0]
    dec.im_open_decoder(os.path.join('/usr/lib', dict_path).encode(), b'/tmp/keytosound_user.dat')
    scheme = read_json('shuangpin_scheme')
    initials = [''] + 'b p m f d t n l g k h j q x zh ch sh r z c s y w'.split()
    finals = set(scheme['zero'].values())
    for options in scheme['finals'].values():
        finals.update(o['final'] for o in options)
    found = []
    starts = ctypes.POINTER(ctypes.c_uint16)()
    for i in initials:
        for f in sorted(finals) + ['']:
            s = i + f
            if not s or not dec.im_search(s.encode(), len(s)):
                continue
            if dec.im_get_spl_start_pos(ctypes.byref(starts)) == 1 and starts[1] == len(s):
                found.append(s.replace('v', 'ü'))
    dec.im_close_decoder()
    return found


def sound_key(lang, text):
    if lang == 'tr' and text in ('I', 'İ'):
        return 'ı' if text == 'I' else 'i'
    return text.lower()


def tone():
    """120 ms of 660 Hz at 16 kHz, as AMR-WB 12.65 kbit/s frames."""
    enc = ctypes.CDLL('libvo-amrwbenc.so.0')
    enc.E_IF_init.restype = ctypes.c_void_p
    state = ctypes.c_void_p(enc.E_IF_init())
    frames = b''
    for f in range(6):
        pcm = (ctypes.c_short * 320)(*[int(8000 * math.sin(2 * math.pi * 660 * (f * 320 + i) / 16000)) for i in range(320)])
        out = (ctypes.c_ubyte * 64)()
        n = enc.E_IF_encode(state, 2, pcm, out, 0)
        frames += bytes(out[:n])
    enc.E_IF_exit(state)
    return frames


def main():
    payload = tone()
    ids = read_json('keyboard_id_def')['ids']
    for lang in [l['iso'] for l in read_json('keylanguage_def')['language']]:
        if 'keytosound_%s ' % lang not in R_JAVA:
            continue
        texts = []
        for kid in ids:
            if kid.startswith('kbd_%s_' % lang):
                texts += labels(kid)
                kbd = read_json(kid)
                if kbd.get('automata') == 'TSPinyinAutomata' and 'mode=pinyin' in kbd.get('automataparam', ''):
                    # the pinyin automaton reports the syllable typed
                    texts += pinyin_syllables()
                if kbd.get('automata') == 'TSJapaneseAutomata':
                    # the Japanese automaton reports the last kana composed
                    texts += [chr(c) for c in range(0x3041, 0x3094)] + ['ー']
                    texts += [a + b for a in 'きぎしじちぢにひびぴみり' for b in 'ゃゅょ']
                if kbd.get('automata') == 'TSKoreanAutomata':
                    # the Hangul automaton reports each jamo it takes, strokes included
                    texts += [chr(c) for c in range(0x3131, 0x3164)] + ['\u318d']
        keys = []
        for t in texts + ['vk_shift', 'vk_back', 'vk_space', 'vk_return']:
            k = sound_key(lang, t)
            if k.strip() and len(k) <= 20 and k not in keys:
                keys.append(k)
        data = struct.pack('>i', len(keys))
        for k in keys:
            data += k.encode('utf-16-be').ljust(40, b'\0')
        data += b''.join(struct.pack('>i', i * len(payload)) for i in range(len(keys) + 1))
        data += payload * len(keys)
        open(os.path.join(RAW, 'keytosound_%s.bin' % lang), 'wb').write(data)
        print(lang, len(keys), 'items')


main()
