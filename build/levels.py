"""Levels: r1/9 (the level stream TileMap.load reads) and r8/101 (levelIds, cosData) with the
placeholder tiles they point at in pack r2, made from res/levels.txt (the format is described there).

r1/9: u8 record count, then per level u16 length and body: u8 width, height, music, start dialog,
end dialog, next level, difficulty, flags; floors, then walls, each width*height cells coded as
(u8 run, u8 value) pairs (wall: bits 0-4 kind, 5-6 height 1 low / 2 full, 7 destructible);
u8 n + n spawns (sid, x, y, id 255 none); u8 n + n zones of 7 bytes; u8 n + n actions and
u8 n + n cinematics, each u8 length + bytes.
"""
import os
import struct

from common import png, rid

SOURCE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "res", "levels.txt")
CELLS = {".": (0, 0), ":": (1, 0), "#": (0, 0x40), "X": (0, 0xc1), "o": (0, 0x22), "x": (0, 0xa3)}
TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 13, 40, 77}
UNITS = {0, 1, 2, 3, 4, 5, 6, 7, 8}
LEVELS, MISSIONS, DIALOGS = 141, (0, 1, 3, 7, 9, 10, 14, 16, 21, 131), 32


def num(word):
    return 255 if word == "-" else int(word)


def rle(cells):
    out, i = bytearray(), 0
    while i < len(cells):
        run = 1
        while i + run < len(cells) and run < 255 and cells[i + run] == cells[i]:
            run += 1
        out += bytes([run, cells[i]])
        i += run
    return bytes(out)


def parse():
    maps, bodies, levels = {}, {}, {}
    block = rows = None
    for line in open(SOURCE, encoding="utf-8").read().split("\n") + [""]:
        words = line.split()
        if not words:
            block = rows = None
        elif rows is not None:
            rows.append(line.rstrip())
        elif block is not None:
            block.append(words)
        elif words[0] == "map":
            rows = maps[words[1]] = []
        elif words[0] == "body":
            block = []
            bodies[words[1]] = (words[2], block)
        elif words[0] == "level":
            first, _, last = words[1].partition("-")
            keys = dict(w.split("=") for w in words[3:])
            for level in range(int(first), int(last or first) + 1):
                assert level not in levels, level
                levels[level] = (words[2], keys)
    return maps, bodies, levels


def body_bytes(rows, lines, level, keys):
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows) and w <= 127 and h <= 127 and -(-w // 4) * -(-h // 4) <= 255
    cells = [CELLS[c] for r in rows for c in r]
    nxt = level + 1 if keys["next"] == "+1" else num(keys["next"])
    dialogs = [num(keys.get(k, "-")) for k in ("start", "end")]
    head = [w, h, num(keys.get("music", "0"))] + dialogs + [nxt, int(keys.get("difficulty", 0)),
                                                          int(keys.get("flags", 0))]
    spawns, zones, actions, cines = [], [], [], []
    for words in lines:
        values = [num(v) for v in words[1:]]
        {"spawn": spawns, "zone": zones, "action": actions, "cinematic": cines}[words[0]].append(values)
    ids = [s[3] for s in spawns if len(s) == 4]
    assert len(set(ids)) == len(ids), ids
    dialogs += [a[2] for a in actions if a[0] == 2] + [c for cine in cines for c in cine[2::3]]
    assert spawns[0][:1] == [0] and len(spawns) <= 255 and len(zones) <= 16
    assert len(actions) <= 32 and len(cines) <= 8 and all(d < DIALOGS or d == 255 for d in dialogs)
    for i, s in enumerate(spawns):
        assert s[0] in TYPES and s[1] < w and s[2] < h and cells[s[2] * w + s[1]][1] == 0, s
        assert s[0] not in UNITS or i < 127, s
        assert len(s) == 3 or s[3] < 128, s
    triggers = [a[1] for a in actions if a[0] != 4]
    assert len(set(triggers)) == len(triggers), triggers
    fired = {z[4] for z in zones} | {a[3] for a in actions if a[0] == 4}
    fired |= {t for a in actions if a[0] == 7 for t in a[2:]}
    for z in zones:
        assert max(z[:4]) <= 126 and z[6] in (0, 1) and z[4] in triggers and z[5] in ids + [255], z
    for a in actions:
        assert 2 <= a[0] <= 7 and (a[0] not in (4, 5) or a[2] in ids), a
        assert a[0] != 4 or (a[3] in triggers and a[1] not in fired), a
        assert a[0] != 6 or a[2] in [c[0] for c in cines], a
        assert a[0] != 7 or (len(a) > 2 and set(a[2:]) <= set(triggers)), a
    for c in cines:
        assert len(c) > 1 and (len(c) - 1) % 3 == 0 and set(c[1::3]) <= set(ids), c
    data = bytes(head) + rle([c[0] for c in cells]) + rle([c[1] for c in cells])
    data += bytes([len(spawns)]) + b"".join(bytes((s + [255])[:4]) for s in spawns)
    data += bytes([len(zones)]) + b"".join(bytes(z) for z in zones)
    for group in (actions, cines):
        data += bytes([len(group)]) + b"".join(bytes([len(g)] + g) for g in group)
    return data


def entries():
    maps, bodies, levels = parse()
    assert sorted(levels) == list(range(LEVELS))
    stream = bytearray([LEVELS])
    for level in range(LEVELS):
        name, keys = levels[level]
        last = level + 1 in MISSIONS or level > 130
        assert (keys["next"] == "255") == last, level
        data = body_bytes(maps[bodies[name][0]], bodies[name][1], level, keys)
        stream += struct.pack(">H", len(data)) + data
    # r2: 0, 3 floors 52x26; 1, 2 wall faces 26x39; 4, 5 destructible wall faces.
    images = {0: png(52, 26, (0x50, 0x70, 0x50)), 3: png(52, 26, (0x60, 0x60, 0x78)),
              1: png(26, 39, (0x70, 0x70, 0x70)), 2: png(26, 39, (0x98, 0x98, 0x98)),
              4: png(26, 39, (0x88, 0x50, 0x40)), 5: png(26, 39, (0xb0, 0x70, 0x58))}
    floors = [rid(2, 3 if i == 1 else 0) for i in range(39)]
    left = [rid(2, 4 if i in (1, 3) else 1) for i in range(32)]
    right = [rid(2, 5 if i in (1, 3) else 2) for i in range(32)]
    out = {rid(2, i): data for i, data in images.items()}
    out[rid(1, 9)] = bytes(stream)
    out[rid(8, 101)] = struct.pack(">103i", *(floors + left + right))
    return out
