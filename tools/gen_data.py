#!/usr/bin/env python3
"""Writes the data files of ultbbreak2 (strings, font, lists, images, animations, levels, sounds).

Usage: python3 tools/gen_data.py OUTDIR   (the build passes target/classes)

Every file is named "/" + hex(resource id & 0x7FFF) at the classpath root. Layouts follow
shared/design/data.md and the loaders in ultbbreak2.java (loadChunk, loadIntArray, initGame,
loadLevelData, loadAnimations(int), loadLevel()). All numbers are big-endian, as DataInputStream
reads them. Standard library only.
"""
import os
import struct
import sys
import zlib


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


def pack_file(entries, first=None, ids=None):
    """A pack read by loadChunk: u16 flags, u16 n, [u16 first], n x ([u16 id] s32 offset), s32 end, data."""
    head = be('HH', 0x8000 if first is not None else 0, len(entries))
    if first is not None:
        head += be('H', first)
    offset = 0
    for i, data in enumerate(entries):
        head += (be('H', ids[i]) if first is None else b'') + be('i', offset)
        offset += len(data)
    return head + be('i', offset) + b''.join(entries)


def utf(text):
    """What DataOutputStream.writeUTF writes (the texts are plain ASCII)."""
    data = text.encode('ascii')
    return be('H', len(data)) + data


# ---------------------------------------------------------------------------------------------
# Strings: language pack /6, entries 0x100-0x199 (flag 0x8000). Slots not listed stay "".
# Menu lines are char[30]; option toggles append "  < On >". %0s is replaced by a number.
BONUS = ['Wide paddle', 'Small paddle', 'Laser', 'Catch', 'Twin paddle', 'Split ball', 'Slow ball',
         'Fire ball', 'Bomb ball', 'Magnet ball', 'Barrier', 'Extra life', 'Secret', 'Invisible paddle',
         'Cannon', '500 points']
STRINGS = {
    0x100: 'More Games', 0x102: 'Get more games on the web site.',
    0x105: 'Reset', 0x107: 'On', 0x108: 'Off', 0x109: 'Main Menu', 0x10A: 'Continue',
    0x10B: 'New Game', 0x10C: 'Play', 0x10D: 'Options', 0x10E: 'Help', 0x10F: 'Exit',
    0x110: 'Paused', 0x111: 'Resume', 0x113: 'Sound', 0x114: 'Vibration', 0x115: 'Reset Progress',
    0x116: 'Main Menu', 0x117: 'About', 0x119: 'Quick Play', 0x11A: 'Easy', 0x11B: 'Normal',
    0x11C: 'Hard', 0x11D: 'Game A', 0x11E: 'Game B', 0x11F: 'Game C', 0x120: 'Game D',
    0x121: 'Select World', 0x122: 'Select Level', 0x123: 'World', 0x124: 'Level', 0x125: 'Boss',
    0x126: 'B', 0x127: 'Bonus', 0x128: 'S',
    0x12B: 'Finish the previous world first.',
    0x12C: 'Find more secret bricks to open this world.',
    0x12D: 'Finish the previous level first.',
    0x12E: 'Find more secret bricks to open this level.',
    0x12F: 'Quit the game?', 0x130: 'Return to the main menu?',
    0x131: 'Start a new game? Saved progress will be lost.', 0x132: 'Erase all progress?',
    0x133: 'Progress erased.', 0x134: 'Play again?', 0x135: 'Level score', 0x136: 'Score',
    0x137: 'Secret brick found!', 0x138: 'Extra life!', 0x139: 'Game Over',
    0x13A: 'Level Complete', 0x13D: 'Ready', 0x13E: 'Set', 0x13F: 'Go!', 0x140: 'Get Ready',
    0x142: 'A bonus level is now open!', 0x143: 'Well Done',
    0x144: 'You finished every open world.', 0x145: 'Congratulations!',
    0x146: 'You finished the game!', 0x147: 'Special Stage 1', 0x148: 'Special Stage 2',
    0x149: 'Stage Cleared', 0x14A: 'Multiplier up!', 0x14F: 'Version',
    0x150: 'A brick breaking game.\nPlaceholder texts and art.', 0x151: 'Bricks',
    0x152: 'Build information.', 0x162: 'Bonuses', 0x163: 'How to Play',
    0x164: 'Break all the bricks with the ball. Do not let the ball fall past the paddle. '
           'Catch the falling capsules for bonuses.',
    0x165: 'Controls',
    0x166: 'Left/Right or 4/6: move the paddle.\n5 or Fire: launch the ball.\n'
           'Right soft key: pause.',
    0x167: 'Score multiplier up! Break more bricks before the ball is back on the paddle.', 0x16F: 'Open the web link? The game will close.',
    0x170: '(c) Placeholder', 0x171: 'Press 5 to launch', 0x182: 'Bonus',
    0x183: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789', 0x184: 'Paused - press a key',
    0x186: 'Loading...', 0x187: 'Please wait', 0x188: 'OK', 0x189: 'Yes', 0x18A: 'No',
    0x18B: 'Sound', 0x18C: 'Enable sound?', 0x18D: 'Buy Full Game', 0x18E: 'Play Demo',
    0x18F: 'Demo', 0x190: 'Press any key', 0x192: 'Get the full game to play on.',
    0x193: 'Time: %0s s', 0x194: 'Games: %0s', 0x195: 'Back', 0x196: 'Exit', 0x198: 'Play',
    0x199: 'Trial over',
}
for _n in range(15):    # 0x153-0x161: first-pickup dialog of bonus n; 0x172-0x181: banner of bonus n
    STRINGS[0x153 + _n] = 'Bonus: %s.' % BONUS[_n]
