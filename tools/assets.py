#!/usr/bin/python3
"""Writes the data assets (src/main/assets) from the descriptions in tools/:
strings.txt (text), palette.txt, sprites.txt (sprite sheets and images 0-11), anims.txt, gamedata.txt,
objects.txt (78), agent.txt (75), houses.txt (76), patches.txt (74), routes.txt (62), tilemaps.txt (52-54),
tiles.txt (tile sheets 13-15), and the five bitmap fonts rendered from DejaVu. Prints each resource id's file size for codes.Housing.

Needs Debian's python3-pil and fonts-dejavu-core. Run from the project's root: /usr/bin/python3 tools/assets.py
Also sets codes.Housing.RESOURCE_SIZES to the sizes of the resource files it wrote.
Layouts: maps/platform.md section 4, maps/engine-menus.md section 4, maps/anim.md section 3, maps/model.md
section 3 (all big-endian).
"""
import io, os, re, struct
from PIL import Image, ImageDraw, ImageFont

TOOLS = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join("src", "main", "assets")
FONT_DIR = "/usr/share/fonts/truetype/dejavu/"
NUM_ANIMS, NUM_SPRITE_ROWS, PALETTE_SIZE, NUM_ROWS = 723, 1473, 64, 27
# CodeTable.CODES: image slot -> resource id (the frame table names the slot)
CODES = [18, 68, 42, 79, 67, 35, 34, 27, 41, 63, 19, 26, 20, 21, 22, 23, 24, 25, 89, 83, 91, 28, 29, 30, 45, 46,
         47, 49, 50, 48, 51, 61, 60, 57, 59, 56, 58, 32, 33, 40, 36, 37, 38, 39, 70, 66, 69, 73, 81, 71, 31, 84,
         85, 86, 87, 92, 93, 94, 95, 97, 98, 96, 99, 43, 101, 82, 90, 64, 72, 100, 55, 80, 88]
# resource id -> asset name (the same names as codes.Housing.RESOURCE_PATHS)
PATHS = {i: "loading%d.png" % i for i in range(8)}
PATHS.update({8: "title.png", 9: "logo.png", 10: "cursor.png", 11: "splash.png", 16: "anims.bin",
              17: "palette.bin", 44: "frames.bin", 77: "gamedata.bin"})
# font asset name: (DejaVu file, pixel size, text colour, outline colour or None, small caps)
FONTS = {
    "font_sims_white_outline": ("DejaVuSans-Bold.ttf", 13, (255, 255, 255), (0, 0, 0), False),
    "font_sims_black": ("DejaVuSans.ttf", 12, (0, 0, 0), None, False),
    "font_sims_white_smallcaps": ("DejaVuSans-Bold.ttf", 12, (255, 255, 255), (0, 0, 0), True),
    "font_the": ("DejaVuSerif-Bold.ttf", 16, (32, 32, 80), None, False),
    "font_thesmall": ("DejaVuSerif-Bold.ttf", 11, (32, 32, 80), None, False),
}
FONT_PREFIX = "0"  # the font differentiator of language 0 in hdr


def lines(name):
    for line in open(os.path.join(TOOLS, name), encoding="ascii"):
        line = line.rstrip("\n")
        if line.strip() and not line.startswith("#"):
            yield line


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- text: hdr and t_en
def text():
    strings = {}
    for line in lines("strings.txt"):
        key, _, value = line.partition(": ")
        strings[int(key)] = value
    top = max(strings)
    header = [strings.get(i, "") for i in range(4)]
    body = [strings.get(i, "").encode("ascii") for i in range(4, top + 1)]
    hdata, offsets = b"", [0]
    for s in header:
        hdata += s.encode("utf-16-be")
        offsets.append(len(hdata))
    size = sum(len(s) for s in body)
    hdr = bytes([1, 0]) + (0).to_bytes(3, "big") + struct.pack(">hbbb", 4, 1, 2, 2)
    hdr += b"en   " + bytes([1, int(FONT_PREFIX)]) + b"".join(struct.pack(">H", o) for o in offsets) + hdata
    hdr += bytes([1]) + struct.pack(">hH", 0, 0)              # chunk 1 (menu chunk, group 1): empty
    hdr += bytes([2]) + struct.pack(">hH", len(body), size)   # chunk 2 (group 2): ids 4..top
    t = struct.pack(">H", 0)                                   # chunk 1: one offset
    pos = 0
    for s in [b""] + body:
        pos += len(s)
        t += struct.pack(">H", pos)
    t += b"".join(body)
    write("hdr", hdr)
    write("t_en", t)
    return top


