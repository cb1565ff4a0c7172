#!/usr/bin/env python3
"""Stand-in for the game's two servers, for tests and local runs; not the real servers.

- POST /phonehome/ph2.php: the sync server. It keeps every score, fun rating and play count it is
  sent, and answers with the high-score tables, the value pairs from its data file and, on a
  first sync, the player's own scores.
- GET /ld/_lb.php and /ld/_getLevel.php: the level server, answering from a levels file.

Usage: python3 stubs/game_server.py [--port 2500] [--valuepairs FILE] [--levels FILE]
Python 3 standard library only; it listens on 127.0.0.1 and keeps its data in memory.
"""
import argparse
import json
import math
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
LOCALE_GLOBAL, LOCALE_NATIONAL, LOCALE_LOCAL = 1, 2, 3
TABLE_SIZE = 3


class GameData:
    def __init__(self, valuepairs, levels):
        self.lock = threading.Lock()
        self.valuepairs = sorted(valuepairs, key=lambda p: p['id'])
        self.levels = levels
        self.scores = {}       # level id -> player id -> best score record
        self.fun = {}          # level id -> player id -> fun rating
        self.play_counts = {}  # player id -> highest play count

    def sync(self, req):
        player = req['p']
        with self.lock:
            self.play_counts[player] = max(self.play_counts.get(player, 0), req.get('k', 0))
            for lev in req.get('ll', []):
                self.store(player, req, lev)
            res = {'k': self.play_counts[player], 'll': [self.level_tables(req, lev['l']) for lev in req.get('ll', [])]}
            if 'getmyscores' in req:
                res['r'] = [dict(l=level, **self.score_fields(by_player[player]))
                            for level, by_player in self.scores.items() if player in by_player]
        highest = req.get('h', 0)
        for pair in self.valuepairs:
            if pair['id'] > req.get('h', 0):
                res[pair['key']] = pair['value']
                highest = max(highest, pair['id'])
        res['h'] = highest
        return res

    def store(self, player, req, lev):
        level = lev['l']
        if lev.get('s', 0) > 0:
            best = self.scores.setdefault(level, {}).get(player)
            if best is None or lev['s'] >= best['s']:
                self.scores[level][player] = {
                    's': lev['s'], 't': lev.get('t', 0), 'g': lev.get('g', 0), 'm': lev.get('m', 0),
                    'e': lev.get('e', 0), 'a': lev.get('c', ''), 'i': req.get('i', '-'),
                    'w': req.get('w', ''), 'c': req.get('c', ''), 'x': req.get('x', 0.0), 'y': req.get('y', 0.0)}
        if lev.get('f', 0) > 0:
            self.fun.setdefault(level, {})[player] = lev['f']

    def level_tables(self, req, level):
        records = sorted(self.scores.get(level, {}).values(), key=lambda r: -r['s'])
        tables = [
            (LOCALE_GLOBAL, records),
            (LOCALE_NATIONAL, [r for r in records if r['c'] == req.get('c')]),
            (LOCALE_LOCAL, [r for r in records if miles(r, req) <= req.get('z', 0)])]
        ss = [dict(b=locale, **self.score_fields(r)) for locale, table in tables for r in table[:TABLE_SIZE]]
        res = {'l': level, 'ss': ss}
        ratings = self.fun.get(level, {})
        if ratings:
            res['f'] = sum(ratings.values()) / len(ratings)
        return res

    @staticmethod
    def score_fields(r):
        return {k: r[k] for k in ('s', 't', 'g', 'm', 'e', 'a', 'i', 'w', 'c')}


def miles(record, req):
    """Great-circle distance between a stored score's place and the requester's (x longitude, y latitude)."""
    lon1, lat1, lon2, lat2 = map(math.radians, (record['x'], record['y'], req.get('x', 0.0), req.get('y', 0.0)))
    a = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lon2 - lon1) / 2) ** 2
    return 3959 * 2 * math.asin(min(1.0, math.sqrt(a)))


LEVEL_INFO_SORTS = {0: (lambda l: -l['rating'], False), 1: (lambda l: l['updated'], True), 2: (lambda l: l['name'].lower(), False)}


def level_infos(levels, query):
    key, reverse = LEVEL_INFO_SORTS.get(int(query.get('a', ['0'])[0]), LEVEL_INFO_SORTS[0])
    start, count = int(query.get('s', ['0'])[0]), int(query.get('c', ['30'])[0])
    page = sorted(levels, key=key, reverse=reverse)[start:start + count]
    return [{'id': l['id'], 'n': l['name'], 'd': l['description'], 'u': l['updated'], 'a': l['author'], 'r': l['rating']} for l in page]


def full_levels(levels, query):
    ids = [int(i) for i in query.get('ids', [''])[0].split(',') if i.strip()]
    if ids == [-1]:
        owner = int(query.get('h', ['0'])[0])
        chosen = [l for l in levels if l['authorId'] == owner]
    else:
        chosen = [l for l in levels if l['id'] in ids]
    return [{'id': l['id'], 'n': l['name'], 'd': l['description'], 'a': l['author'], 'ai': l['authorId'],
             'x': l['sizeX'], 'y': l['sizeY'], 'xw': l['wrapX'], 'yw': l['wrapY'], 'r': '\n'.join(l['layout']),
             'idb': l['border'], 'idf': l['floor'], 'idw1': l['walls'][0], 'idw2': l['walls'][1],
             'idw3': l['walls'][2], 'idw4': l['walls'][3], 't': l['timeBonus'], 'p': l['passmark']} for l in chosen]


def make_handler(data):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, body, status=200):
            payload = json.dumps(body).encode('utf-8')
            self.send_response(status)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

        def do_POST(self):
            if urlparse(self.path).path != '/phonehome/ph2.php':
                return self.answer({}, 404)
            form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
            try:
                req = json.loads(form['phonehomerequest'][0])
            except (KeyError, ValueError):
                return self.answer({}, 400)
            self.answer(data.sync(req))

        def do_GET(self):
            url = urlparse(self.path)
            query = parse_qs(url.query)
            if url.path == '/ld/_lb.php':
                self.answer(level_infos(data.levels, query))
            elif url.path == '/ld/_getLevel.php':
                self.answer(full_levels(data.levels, query))
            else:
                self.answer({}, 404)

        def log_message(self, fmt, *args):
            pass
    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=2500)
    parser.add_argument('--valuepairs', default=os.path.join(HERE, 'valuepairs.json'))
    parser.add_argument('--levels', default=os.path.join(HERE, 'levels.json'))
    args = parser.parse_args()
    with open(args.valuepairs) as f:
        valuepairs = json.load(f)
    with open(args.levels) as f:
        levels = json.load(f)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), make_handler(GameData(valuepairs, levels)))
    print('game server stand-in listening on 127.0.0.1:%d' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
