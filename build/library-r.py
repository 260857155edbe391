#!/usr/bin/env python3
"""Writes R.java for each library (an unpacked AAR with R.txt) holding its symbols at the app's ids.

Usage: library-r.py APP_R_TXT OUT_DIR AAR_DIR...
"""
import collections, os, re, sys

app = {}
for line in open(sys.argv[1]):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    app[(typ, name)] = (kind, value)

packages = collections.defaultdict(dict)
for aar in sys.argv[3:]:
    rtxt = os.path.join(aar, "R.txt")
    if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    package = re.search(r'package="([^"]+)"', open(os.path.join(aar, "AndroidManifest.xml")).read()).group(1)
    for line in open(rtxt):
        typ, name = line.split(" ", 3)[1:3]
        if (typ, name) in app:
            packages[package][(typ, name)] = app[(typ, name)]

for package, symbols in packages.items():
    by_type = collections.defaultdict(list)
    for (typ, name), (kind, value) in sorted(symbols.items()):
        by_type[typ].append(f"    public static {kind} {name} = {value.replace('{', 'new int[]{')};")
    out = os.path.join(sys.argv[2], *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for typ, lines in by_type.items():
            f.write(f"  public static final class {typ} {{\n" + "\n".join(lines) + "\n  }\n")
        f.write("}\n")
