#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: placeholder art (flat rectangles, and
digits and letters in a 3x5 pixel font), the level maps below, the texts and short MIDI tunes.
Run from the project root: python3 tools/makedata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
GLYPHS = dict(zip('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ:', (
    '75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 25755 65656 34443 65556 74647 '
    '74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 '
    '55557 55552 55775 55255 55222 71247 02020').split()))


def png(w, h, pixels):
    """pixels: dict (x, y) -> RGBA; the rest is transparent."""
    raw = b''.join(b'\0' + b''.join(bytes(pixels.get((x, y), (0, 0, 0, 0))) for x in range(w)) for y in range(h))
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rect(pixels, x0, y0, w, h, rgb):
    for y in range(y0, y0 + h):
        for x in range(x0, x0 + w):
            pixels[(x, y)] = rgb + (255,)


def frame(w, h, ox=0, oy=0, rgb=(255, 255, 255), char=None):
    return (w, h, ox, oy, rgb, char)


def glyph(char, rgb=(255, 255, 255)):
    return frame(8, 12, 0, 0, rgb, char)


def sprite(sets):
    """One PNG strip of all frames, then the frame table: sx, sy, w, h, ox, oy."""
    frames = [f for s in sets for f in s]
    pixels, x, table = {}, 0, b''
    for w, h, ox, oy, rgb, char in frames:
        if char is None:
            rect(pixels, x, 0, w, h, rgb)
        else:
            for row, bits in enumerate(GLYPHS[char]):
                for col in range(3):
                    if int(bits) & (4 >> col):
                        rect(pixels, x + 1 + col * 2, 1 + row * 2, 2, 2, rgb)
        x += w
    image = png(x, max(f[1] for f in frames), pixels)
    out = struct.pack('>i', len(image)) + image + struct.pack('>b', len(sets))
    x = 0
    for s in sets:
        out += struct.pack('>b', len(s))
        for w, h, ox, oy, rgb, char in s:
            out += struct.pack('>6h', x, 0, w, h, ox, oy)
            x += w
    return out


def image(w, h, bg, rects=()):
    pixels = {}
    rect(pixels, 0, 0, w, h, bg)
    for r in rects:
        rect(pixels, *r)
    return png(w, h, pixels)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# Tiles: char, type (0 empty, 1 solid, 2 hazard, 3 coin, 4 checkpoint, 5 exit), layer, frame
TILES = [('.', 0, 0, frame(16, 16, rgb=(0, 0, 0))), ('#', 1, 0, frame(16, 16, rgb=(120, 80, 40))),
         ('B', 1, 0, frame(16, 16, rgb=(200, 100, 50))), ('^', 2, 0, frame(16, 8, 0, 8, (160, 160, 170))),
         ('o', 3, 0, frame(8, 8, 4, 4, (250, 220, 0))), ('F', 4, 0, frame(6, 16, 5, 0, (0, 220, 0))),
         ('E', 5, 0, frame(16, 16, rgb=(150, 50, 200))), ('f', 0, 0, frame(6, 16, 5, 0, (0, 90, 0))),
         ('"', 0, 1, frame(16, 8, 0, 8, (30, 150, 30)))]
# Three scenes of 15 x 13 tile blocks (rows 0 to 8 are empty): H hero start, e walking enemy.
SCENES = [
    ['......ooo......|.H.B.o.e...B...', '........ooo....|.F"..B..e...B.E'],
    ['..........ooo..|.........BBBBB.|.H...o.........', '.....ooo.......|.B...e...B....F',
     '...ooo.........|..B..e..B"...E.'],
    ['.....ooo.......|....BBBBB......|.H.........^^..', '......ooo......|.F.B..e...B....',
     '...ooo.........|.B..e...B.."..E'],
]
PITS = {(0, 1): 3, (1, 1): 11, (2, 1): 11}
MESSAGES = [
    ['0|前方就是森林了。|小心脚下的尖刺。', '1|踩在敌人头上|就能打败它！'],
    ['0|这里的敌人更多，|跳到平台上吧。', '1|旗子会记住|你走到的地方。'],
    ['0|最后一关了！|收集所有金币。', '1|出口就在前方，|加油！'],
]
UI = ['新游戏', '继续游戏', '帮助', '关于', '退出', '设置',
      '森林冒险|版本 1.0|开发：游戏工作室|感谢游玩',
      '游戏结束|左软键从存档点|重新开始',
      '确定', '返回', '选择关卡', '返回主菜单', '确定退出游戏吗？',
      '森林里的宝物被怪物夺走了，勇敢的小英雄决定出发，穿过三片森林，把金币全部找回来！',
      '恭喜你！你穿过了三片森林，找回了所有的金币，森林又恢复了平静。',
      '声音', '开', '关', '是否开启声音？', '是', '否',
      '金币 ', '奖励 ', '击败敌人 ', '加分 ', '按任意键继续',
      '400', '300', '200', '100', '0',
      '操作说明|方向键或2/4/6/8|左右键：移动|上键或5键：跳跃|踩在敌人头上|可以打败它|碰到尖刺会失败',
      '游戏规则|收集金币加分|打败敌人加分|碰到旗子会存档|到达紫色出口|就能过关|重试会扣分',
      '左软键保存', '分数未进入排行榜', '新纪录！请输入名字',
      '开始新游戏会|清除游戏进度，|确定吗？', '特效', '关', '开']