for _n in range(16):
    STRINGS[0x172 + _n] = BONUS[_n]

# ---------------------------------------------------------------------------------------------
# Font: 5x7 pixel glyphs, one hex byte per row (0x10 = left column); 9 rows for descenders.
# Each glyph is trimmed to its used columns; the advance is its width, charSpacing adds 1.
GLYPHS = {
    'A': '0e11111f111111', 'B': '1e11111e11111e', 'C': '0e11101010110e', 'D': '1e11111111111e',
    'E': '1f10101e10101f', 'F': '1f10101e101010', 'G': '0e10101711110f', 'H': '1111111f111111',
    'I': '1c08080808081c', 'J': '0702020212120c', 'K': '11121418141211', 'L': '1010101010101f',
    'M': '111b1515111111', 'N': '11111915131111', 'O': '0e11111111110e', 'P': '1e11111e101010',
    'Q': '0e11111115120d', 'R': '1e11111e141211', 'S': '0f10100e01011e', 'T': '1f040404040404',
    'U': '1111111111110e', 'V': '11111111110a04', 'W': '1111111515150a', 'X': '11110a040a1111',
    'Y': '11110a04040404', 'Z': '1f01020408101f',
    'a': '00000e010f110f', 'b': '1010161911111e', 'c': '00000e1010110e', 'd': '01010d1311110f',
    'e': '00000e111f100e', 'f': '0609081c080808', 'g': '00000f1111110f010e',
    'h': '10101619111111', 'i': '0800180808081c', 'j': '02000602020202120c',
    'k': '10101214181412', 'l': '1808080808081c', 'm': '00001a15151111', 'n': '00001619111111',
    'o': '00000e1111110e', 'p': '00001e1111111e1010', 'q': '00000f1111110f0101',
    'r': '00001619101010', 's': '00000e100e011e', 't': '08081c08080806', 'u': '0000111111130d',
    'v': '00001111110a04', 'w': '0000111115150a', 'x': '0000110a040a11',
    'y': '0000111111110f010e', 'z': '00001f0204081f',
    '0': '0e11131519110e', '1': '040c040404040e', '2': '0e11010204081f', '3': '1f02040201110e',
    '4': '02060a121f0202', '5': '1f101e0101110e', '6': '0608101e11110e', '7': '1f010204080808',
    '8': '0e11110e11110e', '9': '0e11110f01020c',
    '.': '00000000000010', ',': '0000000000080810', '!': '10101010100010',
    '?': '0e110102040004', ':': '00001000001000', '-': '0000001c000000', '+': '0000081c080000',
    '/': '01010204081010', "'": '10100000000000', '%': '18190204081303', '<': '02040810080402',
    '>': '10080402040810', '(': '04081010100804', ')': '10080404040810', '$': '040f140e051e04',
    '@': '0e11171517100e', '=': '00001f001f0000', '*': '000a041f040a00',
}
SPACE_WIDTH = 3
FONT_HEIGHT, LINE_SPACING, CHAR_SPACING = 9, 10, 1


