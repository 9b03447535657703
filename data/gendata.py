#!/usr/bin/env python3
"""Writes the game's data files (see README) into the folder given as the only argument.

Formats and indices: ../shared/resources.md. Everything here is plain placeholder content:
English strings (all six languages point at them), flat single-colour images, short tone
sequences. Block b0 (the table) is written by table.py.
"""
import os
import struct
import sys

import table

# ---------------------------------------------------------------------------------------------
# Keys. MIDP key codes as MicroEmulator's default device sends them (its device.xml and
# ButtonDetaultDeviceKeyCodes): arrows -1..-4, select -5, left soft key -6, right soft key -7,
# backspace -8.
UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, CLEAR = -1, -2, -3, -4, -5, -6, -7, -8


def digit(n):
    return 48 + n


# The screens draw the "select" label at the bottom right and the "back" label at the bottom
# left, so select is the right soft key and back the left one.
KEY_GROUPS = [  # (first short, key codes, job)
    (0, [UP, digit(2)], 'menu up'),
    (2, [DOWN, digit(8)], 'menu down'),
    (4, [FIRE, SOFT_RIGHT], 'select, confirm yes (the intro presses the first one itself)'),
    (6, [SOFT_LEFT, CLEAR], 'back, confirm no'),
    (10, [FIRE, SOFT_RIGHT, SOFT_LEFT, digit(5)], 'leave the splash / the ranking screens'),
    (14, [RIGHT, digit(6)], 'action 2 / right (player count up)'),
    (16, [LEFT, digit(4)], 'action 3 / left (player count down)'),
    (18, [FIRE, digit(5)], 'start play from the camera sweep'),
    (20, [LEFT, digit(4)], 'nudge left'),
    (22, [RIGHT, digit(6)], 'nudge right'),
    (24, [UP, digit(2)], 'nudge up'),
    (26, [DOWN, digit(8)], 'nudge down'),
    (28, [UP, digit(2)], 'ranking scroll up'),
    (30, [DOWN, digit(8)], 'ranking scroll down'),
    (36, [SOFT_LEFT, SOFT_RIGHT, SOFT_LEFT, SOFT_RIGHT], 'leave the game for the in-game menu'),
]
# Raw keys (fixed in the code): 1 left flippers, 3 right flippers, 5 plunger.

# ---------------------------------------------------------------------------------------------
# Strings. Groups are id ranges [start, next start): 1 is loaded at start-up, 3 for the splash,
# 0 before the first menu, 2 and 4 when a ball is set up.
STRING_GROUPS = [0, 58, 69, 138, 141, 142]  # group g is [STRING_GROUPS[g], STRING_GROUPS[g + 1])

