"""Resource module for texts, settings, tables, sounds and named images, made from res/data/.

entries(): r1/0-6 music and sounds, r1/7 gun table, r1/8 type table, r8/104 dialog map.
files(): the text pack l0_0, the settings file p, /maintitle.png and /Hbg.png.
"""
import csv
import os
import struct

from common import midi, pack, png, rid

SOURCE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "res", "data")
TYPE_ROWS, GUN_ROWS = 101, 15


def lines(name):
    """The lines of a source file, without comments and blank lines."""
    with open(os.path.join(SOURCE, name), encoding="utf-8") as f:
        return [line.rstrip("\n") for line in f if line.strip() and not line.startswith("#")]


def rows(name):
    """The CSV rows of a source file after its header line."""
    return list(csv.reader(lines(name)))[1:]


def utf(text):
    """Java DataOutputStream.writeUTF of a string with no NUL and no character beyond U+FFFF."""
    data = text.encode("utf-8")
    assert "\0" not in text and all(ord(c) <= 0xffff for c in text) and len(data) < 65536
    return struct.pack(">H", len(data)) + data


def table(name, count, columns):
    """A byte grid: the rows by id (the "*" row fills the gaps), the last `columns` cells of each."""
    grid, default = {}, None
    for row in rows(name):
        cells = [int(v, 0) for v in row[-columns:]]
        assert len(cells) == columns and all(0 <= v <= 255 for v in cells), row
        if row[0] == "*":
            default = cells
        else:
            grid[int(row[0])] = cells
    assert max(grid) < count
    return b"".join(bytes(grid.get(i, default)) for i in range(count))


def texts():
    result = {}
    for line in lines("texts.txt"):
        key, text = line.split("\t", 1)
        assert int(key) not in result, key
        result[int(key)] = text
    return result


def entries():
    result = {}
    for p, entry, note, ticks, _ in rows("sounds.csv"):
        result[rid(int(p), int(entry))] = midi(int(note), int(ticks))
    result[rid(1, 7)] = table("guns.csv", GUN_ROWS, 8)
    result[rid(1, 8)] = table("types.csv", TYPE_ROWS, 17)
    known = texts()
    dialogs = dict((row[0], int(row[1])) for row in rows("dialogs.csv"))
    assert all(t in known for t in dialogs.values())
    result[rid(8, 104)] = b"".join(struct.pack(">i", dialogs.get(str(i), dialogs["*"])) for i in range(256))
    return result


def files():
    items = b""
    for line in lines("p.txt"):
        key, value = line.split("\t", 1)
        items += struct.pack(">b", int(key)) + utf(value)
    result = dict((row[0], png(int(row[1]), int(row[2]), tuple(int(v) for v in row[3:6]))) for row in rows("images.csv"))
    result["l0_0"] = pack(dict((i, utf(t)) for i, t in texts().items()))
    result["p"] = items
    return result