def glyph_rows(char):
    hexes = GLYPHS[char]
    return [int(hexes[i:i + 2], 16) for i in range(0, len(hexes), 2)]


def glyph_bits(char):
    """Rows of the glyph as lists of 0/1, trimmed to the used columns."""
    rows = [[(r >> (4 - c)) & 1 for c in range(5)] for r in glyph_rows(char)]
    used = [c for c in range(5) if any(row[c] for row in rows)]
    return [row[used[0]:used[-1] + 1] for row in rows]


class Canvas:
    """An RGBA picture that writes itself as a PNG (colour type 6, with real CRCs)."""

    def __init__(self, w, h, rgb=None):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)
        if rgb is not None:
            self.fill(0, 0, w, h, rgb)

    def fill(self, x, y, w, h, rgb, alpha=255):
        pixel = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha))
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[(yy * self.w + xx) * 4:(yy * self.w + xx + 1) * 4] = pixel

    def bitmap(self, x, y, rows, rgb):
        for j, row in enumerate(rows):
            for i, bit in enumerate(row):
                if bit:
                    self.fill(x + i, y + j, 1, 1, rgb)

    def png(self):
        def chunk(kind, data):
            return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xFFFFFFFF)
        stride = self.w * 4
        raw = b''.join(b'\0' + bytes(self.px[y * stride:(y + 1) * stride]) for y in range(self.h))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def font_files():
    """/19d (metrics, parsed in initGame) and /19e (all glyphs side by side, white on clear)."""
    chars = sorted(GLYPHS)
    strip = Canvas(sum(len(glyph_bits(c)[0]) + 1 for c in chars), FONT_HEIGHT)
    table, x = b'', 0
    for c in chars:
        bits = glyph_bits(c)
        strip.bitmap(x, 0, bits, 0xFFFFFF)
        # u16 char, s16 srcX, s16 srcY, s8 w, s8 h, s8 dx, s8 dy, s8 advance, u8 pad
        table += be('HhhbbbbbB', ord(c), x, 0, len(bits[0]), len(bits), 0, 0, len(bits[0]), 0)
        x += len(bits[0]) + 1
    # advance-only entries: u16 char, s8, s8. ultbbreak2.charWidth reads the first byte and
    # Font.java the second, so both hold the advance.
    spaces = be('Hbb', ord(' '), SPACE_WIDTH + CHAR_SPACING, SPACE_WIDTH + CHAR_SPACING)
    header = be('BBBBBBbbHH', 0, 0, 0, 0, FONT_HEIGHT, LINE_SPACING, CHAR_SPACING, 0, len(chars), 1)
    return header + table + spaces, strip.png()


# ---------------------------------------------------------------------------------------------
# Images (no palette patching: every pal byte in /1f5 is -1).
PURPLE, WHITE = 0x9FE0FE, 0xFFFFFF
BRICK_RGB = [0xE03030, 0xF08020, 0xE8E030, 0x30C040, 0x3070F0, 0xB040E0]


def splash_png():
    c = Canvas(128, 40, 0x101030)
    c.fill(0, 0, 128, 1, WHITE)
    c.fill(0, 39, 128, 1, WHITE)
    return c.png()