STRINGS = {
    # group 0: menus
    2: 'Placeholder content, made by data/gendata.py.',
    3: 'Flippers: keys 1 and 3.\nPlunger: hold 5, release to launch.\n'
       'Nudge: arrow keys or 2, 4, 6, 8; nudge too often and the table tilts.\n'
       'Left soft key: leave the game for the menu.\n\n'
       'Hit targets, lanes and bumpers to light bonuses. Each player has three balls.',
    8: 'Players: %1',
    9: 'Player name',
    10: 'Pinball',
    11: 'Options',
    12: 'Paused',
    13: 'Help',
    14: 'Score table',
    15: 'Players',
    20: 'New game',
    21: 'Exit',
    22: 'Continue',
    23: 'Reset scores',
    24: 'Sound',
    25: 'Sound on',
    26: 'Vibration',
    27: 'Resume',
    28: 'End game',
    29: 'Back',
    30: 'Yes',
    31: 'No',
    32: 'Start',
    40: 'Yes',  # confirmation, right soft key
    41: 'No',  # confirmation, left soft key
    42: '%1?',  # the confirmation question, %1 the item's label
    43: 'Select',
    44: 'Back',
    45: 'Change',
    46: 'Exit',  # main menu, left soft key
    47: 'Resume',  # in-game menu, left soft key
    48: 'OK',  # text page, right soft key
    49: 'on',
    50: 'off',
    # group 1: start-up
    58: 'Loading',
    64: 'Next',  # ranking screens, right soft key
    65: '%1. %2  %3',  # ranking line: rank, name, score
    68: 'Player ',  # default player name, the number is appended
    # group 2: game messages
    69: 'High scores',
    70: 'Lane lit',
    71: 'Lanes complete',
    72: 'Lane lit',
    73: 'Lanes complete',
    74: 'Targets complete',
    75: 'Targets complete',
    76: 'Targets complete',
    77: 'Targets complete',
    78: '%1 to go',
    79: 'Jackpot lit',
    80: 'Mission 1 started',
    81: 'Mission 3 started',
    82: 'Mission 4 started',
    83: 'Mission 2 started',
    84: 'Mission 1 complete',
    85: 'Mission 3 complete',
    86: 'Mission 4 complete',
    87: 'Mission 2 complete',
    88: 'Bonus x%1',
    89: 'Last mission',
    90: 'Hole',
    91: 'Bonus round over',
    92: 'Bonus %1',
    93: 'Bank %1 level %2',
    94: 'All banks full',
    95: 'Left ramp',
    96: 'Right ramp',
    97: 'Ramp',
    98: 'Ramp combo',
    99: 'Max bonus multiplier',
    100: 'Multiplier lit',
    101: '%1 s',
    102: 'Skill shot ready',
    103: 'Jackpot %1',
    104: '%1 missions to jackpot',
    105: 'Frenzy bonus %1',
    106: 'Bonus %1',
    107: 'Extra ball! Next at %1',
    108: 'Game over',
    109: 'Score %1',
    110: 'Final score %1',
    111: 'Extra ball',
    112: 'Press fire',
    113: 'Ball lost',
    114: 'Skill shot!',
    115: 'Rollover',
    116: 'Rollovers lit',
    117: 'Rollovers complete',
    118: 'Spinner',
    119: 'Spinners lit',
    120: 'Spinners complete',
    121: 'Frenzy',
    122: '%1 hits to frenzy',
    123: '%1 letters to go',
    131: 'TILT',
    132: 'Danger',
    134: '%1 balls left',
    135: 'Last ball',
    136: 'Bonus %1',
    137: 'Press any key',
    # group 3: splash (140 must be loaded before the name editor)
    140: 'OK',
    # group 4
    141: 'Back',
}

# ---------------------------------------------------------------------------------------------
# Menu items 0..33: (type, param, flag, label string id). Types: 1 open menu param, 2 runAction,
# 3 onKeyEvent, 4 toggle options[param], 5 bar, 6 label. A param of 1 on a type 2/3 item asks
# for confirmation first. Flag 0 normal, 1 grey, 2 left out. Unlisted items are unused.
ITEMS = {
    0: (1, 21, 0, 20),  # New game: the player names editor (menu 21)
    1: (1, 19, 0, 14),  # Score table (menu 19)
    2: (1, 16, 0, 11),  # Options (menu 16)
    3: (1, 18, 0, 13),  # Help (menu 18)
    15: (3, 0, 2, 22),  # Continue a saved game (flag set 0/2 by the save code)
    20: (2, 1, 0, 21),  # Exit, confirmed
    22: (2, 1, 0, 23),  # Reset the score table, confirmed
    23: (4, 0, 0, 24),  # Sound on/off (options[0])
    24: (2, 0, 0, 25),  # Sound on (in no menu)
    25: (4, 1, 0, 26),  # Vibration on/off (options[1])
    26: (3, 0, 0, 27),  # Resume the game
    27: (3, 1, 0, 28),  # End the game, confirmed
    28: (2, 0, 0, 29),  # Back
    29: (2, 0, 0, 30),  # Yes (confirmation)
    30: (2, 0, 0, 31),  # No (confirmation)
    31: (3, 0, 0, 32),  # Start: the name editor's confirm row
}

