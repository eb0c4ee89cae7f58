#!/usr/bin/env python3
"""Write a res/values/public.xml that pins every field of a committed R.java.
usage: r2public.py R.java out/public.xml resdir...   (resdirs: used to map R field names back to resource names with dots)
Given resdirs, only resources they define are pinned (aapt refuses a public symbol whose resource is not defined);
ids are always pinned, aapt declares them. Rerun it whenever res/ gains or loses a resource of R.java."""
import re, sys, os, glob
rjava, out, resdirs = sys.argv[1], sys.argv[2], sys.argv[3:]
names = {}  # sanitized -> real, per type
defined = set()  # (type, sanitized name) of each resource the resdirs define
VALUE_TYPES = {'string-array': 'array', 'integer-array': 'array'}
for rd in resdirs:
    for f in glob.glob(os.path.join(rd, 'values*', '*.xml')):
        if os.path.basename(f) == 'public.xml':
            continue
        for t, attrs in re.findall(r'<(style|declare-styleable|attr|string|color|dimen|item|bool|integer|array|string-array|integer-array|plurals|drawable)(?=[\s/>])([^>]*)>', open(f, encoding='utf-8').read()):
            m = re.search(r'\bname="([^"]+)"', attrs)
            if not m:
                continue
            n = m.group(1)
            names[n.replace('.', '_').replace(':', '_')] = n
            if t == 'item':  # <item type="id" name="x"/>; items inside styles and arrays have no type
                m = re.search(r'\btype="([^"]+)"', attrs)
                t = m.group(1) if m else None
            if t and t != 'declare-styleable':
                defined.add((VALUE_TYPES.get(t, t), n.replace('.', '_').replace(':', '_')))
    for f in glob.glob(os.path.join(rd, '*', '*')):
        d = os.path.basename(os.path.dirname(f))
        if not d.startswith('values'):
            defined.add((d.split('-')[0], os.path.basename(f).split('.')[0]))
src = open(rjava, encoding='utf-8').read()
# aapt v1 aborts ("First type is not attr!") unless attr is type 0x01. If the committed R has attr elsewhere,
# pin attr to 0x01 and the type that owns 0x01 to attr's type id; tools/arsc_swap_types.py swaps them back after aapt.
m = re.search(r'class\s+attr\s*\{[^}]*?(0x7f([0-9a-fA-F]{2}))', src)
attr_tid = int(m.group(2), 16) if m else 1
def tid_map(t):
    if attr_tid == 1: return t
    return {attr_tid: 1, 1: attr_tid}.get(t, t)
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for m in re.finditer(r'static\s+final\s+class\s+(\w+)\s*\{(.*?)\}', src, re.S):
    typ, body = m.group(1), m.group(2)
    if typ == 'styleable':
        continue
    for name, val in re.findall(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]{8})\s*;', body):
        v = int(val, 16); v = (v & 0xff00ffff) | (tid_map((v >> 16) & 0xff) << 16)
        if resdirs and typ != 'id' and (typ, name) not in defined:
            continue
        if typ == 'id':  # aapt v1 assigns public ids before layouts' @+id are seen: declare them here
            lines.append(f'    <item type="id" name="{name}"/>')
        lines.append(f'    <public type="{typ}" name="{names.get(name, name)}" id="0x{v:08x}"/>')
lines.append('</resources>')
open(out, 'w').write('\n'.join(lines) + '\n')
print(f'{out}: {len(lines)-3} public entries; swap type ids 0x01<->0x{attr_tid:02x} after aapt' if attr_tid != 1 else f'{out}: {len(lines)-3} public entries')