def title_png():
    return Canvas(112, 72, 0x101030).png()


def header_png():
    c = Canvas(96, 18)
    c.fill(8, 16, 80, 1, PURPLE)
    return c.png()


def ui_pngs():
    """0x1EA lock, 0x1EB mark, 0x1EC soft-key strip (frames: 0 back, 1 OK, 2 menu), 0x1ED, 0x1EE."""
    lock = Canvas(7, 7)
    lock.bitmap(0, 0, [[0, 1, 1, 1, 1, 1, 0], [0, 1, 0, 0, 0, 1, 0]], 0xC0C0C0)
    lock.fill(0, 2, 7, 5, 0xC0C0C0)
    lock.fill(3, 4, 1, 2, 0x000000)
    mark = Canvas(7, 7)
    mark.bitmap(0, 0, [[0, 0, 0, 1, 0, 0, 0], [0, 0, 1, 1, 1, 0, 0], [1, 1, 1, 1, 1, 1, 1],
                       [0, 1, 1, 1, 1, 1, 0], [0, 0, 1, 1, 1, 0, 0], [0, 1, 1, 0, 1, 1, 0],
                       [1, 1, 0, 0, 0, 1, 1]], 0xFFD000)
    arrows = Canvas(24, 8)
    arrows.bitmap(0, 1, [[0, 0, 1, 0, 0, 0, 0], [0, 1, 1, 0, 0, 0, 0], [1, 1, 1, 1, 1, 1, 1],
                         [1, 1, 1, 1, 1, 1, 1], [0, 1, 1, 0, 0, 0, 0], [0, 0, 1, 0, 0, 0, 0]], WHITE)
    arrows.bitmap(8, 1, [[0, 0, 0, 0, 0, 0, 1], [0, 0, 0, 0, 0, 1, 1], [1, 0, 0, 0, 1, 1, 0],
                         [1, 1, 0, 1, 1, 0, 0], [0, 1, 1, 1, 0, 0, 0], [0, 0, 1, 0, 0, 0, 0]], WHITE)
    for y in (1, 3, 5):
        arrows.fill(16, y, 7, 1, WHITE)
    top, bottom = Canvas(48, 2, PURPLE), Canvas(48, 2, PURPLE)
    return [lock.png(), mark.png(), arrows.png(), bottom.png(), top.png()]


# ---------------------------------------------------------------------------------------------
# Animations. Sprite ids 260+ are solid rectangles {rgb, w, h} that Animation.drawFrame fills.
RECTS = [  # name, rgb, width, height
    ('none', 0, 0, 0), ('back', 0x141428, 360, 640),
    ('pad20', 0xD8D8E8, 20, 4), ('pad24', 0xD8D8E8, 24, 4), ('pad28', 0xD8D8E8, 28, 4),
    ('alt20', 0x60C0FF, 20, 4), ('alt24', 0x60C0FF, 24, 4), ('alt28', 0x60C0FF, 28, 4),
    ('dead24', 0xFF3030, 24, 4), ('win24', 0x40FF40, 24, 4),
    ('b0', BRICK_RGB[0], 8, 4), ('b1', BRICK_RGB[1], 8, 4), ('b2', BRICK_RGB[2], 8, 4),
    ('b3', BRICK_RGB[3], 8, 4), ('b4', BRICK_RGB[4], 8, 4), ('b5', BRICK_RGB[5], 8, 4),
    ('silver', 0xB8B8B8, 8, 4), ('hard', 0x686868, 8, 4), ('white', 0xFFFFFF, 8, 4),
    ('gold', 0xFFC800, 8, 4), ('steel', 0x4060A0, 8, 4), ('pink', 0xFF70B0, 8, 4),
    ('cyan', 0x30E0E0, 8, 4), ('brown', 0xA06830, 8, 4), ('fire', 0xFF4010, 8, 4),
    ('lime', 0x90FF30, 8, 4), ('veil', 0x383850, 8, 4),
    ('hole', 0x000000, 6, 2), ('dot', 0xFFFFFF, 2, 2),
    ('blast', 0xFF8000, 24, 20), ('blast2', 0xFFE040, 16, 12), ('sweep', 0x8080FF, 104, 4),
    ('ball0', 0xFFFFFF, 4, 4), ('ball1', 0x909090, 4, 4), ('ballfire', 0xFF6020, 4, 4),
    ('ballc0', BRICK_RGB[0], 4, 4), ('ballc1', BRICK_RGB[1], 4, 4), ('ballc2', BRICK_RGB[2], 4, 4),
    ('ballc3', BRICK_RGB[3], 4, 4), ('ballc4', BRICK_RGB[4], 4, 4), ('ballc5', BRICK_RGB[5], 4, 4),
    ('balllime', 0x90FF30, 4, 4), ('ballgold', 0xFFC800, 4, 4), ('ballcyan', 0x30E0E0, 4, 4),
]
assert len(RECTS) <= 45
SPRITE = {name: 260 + i for i, (name, _, _, _) in enumerate(RECTS)}