# Menus 0..24. ('list', title, [items]) at most 8 items; ('text', title, source, id) with source
# 1 = string id, 2 = score table id; ('names', title, max players, item run on confirm).
MENUS = {
    15: ('list', 10, [15, 0, 1, 2, 3, 20]),  # main menu
    16: ('list', 11, [23, 25, 22]),  # options
    17: ('list', 12, [26, 23, 25, 3, 27]),  # in-game menu
    18: ('text', 13, 1, 3),  # help page (the code adds string 2)
    19: ('text', 14, 2, 0),  # score table 0
    21: ('names', 15, 4, 31),  # player names
}
UNUSED_MENU = 15  # menus not listed share the main menu's definition

# ---------------------------------------------------------------------------------------------
# Palette 0: the colours the images use (index 0 is transparent; table.py uses these indices).
COLOURS = ['transparent', 0x000000, 0xFFFFFF, 0x101840, 0x808890, 0xC0C8D0, 0xFF2020, 0xFF9020,
           0xFFE020, 0x30E030, 0x20E0E0, 0x3060FF, 0xE040E0, 0x602000, 0x0D0230, 0x2375BF,
           0xE000FF, 0x404040]
C = {name: i for i, name in enumerate(['clear', 'black', 'white', 'navy', 'grey', 'silver',
                                      'red', 'orange', 'yellow', 'green', 'cyan', 'blue',
                                      'magenta', 'brown', 'night', 'sky', 'violet', 'dark'])}

LAMPS = ['red', 'orange', 'yellow', 'green', 'cyan', 'blue', 'magenta', 'white']  # one image each

