"""Byte encoders shared by the resource builder's modules: packs, blank PNG images, short MIDI files."""
import struct
import zlib


def pack(entries):
    """A pack of the given {entry index: bytes}; missing indices are empty entries."""
    count = max(entries) + 1 if entries else 0
    header = 8 + 4 * count
    offsets, body, offset = [], b"", header
    for index in range(count):
        data = entries.get(index, b"")
        offsets.append(offset)
        body += data
        offset += len(data)
    return struct.pack(">ii", header + len(body), count) + b"".join(struct.pack(">i", o) for o in offsets) + body


def png(width, height, rgb=(0x80, 0x80, 0x80)):
    """A blank placeholder: a plain opaque rectangle of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def midi(note=60, ticks=96):
    """A short valid MIDI file: one quiet note, then the end of the track."""
    track = bytes([0, 0x90, note, 0x20]) + bytes([ticks & 0x7f, 0x80, note, 0]) + bytes([0, 0xff, 0x2f, 0])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def rid(pack_index, entry):
    """The resource id the game uses for an entry of pack r<pack_index>."""
    return (pack_index << 16) | entry
