#!/usr/bin/env python3
"""Writes every resource the game opens into src/main/resources/ from the text sources in res/.
Run from the repo root: python3 res/generate.py   (stdlib only)"""
import os, struct, zlib

OUT = 'src/main/resources'
LANGS = ['en', 'fr', 'de', 'it', 'es', 'pt']          # file order of /FLANG_<n>f (Localizer.mapCode)


def lines(name):
    for s in open(os.path.join('res', name), encoding='utf-8'):
        s = s.strip()
        if s and not s.startswith('#'):
            yield s


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def ids(s):                                          # "0-2,29" -> [0, 1, 2, 29]
    r = []
    for a in s.split(','):
        lo, _, hi = a.partition('-')
        r += range(int(lo), int(hi or lo) + 1)
    return r


def pair(s, sep=','):
    a, b = s.split(sep)
    return int(a), int(b)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb):                                  # 8-bit truecolour, one flat colour
    raw = (b'\0' + bytes.fromhex(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def dense(d, what):                                  # {id: x} -> list, ids 0..n-1 all given
    assert sorted(d) == list(range(len(d))), what
    return [d[i] for i in range(len(d))]


def record(key, sp, images):                         # AnimatedSprite.load layout
    parts, seqs = dense(sp['parts'], key + ' parts'), dense(sp['seqs'], key + ' seqs')
    iw, ih = images[sp['image']]
    for w, h, x, y, dx, dy in parts:
        assert 0 < w and 0 < h and x + w <= iw and y + h <= ih, key + ' part outside image'
    cols = list(zip(*parts))                         # w, h, x, y, dx, dy
    src = any(cols[4] + cols[5])
    wide = max(cols[0] + cols[1] + cols[2] + cols[3]) > 255 or any(abs(v) > 127 for v in cols[4] + cols[5])
    out = bytes([wide | src << 2, len(parts)])
    for i, col in enumerate([cols[2], cols[3], cols[0], cols[1]] + ([cols[4], cols[5]] if src else [])):
        out += struct.pack('>%d%s' % (len(col), 'h' if wide else 'Bb'[i >= 4]), *col)
    out += bytes([0, len(seqs)])                     # no vector shapes
    for loop, ms, frames, slots in seqs:
        assert ms >= 1 and 1 <= frames <= 255 and slots and all(p < len(parts) for p, x, y in slots), key
        w = any(abs(v) > 127 for p, x, y in slots for v in (x, y))
        out += struct.pack('>BHBB', w | loop << 1, ms, len(slots), frames)
        out += b''.join(struct.pack('>Bhh' if w else '>Bbb', *s) for s in slots) * frames
    return out


def sprites():
    images, order, sp = {}, [], None
    recs = {}
    for s in lines('sprites.txt'):
        w = s.split()
        if w[0] == 'png':
            images[w[1]] = pair(w[2], 'x')
            write(w[1] + '.png', png(*images[w[1]], w[3]))
        elif w[0] == 'sprite':
            sp = recs[w[1]] = {'image': w[3] if len(w) > 3 else w[1], 'parts': {}, 'seqs': {}}
            order.append(w[1])
        elif w[0] == 'part':
            opt = dict(zip(w[3::2], w[4::2]))
            v = pair(w[2], 'x') + pair(opt.get('at', '0,0')) + pair(opt.get('off', '0,0'))
            sp['parts'].update((i, v) for i in ids(w[1]))
        elif w[0] == 'seq':
            slots = [(int(t.split('@')[0]),) + pair(t.split('@')[1]) for t in w[5:]]
            sp['seqs'].update((i, (w[2] == 'loop', int(w[3]), int(w[4]), slots)) for i in ids(w[1]))
    body = [record(k, recs[k], images) for k in order]
    index, pos = b'', 1 + 12 * len(order)
    for k, b in zip(order, body):                    # key, type (unused), absolute offset
        index += k.encode() + b'SPRT' + struct.pack('>i', pos)
        pos += len(b)
    write('IMGZ', bytes([len(order)]) + index + b''.join(body))


def strings():
    tables = []
    for lang in LANGS:
        t = {}
        for s in lines('strings/%s.txt' % lang):
            n, _, text = s.partition(' ')
            if len(text) > 1 and text[0] == text[-1] == '"':
                text = text[1:-1]
            assert int(n) not in t, (lang, n)
            t[int(n)] = text.encode('latin-1')
        tables.append(t)
    for lang, t in zip(LANGS, tables):
        assert set(t) == set(tables[0]), (lang, set(t) ^ set(tables[0]))
    count = max(tables[0]) + 1
    for n, t in enumerate(tables):                   # everything in the f file, s file empty
        write('FLANG_%df' % n, struct.pack('>H', count) + b''.join(
            struct.pack('>H', len(t.get(i, b''))) + t.get(i, b'') for i in range(count)))
        write('FLANG_%ds' % n, struct.pack('>H', 0))


def menu():
    def val(t):                                      # 12, -1, 61:0 (row:col), 23H hidden, 5D disabled
        v = 0x40000000 * t.endswith('H') | 0x80000000 * t.endswith('D')
        r, _, c = t.rstrip('HD').partition(':')
        return (v | int(r) + (int(c or 0) << 16)) & 0xffffffff
    rows = []
    for s in lines('menu.txt'):
        n, rest = s.split(':', 1)
        assert int(n) == len(rows), n
        rows.append([[val(t) for t in part.split()] for part in rest.split('#')[0].split('|')])
    assert len(rows) == 64 and all(len(r[0]) >= 6 and len(r[2]) >= len(r[1]) for r in rows)
    out = b''
    for k in range(3):                               # nodes, cells, flags: u16 rows, (u16 n, n x s32)*
        out += struct.pack('>H', len(rows))
        out += b''.join(struct.pack('>H%dI' % len(r[k]), len(r[k]), *r[k]) for r in rows)
    write('main.mnu', out)


def vlq(n):
    b = [n & 127]
    while n > 127:
        n >>= 7
        b.insert(0, n & 127 | 128)
    return bytes(b)


def sounds():                                        # format 0, one track: a rest, end of track
    for s in lines('sounds.txt'):
        name, ms = s.split()
        trk = vlq(int(ms) * 192 // 1000) + b'\xff\x2f\x00'   # 96 ticks/quarter at 120 bpm
        write(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
              + b'MTrk' + struct.pack('>I', len(trk)) + trk)


os.makedirs(OUT, exist_ok=True)
sprites()
strings()
menu()
sounds()
