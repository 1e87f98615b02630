"""GameObject art from res/anims.txt: images (PNG), animations (big-endian shorts, the layout
GameObject.java describes) and the r8/100 hudLayout table (per type: a count byte, then int32 ids)."""
import os
import struct

from common import png, rid

SOURCE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "res", "anims.txt")
MIRROR = 0x20000000
KINDS = {"mark": 1, "gun": 2}


def ident(text):
    pack, entry = text.split("/")
    return rid(int(pack), int(entry))


def parse():
    images, anims, layout, seen = {}, {}, {}, set()
    anim = None
    for number, line in enumerate(open(SOURCE, encoding="utf-8"), 1):
        words = line.split("#")[0].split()
        if not words:
            continue
        where = "res/anims.txt:%d" % number
        if words[0] in ("img", "anim") and ident(words[1]) in seen:
            raise SystemExit("%s: resource %s is made twice" % (where, words[1]))
        if words[0] == "img":
            seen.add(ident(words[1]))
            images[ident(words[1])] = tuple(int(w) for w in words[2:4]) + (bytes.fromhex(words[4]),)
            anim = None
        elif words[0] == "anim":
            seen.add(ident(words[1]))
            anim = anims[ident(words[1])] = ([int(w) for w in words[2:6]], [])
        elif words[0] == "layout":
            row = []
            for word in words[2:]:
                word, _, repeat = word.partition("*")
                value = -1 if word == "-" else ident(word.lstrip("~")) | (MIRROR if word[0] == "~" else 0)
                row += [value] * int(repeat or 1)
            layout[int(words[1])] = row
            anim = None
        else:
            ms, _, repeat = words[0].partition("*")
            if anim is None or int(ms) < 1:
                raise SystemExit("%s: a frame needs an anim line above it and a duration of at least 1 ms" % where)
            anim[1].extend([(int(ms), words[1:])] * int(repeat or 1))
    return images, anims, layout


def animation(head, frames, images):
    order, body = [], []
    for ms, parts in frames:
        entries = []
        for part in parts:
            name, x, y = part.replace("@", ",").split(",")
            if name in KINDS:
                entries += [KINDS[name], int(x), int(y), 0, 0]
            else:
                image = ident(name)
                if image not in order:
                    order.append(image)
                entries += [0, int(x), int(y), images[image][0], order.index(image)]
        body += [ms, len(entries) // 5] + entries
    shorts = head + [len(frames), len(order)]
    for image in order:
        shorts += [image >> 16, image & 0xffff]
    return struct.pack(">%dh" % (len(shorts) + len(body)), *(shorts + body))


def entries():
    images, anims, layout = parse()
    out = {i: png(w, h, tuple(rgb)) for i, (w, h, rgb) in images.items()}
    for i, (head, frames) in anims.items():
        out[i] = animation(head, frames, images)
    table = b""
    for kind in range(max(layout) + 1):
        row = layout.get(kind, [])
        table += struct.pack(">b%di" % len(row), len(row), *row)
    out[rid(8, 100)] = table
    return out
