"""The table, block b0 (see ../shared/resources.md): one plain 160 x 312 pixel table.

Geometry is written in table units (tu): 256 x 499 for the whole table, 1 tu = 0.625 pixel =
16 vertex units = 256 world units. The ball is a point, so walls lie a ball radius in front of
what the background draws. Edges are one-sided: the ball must come from the side their normal
(-(y2 - y1), x2 - x1) points to, so enclosures run clockwise on screen and obstacles
anticlockwise. No wall is quite upright: moveBall walks a ball that meets a wall up to it in
steps along its motion, which round to straight down for a ball falling almost straight, and
would never reach an upright wall. No wall is flat either, or a ball could come to rest on it.
An object's index is handleEvent's control id, an edge's id its action.
"""
import math
import os
import struct

SOLID, WALL, KICK = 1, 0x40, 0x80

# ---------------------------------------------------------------------------------------------
# Objects 0..40: layer and polylines [(flags, [points])]. A polyline's points are joined in
# order; flags hold the edge id (the action) in the high byte.


def sensor(action):
    return action << 8 | SOLID


def wall(action=0):
    return action << 8 | WALL | SOLID


def kicker(action=0):
    return action << 8 | KICK | WALL | SOLID  # strength 0x40: 150 * 64 >> 2 = 2400


def arc(cx, cy, r, a0, a1, n):
    return [(cx + r * math.cos(math.radians(a0 + (a1 - a0) * i / n)),
             cy + r * math.sin(math.radians(a0 + (a1 - a0) * i / n))) for i in range(n + 1)]


def ring(cx, cy, r, n=8):  # obstacle outline (anticlockwise on screen), closed
    return arc(cx, cy, r, 0, -360, n)


def hline(x1, x2, y):  # one-sided line crossed by a ball coming from above (x1 > x2)
    return [(x1, y), (x2, y)]


def mirror(points):
    return [(240 - x, y) for x, y in reversed(points)]


# Flippers: a tapered bar around the pivot, turned by the angle (degrees, screen y down).
PIVOT_L, PIVOT_R = (70, 420), (170, 420)
FLIP_LEN, FLIP_R1, FLIP_R2 = 44, 5, 3
REST, RAISED = 30, -25


def flipper_object(pivot, angle, right, zone_edge):
    local = [(FLIP_LEN, -FLIP_R2), (0, -FLIP_R1), (-FLIP_R1, 0), (0, FLIP_R1), (FLIP_LEN, FLIP_R2)]
    c, s = math.cos(math.radians(angle)), math.sin(math.radians(angle))
    pts = [(pivot[0] + x * c - y * s, pivot[1] + x * s + y * c) for x, y in local]
    if right:  # mirrored and walked backwards, so the outline stays anticlockwise
        pts = [(2 * pivot[0] - x, y) for x, y in pts][::-1]
        top, bottom = (pts[3], pts[4]), (pts[0], pts[1])
    else:
        top, bottom = (pts[0], pts[1]), (pts[3], pts[4])
    pts = pts + [pts[0]]
    lines = []
    for a, b in zip(pts, pts[1:]):
        edge_id = 1 if zone_edge == 'bottom' and (a, b) == bottom else \
                  2 if zone_edge == 'top' and (a, b) == top else 0
        lines.append((wall(edge_id), [a, b]))
    return lines


def target(y, right=False):  # a target on the side wall, slanted so a ball on the wall meets it
    pts = [(14, y + 16), (8, y)]
    return mirror(pts) if right else pts


SLING_L = [(22, 320), (21, 362), (52, 388), (22, 320)]
TOP_LANES = [(70 + 20 * i, 90 + 20 * i) for i in range(5)]  # lane i gives action 5 - i

