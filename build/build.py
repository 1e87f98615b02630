"""The resource builder the build runs: python3 build/build.py <output folder>.

Each module (data, anims, levels) makes its part from the readable sources in res/: entries()
gives {resource id: bytes} for the packs r<N>, files() gives {file name: bytes} for the rest.
"""
import importlib
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import pack

MODULES = ["data", "anims", "levels"]


def main(out):
    packs, files = {}, {}
    for name in MODULES:
        module = importlib.import_module(name)
        for rid, data in module.entries().items():
            entries = packs.setdefault(rid >> 16, {})
            if (rid & 0xffff) in entries:
                raise SystemExit("resource %d is made twice (%s)" % (rid, name))
            entries[rid & 0xffff] = data
        files.update(getattr(module, "files", dict)())
    for index, entries in packs.items():
        files["r%d" % index] = pack(entries)
    os.makedirs(out, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(out, name.lstrip("/")), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main(sys.argv[1])
