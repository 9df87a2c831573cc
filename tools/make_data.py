#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: placeholder art (one-colour PNGs),
fonts, texts, the sine table, music, the animation index a.bin and the seven levels.
Layouts: their readers in GameCanvas.java (loadImage, loadStrings, prepareMusic); a.bin and the
levels: TileMap.java and GameData.java."""
import os, struct, zlib, math

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, payload, header=None):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<I', len(payload) if header is None else header) + payload)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, pixel, n=8, alt=None, clear=False):
    """Indexed PNG; PLTE right after IHDR, then for a palette-patched slot the private chunk
    that holds the alternate palette and its PLTE CRC, which GameCanvas.loadImage copies over PLTE."""
    pal = bytes(c for i in range(n) for c in colour(i))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) + chunk(b'PLTE', pal)
    if alt is not None:
        other = bytes(c for i in range(n) for c in colour(i + alt))
        out += chunk(b'paLt', other + struct.pack('>I', zlib.crc32(b'PLTE' + other)))
    if clear:
        out += chunk(b'tRNS', b'\x00')
    raw = b''.join(b'\x00' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    return out + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def colour(i):
    return (0, 0, 0) if i == 0 else ((i * 97) % 200 + 40, (i * 57) % 200 + 40, (i * 31) % 200 + 40)


def solid(w, h, slot):
    return png(w, h, lambda x, y: 1 + slot % 7)


# ---- a.bin: resource -> (image slot, frame w, h, animations, frames per animation) ----
RES = {0: (6, 16, 16, 8, 1), 1: (14, 16, 16, 56, 2), 2: (48, 16, 16, 16, 16), 3: (7, 16, 32, 8, 2),
       4: (0, 1, 1, 1, 1), 5: (15, 16, 16, 8, 2), 6: (16, 16, 16, 8, 1), 7: (23, 24, 24, 8, 4),
       8: (26, 24, 24, 1, 6), 9: (27, 8, 8, 1, 2), 10: (11, 16, 32, 8, 2), 11: (35, 8, 8, 1, 1),
       12: (24, 240, 45, 20, 1), 13: (39, 40, 40, 8, 1), 14: (40, 80, 32, 7, 2), 15: (42, 60, 12, 3, 4),
       16: (43, 60, 40, 1, 2), 17: (17, 16, 16, 8, 1), 18: (46, 120, 45, 4, 4), 24: (9, 240, 45, 20, 1),
       26: (20, 240, 120, 2, 1), 27: (2, 16, 12, 19, 3), 31: (45, 240, 100, 4, 4)}
CENTRED = {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 17}
# Minigame targets stand above their point: a mode-2 hole shows only the 32 px above the row that
# the target stands 5 px below (GameCanvas.clipToEntity); the special ones fill it.
RAISED = {3: 21, 10: 37}


def resource(r):
    if r not in RES:
        return b'\x00\x00\x00\x00'
    img, w, h, anims, frames = RES[r]
    out = struct.pack('<BB', img, frames)
    for f in range(frames):
        out += struct.pack('<hhBB', f * w if r != 18 else 0, 0, w & 0xff, h)
    out += struct.pack('<B', frames)
    for f in range(frames):
        ox, oy = (w // 2, RAISED.get(r, h // 2)) if r in CENTRED else (0, 0)
        parts = [(f, 0, 0), (f, 120, 0)] if r == 18 else [(f, 0, 0)]
        out += struct.pack('<BBBBB', w & 0xff, h, ox, oy, len(parts))
        for m, dx, dy in parts:
            out += struct.pack('<BBb', m, dx, dy)
    out += struct.pack('<B', anims)
    for a in range(anims):
        seq = ([a] if a < 2 else [a] * 4) if r == 31 else [a] if r == 2 else list(range(frames))
        out += struct.pack('<B', len(seq)) + bytes(seq)
    return out


def abin():
    body, offs = b'', []
    base = 2 + 32 * 4
    for r in range(32):
        offs.append(base + len(body))
        body += resource(r)
    put('a.bin', struct.pack('<H', 32) + b''.join(struct.pack('<i', o) for o in offs) + body)


def images():
    sizes = {0: (120, 60), 8: (32, 32), 21: (12, 8), 22: (12, 8), 31: (60, 60), 37: (240, 320), 44: (240, 320)}
    for r, (img, w, h, anims, frames) in RES.items():
        if img:
            sizes[img] = (w if r == 18 else w * frames, h)
    patched = {3: 130, 29: 132, 10: 73, 30: 129, 7: 52, 8: 25}
    for slot in range(49):
        if slot in (1, 4, 5, 25):
            continue
        w, h = sizes.get(slot, (16, 16))
        if slot in patched:
            n = patched[slot]
            tiles = slot in (3, 29, 10, 30)
            w, h = (64, 16) if tiles else (w, h)
            data = png(w, h, (lambda x, y: 8 + x // 16) if tiles else (lambda x, y: 1 + slot % 7), n=n, alt=5)
        elif slot in (9, 24, 46):
            data = png(w, h, lambda x, y: 1 if y == 0 else 0, n=2, clear=True)
        elif slot == 48:
            data = png(w, h, lambda x, y: 1 + x // 16 if x % 16 in (0, 1, 14, 15) or y in (0, 1, 14, 15) else 0, n=17, clear=True)
        elif slot == 31:
            data = png(w, h, lambda x, y: 1 if x in (0, w - 1) or y in (0, h - 1) else 0, n=2, clear=True)
        else:
            data = solid(w, h, slot)
        put('i%d' % (slot + 1), data)
    with open(os.path.join(OUT, 'd.png'), 'wb') as f:
        f.write(solid(120, 60, 3))


# ---- fonts: 74 glyphs each, drawn as blocks in strips 4 (/i5), 5 (/i6) and 25 (/i26) ----
def fonts():
    narrow = set(range(36, 43)) | {18, 21, 50}
    for name, slot, h, wide in (('fs', 4, 10, 6), ('fb', 5, 14, 8), ('fss', 25, 7, 6)):
        widths = [3 if g in narrow else wide for g in range(74)]
        put(name, bytes(widths))
        starts = [sum(widths[:g]) for g in range(74)]
        edge = set(s + w - 1 for s, w in zip(starts, widths))
        put('i%d' % (slot + 1), png(sum(widths), h, lambda x, y: 0 if x in edge or y in (0, h - 1) else 1, n=2, clear=True))


# ---- texts: five sections of the same strings, each section naming its language ----
def texts():
    t = {1: 'select', 2: 'back', 3: 'language', 4: 'english', 5: 'français', 6: 'deutsch', 7: 'español',
         8: 'italiano', 10: 'sound: on', 11: 'sound: off', 13: 'vibration: on', 14: 'vibration: off',
         15: 'main menu', 16: 'new game', 17: 'continue', 18: 'level select', 19: 'save game', 20: 'load game',
         21: 'more games', 22: 'high scores', 23: 'options', 24: 'help', 25: 'about', 26: 'exit',
         27: 'choose a level', 28: 'paused', 29: 'restart level', 30: 'tips', 31: 'how to play',
         32: 'new campaign', 33: 'start over?', 34: 'save game?',
         35: 'load the saved game?', 36: 'enter your name', 37: 'mission', 38: 'exit the game?',
         52: 'yes', 53: 'no', 54: 'next', 55: 'previous', 56: 'change', 57: 'ok', 58: 'start', 59: 'back',
         60: 'left key: skip', 61: 'next level', 63: 'campaign complete', 66: 'quit to the main menu?',
         96: 'mission failed', 97: 'mission complete', 119: 'ab cd ef gh ij kl mn ', 148: 'campaign total',
         161: 'press fire for more', 162: 'the unit cannot carry out that order', 163: 'perfect mission!', 178: 'the signal is clear!',
         191: 'the supply code is hidden in the noise', 192: 'the last code opens the gate',
         202: 'mission report'}
    names = ['beach', 'harbour', 'workshop', 'road', 'hills', 'radio', 'bridge']
    for i, n in enumerate(names):
        t[39 + i] = 'level %d: %s' % (i + 1, n)
        t[120 + 3 * i] = 'level %d: the %s.' % (i + 1, n)
        t[121 + 3 * i] = 'reach the marked point or clear every enemy marked on the map.'
        t[122 + 3 * i] = 'press fire to give orders, * to aim.'
    for i in range(29):
        t[67 + i] = 'tip %d: move the cursor with the arrows\nand press fire to give the order it shows.' % (i + 1)
    for i in range(7):
        t[98 + i] = ['a strategy game', 'by the developers', 'made for midp 2.0 phones', 'keys: arrows, fire, * and 1',
                     'version ', 'music and art: placeholders', 'thanks for playing'][i]
    for i in range(14):
        t[105 + i] = 'help page %d: %s' % (i + 1, ['arrows move the cursor.', 'fire gives the order the cursor shows.',
              '* toggles aiming for a rifle unit.', 'the right key pauses the game.', '1 opens this help.',
              'capture and repair with an engineer.', 'shoot the targets before they escape.',
              'hit the targets as they stand up.', 'steer with left and right.', 'fire shoots the marked enemy.',
              'tune your wave with the arrows.', 'match the two waves to read the code.',
              'finish before the day ends.', 'every mission ends in a report.'][i])
    for i, row in enumerate(['shots', 'captures', 'repairs', 'supplies', 'losses', 'score']):
        t[142 + i] = row
    for i in range(11):
        t[179 + i] = 'report %d: the unit holds its ground and moves on.' % (i + 1)
    for i in range(150, 160):
        t[i] = 'message %d: the unit reports in. keep moving towards the marked point.' % (i - 149)
    strings = [t.get(i, 'text %d' % i) for i in range(203)]
    sections = []
    for lang in range(5):
        sec = b''
        for i, s in enumerate(strings):
            b = (strings[4 + lang] if i == 3 else s).encode('cp1252')
            sec += struct.pack('<H', len(b)) + b
        sections.append(sec)
    payload = struct.pack('<H', len(strings)) + b''.join(struct.pack('<i', len(s)) for s in sections) + b''.join(sections)
    put('texts.bin', payload, header=len(payload) + 4)


def sine():
    put('sin', b''.join(struct.pack('>i', round(math.sin(math.radians(i)) * 10000000)) for i in range(91)))


def music():
    tracks = []
    for k in range(7):
        ev = b'\x00\xff\x51\x03\x07\xa1\x20'
        for n in range(4):
            ev += bytes([0, 0x90, 60 + k + n * 2, 90, 48, 0x80, 60 + k + n * 2, 0])
        ev += b'\x00\xff\x2f\x00'
        tracks.append(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)
    offs = [sum(len(x) for x in tracks[:k]) for k in range(8)]
    put('m', struct.pack('<H', 8) + b''.join(struct.pack('<i', o) for o in offs) + b''.join(tracks))


# ---- levels: map, sprites (modes mask first), sequences ----
def level(index, units, sequences, player=0, heading=0):
    w, h = 20, 24
    cells = bytearray(w * h)
    for y in range(h):
        for x in range(w):
            c = 0
            if x in (0, w - 1) or y in (0, h - 1) or (x in (6, 7) and y in (9, 10, 11)):
                c = 2 | 0x80
            elif (x + y * 3 + index) % 11 == 0:
                c = 3 | 0x40
            elif x == 10:
                c = 1
            cells[y * w + x] = c
    out = struct.pack('<BB', w, h) + bytes(cells) + struct.pack('<BBB', player, heading, len(units))
    for modes, typ, kind, res, anim, img, x, y, life, tags, layer in units:
        out += struct.pack('<BBBBBBhhBBB', modes, typ, kind, res, anim, img, x, y, life, tags, layer)
    out += struct.pack('<B', len(sequences))
    for modes, x, y, last, sticky, entry, points, ops in sequences:
        out += struct.pack('<BhhBBBB', modes, x, y, last, sticky, entry, len(points))
        out += b''.join(struct.pack('<hh', *p) for p in points)
        out += struct.pack('<B', len(ops))
        for op in ops:
            out += struct.pack('<11h', *(list(op) + [0] * (11 - len(op))))
    put('l%d' % index, out)


def op(code, step, slot=0, second=0, text=0, first=0, last=0, facing=0):
    return (code, step, slot, second, text, 0, 0, 0, first, last, facing)


M0, M1, M2, M3, M4, M5 = 1, 2, 4, 8, 16, 32
OWN, ENEMY, OBJECT, EXIT, SUPPLY, GATE, RETURNING = 0, 2, 3, 7, 16, 14, 13


def unit(modes, kind, x, y, life=6):
    return (modes, OWN, kind, 1, kind * 24 if kind < 3 else 0, 14, x, y, life, 0, 1)


def enemy(modes, x, y, tags=1, typ=ENEMY, life=3):
    return (modes, typ, 0, 5, 0, 15, x, y, life, tags, 1)


def thing(modes, typ, kind, x, y, tags=0, res=6, img=16):
    return (modes, typ, kind, res, 0, img, x, y, 1, tags, 0)


def levels():
    start = (0, 60, 300, 2, 0, 0, [(160, 150), (200, 150), (60, 250), (100, 250)],
             [op(2, 1111, 255, text=150), op(4, 0, last=0), op(8, 1, 2, last=1, facing=4), op(1, 1, 0, 2),
              op(0, 2, 0, first=2, last=3)])
    goal = (0, 160, 40, 1, 1, 1, [], [op(2, 1111, 255, text=151)])
    level(0, [unit(M0, 0, 60, 330), unit(M0, 2, 90, 340, 4), enemy(M0, 200, 150), enemy(M0, 260, 80),
              thing(M0, OBJECT, 1, 150, 60), thing(M0, SUPPLY, 0, 280, 300, res=17, img=17)],
          [(M0,) + start[1:], (M0,) + goal[1:]])
    exits = {1: 3, 2: 0, 4: 6, 5: 3}
    for index in (1, 2, 4, 5):
        mode = {1: M5, 2: M1, 4: M4, 5: M5}[index]
        units = [unit(M0, 0, 90, 340), unit(M0 | mode, 1 if index == 4 else 3 if index == 1 else 2, 60, 330),
                 enemy(M0 | (mode & M4), 200, 150), thing(M0, GATE, 0, 160, 200), enemy(M4, 250, 90),
                 thing(M0, EXIT, exits[index], 160, 50, res=17, img=17), thing(M0, OBJECT, 1, 230, 250, tags=int(index in (2, 5)))]
        script = (M0, 70, 300, 3, 0, 0, [(200, 200)],
                  [op(9, 1111, last=0), op(6, 0, 2), op(7, 1, 2), op(10, 2, 1), op(3, 3), op(5, 3, 3)])
        level(index, units, [script, (M0 | M4,) + goal[1:3] + (1, 1, 1, [], [op(2, 1111, 255, text=152 + index)])])
    for index in (3, 6):
        units = [unit(M3 | M0 | M2, 0, 160, 360, life=12)[:10] + (2,), enemy(M3, 120, 200, typ=RETURNING, tags=0), enemy(M3, 200, 120, tags=0),
                 thing(M3, EXIT, 4, 160, 20, res=17, img=17), enemy(M0, 200, 150), enemy(M0, 100, 100)]
        if index == 3:
            units.append(thing(M0, EXIT, 1, 160, 50, res=17, img=17))
        level(index, units, [(M3, 160, 30, 1, 1, 2, [], [op(2, 1111, 255, text=156 + index // 3)]), (M0,) + goal[1:]])


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    abin(); images(); fonts(); texts(); sine(); music(); levels()