WALLS = [  # outer wall with the inlane guides, the lane separator, the aprons below the flippers
    (wall(), [(70, 414), (8, 360)] + arc(62, 60, 52, 180, 270, 8) +
     arc(192, 68, 58, 270, 360, 10) + [(249, 499)]),
    (wall(), [(231, 120), (232, 360), (170, 414)]),
    (wall(), [(237, 499), (235, 120), (233, 118), (231, 120)]),
    (wall(), [(28, 496), (64, 424)]),
    (wall(), mirror([(28, 496), (64, 424)])),
]
HIDDEN_WALLS = [  # not drawn: only a ball a flipper puts behind a guide meets them
    # the back of the inlane guides, and a floor below that keeps the ball away from the left
    # lane (3 < x < 23 below y 444), which would hold it
    (wall(), [(30, 440), (9, 380), (8, 360), (70, 414)]),
    (wall(), mirror([(30, 440), (9, 380), (8, 360), (70, 414)])),
    (wall(), [(25, 499), (24, 442), (8, 442)]),  # a box around the left lane
    (wall(), [(232, 380), (233, 499)]),  # the lane's side of the drain
]

OBJECTS = {
    # 0: gates of the lock: id 1 solid at start, id 2 solid while firstDone, id 3 releases
    0: (0, [(wall(1), [(206, 136), (190, 144)]), (wall(2), [(206, 130), (190, 150)]),
            (sensor(3), hline(226, 200, 185))]),
    1: (0, [(wall(), [(226, 56), (200, 64)])]),  # closes the lock while not busy
    2: (0, [(sensor(1), hline(226, 200, 66))]),  # the lock, enabled while busy
    3: (0, [(sensor(1), hline(234, 8, 490))]),  # the drain
    4: (0, [(sensor(1), hline(200, 180, 80))]),  # ball icon on
    5: (0, [(sensor(1), hline(140, 100, 350))]),  # ball icon off
    6: (0, [(kicker(1), ring(95, 115, 18))]),  # bumpers
    7: (0, [(kicker(1), ring(145, 115, 18))]),
    8: (0, [(kicker(1), ring(120, 155, 18))]),
    9: (0, WALLS + HIDDEN_WALLS),
    10: (0, flipper_object(PIVOT_L, REST, False, 'bottom')),  # left flipper at rest
    11: (0, flipper_object(PIVOT_L, RAISED, False, 'top')),  # left flipper raised
    12: (0, flipper_object(PIVOT_R, REST, True, 'bottom')),
    13: (0, flipper_object(PIVOT_R, RAISED, True, 'top')),
    14: (0, [(wall(1), [(1, 5), (5, 5)])]),  # spare units' zone, outside the walls
    15: (0, [(wall(2), [(5, 1), (1, 1)])]),
    20: (0, [(sensor(5 - i), hline(b, a, 40)) for i, (a, b) in enumerate(TOP_LANES)]),
    21: (0, [(sensor(1), hline(215, 190, 280))]),  # the hole
    23: (0, [(wall(1), target(130, True)), (wall(2), target(156, True)),
             (sensor(3), hline(220, 180, 230)), (sensor(4), hline(225, 200, 110))]),
    25: (0, [(wall(1), target(250, True))]),
    # the ramp: entries on layer 0, a cup on layer 2 inside a cup on layer 1 (every way out of
    # a cup returns to layer 0, so the ball cannot be lost on a layer without walls)
    27: (0, [(sensor(1), hline(112, 96, 200))]),
    30: (0, [(sensor(1), hline(144, 128, 200))]),
    26: (2, [(sensor(1), [(96, 196), (120, 196)]), (sensor(1), [(96, 212), (96, 196)]),
             (sensor(2), hline(120, 96, 212))]),
    28: (2, [(sensor(1), [(120, 196), (144, 196)]), (sensor(1), [(144, 196), (144, 212)]),
             (sensor(2), hline(144, 120, 212))]),
    29: (1, [(sensor(1), hline(146, 94, 240))]),
    31: (1, [(sensor(1), [(94, 192), (146, 192)]), (sensor(1), [(94, 240), (94, 192)])]),
    39: (1, [(sensor(1), [(146, 192), (146, 240)])]),
    32: (0, [(sensor(1), hline(60, 30, 262)), (sensor(2), hline(60, 30, 270)),
             (sensor(3), hline(220, 180, 238))]),
    33: (0, [(wall(1), target(250)), (wall(3), target(276)),
             (sensor(2), hline(128, 112, 200))] +
         [(sensor(4 + i), hline(34 + 20 * i, 14 + 20 * i, 80)) for i in range(3)]),
    34: (0, [(sensor(1 + i), hline(54 + 6 * i, 48 + 6 * i, 300)) for i in range(24)]),
    35: (0, [(wall(), SLING_L[:3]), (kicker(1), SLING_L[2:])]),
    36: (0, [(kicker(1), mirror(SLING_L)[:2]), (wall(), mirror(SLING_L)[1:])]),
    37: (0, [(wall(), hline(250, 236, 472))]),  # plunger lane floor, open while the plunger is pulled
    38: (0, [(sensor(1), hline(44, 20, 225))]),
    40: (0, [(wall(1 + i), target(130 + 26 * i)) for i in range(3)]),
}
LEVEL_BYTES = 10676