# ---------------------------------------------------------------- fonts
def font(name, ttf, px, colour, outline, smallcaps):
    face = ImageFont.truetype(FONT_DIR + ttf, px)
    small = ImageFont.truetype(FONT_DIR + ttf, px * 4 // 5) if smallcaps else None
    pad = 1 if outline else 0
    ascent, descent = face.getmetrics()
    codes = list(range(33, 127))
    glyphs = []
    for c in codes:
        ch, f = chr(c), face
        if smallcaps and ch.islower():
            ch, f = ch.upper(), small
        box = f.getbbox(ch, anchor="ls")  # ink box relative to the pen on the baseline
        w, h = box[2] - box[0] + 2 * pad, box[3] - box[1] + 2 * pad
        glyphs.append((ch, f, box, w, h, round(f.getlength(ch))))
    # pack the cells in rows inside the top-left 256x256 (source x, y are bytes)
    x = y = rowh = 0
    cells = []
    for ch, f, box, w, h, adv in glyphs:
        if x + w > 256:
            x, y, rowh = 0, y + rowh + 1, 0
        cells.append((x, y))
        x, rowh = x + w + 1, max(rowh, h)
    assert y + rowh <= 256, name
    sheet = Image.new("RGBA", (256, y + rowh), (0, 0, 0, 0))
    draw = ImageDraw.Draw(sheet)
    for (ch, f, box, w, h, adv), (cx, cy) in zip(glyphs, cells):
        ox, oy = cx + pad - box[0], cy + pad - box[1]
        if outline:
            draw.text((ox, oy), ch, font=f, fill=outline + (255,), anchor="ls", stroke_width=1, stroke_fill=outline + (255,))
        draw.text((ox, oy), ch, font=f, fill=colour + (255,), anchor="ls")
    sheet = sheet.crop((0, 0, max(cx + w for (_, _, _, w, _, _), (cx, _) in zip(glyphs, cells)), sheet.height))
    params = [1, 2, 1, ascent + pad, descent + pad, 4, 1 if outline else 0]
    rff = bytes([0x21, params[0], params[1], params[2] & 0xFF]) + bytes(params[3:])
    rff += struct.pack(">hh", len(codes), len(codes))
    rff += b"".join(struct.pack(">H", c) for c in codes)
    rff += b"".join(struct.pack(">h", 8 * i) for i in range(len(codes)))
    for (ch, f, box, w, h, adv), (cx, cy) in zip(glyphs, cells):
        # part: source x, y; dx from the pen; dy = height of the part's bottom above the baseline; w, h
        rff += bytes([adv + 2 * pad, 1, cx, cy]) + struct.pack(">bb", box[0] - pad, -(box[3] + pad)) + bytes([w, h])
    assert len(rff) <= 2600, name
    write(FONT_PREFIX + name + ".rff", rff)
    out = io.BytesIO()
    sheet.save(out, "PNG", optimize=True)
    write(FONT_PREFIX + name + ".png", out.getvalue())


# ---------------------------------------------------------------- palette, sprites, images
def palette():
    pal = [(128, 128, 128)] * PALETTE_SIZE
    for line in lines("palette.txt"):
        key, rgb = line.split()[:2]
        pal[int(key.rstrip(":"))] = tuple(bytes.fromhex(rgb))
    write("palette.bin", bytes(c for rgb in pal for c in rgb))
    return pal


def shape(draw, kind, x, y, w, h, fill):
    if kind == "rect":
        draw.rectangle((x, y, x + w - 1, y + h - 1), fill=fill)
    elif kind == "oval":
        draw.ellipse((x, y, x + w - 1, y + h - 1), fill=fill)
    else:
        r, b, cx, cy = x + w - 1, y + h - 1, x + (w - 1) / 2, y + (h - 1) / 2
        points = {"left": [(x, cy), (r, y), (r, b)], "right": [(r, cy), (x, y), (x, b)],
                  "up": [(cx, y), (r, b), (x, b)], "down": [(cx, b), (x, y), (r, y)]}[kind]
        draw.polygon(points, fill=fill)


def word_colour(fill):
    return (0, 0, 0) if sum(fill) > 380 else (255, 255, 255)


def label(draw, text, x, y, w, h, fill):
    if text:
        size = min(14, h - 4)
        f = ImageFont.truetype(FONT_DIR + "DejaVuSans-Bold.ttf", size)
        while size > 7 and f.getlength(text) > w - 2:  # shrink the word to fit the sprite
            size -= 1
            f = ImageFont.truetype(FONT_DIR + "DejaVuSans-Bold.ttf", size)
        draw.text((x + w / 2, y + h / 2), text, font=f, fill=word_colour(fill), anchor="mm")


def png(img, indexed):
    out = io.BytesIO()
    if indexed:  # colour type 3, bit depth 8: the recolour path (ImageLoader.decodePng) patches PLTE
        img = img.convert("RGB").quantize(colors=255, method=Image.Quantize.MEDIANCUT, dither=Image.Dither.NONE)
        pal = img.getpalette()
        colours = [tuple(pal[i:i + 3]) for i in range(0, len(pal), 3)]
        extra = {"transparency": colours.index((255, 0, 255))} if (255, 0, 255) in colours else {}
        img.save(out, "PNG", bits=8, **extra)
    else:
        img.save(out, "PNG", optimize=True)
    return out.getvalue()


def sprites(pal):
    sheets, rows, images = {}, {}, []
    for line in lines("sprites.txt"):
        parts = line.split()
        if parts[0] == "image":
            images.append((int(parts[1]), parts[2], parts[3], int(parts[4]), " ".join(parts[5:])))
            continue
        name, res, size, kind, colour = parts[:5]
        w, h = map(int, size.split("x"))
        sheets.setdefault(int(res), []).append((name, w, h, kind, int(colour), " ".join(parts[5:])))
    table = [bytes(9)] * NUM_SPRITE_ROWS
    row = 1
    for res, items in sheets.items():
        # shelf packing, one sprite after another, a new shelf past 256 px
        x = y = shelf = 0
        placed = []
        for item in items:
            name, w, h = item[:3]
            if x + w > 256:
                x, y, shelf = 0, y + shelf, 0
            placed.append((item, x, y))
            x, shelf = x + w, max(shelf, h)
        width = max(px + it[1] for it, px, _ in placed)
        img = Image.new("RGB", (width, y + shelf), (255, 0, 255))  # magenta: transparent
        draw = ImageDraw.Draw(img)
        for (name, w, h, kind, colour, text), px, py in placed:
            shape(draw, kind, px, py, w, h, pal[colour])
            label(draw, text, px, py, w, h, pal[colour])
            rows[name] = row
            table[row] = bytes([CODES.index(res)]) + struct.pack(">hhhh", px, py, w, h)
            row += 1
        PATHS[res] = "img%d.png" % res
        write(PATHS[res], png(img, True))
    write("frames.bin", b"".join(table))
    for res, size, kind, colour, text in images:
        w, h = map(int, size.split("x"))
        img = Image.new("RGBA", (w, h), (0, 0, 0, 0))
        draw = ImageDraw.Draw(img)
        shape(draw, kind, 0, 0, w, h, pal[colour])
        label(draw, text, 0, 0, w, h, pal[colour])
        write(PATHS[res], png(img, False))
    return rows


# ---------------------------------------------------------------- anims
def anims(rows):
    frames = {}
    for line in lines("anims.txt"):
        head, _, body = line.partition(":")
        head = head.split()
        if body.strip() == "none":
            frames[int(head[0])] = {}
            continue
        aid, _, span = head[0].partition(".")
        first, _, last = span.partition("-")
        for f in range(int(first), int(last or first) + 1):
            text = re.sub(r"\{f(\+(\d+))?\}", lambda m: str(f + int(m.group(2) or 0)), body)
            frames.setdefault(int(aid), {})[f] = (int(head[1]) if len(head) > 1 else 100, text)
    data = b""
    for aid in range(NUM_ANIMS):
        fr = frames.get(aid, {0: (100, "colour 30; fill -8 -16 16 16")})
        data += bytes([len(fr)])
        for f in range(len(fr)):
            key, text = fr[f]
            cmds = [c.split() for c in text.split(";") if c.strip()]
            data += struct.pack(">h", key) + bytes([len(cmds)])
            for c in cmds:
                op, args = c[0], c[1:]
                if op in ("sprite", "flipped"):
                    data += bytes([0 if op == "sprite" else 11]) + struct.pack(">hhh", rows[args[0]], int(args[1]), int(args[2]))
                elif op == "colour":
                    data += bytes([10]) + struct.pack(">b", int(args[0]))
                elif op == "point":
                    data += bytes([7]) + struct.pack(">hh", *map(int, args))
                else:
                    t = {"box": 1, "hit": 2, "rect": 3, "fill": 4, "oval": 5, "filloval": 6, "line": 8}[op]
                    data += bytes([t]) + struct.pack(">hhhh", *map(int, args))
    write("anims.bin", data)


# ---------------------------------------------------------------- game data (resource 77)
def gamedata():
    table, images, count = {}, [], NUM_ROWS
    for line in lines("gamedata.txt"):
        key, _, value = line.partition(":")
        if key.startswith("rows"):
            count = int(value)
        elif key.startswith("row "):
            table[int(key.split()[1])] = [tuple(map(int, p.split())) for p in value.split(",")]
        elif key.startswith("image "):
            images.append((int(key.split()[1]), int(value)))
    data = struct.pack(">b", count)
    for r in range(count):
        pairs = table.get(r, [])
        data += struct.pack(">b", len(pairs)) + b"".join(struct.pack(">bh", t, a) for t, a in pairs)
    data += struct.pack(">b", len(images)) + b"".join(struct.pack(">hi", i, m) for i, m in images)
    write("gamedata.bin", data)


# ---------------------------------------------------------------- world data helpers
def fx(v):  # whole units -> 16.16
    return int(round(float(v) * 65536))


def nums(text):
    return [int(v, 0) for v in text.replace(",", " ").replace("/", " ").split()] if text.strip() not in ("", "-") else []


def pairs(text):  # "a/b,c/d" or "a:b c:d" -> [(a, b), ...]
    if text.strip() in ("", "-"):
        return []
    return [tuple(float(v) if "." in v else int(v) for v in p.replace("/", ":").split(":"))
            for p in text.replace(",", " ").split()]


def uncommented(name):
    for line in lines(name):
        yield line.split("#")[0].strip()


# ---------------------------------------------------------------- object types, room tiles, items (resource 78)
def objects():
    types, sets, zones, rows, items, recipes, n_types, n_items = {}, {}, {}, {}, {}, [], 0, 0
    for line in uncommented("objects.txt"):
        key, _, rest = line.partition(" ")
        if key == "type":
            f = rest.split()
            types[int(f[0])] = f[1:]
        elif key in ("types", "items"):
            n_types, n_items = (int(rest), n_items) if key == "types" else (n_types, int(rest))
        elif key in ("set", "zone", "row"):
            n, _, body = rest.partition(":")
            {"set": sets, "zone": zones, "row": rows}[key][int(n)] = body.split()
        elif key == "walls":
            first, last = map(int, rest.split())
            for r in range(first, last + 1):
                rows[r] = [str(128 + (r - 6) * 4 + s) for s in range(4)]
        elif key == "item":
            f = rest.split()
            items[int(f[0])] = [int(v, 0) for v in f[1:]]
        elif key == "recipe":
            f = rest.split()
            recipes.append((int(f[0]), int(f[1]), nums(f[2])))
    data = struct.pack(">h", n_types)
    for t in range(n_types):
        cat, name, flags, auto, buy, sell, foot, anim, tsets, spots, acts = \
            types.get(t, "24 957 0 0 -1 0 1x1 195 - - -".split())
        w, h = map(int, foot.split("x"))
        data += struct.pack(">bhhihhhbbh", int(cat), int(name), int(anim), int(flags, 0), int(auto), int(buy),
                            int(sell), w, h, 0)
        tsets, spots, acts = nums(tsets), pairs(spots), nums(acts)
        data += bytes([len(tsets)]) + b"".join(struct.pack(">h", v) for v in tsets)
        data += bytes([len(spots)]) + b"".join(struct.pack(">bb", x, y) for x, y in spots)
        data += bytes([len(acts)]) + b"".join(struct.pack(">h", v) for v in acts)
    # sets the code names by number (157-159, the bath) may stand past the others: the gap gets the "no sprite" anim
    n_sets = max(sets) + 1
    data += struct.pack(">h", n_sets) + b"".join(struct.pack(">4h", *map(int, sets.get(i, ["195"] * 4)))
                                                for i in range(n_sets))
    data += bytes([len(zones)])
    for z in range(len(zones)):
        ps = [tuple(map(int, p.split("/"))) for p in zones[z]]
        data += bytes([len(ps)]) + b"".join(struct.pack(">hh", *p) for p in ps)
    data += bytes([0, 0, len(rows)])
    for r in range(len(rows)):
        data += bytes([len(rows[r])]) + bytes(int(v) & 0xFF for v in rows[r])
    data += bytes([n_items])
    for i in range(n_items):
        name, icon, flags, buy, sell, stack = items.get(i, [958, 195, 0, 0, 0, 1])
        data += struct.pack(">hhihhb", name, icon, flags, buy, sell, stack)
    data += bytes([len(recipes)])
    for res, hunger, ingredients in recipes:
        data += struct.pack(">bbb", res, hunger, len(ingredients)) + bytes(ingredients)
    PATHS[78] = "objects.bin"
    write(PATHS[78], data)


# ---------------------------------------------------------------- simulation tables (resource 75)
def agent():
    sec = {}
    for line in uncommented("agent.txt"):
        key, _, rest = line.partition(" ")
        sec.setdefault(key, []).append([part.strip() for part in rest.split("|")])
    b = lambda v: struct.pack(">b", v)
    h = lambda v: struct.pack(">h", v)
    i4 = lambda v: struct.pack(">i", v)
    data = b(len(sec["skill"]))
    for head, bonus, curve in sec["skill"]:
        data += b"".join(h(v) for v in nums(head)) + b"".join(i4(fx(v)) for v in bonus.split())
        data += b"".join(h(v) for v in nums(curve))
    jobs = []
    for line in uncommented("agent.txt"):  # ranks belong to the job line above them
        if line.startswith("job "):
            jobs.append((nums(line[4:]), []))
        elif line.startswith("rank "):
            jobs[-1][1].append(nums(line[5:]))
    data += b(len(jobs))
    for (name, cool, obj, sim, ta, tb, pen), ranks in jobs:
        data += h(name) + h(cool) + h(obj) + b(sim) + h(ta) + h(tb) + h(pen) + b(len(ranks))
        for title, pay, days, start, end, r1, m1, r2, m2 in ranks:
            data += h(title) + h(pay) + h(days) + h(start) + h(end) + h(r1) + b(m1) + h(r2) + b(m2)
    data += b(len(sec["persona"])) + b"".join(b"".join(h(v) for v in nums(p[0])) for p in sec["persona"])
    count, first, bits = nums(sec["dreams"][0][0])
    types = dict(nums(x[0]) for x in sec.get("dream", []))
    data += b(count) + b"".join(h(first + d) + h(types.get(d, bits)) for d in range(count))
    data += b(len(sec["need"]))
    for (f,) in sec["need"]:
        text, start, rate, low_flags, low, icon, text2 = f.split()
        data += h(int(text)) + i4(fx(start)) + i4(fx(rate)) + h(int(low_flags)) + i4(fx(low)) + h(int(icon)) + h(int(text2))
    timed = nums(sec["timed"][0][0])
    data += b(len(timed)) + bytes(timed)
    data += b(len(sec["buff"]))
    for head, conds, moods, rates in sec["buff"]:
        text, secs, nxt, slot, phase = nums(head)
        conds, moods, rates = pairs(conds), pairs(moods), pairs(rates)
        data += h(text) + i4(secs) + b(nxt) + b(slot) + b(phase)
        data += b(len(conds)) + b"".join(b(n) + i4(fx(t)) for n, t in conds)
        data += b(len(moods)) + b"".join(h(m) + b(d) for m, d in moods)
        data += b(len(rates)) + b"".join(b(n) + i4(fx(r)) for n, r in rates)
    data += b(len(sec["trait"])) + b"".join(h(t) + b(s) for t, s in (nums(x[0]) for x in sec["trait"]))
    data += b(nums(sec["axes"][0][0])[0])
    data += b(len(sec["state"]))
    for head, moves in sec["state"]:
        text, pflags, sprite, msg = nums(head)
        moves = [tuple(map(int, m.split(":"))) for m in moves.split()]
        data += h(text) + b(pflags) + h(sprite) + h(msg) + bytes([len(moves)])
        data += b"".join(b(t) + b(a) + h(v) for t, a, v in moves)
    data += b(len(sec["sim"]))
    for head, traits, quests in sec["sim"]:
        f = nums(head)
        traits, quests = nums(traits), nums(quests)
        data += h(f[0]) + b(f[1]) + b"".join(b(v) for v in f[2:12]) + h(f[12]) + b"".join(b(v) for v in f[13:17])
        data += b(len(traits)) + bytes(v & 0xFF for v in traits) + b(len(quests)) + bytes(quests)
    data += b(len(sec["preset"])) + b"".join(bytes(v & 0xFF for v in nums(p[0])) for p in sec["preset"])
    data += b(len(sec["mood"])) + b"".join(h(nums(m[0])[0]) for m in sec["mood"])
    actions = {}
    for head, *rows in sec["action"]:
        f = nums(head)
        actions[f[0]] = (f[1:5], f[5:], rows[0] if rows else "")
    count = nums(sec["actions"][0][0])[0]
    data += h(count)
    for a in range(count):
        (text, group, flags, look), steps, rows = actions.get(a, ([959, 24, 0, 0], [6], ""))
        rows = [nums(r) for r in rows.split(";") if r.strip()]
        data += h(text) + h(group) + i4(flags) + h(look) + b(len(rows))
        for mood, trait, mask, option, act, freq, rmood, rdelta, resp in rows:
            data += b(mood) + b(trait) + i4(mask) + h(option) + b(act) + b(freq) + b(rmood) + b(rdelta) + h(resp)
        data += b(len(steps)) + bytes(steps)
    data += b(len(sec["card"]))
    for (f,) in sec["card"]:
        text, ca, cb, e0, t0, e1, t1, e2, t2, e3, t3 = nums(f)
        data += h(text) + b(ca) + b(cb) + b(e0) + h(t0) + b(e1) + h(t1) + b(e2) + h(t2) + b(e3) + h(t3)
    quests = [nums(q[0]) for q in sec["quest"]]
    count = nums(sec["quests"][0][0])[0]
    data += b(count)
    for q in range(count):
        flags, text, reward, npc, item, cash, *trig = quests[q] if q < len(quests) else quests[0]
        data += b(flags) + h(text) + h(reward) + h(npc) + h(item) + h(cash) + b(len(trig)) + b"".join(h(t) for t in trig)
    PATHS[75] = "agent.bin"
    write(PATHS[75], data)


# ---------------------------------------------------------------- house layouts (resource 76)
def houses():
    styles = []
    for line in uncommented("houses.txt"):
        key, *f = line.split()
        f = [int(v) for v in f]
        if key == "style":
            styles.append({"map": f[1], "room": [], "door": [], "obj": []})
        elif key == "like":
            styles[-1]["door"] += styles[f[0]]["door"]
            styles[-1]["obj"] += styles[f[0]]["obj"]
        else:
            styles[-1][key].append(f)
    data = bytes([len(styles)])
    for s in styles:
        data += struct.pack(">h", s["map"]) + bytes([len(s["room"])])
        data += b"".join(struct.pack(">bbbbhh", *r) for r in s["room"])
        data += bytes([len(s["door"])]) + b"".join(struct.pack(">bbb", *d) for d in s["door"])
        data += bytes([len(s["obj"])]) + b"".join(struct.pack(">bbhh", *o) for o in s["obj"])
    PATHS[76] = "tilesets.bin"
    write(PATHS[76], data)


# ---------------------------------------------------------------- colour patches (resource 74)
def patches():
    found, pals, count, fill = {}, {}, 0, []
    for line in uncommented("patches.txt"):
        key, _, rest = line.partition(" ")
        if key == "patches":
            count, *fill = rest.split()
            count = int(count)
        else:
            n, _, body = rest.partition(":")
            (found if key == "patch" else pals)[int(n)] = body.split()
    data = bytes([count])
    for p in range(count):
        colours = found.get(p, fill)
        data += bytes([len(colours)]) + b"".join(struct.pack(">i", int(c, 16)) for c in colours)
    data += bytes([len(pals)]) + b"".join(bytes([len(pals[q])] + [int(v) for v in pals[q]]) for q in range(len(pals)))
    PATHS[74] = "patches.bin"
    write(PATHS[74], data)


# ---------------------------------------------------------------- sim routes (resource 62)
def routes():
    data = b""
    for line in uncommented("routes.txt"):
        key, *f = line.split()
        f = [int(v) for v in f]
        data += bytes([len(f)] + f) if key == "route" else bytes(f)
    PATHS[62] = "simroutes.bin"
    write(PATHS[62], data)


# ---------------------------------------------------------------- tile maps (52, 53, 54) and tile sheets (13-15)
def tilemaps():
    maps = {}
    for line in uncommented("tilemaps.txt"):
        key, *f = line.split()
        f = [int(v) for v in f]
        if key == "map":
            res = f[0]
            maps[res] = ([f[1]] * 64 * 64, [], [])
        elif key == "rect":
            t, x, y, w, hh = f
            for yy in range(y, y + hh):
                for xx in range(x, x + w):
                    maps[res][0][yy * 64 + xx] = t
        else:  # a grid cell's centre in map pixels (House.screenToGridX/Y inverted)
            gx, gy = 8 * f[1] + 4, 8 * f[2] + 4
            maps[res][1 if key == "obj" else 2].append((f[0], 512 + 2 * (gx - gy), 264 + gx + gy))
    for res, (tiles, objs, props) in maps.items():
        data = bytes([0, 64, 64, 0, 0]) + bytes(tiles)
        for group in (objs, props):
            data += bytes([len(group)]) + b"".join(struct.pack(">hhh", *o) for o in group)
        PATHS[res] = "map%d.bin" % res
        write(PATHS[res], data)


def tilesheets():
    img = Image.new("RGBA", (128, 256), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)

    def tile(t, rgb):
        x, y = (t & 7) * 16, (t >> 3) * 8
        draw.rectangle((x, y, x + 15, y + 7), fill=tuple(bytes.fromhex(rgb)) + (255,))
    for line in uncommented("tiles.txt"):
        f = line.split()
        if f[0] == "walls":
            first, last, colours = int(f[1]), int(f[2]), f[3:7]
            for t in range(first, last + 1):
                rgb = bytes.fromhex(colours[(t - 128) % 4])
                dark = 0.7 if ((t - 128) // 4) % 3 == 2 else 1.0
                tile(t, bytes(int(c * dark) for c in rgb).hex())
        else:
            first, _, last = f[0].partition("-")
            for t in range(int(first), int(last or first) + 1):
                tile(t, f[1])
    out = io.BytesIO()
    img.save(out, "PNG", optimize=True)
    for res in (13, 14, 15):
        PATHS[res] = "tiles%d.png" % res
        write(PATHS[res], out.getvalue())


def housing_sizes():
    path = os.path.join("src", "main", "java", "codes", "Housing.java")
    src = open(path).read()
    m = re.search(r"(RESOURCE_SIZES = new int\[\]\s*\{)([^}]*)(\})", src)
    sizes = [int(v) for v in m.group(2).replace(",", " ").split()]
    for res, name in PATHS.items():
        sizes[res] = os.path.getsize(os.path.join(OUT, name))
    body = ",\n".join("\t\t" + ", ".join(str(v) for v in sizes[i:i + 10]) for i in range(0, len(sizes), 10))
    open(path, "w").write(src[:m.start(2)] + "\n" + body + "\n\t" + src[m.end(2):])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    top = text()
    for name, spec in FONTS.items():
        font(name, *spec)
    pal = palette()
    anims(sprites(pal))
    gamedata()
    objects()
    agent()
    houses()
    patches()
    routes()
    tilemaps()
    tilesheets()
    housing_sizes()
    print("text ids 0..%d" % top)
    for res in sorted(PATHS):
        print("%3d %-14s %6d" % (res, PATHS[res], os.path.getsize(os.path.join(OUT, PATHS[res]))))
