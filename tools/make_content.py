#!/usr/bin/env python3
"""Writes the game's content into src/main/resources/bin: config.bin, scenes.bin, animation.bin,
map0..5.bin, the placeholder PNGs (one flat colour each) and silent sounds.
Run from the project folder: python3 tools/make_content.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'bin')

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png(w, h, rgb, cells=None, mask=None):
    """Palette PNG: index 1 = the colour, 0 = transparent. cells: (x, y, w, h) rectangles to fill
    (default the whole image); mask(x, y) narrows them further."""
    cells = cells or [(0, 0, w, h)]
    rows = []
    for y in range(h):
        row = bytearray(w)
        for cx, cy, cw, ch in cells:
            if cy <= y < cy + ch:
                for x in range(cx, cx + cw):
                    row[x] = 1 if mask is None or mask(x - cx, y - cy) else 0
        rows.append(b'\0' + bytes(row))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b'\0\0\0' + bytes(rgb)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# ---- images: (width, height, colour[, cells]) ----
def strip(n, cw, ch):  # n cells of cw x ch with a 1 px transparent gap
    return [(i * cw, 0, cw - 1, ch) for i in range(n)]
IMAGES = {
    'logo': (120, 60, (200, 40, 40)), 'loading': (120, 12, (60, 200, 60)),
    'red': (46, 20, (230, 40, 40)), 'yellow': (46, 20, (240, 220, 40)), 'aim': (176, 65, (20, 20, 20), None, lambda x, y: x < 124 or x == 175 or y == 64),
    'beijing03': (176, 89, (40, 60, 90)), 'renwutupian': (86, 148, (90, 110, 70)),
    'UI001': (66, 10, (250, 230, 120), strip(11, 6, 10)), 'UI002': (66, 9, (240, 240, 240), strip(11, 6, 9)),
    '60_zhucaidan': (176, 208, (25, 35, 60)), '60_4shuzi': (129, 38, (200, 160, 40), strip(5, 25, 38)),
    '60_UIchaikuai': (176, 212, (70, 80, 95)), '60ui': (176, 63, (45, 70, 60)),
    'Firearms60': (194, 117, (150, 150, 160)), 'win': (140, 40, (40, 150, 40)), 'lose': (140, 40, (160, 30, 30)),
}
for i, c in enumerate([(120, 90, 60), (90, 90, 120), (60, 110, 110), (120, 120, 60), (70, 120, 70), (130, 70, 70)]):
    IMAGES['c%d' % (i + 1)] = (130, 57, c)

# ---- sprite sheets (SpriteSheet.read layout) ----
def imageset(frames, w, h, rgb, mask=None):
    """frames: list of (w, h) laid out left to right in one palette PNG."""
    cells, x = [], 0
    for fw, fh in frames:
        cells.append((x, 0, fw, fh)); x += fw
    data = png(x, max(fh for _, fh in frames), rgb, cells, mask)
    out = struct.pack('>h', len(frames))
    out += b''.join(struct.pack('>hh', fw, fh) for fw, fh in frames)
    out += b''.join(struct.pack('>hh', cx, 0) for cx, _, _, _ in cells)
    pal = b'\0\0\0' + bytes(rgb)
    return out + struct.pack('>bbh', 1, 1, len(pal)) + pal + struct.pack('>i', len(data)) + data

def sheet(actions, parts, moves=((0, 0, 0, 0),)):
    """actions: list of frame lists; a frame is (duration, key, body, attack, pieces) and a piece
    is (part, image frame, dx, dy). moves: motions (vx, vy, ax, ay in pixels per tick); action i
    plays motion i, the last one when there are fewer."""
    out = struct.pack('>b', len(actions))
    out += b''.join(struct.pack('>bb', len(a), min(i, len(moves) - 1)) for i, a in enumerate(actions))
    for frames in actions:
        for dur, key, body, attack, pieces in frames:
            out += struct.pack('>H', dur << 10 | key << 15) + struct.pack('>8h', *body, *attack)
            out += struct.pack('>bbbb', 0, 0, -1, len(pieces))
            out += b''.join(struct.pack('>bbhh', *p) for p in pieces)
    out += struct.pack('>b', len(moves)) + b''.join(struct.pack('>4bx', *m) for m in moves)
    out += struct.pack('>b', len(parts)) + b''.join(parts)
    return struct.pack('>i', len(out)) + out

NONE = (0, 0, 0, 0)
def frames(n, dur, box, piece, attack=NONE, key=-1):
    return [(dur, 1 if k == key else 0, box, attack, [piece]) for k in range(n)]

cross = lambda x, y: x == 7 or y == 7
crosshair = sheet([frames(1, 4, (-4, -4, 4, 4), (0, 0, -7, -7), (-2, -2, 2, 2))] * 2,
                  [imageset([(15, 15)], 15, 15, (255, 255, 255), cross)])

def soldier(rgb, w, h):
    stand, lie = (0, 0, -w // 2, -h), (0, 1, -h // 2, -12)
    body = (-w // 2, -h, w // 2, 0)
    acts = []
    for a in range(21):
        if a in (17, 18, 20):
            acts.append(frames(3 if a != 20 else 2, 3, (-h // 2, -12, h // 2, 0), lie))
        elif a in (2, 8, 10, 11, 12):
            acts.append(frames(3, 2, body, stand, (w // 2 - 2, -30, w // 2 + 2, -26), key=1))
        else:
            acts.append(frames(2, 2, body, stand))
    return sheet(acts, [imageset([(w, h), (h, 12)], w, h, rgb)])

# class 8 (mode 2) plays action 2, class 9 (mode 1) action 44
grenade = sheet([frames(1, 2, NONE, (0, 0, -3, -3))] * 2 + [frames(4, 2, NONE, (0, 0, -3, -3))] * 43,
                [imageset([(6, 6)], 6, 6, (30, 30, 30))])
rings = sheet([frames(2, 2, NONE, (0, 0, -4, -4))] * 5, [imageset([(8, 8)], 8, 8, (255, 80, 80))])
flash = sheet([frames(2, 2, NONE, (0, 0, -3, -3))] * 3, [imageset([(6, 6)], 6, 6, (255, 240, 120))])
# class 10 (mode 1): 0 bullet, 1 muzzle flash, 2 impact, 76 casing; effects of mode 2: 19-24, 31
dot = frames(1, 1, NONE, (0, 0, -2, -2))
marks = [frames(1, 1, (-1, -1, 1, 1), (0, 0, -2, -2)), frames(2, 2, NONE, (0, 0, -2, -2)),
         frames(3, 2, NONE, (0, 1, -4, -4))] + [dot] * 16
marks += [frames(3, 2, NONE, (0, 0, -2 - t, -2 - t)) for t in range(3)]          # miss 19-21
marks += [frames(3, 2, NONE, (0, 1, -4 - t, -4 - t)) for t in range(3)]          # hit 22-24
marks += [dot] * 6 + [frames(6, 2, NONE, (0, 2, -32, -32))]  # explosion 31
marks += [dot] * 44 + [frames(4, 3, NONE, (0, 0, -2, -2))]
marks = sheet(marks, [imageset([(4, 4), (8, 8), (64, 64)], 64, 64, (255, 160, 40))])
pick = [frames(1, 1, NONE, (0, 0, -8, -8))] * 0x42
for p in range(3):
    pick += [frames(1, 4, (-8, -8, 8, 8), (p, 0, -8, -8)), frames(3, 2, NONE, (p, 0, -8, -8))]
pickups = sheet(pick, [imageset([(16, 16)], 16, 16, c) for c in ((220, 200, 60), (60, 200, 60), (255, 215, 0))])

# the mode-1 hero: stand, walk, jump, crouch, roll, fire and reload (ActionTable.ids), the attack box at
# the muzzle
up, low = (-6, -36, 6, 0), (-6, -18, 6, 0)
gun, low_gun = (8, -26, 12, -22), (8, -14, 12, -10)
hero = sheet([frames(1, 4, up, (0, 0, -6, -36), gun), frames(2, 3, up, (0, 0, -6, -36), gun),
              frames(1, 4, up, (0, 0, -6, -36), gun), frames(1, 4, low, (0, 1, -6, -18), low_gun),
              frames(4, 2, (-8, -14, 8, 0), (0, 2, -8, -14)), frames(2, 2, up, (0, 0, -6, -36), gun),
              frames(3, 3, up, (0, 0, -6, -36), gun)],
             [imageset([(12, 36), (12, 18), (16, 14)], 12, 36, (60, 90, 160))])
door = sheet([frames(1, 4, (-8, -32, 8, 0), (0, 0, -8, -32))], [imageset([(16, 32)], 16, 32, (40, 200, 120))])
# mode 4: the escort drives its route (actions 0-23) 2 pixels a tick to the right; the turret aims
# (0-2), fires with an attack box on one frame (3-5), is hit (6-8) and dies (9-11); bolts fly in 16
# directions of two kinds
escort = sheet([frames(2, 6, (-16, -20, 16, 0), (0, 0, -16, -20))] * 24,
               [imageset([(32, 20)], 32, 20, (200, 200, 210))], [(2, 0, 0, 0)])
aimed = frames(1, 4, (-10, -10, 10, 10), (0, 0, -10, -10))
turret = sheet([aimed] * 3 + [[aimed[0], (1, 1, (-10, -10, 10, 10), (0, 10, 4, 14), aimed[0][4]), aimed[0]]] * 3
               + [frames(2, 2, (-10, -10, 10, 10), (0, 0, -10, -10))] * 6,
               [imageset([(20, 20)], 20, 20, (150, 40, 150))])
bolt = sheet([frames(1, 2, (-2, -2, 2, 2), (0, 0, -2, -2), (-2, -2, 2, 2))] * 32, [imageset([(4, 4)], 4, 4, (255, 60, 200))])
SHEETS = [crosshair, soldier((70, 90, 60), 16, 40), soldier((110, 60, 50), 22, 44), grenade, rings, flash, marks, pickups,
          hero, door, escort, turret, bolt]

# ---- config.bin ----
# class: (sheet, depth, flags); flag 1 enemy, 8 hit by rays. 1-3, 9 and 10 are mode 1 (hero, soldier, exit,
# grenade, shots), 21, 22, 26 and 31 mode 4 (escort, route switch, turret, bolt); 4 is the scope's cursor
CLASSES = {0: (0, 90, 0), 1: (8, 90, 8), 2: (1, 20, 9), 3: (9, 10, 0), 8: (3, 80, 0), 9: (3, 80, 0), 10: (6, 95, 0),
           21: (10, 30, 0), 26: (11, 25, 1), 31: (12, 95, 0), 36: (7, 10, 0), 40: (1, 20, 1), 41: (1, 20, 1),
           42: (1, 20, 1), 43: (2, 20, 1), 44: (2, 20, 1), 76: (2, 20, 1)}

# ---- mode-2 missions: per group a list of enemies (class, x offset in the view, y, wave, hp, damage, interval, row) ----
G = lambda *e: list(e)
MISSIONS = {
    0: [G((40, 40, 176, 1, 30, 10, 2, 0), (40, 130, 176, 25, 30, 10, 2, 0)),
     G((40, 60, 112, 1, 30, 10, 2, 2), (41, 120, 176, 20, 30, 10, 2, 0))],
    2: [G((41, 40, 176, 1, 50, 12, 2, 0), (42, 120, 112, 10, 50, 12, 2, 2)),
     G((43, 80, 176, 1, 70, 15, 2, 0), (40, 30, 112, 20, 50, 12, 2, 6)),
     G((41, 40, 176, 1, 50, 12, 2, 1), (42, 140, 176, 15, 50, 12, 2, 0))],
    4: [G((44, 40, 176, 1, 90, 18, 2, 0), (43, 140, 176, 10, 90, 18, 2, 2)),
     G((76, 90, 112, 1, 120, 18, 2, 0), (41, 30, 176, 15, 70, 18, 2, 7)),
     G((43, 40, 176, 1, 90, 18, 2, 1), (44, 130, 112, 10, 90, 18, 2, 0), (40, 90, 176, 25, 70, 18, 2, 8)),
     G((76, 60, 176, 1, 120, 20, 2, 0), (76, 130, 176, 20, 120, 20, 2, 2))],
    5: [G((76, 40, 176, 1, 120, 20, 2, 0), (44, 140, 112, 10, 100, 20, 2, 2), (43, 90, 176, 20, 100, 20, 2, 4)),
     G((76, 60, 112, 1, 130, 20, 2, 0), (44, 120, 176, 10, 100, 20, 2, 5), (41, 30, 176, 25, 80, 20, 2, 6)),
     G((76, 40, 176, 1, 130, 22, 2, 1), (76, 140, 176, 10, 130, 22, 2, 0), (43, 90, 112, 20, 100, 22, 2, 7)),
     G((76, 50, 176, 1, 150, 25, 2, 0), (76, 120, 112, 10, 150, 25, 2, 2), (44, 90, 176, 20, 120, 25, 2, 3),
       (76, 150, 176, 30, 150, 25, 2, 0))],
}
PICKUPS = {2: [(0x44, 0, 60, 176), (0x46, 2, 100, 112), (0x42, 1, 150, 176)],
           4: [(0x42, 1, 40, 176), (0x44, 2, 150, 176)], 5: [(0x44, 1, 60, 176), (0x46, 3, 120, 112), (0x42, 2, 30, 176)]}
MAP_W, MAP_H = 48, 16

def record(cls, flags, action, x, y, area, params=()):
    r = [0] * 32
    r[0], r[2], r[7], r[8], r[9] = cls, flags, action, x, y
    r[10:14] = area
    for i, v in params:
        r[i] = v
    return r

def scene(m):
    groups = MISSIONS[m]
    views = [min(g * 200, MAP_W * 16 - 177) for g in range(len(groups))]
    recs = [record(0, 0x0C, 0, 88, 94, (0, 0, 16, 16))]
    members = []
    for g, enemies in enumerate(groups):
        left, ids = views[g], []
        for cls, dx, y, wave, hp, dmg, interval, row in enemies:
            ids.append(len(recs))
            # enemies on the right half face left, toward the middle of the view
            recs.append(record(cls, 0x09 if dx > 88 else 0x08, 0, left + dx, y, (left, 0, left + 175, 187),
                               [(14, 100), (17, wave), (20, 0), (21, dmg), (22, interval), (23, hp),
                                (25, 0), (26, -20), (27, row)]))
        members.append(ids)
    for g, ids in enumerate(members):
        slots = ids + [-1] * (15 - len(ids))
        recs.append(record(78, 0, 0, views[g] + 88, 94, (-100, -100, -90, -90),
                           [(14, g), (15, 0), (16, 0)] + [(17 + k, s) for k, s in enumerate(slots)]))
    for action, g, dx, y in PICKUPS.get(m, []):
        x = views[g] + dx
        recs.append(record(36, 0x08, action, x, y - 8, (x - 8, y - 16, x + 8, y),
                           [(14, 50), (15, 200)]))
    return recs

def box(x, y, w, h):  # the area of a w x h body standing at (x, y)
    return (x - w // 2, y - h, x + w // 2, y)

def raid():
    """Mission 2 (mode 1): the hero (always active), soldiers (HP, weapon item) and the exit at the far end."""
    recs = [record(1, 0x0C, 0, 40, 175, (0, 0, 16, 16))]
    for x, y, flags in ((300, 127, 0x09), (410, 127, 0x08), (600, 175, 0x09)):
        recs.append(record(2, flags, 0, x, y, box(x, y, 16, 40), [(14, 40), (15, 0)]))
    return recs + [record(3, 0x08, 0, 736, 175, box(736, 175, 16, 32))]

def airport():
    """Mission 4 (mode 4): the crosshair, the escort (HP), a route switch, turrets (HP, bolt kind,
    fire delay, bolt speed) and a pickup."""
    recs = [record(0, 0x0C, 0, 88, 94, (0, 0, 16, 16)), record(21, 0x0C, 0, 40, 175, box(40, 175, 32, 20), [(14, 80)]),
            record(22, 0x08, 0, 320, 175, box(320, 175, 8, 20))]
    for x in (260, 440, 620):
        recs.append(record(26, 0x08, 0, x, 100, (x - 10, 90, x + 10, 110), [(14, 60), (15, 0), (16, 30), (17, 6)]))
    return recs + [record(36, 0x08, 0x44, 180, 150, (172, 142, 188, 158), [(14, 50)])]

def pack(flags, recs):
    """A scene: its flags pick the mode (1, 2 or 4)."""
    data = b''.join(struct.pack('>32h', *r) for r in recs)
    offs = [i * 64 for i in range(len(recs) + 1)]
    return (struct.pack('>hihh', 0, flags, 0, len(recs)) + b''.join(struct.pack('>i', o) for o in offs) + data)

def level_map(m):
    t = bytearray(MAP_W * MAP_H)
    for y in range(MAP_H):
        for x in range(MAP_W):
            if y >= 11 or x == 0 or x == MAP_W - 1 or y == 0:
                t[y * MAP_W + x] = 10
            elif m == 1:
                # mission 2: steps up to a raised floor and down again
                if y >= 11 - max(0, min(x - 11, 30 - x, 3)):
                    t[y * MAP_W + x] = 10
            elif y == 7 and (x + m) % 12 in (3, 4, 5, 6):
                t[y * MAP_W + x] = 1
            elif y == 10 and (x + 2 * m) % 9 == 2:
                t[y * MAP_W + x] = 15
    return struct.pack('>hh', MAP_W, MAP_H) + bytes(t)

def main():
    os.makedirs(OUT, exist_ok=True)
    for name, spec in IMAGES.items():
        w, h, c = spec[:3]
        write(name + '.png', png(w, h, c, *spec[3:]))
    scenes = [pack(1, raid()) if m == 1 else pack(4, airport()) if m == 3 else pack(2, scene(m)) for m in range(6)]
    offsets = [sum(len(s) for s in scenes[:i]) for i in range(7)]
    write('scenes.bin', b''.join(scenes))
    mask = sum(1 << (63 - s) for s in range(len(SHEETS)))
    cfg = struct.pack('>b', 6) + b''.join(struct.pack('>i', o) for o in offsets) + struct.pack('>b', len(SHEETS))
    cfg += b''.join(struct.pack('>qq', mask - (1 << 64) if mask >= 1 << 63 else mask, 0) for _ in range(6))
    cfg += struct.pack('>b', 79) + b''.join(struct.pack('>bbb', *CLASSES.get(c, (-1, -1, 0))) for c in range(79))
    write('config.bin', cfg)
    sizes = [0]
    for s in SHEETS:
        sizes.append(sizes[-1] + len(s))
    write('animation.bin', struct.pack('>h', len(SHEETS)) + b''.join(struct.pack('>i', o) for o in sizes) + b''.join(SHEETS))
    for m in range(6):
        write('map%d.bin' % m, level_map(m))
    # silent sounds: a MIDI file whose one track only ends, and AMR files of no-data frames
    write('menu.mid', b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', 5) + b'\x83\x60\xff\x2f\x00')
    for name in ('machinegun', 'handgun', 'boom2'):
        write(name + '.amr', b'#!AMR\n' + b'\x7c' * 10)

if __name__ == '__main__':
    main()