# ---------------------------------------------------------------------------------------------
# Flipper units: centre (tu), rest object, raised object, rest event, raised event, zone edge
# ids, speed factor in eighths. Units 2..4 are unused: a tiny zone outside the walls.
UNITS = [(PIVOT_L, 10, 11, 1, 2, 1, 2, 420), (PIVOT_R, 12, 13, 3, 4, 1, 2, 420)] + \
        [((3, 3), 14, 15, 143, 143, 1, 2, 8)] * 3
LEFT_UNITS, RIGHT_UNITS = [0], [1]
# Speed curve over 8 bands from the pivot out: along the pivot-ball line, across it (negative
# is away from the flipper's face).
CURVE = [(0, -100)] * 8

# Image block ids loaded with the table (gendata.py's blocks for the table)
RESOURCE_BLOCKS = [9, 10, 14]

# Animations 0..24: (frame time ms, lit mask, first frame the highest bit, as a string)
ANIMS = [(120, '10'), (250, '10'), (1000, '1'), (150, '10'), (150, '01'), (200, '10'), (80, '10'),
         (150, '1000'), (150, '0100'), (150, '0010'), (150, '0001'), (60, '1'),
         (100, '100'), (100, '010'), (100, '001')] + [(1000, '1')] * 5 + \
        [(120, '10000'), (120, '01000'), (120, '00100'), (120, '00010'), (120, '00001')]


def px(tu):
    return int(round(tu * 0.625))


# ---------------------------------------------------------------------------------------------
# Light objects 0..143 (event n is object n): image id, x, y (pixels, top left), lit at reset.
# Image ids are gendata.py's.
LIGHTS = {0: (0, 0, 0, 1)}  # the table


