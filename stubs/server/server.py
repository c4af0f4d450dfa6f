#!/usr/bin/env python3
"""Stand-in for the keyboard's web services, which cannot be had here: the vendor's skin and
language-pack catalogue (m.vendor.example), its app service with version check and short links
(m.appvendor.example), the online help (help.example) and the time service (api.timezonedb.com).

It answers from the data files beside it (data/catalogue.json) and from this machine's clock,
on port 80 (http) and 443 (https, with the certificate given). Counts of applied skins and the
short links it makes are kept in memory while it runs.

    server.py CERT.pem KEY.pem
"""
import html
import json
import ssl
import struct
import sys
import threading
import time
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse
from zoneinfo import ZoneInfo

HERE = sys.path[0]
CATALOGUE = json.load(open(HERE + '/data/catalogue.json', encoding='utf-8'))
APPLIED = {}
SHORT = []
LOCK = threading.Lock()


def png(color, w=96, h=64):
    """A preview: the skin's colour as one solid rectangle."""
    r, g, b = (int(color[i:i + 2], 16) for i in (0, 2, 4))
    raw = b''.join(b'\0' + bytes((r, g, b)) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def version_key(v):
    return [int(x) for x in v.split('.')]


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, kind='application/json; charset=utf-8', status=200, headers=()):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = (self.headers.get('Host') or '').split(':')[0]
        route = ROUTES.get((host, url.path))
        if route:
            return route(self, q)
        if host == 'm.appvendor.example' and url.path.startswith('/s/'):
            return self.short_link(url.path[3:])
        self.reply('not found', 'text/plain', 404)

    def log_message(self, fmt, *args):
        pass

    # m.vendor.example
    def skin_api(self, q):
        op = q.get('op')
        if op == 'list':
            paid = q.get('paid') == 'true'
            skins = [s for s in CATALOGUE['skins'] if (int(s['price']) > 0) == paid]
            items = [{'skinid': s['skinid'], 'ver': s['ver'], 'name': s['name'], 'package': s['package'],
                      'isnew': '1' if s.get('isnew') else '0', 'price': s['price'], 'score': str(s['score']),
                      'dnurl': s.get('dnurl', '')} for s in skins]
            return self.reply(json.dumps({'count': str(len(items)), 'skins': items}))
        if op == 'listversion':
            return self.reply(str(CATALOGUE['skinlistversion']), 'text/plain')
        if op == 'apply':
            with LOCK:
                APPLIED[q.get('skinid')] = APPLIED.get(q.get('skinid'), 0) + 1
                count = APPLIED[q.get('skinid')]
            return self.reply(json.dumps({'result': 'SUCCESS', 'skinid': q.get('skinid'), 'applied': count}))
        self.reply('unknown op', 'text/plain', 400)

    def skin_download(self, q):
        skin = next((s for s in CATALOGUE['skins'] if s['package'] == q.get('package')), None)
        if skin is None:
            return self.reply('no such skin', 'text/plain', 404)
        if q.get('type') == 'png':
            return self.reply(png(skin['color']), 'image/png')
        self.reply('', 'text/plain', 302, [('Location', skin['dnurl'])])

    def dic_api(self, q):
        packs = [{'langcode': p['langcode'], 'ver': p['ver'], 'package': p['package'], 'dnurl': p['dnurl']}
                 for p in CATALOGUE['langpacks']]
        self.reply(json.dumps({'count': str(len(packs)), 'langpacks': packs}))

    # m.appvendor.example
    def app_api(self, q):
        op = q.get('op')
        if op == 'ver':
            versions = CATALOGUE['apps'].get(q.get('pkg'), [])
            if not versions:
                return self.reply(json.dumps({'app': {'result': 'FAIL'}}))
            newest = max(versions, key=version_key)
            return self.reply(json.dumps({'app': {'result': 'SUCCESS', 'verstr': newest}}))
        if op == 'short':
            with LOCK:
                SHORT.append(q.get('url', ''))
                link = 'http://m.appvendor.example/s/%d' % (len(SHORT) - 1)
            return self.reply(json.dumps({'app': {'result': 'SUCCESS', 'url': quote(link, safe='')}}))
        self.reply(json.dumps({'app': {'result': 'FAIL'}}))

    def short_link(self, key):
        with LOCK:
            target = SHORT[int(key)] if key.isdigit() and int(key) < len(SHORT) else None
        if target is None:
            return self.reply('no such link', 'text/plain', 404)
        self.reply('', 'text/plain', 302, [('Location', target)])

    # help.example
    def help_page(self, q):
        topics = [('lang_setting', 'Languages'), ('skin_theme', 'Skins'), ('custom_theme', 'Your own skin'),
                  ('download_dic', 'Dictionaries')]
        links = '\n'.join('<li><a href="#" onclick="androidApp.onWebButtonClicked(\'%s\'); return false;">%s</a></li>'
                          % (key, label) for key, label in topics)
        page = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Help</title>
<script>
var reqParam = '';
function setReqParam(param) { reqParam = param; androidApp.printWebLog('help: ' + param); }
</script></head>
<body><h1>Help</h1><p>Keyboard %s, language %s.</p><ul>
%s
</ul></body></html>""" % (html.escape(q.get('p', '')), html.escape(q.get('l', '')), links)
        self.reply(page, 'text/html; charset=utf-8')

    # api.timezonedb.com
    def time_zone(self, q):
        zone = q.get('zone', 'UTC')
        now = datetime.now(timezone.utc)
        offset = int(now.astimezone(ZoneInfo(zone)).utcoffset().total_seconds())
        self.reply("""<?xml version="1.0" encoding="UTF-8"?>
<result><status>OK</status><zoneName>%s</zoneName><gmtOffset>%d</gmtOffset><timestamp>%d</timestamp></result>"""
                   % (html.escape(zone), offset, int(now.timestamp()) + offset), 'text/xml')


ROUTES = {
    ('m.vendor.example', '/appmng/keyboard/skin_api.php'): Handler.skin_api,
    ('m.vendor.example', '/appmng/keyboard/skin_download_apk.php'): Handler.skin_download,
    ('m.vendor.example', '/appmng/keyboard/dic_api.php'): Handler.dic_api,
    ('m.appvendor.example', '/appmng/api.php'): Handler.app_api,
    ('help.example', '/online_help/index.php'): Handler.help_page,
    ('api.timezonedb.com', '/v2/get-time-zone'): Handler.time_zone,
}


def main():
    plain = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    secure = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    plain.serve_forever()


if __name__ == '__main__':
    main()