# Image blocks: block -> [(id, width, height, colour, round?, what)], ids consecutive.
# Blocks 6, 11, 12, 13 and the table's resourceIds load at start-up; 0-5, 7, 8 when a game starts.
IMAGES = {
    0: [(0, 160, 312, 'navy', 0, 'table background'),
        (1, 6, 16, 'silver', 0, 'plunger'),
        (2, 40, 3, 'grey', 0, 'wall strip, horizontal'),
        (3, 3, 40, 'grey', 0, 'wall strip, vertical'),
        (4, 4, 4, 'silver', 1, 'post'),
        (5, 3, 20, 'grey', 0, 'lane guide')],
    6: [(6, 20, 8, 'sky', 0, 'menu icon'),
        (7, 20, 8, 'violet', 0, 'menu icon, toggle item')],
    1: [(8, 22, 6, 'silver', 0, 'left flipper, rest'),
        (9, 22, 6, 'white', 0, 'left flipper, raised'),
        (10, 22, 6, 'silver', 0, 'right flipper, rest'),
        (11, 22, 6, 'white', 0, 'right flipper, raised'),
        (12, 14, 5, 'silver', 0, 'small left flipper, rest'),
        (13, 14, 5, 'white', 0, 'small left flipper, raised'),
        (14, 14, 5, 'silver', 0, 'small right flipper, rest'),
        (15, 14, 5, 'white', 0, 'small right flipper, raised')],
    2: [(16 + i, 6, 6, c, 1, 'lamp') for i, c in enumerate(LAMPS)] +
       [(24 + i, 6, 8, c, 0, 'arrow') for i, c in enumerate(LAMPS)],
    3: [(32, 16, 16, 'red', 1, 'bumper'),
        (33, 16, 16, 'yellow', 1, 'bumper'),
        (34, 16, 16, 'blue', 1, 'bumper'),
        (35, 16, 16, 'white', 1, 'bumper, lit'),
        (36, 16, 16, 'white', 1, 'bumper, lit'),
        (37, 16, 16, 'white', 1, 'bumper, lit'),
        (38, 8, 24, 'orange', 0, 'left slingshot'),
        (39, 8, 24, 'orange', 0, 'right slingshot'),
        (40, 8, 24, 'white', 0, 'left slingshot, lit'),
        (41, 8, 24, 'white', 0, 'right slingshot, lit'),
        (42, 4, 10, 'green', 0, 'target, upright'),
        (43, 10, 4, 'green', 0, 'target, flat'),
        (44, 4, 10, 'white', 0, 'target, upright, lit'),
        (45, 10, 4, 'white', 0, 'target, flat, lit'),
        (46, 10, 2, 'dark', 0, 'drop target, down'),
        (47, 10, 3, 'silver', 0, 'spinner')],
    4: [(48 + i, 10, 10, c, 1, 'big lamp') for i, c in enumerate(LAMPS)] +
       [(56 + i, 12, 3, c, 0, 'lane light') for i, c in enumerate(LAMPS)],
    5: [(64 + i, 8, 8, c, 0, 'square lamp') for i, c in enumerate(LAMPS)],
    7: [(72, 16, 6, 'cyan', 0, 'ramp entry'),
        (73, 16, 6, 'white', 0, 'ramp entry, lit'),
        (74, 6, 16, 'cyan', 0, 'ramp entry, upright'),
        (75, 6, 16, 'white', 0, 'ramp entry, upright, lit')],
    8: [(76, 10, 10, 'black', 1, 'hole'),
        (77, 10, 10, 'brown', 1, 'hole, lit'),
        (78, 12, 12, 'dark', 1, 'kicker'),
        (79, 12, 12, 'yellow', 1, 'kicker, lit')],
    11: [(80, 100, 60, 'night', 0, 'intro picture'),
         (81, 96, 40, 'blue', 0, 'intro picture, lower'),
         (82, 96, 40, 'violet', 0, 'intro picture, upper')],
    12: [(83, 3, 3, 'white', 0, 'particle'),
         (84, 5, 5, 'cyan', 1, 'particle'),
         (85, 3, 3, 'yellow', 0, 'particle'),
         (86, 12, 8, 'orange', 0, 'HUD / intro icon')],
    13: [(87, 8, 8, 'white', 1, 'ball'),
         (88, 8, 8, 'yellow', 1, 'ball, cheat'),
         (89, 32, 4, 'grey', 0, 'wall strip, long'),
         (90, 4, 32, 'grey', 0, 'wall strip, long upright')],
    # free for the table (listed in its resourceIds to be loaded)
    9: [(100 + i, 20, 20, c, 0, 'square') for i, c in enumerate(LAMPS)],
    10: [(110 + i, 6, 24, c, 0, 'bar') for i, c in enumerate(['red', 'yellow', 'green', 'blue'])],
    14: [(116 + i, 24, 6, c, 0, 'bar') for i, c in enumerate(['red', 'yellow', 'green', 'blue'])],
}