def scene(index, blocks):
    mapdata, objects, hero = b'', b'', None
    for b, rows in enumerate(blocks):
        rows = rows.split('|')
        rows = ['.' * 15] * (11 - len(rows)) + rows + ['#' * 15] * 2
        if (index, b) in PITS:
            c = PITS[(index, b)]
            rows[11] = rows[11][:c] + '..' + rows[11][c + 2:]
            rows[12] = rows[12][:c] + '^^' + rows[12][c + 2:]
        assert len(rows) == 13 and all(len(row) == 15 for row in rows)
        for r, row in enumerate(rows):
            for c, ch in enumerate(row):
                x, y = b * 240 + c * 16 + 8, (r + 1) * 16
                if ch == 'H':
                    hero = struct.pack('>hh', x, y)
                elif ch == 'e':
                    objects += struct.pack('>bhh', 1, x, y)
                ch = ch if ch not in 'He' else '.'
                mapdata += struct.pack('>h', [t[0] for t in TILES].index(ch))
    count = len(blocks)
    out = struct.pack('>hih', [0, 2, 3][index], 0, 0) + struct.pack('>h', count)
    out += b''.join(struct.pack('>i', n * 390) for n in range(count + 1)) + mapdata
    out += hero + struct.pack('>b', len(objects) // 5) + objects + struct.pack('>bbbb', 1, 1, 0, 1)
    return out


def offsets(parts):
    return [sum(len(p) for p in parts[:n]) for n in range(len(parts) + 1)]


def indexed(parts):
    """The parts' count, the offset of each and of their end, then the parts."""
    return struct.pack('>h', len(parts)) + b''.join(struct.pack('>i', o) for o in offsets(parts)) + b''.join(parts)


def midi(notes):
    track = b''.join(b'\x00\x90' + bytes((n, 96)) + b'\x60\x80' + bytes((n, 0)) for n in notes) + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    files = {}
    scenes = [scene(i, s) for i, s in enumerate(SCENES)]
    files['scenes.bin'] = b''.join(scenes)
    files['config.bin'] = (struct.pack('>b', len(scenes)) + b''.join(struct.pack('>i', o) for o in offsets(scenes))
                           + struct.pack('>b', 4) + struct.pack('>QQ', 0xF000000000000000, 0) * len(scenes)
                           + struct.pack('>b', len(TILES)) + b''.join(struct.pack('>bbb', t[1], 0, t[2]) for t in TILES))
    hero, enemy = (40, 120, 250), (220, 40, 40)
    anims = [sprite([[t[3] for t in TILES]]),
             sprite([[frame(12, 16, -6, -16, hero)], [frame(12, 16, -6, -16, hero), frame(12, 15, -6, -15, hero)],
                     [frame(12, 14, -6, -16, hero)]]),
             sprite([[frame(14, 14, -7, -14, enemy)], [frame(14, 14, -7, -14, enemy), frame(14, 12, -7, -12, enemy)]]),
             sprite([[frame(s, s, -s // 2, -s // 2, (255, 240, 120)) for s in (8, 14, 20, 26, 32, 24)]])]
    files['animation.bin'] = indexed(anims)
    groups = [MESSAGES[0], UI] + MESSAGES[1:]
    files['string.bin'] = indexed([struct.pack('>h', len(g)) + b''.join(utf(s) for s in g) for g in groups])
    digits = [glyph(c, (255, 230, 120)) for c in '0123456789']
    files['176200Cover.bin'] = sprite([[frame(1, 1)], [frame(160, 16, -230, y - 104, (250, 210, 60)) for y in range(40, 184, 24)]])
    files['loading.bin'] = sprite([[frame(12, 12, -48 + i * 12, -30, (250, 210, 60)) for i in range(8)],
                                   [frame(200, 190, -100, -95, (40, 60, 90))]
                                   + [frame(30, 12, rgb=c) for c in ((220, 40, 40), (60, 200, 240), (60, 220, 60))]
                                   + [frame(1, 1), frame(1, 1), frame(40, 12, rgb=(240, 160, 40)), frame(40, 12, rgb=(250, 210, 60))]
                                   + [glyph(c, (255, 80, 80)) for c in 'SABCD'],
                                   digits + [glyph(':', (255, 230, 120))]])
    files['ui.bin'] = sprite([digits, [glyph(chr(65 + n)) for n in range(26)],
                              [frame(14, 14, rgb=(250, 220, 0)), frame(14, 14, rgb=enemy)]])
    files['bg.png'] = image(240, 112, (30, 40, 60))
    files['logo.png'] = image(120, 60, (250, 210, 60))
    files['cover.png'] = image(240, 208, (20, 60, 40), [(40, y, 160, 16, (60, 100, 80)) for y in range(40, 184, 24)])
    tunes = {'main.mid': [60, 64, 67, 72], 'level1.mid': [62, 65, 69], 'level2.mid': [64, 67, 71],
             'level3.mid': [65, 69, 72], 'win.midi': [72, 76, 79, 84], 'lose.mid': [67, 63, 60]}
    for name, notes in tunes.items():
        files['sound/' + name] = midi(notes)
    for name, data in files.items():
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)


main()