def header_file():
    """/1f5: 22 empty palettes, 260 image slots (base 0, offset 0, pal -1), 45 rectangles."""
    out = be('h', 0) * 22 + be('bBbbb', 0, 0, -1, 0, 0) * 260
    for i in range(45):
        _, rgb, w, h = RECTS[i] if i < len(RECTS) else RECTS[0]
        out += be('ihh', rgb, w, h)
    return out


def set4_tables():
    """Cells and the 328 animations of the common set 4. Durations are in 10 ms units."""
    cells = []

    def cell(*parts):  # parts: (sprite name, x, y); part 0 is drawn on top
        key = tuple(parts)
        if key not in cells:
            cells.append(key)
        return cells.index(key)

    def loop(*names_at):  # one-frame animation of one cell
        return [(cell(*names_at), 100)]

    nothing = cell(('none', 0, 0))
    anims = [[(nothing, 10)] for _ in range(328)]   # default: invisible, 100 ms
    anims[1] = loop(('back', 0, 0))                 # screen background behind the playfield
    anims[99] = loop(('sweep', 0, -4))              # bar that sweeps the level in (logoSprite)
    anims[283] = loop(('dot', -1, -1))              # aiming trail dot (ghostSprite)
    # bricks 120 + type, 8x4 at the cell's top left
    tiles = {0: 'b0', 1: 'b1', 2: 'b2', 3: 'b3', 4: 'b4', 5: 'b5', 6: 'silver', 13: 'pink',
             14: 'hard', 20: 'fire', 21: 'steel', 22: 'lime', 23: 'gold', 24: 'cyan', 25: 'fire',
             30: 'steel'}                       # types 19, 26-29 never stay in a level
    for t in range(31):
        if 7 <= t <= 12:    # colour gates: hollow bricks of colour t - 7
            anims[120 + t] = loop(('hole', 1, 1), ('b%d' % (t - 7), 0, 0))
        elif 15 <= t <= 18:  # directional bricks: a dot on one side
            dx, dy = [(0, 1), (6, 1), (3, 0), (3, 2)][t - 15]
            anims[120 + t] = loop(('dot', dx, dy), ('brown', 0, 0))
        elif t in (24, 25, 30):  # teleporter, chain-blast marker, open wall: hollow
            anims[120 + t] = loop(('hole', 1, 1), (tiles[t], 0, 0))
        elif t in (13, 20, 22):  # capsule brick, explosive, switch: a dot in the middle
            anims[120 + t] = loop(('dot', 3, 1), (tiles[t], 0, 0))
        else:
            anims[120 + t] = loop((tiles.get(t, 'hard'), 0, 0))
    anims[288] = loop(('veil', 0, 0))                            # hidden cell during the sweep
    for t in range(31):                                          # 3 + 2*type: brick breaks
        anims[3 + 2 * t] = [(cell(('white', 0, 0)), 5), (cell(('dot', 3, 1)), 5)]
    anims[107] = [(cell(('white', 0, 0)), 6)]                    # hit, not broken
    anims[292] = [(cell(('gold', 0, 0)), 8), (cell(('white', 0, 0)), 8)]
    for k in range(284, 288):                                    # multiplier marks
        anims[k] = [(cell(('gold', 0, 0)), 20), (cell(('white', 0, 0)), 20), (cell(('gold', 0, 0)), 20)]
    anims[289] = [(cell(('cyan', 0, 0)), 10), (cell(('white', 0, 0)), 10)]  # active teleport
    boom = [(cell(('blast', -12, -10)), 8), (cell(('blast2', -8, -6)), 8)]  # centred on the brick
    anims[103] = anims[105] = boom
    # paddle: x is its centre, y its top; 66/68 width 20, 70/72 width 24, 74/76 width 28
    for base in (66, 80):                                        # 80-93: the twin (upper) paddle
        for i, (name, w) in enumerate([('pad20', 20), ('alt20', 20), ('pad24', 24), ('alt24', 24),
                                       ('pad28', 28), ('alt28', 28)]):
            anims[base + 2 * i] = loop((name, -w // 2, 0))
        dead, gone = cell(('dead24', -12, 0)), nothing
        anims[base + 12] = [(dead, 15), (gone, 10), (dead, 15), (gone, 10)]  # 78 / 92: lost
    pad, win = cell(('pad24', -12, 0)), cell(('win24', -12, 0))
    anims[108] = [(nothing, 10), (pad, 10), (nothing, 10), (pad, 10)]        # paddle appears
    anims[112] = anims[114] = anims[294] = [(win, 20), (pad, 20), (win, 20)]  # level complete
    # balls: x, y is the centre, 4x4; 163 + 6*type (+0 play, +2 appear, +4 vanish)
    ball_names = ['ball0', 'ball1', 'ballfire'] + ['ballc%d' % c for c in range(6)] + \
                 ['balllime', 'balllime', 'ballgold']
    small = cell(('dot', -1, -1))
    for first, step, names in ((163, 6, ball_names), (235, 7, ['ballcyan', 'ballgold'])):
        for t, name in enumerate(names):
            ball = cell((name, -2, -2))
            anims[first + step * t] = [(ball, 100)]
            anims[first + step * t + 2] = [(small, 8), (ball, 8)]
            anims[first + step * t + 4] = [(ball, 5), (small, 5)]
    # capsules 253 + type (centre x, y), blinking; caught: 295 + 2*type
    capsule_colours = ['b0', 'b1', 'b2', 'b3', 'b4', 'b5', 'silver', 'gold', 'pink', 'cyan',
                       'brown', 'lime', 'fire', 'steel', 'hard', 'white']
    for t, name in enumerate(capsule_colours):
        anims[253 + t] = [(cell((name, -4, -2)), 20), (cell(('hole', -3, -1), (name, -4, -2)), 20)]
        anims[295 + 2 * t] = [(cell(('white', -4, -2)), 5), (small, 5)]
    return cells, anims


def set_file(cells, anims, masks):
    """/1f6 + set: s16 C, cells {s8 P, P x (s16 sprite, s16 x, s16 y)}, s16 N,
    animations {s8 F, F x (s16 cell, s16 duration/10ms)}, s8 M, M x 9 s32 image masks (all 0)."""
    out = be('h', len(cells))
    for parts in cells:
        out += be('b', len(parts)) + b''.join(be('hhh', SPRITE[n], x, y) for n, x, y in parts)
    out += be('h', len(anims))
    for frames in anims:
        out += be('b', len(frames)) + b''.join(be('hh', c, d) for c, d in frames)
    return out + be('b', masks) + be('i', 0) * (9 * masks)


# ---------------------------------------------------------------------------------------------
# Levels: pack /3, entries 0x1AD-0x1E8 (modes 0/1, 2, 3, then journey slots 0-56).
# A level is a 20 x 13 grid of 8x4 bricks (each brick covers 2 of the 26 cells of a row);
# a grid entry is a type or (type, extra bytes) for types 13, 22 (u16) and 21, 24, 30 (u8).
EXTRA_BYTES = {13: 2, 22: 2, 21: 1, 24: 1, 30: 1}


def encode_level(grid, theme=0):
    """byte 0 theme<<1, byte 1 = 0 extra words, then the run-length stream over 520 cells."""
    out = bytearray([theme << 1, 0])
    items = [grid.get((r, c)) for r in range(20) for c in range(13)]
    items = [(i, 0) if isinstance(i, int) else i for i in items]
    i = 0
    while i < len(items):
        run = 1
        while i + run < len(items) and items[i + run] == items[i] and run < 192:
            run += 1
        if items[i] is None:                  # codes 31-56 skip 1-26 cells
            cells = 2 * run
            while cells:
                out.append(30 + min(cells, 26))
                cells -= min(cells, 26)
        else:
            t, extra = items[i]
            if t in EXTRA_BYTES:              # one code and its data per brick
                for _ in range(run):
                    out += bytes([t]) + extra.to_bytes(EXTRA_BYTES[t], 'big')
            else:                             # one brick, then 65-255 repeat it 1-191 times
                out.append(t)
                if run > 1:
                    out.append(64 + run - 1)
        i += run
    return bytes(out)


CAPSULE = (13, 0x6FFF)   # any bonus but 12 (secret) and 15
SECRET = (13, 0x1000)    # bonus 12: marks the level's secret brick (opens bonus levels)


def normal_level(slot, world, n):
    """Pattern n of a normal journey level; features grow with the world."""
    g = {}
    rows = 4 + min(world, 3) + n % 2
    for r in range(rows):
        for c in range(13):
            shape = [True,                                   # wall
                     abs(c - 6) <= r + 1,                    # pyramid
                     (r + c) % 2 == 0,                       # checker
                     abs(c - 6) + abs(r - rows // 2) <= 5,   # diamond
                     c % 3 != 2][n % 5]                      # columns
            if shape:
                g[(3 + r, c)] = (r + slot) % 6
    cells = sorted(g)
    g[cells[len(cells) // 3]] = CAPSULE
    g[cells[2 * len(cells) // 3]] = CAPSULE
    g[cells[-1]] = SECRET
    if world >= 2:                            # two-hit row and explosive bricks
        for c in range(0, 13, 2):
            if (3, c) in g:
                g[(3, c)] = 6
        g[cells[len(cells) // 2]] = 20
    if world >= 3:                            # hard corners, gold brick, directional bricks
        g[(2, 0)] = g[(2, 12)] = 14
        g[(2, 6)] = 23
        for i, c in enumerate((2, 5, 8, 11)):
            g[(rows + 5, c)] = 15 + i
    return g


def world4_level(slot, n):
    """Walls and a switch, a teleporter pair, or colour gates, on top of a normal layout."""
    g = normal_level(slot, 3, n)
    kind = n % 3
    if kind == 0:                             # closed walls (group 0) under the bricks; the switch
        for c in range(13):                   # (0x100: breaks, bit 0: toggles group 0) opens them
            g[(13, c)] = (21, 0)
        g[(15, 6)] = (22, 0x0101)
    elif kind == 1:                           # teleporters 1 <-> 2 (high nibble target, low own key)
        g[(14, 1)], g[(14, 11)] = (24, 0x21), (24, 0x12)
    else:                                     # colour bricks 1 and 4 only, with a gate of each
        for key, t in list(g.items()):
            if isinstance(t, int) and t <= 6:
                g[key] = 1 if key[1] < 7 else 4
        g[(14, 3)], g[(14, 9)] = 8, 11
    return g


def special_level(slot):
    """Boss and special stages (they end when the balls are gone): a fortress of prizes."""
    g = {}
    for r in range(2, 12):
        for c in range(1, 12):
            edge = r in (2, 11) or c in (1, 11)
            g[(r, c)] = 14 if edge and (r + c) % 2 else (CAPSULE if (r * c) % 7 == 3 else
                                                          23 if (r + c + slot) % 5 == 0 else
                                                          20 if (r, c) == (6, 6) else r % 6)
    return g


def bonus_level(slot, kind):
    """Bonus levels 1-3 of a world: capsule and gold bricks among colours."""
    g = {}
    for r in range(3, 9 + kind):
        for c in range(13):
            if (r + c * kind) % (2 + kind) != 1:
                g[(r, c)] = CAPSULE if (r + c) % 4 == 0 else 23 if (r * c) % 5 == 1 else (c + slot) % 6
    return g


def quick_level(mode):
    g = {}
    for r in range(5 + mode):
        for c in range(13):
            g[(3 + r, c)] = (r + mode) % 6 if (c + r * mode) % 5 else CAPSULE
    return g


SPECIAL_SLOTS = {2, 7, 20, 34, 48}                     # classifyCode 1
BONUS_SLOTS = {12: 0, 13: 1, 14: 2, 26: 0, 27: 1, 28: 2, 40: 0, 41: 1, 42: 2, 54: 0, 55: 1, 56: 2}


def levels():
    out = [encode_level(quick_level(m)) for m in range(3)]
    for slot in range(57):
        world = 1 if slot < 15 else (slot - 1) // 14 + 1
        if slot in SPECIAL_SLOTS:
            g = special_level(slot)
        elif slot in BONUS_SLOTS:
            g = bonus_level(slot, BONUS_SLOTS[slot] + 1)
        elif world == 4:
            g = world4_level(slot, slot)
        else:
            g = normal_level(slot, world, slot)
        out.append(encode_level(g))
    return out


# ---------------------------------------------------------------------------------------------
# Sounds: pack /5, entries 0x1F0-0x1F3 (splash, level complete, sound on, main menu), opened as
# audio/midi. Placeholder tones: a standard MIDI file of one track, a quarter note per note.
def midi_file(*notes):
    track = b''.join(be('4B', 0, 0x90, n, 100) + be('4B', 96, 0x80, n, 0) for n in notes)
    track += be('4B', 0, 0xFF, 0x2F, 0)       # end of track
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track


# ---------------------------------------------------------------------------------------------
def lists_file():
    """/e: composite lists (u16 count, count x s32 id). They only preload, so all are empty,
    except 0x25D whose first member is the base id of the 260 sprite-image slots."""
    ids = [0x19A, 0x19B, 0x19C, 0x19F, 0x1A1, 0x1E9, 0x25D]
    return pack_file([be('Hi', 1, 0x020001FB) if i == 0x25D else be('H', 0) for i in ids], ids=ids)


def main(outdir):
    os.makedirs(outdir, exist_ok=True)
    font, font_png = font_files()
    cells, anims = set4_tables()
    files = {
        0x6: pack_file([utf(STRINGS.get(i, '')) for i in range(0x100, 0x19A)], first=0x100),
        0xE: lists_file(),
        0x1: pack_file([splash_png()], first=0x1A0),
        0x2: pack_file([title_png()] * 5 + [header_png()] * 5, first=0x1A2),
        0x3: pack_file(levels(), first=0x1AD),
        0x4: pack_file(ui_pngs(), first=0x1EA),
        0x5: pack_file([midi_file(60, 64, 67), midi_file(72, 76), midi_file(79),
                        midi_file(67, 65, 64, 62, 60)], first=0x1F0),
        0x19D: font, 0x19E: font_png,
        0x1F5: header_file(),
        0x1FA: set_file(cells, anims, 25),
    }
    for s in range(4):                        # sets 0-3 are empty: every id falls through to set 4
        files[0x1F6 + s] = set_file([], [], 4)
    for rid, data in files.items():
        with open(os.path.join(outdir, '%x' % rid), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1])