# ---------------------------------------------------------------------------------------------
# Sounds 0..16: tone sequences (type 11) for the ids the code plays, 3..13; the others are
# empty (type 0, skipped). Each is a list of (MIDI note, length in 1/64 notes), note -1 a rest.
TEMPO = 120  # beats per minute
SOUNDS = {
    3: [(72, 4), (76, 4), (79, 8)],  # mission 2 started
    4: [(74, 4), (77, 4), (81, 8)],  # mission 3 started
    5: [(71, 4), (74, 4), (78, 8)],  # mission 1 started
    6: [(76, 4), (79, 4), (83, 8)],  # mission 4 started
    7: [(84, 4), (-1, 2), (84, 4)],  # last mission
    8: [(60, 8), (64, 8), (67, 8), (72, 16)],  # intro
    9: [(67, 4), (72, 8)],  # ball set up
    10: [(72, 8), (67, 8), (60, 16)],  # ball lost
    11: [(72, 4), (76, 4), (79, 4), (84, 16)],  # jackpot
    12: [(60, 8), (55, 8), (48, 24)],  # game over
    13: [(88, 2), (91, 2)],  # short hit
}


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def rgb565(c):
    return ((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | (c >> 3) & 0x1F


def image_bytes(w, h, colour, rounded):
    px = bytearray()
    for y in range(h):
        for x in range(w):
            dx, dy = 2 * x + 1 - w, 2 * y + 1 - h
            inside = not rounded or dx * dx * h * h + dy * dy * w * w <= w * w * h * h
            px.append(C[colour] if inside else 0)
    return struct.pack('>HHB', w, h, 0) + bytes(px)


def tone_sequence(notes):
    seq = [-2, 1, -3, TEMPO // 4]  # VERSION 1, TEMPO; resolution stays 64
    for note, length in notes:
        seq += [note, length]
    return struct.pack('>%db' % len(seq), *seq)


def tone_ms(notes):
    return sum(length for _, length in notes) * 4 * 60000 // (TEMPO * 64)


def main(out):
    os.makedirs(out, exist_ok=True)
    shorts = [0] * 383
    ints = [0] * 203

    for first, codes, _ in KEY_GROUPS:
        for i, code in enumerate(codes):
            shorts[first + i] = code + 63

    # l: the groups in order; every language points at the English offsets.
    strings = b''
    for g in range(5):
        for L in range(6):
            ints[g + 5 * L] = len(strings)
        for i in range(STRING_GROUPS[g], STRING_GROUPS[g + 1]):
            strings += utf(STRINGS.get(i, ''))
        shorts[40 + g] = STRING_GROUPS[g]
    shorts[45] = STRING_GROUPS[5]

    # p: one palette.
    with open(os.path.join(out, 'p'), 'wb') as f:
        f.write(struct.pack('>BB', 1, len(COLOURS)))
        for c in COLOURS[1:]:
            f.write(struct.pack('>H', rgb565(c)))

    # g0..g14; table.py draws some images (the background, the flippers) from its geometry.
    drawn = table.images()
    for block in range(15):
        images = IMAGES.get(block, [])
        first = images[0][0] if images else 0
        assert [im[0] for im in images] == list(range(first, first + len(images)))
        shorts[46 + block] = len(images)
        shorts[61 + block] = first
        with open(os.path.join(out, 'g%d' % block), 'wb') as f:
            for image_id, w, h, colour, rounded, _ in images:
                data = drawn.get(image_id) or image_bytes(w, h, colour, rounded)
                ints[30 + image_id] = len(data)
                f.write(data)

    # s: sound group 0 holds all 17 samples; sound n uses soundData slot n - 3.
    shorts[76] = 17
    shorts[77] = 0
    index_bytes = bytearray(17)
    sounds = b''
    for n in range(17):
        data = tone_sequence(SOUNDS[n]) if n in SOUNDS else b''
        index_bytes[n] = 11 if n in SOUNDS else 0
        shorts[78 + n] = n - 3 if n in SOUNDS else 0
        ints[152 + n] = len(sounds)
        ints[169 + n] = tone_ms(SOUNDS[n]) if n in SOUNDS else 0
        ints[186 + n] = len(data)
        sounds += data

    # Menus: definitions from short 95, offsets at 222 + menu.
    defs = []
    offsets = {}
    for menu in sorted(MENUS):
        kind, title = MENUS[menu][:2]
        offsets[menu] = len(defs)
        if kind == 'list':
            defs += [0, title, len(MENUS[menu][2])] + MENUS[menu][2]
        elif kind == 'text':
            defs += [1, title, MENUS[menu][2], MENUS[menu][3]]
        else:
            defs += [3, title, MENUS[menu][2], 0, MENUS[menu][3]]
    assert len(defs) <= 127
    shorts[95:95 + len(defs)] = defs
    for menu in range(25):
        shorts[222 + menu] = offsets.get(menu, offsets[UNUSED_MENU])
    for item, fields in ITEMS.items():
        shorts[247 + 4 * item:251 + 4 * item] = fields

    with open(os.path.join(out, 'i'), 'wb') as f:
        f.write(bytes(index_bytes))
        f.write(struct.pack('>383h', *shorts))
        f.write(struct.pack('>203i', *ints))
    with open(os.path.join(out, 'l'), 'wb') as f:
        f.write(strings)
    with open(os.path.join(out, 's'), 'wb') as f:
        f.write(sounds)
    table.write(out)


if __name__ == '__main__':
    main(sys.argv[1])