def light(event, image, x, y, w=6, h=6, lit=0):  # centred on (x, y) in tu
    LIGHTS[event] = (image, px(x) - w // 2, px(y) - h // 2, lit)


def build_lights():
    for n, (pivot, right) in enumerate([(PIVOT_L, False), (PIVOT_R, True)]):
        for k, angle in enumerate([REST, RAISED]):
            img = FLIPPER_IMAGES[2 * n + k]
            x0, y0, _ = flipper_box(pivot, angle, right)
            LIGHTS[1 + 2 * n + k] = (img[0], x0, y0, 1 - k)
    LIGHTS[8] = (1, px(245) - 3, px(445) + 4, 1)  # plunger
    for i, (x, y) in enumerate([(95, 115), (145, 115), (120, 155)]):
        light(5 + i, 32 + i, x, y, 16, 16, 1)  # bumpers
    light(10, 73, 104, 190, 16, 6)  # ramp lit (object 27 open)
    light(11, 17, 100, 180)
    light(12, 17, 140, 180)
    light(13, 40, 37, 354, 8, 24)  # slingshot flashes
    light(14, 41, 203, 354, 8, 24)
    for i in range(3):
        light(15 + i, 23, 186 + 10 * i, 91)  # bonus round chase, at the target zone
    light(18, 50, 120, 265, 10, 10)
    for i in range(6):
        light(19 + i, 64 + i % 8, 78 + 17 * i, 320, 8, 8)  # multiplier row
    for b in range(3):
        for i in range(3):
            light(25 + 3 * b + i, 16 + b, 22 + 8 * i, 138 + 26 * b)  # bank levels, by targets 40
    for i in range(6):
        light(34 + i, 18, 150 + 10 * i, 250)  # frenzy
    light(40, 44, 224, 138, 4, 10)
    light(41, 44, 224, 164, 4, 10)
    for i in range(3):
        light(42 + i, 20, 70 + 10 * i, 215)  # group 11
    light(45, 44, 16, 258, 4, 10)
    light(46, 44, 16, 284, 4, 10)
    for i in range(4):
        light(47 + i, 21, 160 + 10 * i, 215)  # group 12
        light(51 + i, 22, 30 + 10 * i, 285)  # group 13
    light(55, 55, 120, 100, 10, 10)  # bonus round ready
    for i in range(3):
        light(56 + i, 59, 24 + 20 * i, 72, 12, 3)  # lanes of 33
        light(59 + i, 19, 100 + 20 * i, 255)  # cup group 29
        light(62 + i, 21, 218, 246 + 8 * i)  # rollover 25
    light(65, 72, 104, 205, 16, 6)
    light(66, 72, 136, 205, 16, 6)
    for i in range(5):
        light(67 + i, 23, 100 + 10 * i, 370)  # rows
    for b in range(3):
        for i in range(3):
            light(81 + 4 * b + i, 53, [95, 145, 120][b] - 10 + 10 * i,
                  [115, 115, 155][b] + 26, 10, 10)  # bumper levels
    for i, (a, b) in enumerate(TOP_LANES):
        light(95 + i, 60, (a + b) / 2, 32, 12, 3)
    for i in range(36):
        light(104 + i, 16 + i // 3 % 8, 50 + 8 * (i % 18), 284 + 8 * (i // 18))
    light(140, 79, 213, 63, 12, 12)


# ---------------------------------------------------------------------------------------------
# Images drawn from the geometry, written by gendata.py in place of its placeholders.
NAVY, GREY, SILVER, WHITE = 3, 4, 5, 2
BALL_R = 4  # pixels
FLIPPER_IMAGES = [(8, SILVER), (9, WHITE), (10, SILVER), (11, WHITE)]


def flipper_outline(pivot, angle, right):
    return [p for _, (p, _q) in flipper_object(pivot, angle, right, '')]


def flipper_box(pivot, angle, right):
    pts = [(x * 0.625, y * 0.625) for x, y in flipper_outline(pivot, angle, right)]
    x0 = int(math.floor(min(x for x, _ in pts))) - 1
    y0 = int(math.floor(min(y for _, y in pts))) - 1
    return x0, y0, pts


def inside(poly, x, y):
    c = False
    for (x1, y1), (x2, y2) in zip(poly, poly[1:] + poly[:1]):
        if (y1 > y) != (y2 > y) and x < x1 + (y - y1) * (x2 - x1) / (y2 - y1):
            c = not c
    return c


def raster(w, h, colour_at):
    return struct.pack('>HHB', w, h, 0) + bytes(colour_at(x + 0.5, y + 0.5)
                                              for y in range(h) for x in range(w))


def images():
    """Image id -> image bytes: the table's background and the four flippers."""
    out = {}
    for n, (pivot, right) in enumerate([(PIVOT_L, False), (PIVOT_R, True)]):
        for k, angle in enumerate([REST, RAISED]):
            image_id, colour = FLIPPER_IMAGES[2 * n + k]
            x0, y0, pts = flipper_box(pivot, angle, right)
            pts = [(x - x0, y - y0) for x, y in pts]
            w = int(math.ceil(max(x for x, _ in pts))) + 2
            h = int(math.ceil(max(y for _, y in pts))) + 2
            out[image_id] = raster(w, h, lambda x, y: colour if inside(pts, x, y) else 0)
    # walls: a band behind each wall edge, a ball radius behind the line the ball meets
    grid = bytearray([NAVY]) * (160 * 312)
    for obj in (35, 36):  # the slingshots, filled
        pts = [(x * 0.625, y * 0.625) for x, y in SLING_L[:3]]
        pts = pts if obj == 35 else [(150 - x, y) for x, y in pts]
        for y in range(312):
            for x in range(160):
                if inside(pts, x + 0.5, y + 0.5):
                    grid[y * 160 + x] = GREY
    bands = []
    for flags, pts in WALLS + OBJECTS[37][1]:
        for (x1, y1), (x2, y2) in zip(pts, pts[1:]):
            x1, y1, x2, y2 = x1 * 0.625, y1 * 0.625, x2 * 0.625, y2 * 0.625
            ln = math.hypot(x2 - x1, y2 - y1)
            if ln:
                bands.append((x1, y1, x2, y2, ln))
    for x1, y1, x2, y2, ln in bands:
        nx, ny = -(y2 - y1) / ln, (x2 - x1) / ln
        for y in range(max(0, int(min(y1, y2)) - 8), min(312, int(max(y1, y2)) + 8)):
            for x in range(max(0, int(min(x1, x2)) - 8), min(160, int(max(x1, x2)) + 8)):
                dx, dy = x + 0.5 - x1, y + 0.5 - y1
                along = (dx * (x2 - x1) + dy * (y2 - y1)) / ln
                depth = -(dx * nx + dy * ny)
                if -1 <= along <= ln + 1 and BALL_R - 1.5 <= depth <= BALL_R + 0.5:
                    grid[y * 160 + x] = GREY
    out[0] = struct.pack('>HHB', 160, 312, 0) + bytes(grid)
    return out


# ---------------------------------------------------------------------------------------------

def split(pts, most=60):
    # loadLevel squares an edge's length and segmentsIntersect multiplies coordinate
    # differences in ints, so no edge may be longer than about 64 tu
    out = [pts[0]]
    for (x1, y1), (x2, y2) in zip(pts, pts[1:]):
        n = int(math.ceil(math.hypot(x2 - x1, y2 - y1) / most))
        out += [(x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n) for i in range(1, n + 1)]
    return out


def level_shorts():
    verts, index = [], {}

    def vertex(p):
        key = (int(round(p[0] * 16)), int(round(p[1] * 16)))
        if key not in index:
            index[key] = len(verts)
            verts.append(key)
        return index[key]

    body = [41]
    for n in range(41):
        layer, lines = OBJECTS.get(n, (0, []))
        body += [layer, sum(len(split(pts)) - 1 for _, pts in lines)]
        for flags, pts in lines:
            pts = split(pts)
            body += [len(pts) - 1, vertex(pts[0])]
            for p in pts[1:]:
                body += [flags, vertex(p)]
    out = [len(verts)] + [c for v in verts for c in v] + body
    assert len(out) * 2 <= LEVEL_BYTES
    return out + [0] * (LEVEL_BYTES // 2 - len(out))


def write(out):
    build_lights()
    b = bytearray()
    b += bytes([len(LEFT_UNITS), len(RIGHT_UNITS)] + LEFT_UNITS + RIGHT_UNITS +
               [0] * (5 - len(LEFT_UNITS) - len(RIGHT_UNITS)))
    units = [0, 0]
    for (cx, cy), a, r, e1, e2, ida, idb, speed in UNITS:
        units += [cx, cy, a, r, e1, e2, ida, idb, speed]
    b += struct.pack('>47i', *units)
    blocks = (RESOURCE_BLOCKS * 11)[:11]
    b += bytes([0, 0] + blocks)
    b += struct.pack('>2h', 0, 0)
    frames = []
    for time, mask in ANIMS:
        frames += [time << 6 | len(mask), int(mask, 2)]
    b += struct.pack('>50i', *frames)
    table = [0, 144]
    for n in range(144):
        image, x, y, lit = LIGHTS.get(n, (-1, 0, 0, 0))
        table += [image, x, y, 0, lit]
    b += struct.pack('>722h', *table)
    assert len(b) == 1856
    b += struct.pack('>%dh' % (LEVEL_BYTES // 2), *level_shorts())
    b += struct.pack('>16b', *[v for pair in CURVE for v in pair])
    assert len(b) == 12548
    with open(os.path.join(out, 'b0'), 'wb') as f:
        f.write(b)
