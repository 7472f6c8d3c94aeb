#!/usr/bin/env python3
# Makes the sample books of the replacement server (one per reader type) from src/main/schema/book.sql:
# res/yydd1.db, pdfdd1.db, djdd1.db, zwdd1.db, html1.db, res/mp3/<id>.mp3 (html book) and res/versions.json.
# Every book has 4 pages in 2 units (Const.freeRate 0.3: pages 1-2 free, 3-4 behind the gate); the html book has 4 poems
# and a group of 17 generated ones (its reader lets items 0-15 of a group free).
import json
import os
import sqlite3
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, 'res')
SCHEMA = os.path.join(HERE, '..', '..', '..', 'src', 'main', 'schema', 'book.sql')
VERSION = 1
COLOURS = [(250, 235, 200), (210, 235, 250), (220, 250, 210), (250, 215, 230)]


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\x00' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# three silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono, 104 bytes each)
MP3 = (b'\xff\xfb\x10\xc4' + bytes(100)) * 3


def pdf(pages):
    objs = ['<< /Type /Catalog /Pages 2 0 R >>',
            '<< /Type /Pages /Kids [%s] /Count %d >>' % (' '.join('%d 0 R' % (4 + 2 * i) for i in range(pages)), pages),
            '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>']
    for i in range(pages):
        text = '%.2f %.2f %.2f rg 0 0 320 480 re f 0 g BT /F1 28 Tf 60 400 Td (Page %d) Tj ET' % (
            tuple(c / 255.0 for c in COLOURS[i % 4]) + (i + 1,))
        objs.append('<< /Type /Page /Parent 2 0 R /MediaBox [0 0 320 480] /Resources << /Font << /F1 3 0 R >> >>'
                    ' /Contents %d 0 R >>' % (5 + 2 * i))
        objs.append('<< /Length %d >>\nstream\n%s\nendstream' % (len(text), text))
    out, offs = '%PDF-1.4\n', []
    for n, o in enumerate(objs, 1):
        offs.append(len(out))
        out += '%d 0 obj\n%s\nendobj\n' % (n, o)
    xref = len(out)
    out += 'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + ''.join('%010d 00000 n \n' % o for o in offs)
    out += 'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)
    return out.encode('latin-1')


def word(db, key, obj):
    db.execute('insert into Word values (?,?)', (key, json.dumps(obj, ensure_ascii=False).encode('utf-8')))


def mp3(db, *ids):
    # each ends in an ID3v1 tag whose title is its id, so that a test can tell which one a player was handed
    db.executemany('insert into Mp3Res values (?,?)', [(i, MP3 + b'TAG' + i.encode('utf-8').ljust(125, b'\0')) for i in ids])



def pages(db):
    db.executemany('insert into PicRes values (?,?)', [('p%d' % (i + 1), png(320, 480, c)) for i, c in enumerate(COLOURS)])


def rect(row, x=0.1, w=0.8, h=0.12):
    return [x, round(0.1 + 0.2 * row, 2), w, h]


def jjrect(row):
    return [0.9, round(0.1 + 0.2 * row, 2), 0.08, 0.08]


# a catalogue of 2 units; the units' lessons carry the keys of the character screens (LessonWords.KeyName)
FORDER = [['第一单元', 1, 'u1', [['1 山水', 1, 'k1'], ['2 日月', 2, 'k2']]],
          ['第二单元', 3, 'u2', [['3 大小', 3, 'k3']]]]

# English words: id, word, phonetic, part of speech, Chinese, unit, example, its translation, phrases
WORDS = [
    (1, 'apple', '/ˈæpl/', 'n.', '苹果', 'u1', 'I like apples.', '我喜欢苹果。', [['an apple', '一个苹果']]),
    (2, 'banana', '/bəˈnɑːnə/', 'n.', '香蕉', 'u1', 'The banana is long.', '这根香蕉很长。', [['a banana', '一根香蕉']]),
    (3, 'cat', '/kæt/', 'n.', '猫', 'u1', 'The cat is asleep.', '猫睡着了。', [['a black cat', '一只黑猫'], ['my cat', '我的猫']]),
    (4, 'dog', '/dɒɡ/', 'n.', '狗', 'u1', 'My dog can run.', '我的狗会跑。', [['a big dog', '一只大狗']]),
    (5, 'red', '/red/', 'adj.', '红色的', 'u2', 'The apple is red.', '苹果是红色的。', [['red flag', '红旗']]),
    (6, 'blue', '/bluː/', 'adj.', '蓝色的', 'u2', 'The sky is blue.', '天空是蓝色的。', [['blue sky', '蓝天']]),
    (7, 'green', '/ɡriːn/', 'adj.', '绿色的', 'u2', 'Grass is green.', '草是绿色的。', [['green tea', '绿茶']]),
    (8, 'yellow', '/ˈjeləʊ/', 'adj.', '黄色的', 'u2', 'I have a yellow pen.', '我有一支黄色的钢笔。', [['yellow bus', '黄色的公共汽车']]),
]


def english_words(db):
    word(db, 'wordlist', {str(w[0]): [str(w[0]), w[1], w[2], w[3], w[4], '', w[5]] for w in WORDS})
    word(db, 'worddetail', {str(w[0]): [str(w[0]), w[1], w[6], w[7], w[8]] for w in WORDS})
    tests = {}
    for w in WORDS:
        unit = [u for u in WORDS if u[5] == w[5]]            # the 4 words of its unit are the choices
        choose = lambda col: [w[col]] + [u[col] for u in unit]
        for t, col in ((1, 4), (2, 1), (3, 2), (4, 1)):      # 1 meaning, 2 word, 3 phonetic, 4 word (hears Chinese)
            tests.setdefault('test%d' % t, {})[str(w[0])] = choose(col)
        tests.setdefault('test5', {})[str(w[0])] = [w[4], w[1]]
        db.execute('insert into WordDetail values (?,?)', (str(w[0]), '<p><b>%s</b> %s %s %s</p><p>%s<br/>%s</p>' % (
            w[1], w[2], w[3], w[4], w[6], w[7])))
        db.execute('insert into PicRes values (?,?)', (str(w[0]), png(64, 64, COLOURS[w[0] % 4])))
        mp3(db, '%den' % w[0], '%dcn' % w[0], *[p[0] for p in w[8]])
    for k, v in tests.items():
        word(db, k, v)
    mp3(db, 'c1', 'e2')


# characters: lesson key, then (character, pinyin, radical, structure, stroke codes, strokes, words with pinyin)
ZI = {
    'k1': [('山', 'shān', '山', '独体字', 'szs', '50,12 50,80;22,38 22,80 78,80;78,38 78,80', ['山水★shān shuǐ', '高山★gāo shān']),
           ('水', 'shuǐ', '水', '独体字', 'jqpn', '50,10 50,85 42,78;20,35 42,35 15,75;78,25 55,45;55,45 85,85',
            ['山水★shān shuǐ', '水果★shuǐ guǒ'])],
    'k2': [('日', 'rì', '日', '独体字', 'sehh', '25,15 25,85;25,15 75,15 75,85;25,50 75,50;25,85 75,85',
            ['日月★rì yuè', '日出★rì chū'])],
    'k3': [('大', 'dà', '大', '独体字', 'hpn', '15,38 85,38;50,12 50,40 18,88;52,45 85,88', ['大小★dà xiǎo']),
           ('小', 'xiǎo', '小', '独体字', 'jdd', '50,10 50,85 42,78;28,40 18,65;72,40 82,65', ['大小★dà xiǎo', '小鸟★xiǎo niǎo'])],
}
CI = {'k1': ['山水', '水果'], 'k2': ['日月'], 'k3': ['大小', '小鸟']}
STROKES = {'h': '横', 's': '竖', 'p': '撇', 'n': '捺', 'd': '点', 'j': '竖钩', 'z': '竖折', 'e': '横折', 'q': '横撇'}


def characters(db):
    word(db, 'bishun', STROKES)
    allci = {}
    for key, zis in ZI.items():
        db.execute('insert into LessonWords values (?,?,?)',
                   (key, '|'.join('%s★%s' % (z[0], z[1]) for z in zis), '|'.join(CI[key])))
        db.execute('insert into YaoDian values (?,?)', (key, '<p>本课要点：会认会写 %s。</p>' % '、'.join(z[0] for z in zis)))
        for z, py, bs, jg, codes, strokes, cizu in zis:
            db.execute('insert into Ziku values (?,?,?,?,?,?,?,?,?)', (
                z, py, str(len(codes)), bs, jg, '|'.join(cizu), '<p>%s</p><p class="h">%s</p>' % (
                    ' '.join(c.split('★')[0] for c in cizu), ' '.join(c.split('★')[1] for c in cizu)),
                '<p>用“%s”说一句话。</p><p class="h">例：我会写“%s”。</p>' % (z, z), '注意笔顺，写在田字格中间。'))
            db.execute('insert into Detail values (?,?,?,?)', (z, codes, strokes, '<p><b>%s</b> %s 部首：%s</p>' % (z, py, bs)))
            mp3(db, py)
            allci.update((c.split('★')[0], c.split('★')[1]) for c in cizu)
    for key in CI:
        for c in CI[key]:
            allci.setdefault(c, '')
    for c, py in allci.items():
        db.execute('insert into Ciyu values (?,?,?)', (c, py, '<p><b>%s</b> %s：示例词语的解释。</p>' % (c, py)))
        mp3(db, c)


def yydd(db):
    pages(db)
    english_words(db)
    word(db, 'book', ['英语三年级上册', ['u1', 'Unit 1', 'Hello!', 1, [1, 2, 3, 4]], ['u2', 'Unit 2', 'Colours', 3, [5, 6, 7, 8]]])
    lines = [('Hello!', '你好！'), ("I'm Sarah.", '我是莎拉。'), ('Goodbye!', '再见！'), ('See you.', '再见。'),
             ('What colour?', '什么颜色？'), ("It's red.", '它是红色的。'), ('Look!', '看！'), ('A green bag.', '一个绿色的书包。')]
    diandu = []
    for p, (mp, t0) in enumerate([('yk1', 0.0), ('yk1', 2.0), ('yk2', 0.0), ('yk3', 0.0)]):
        diandu.append({'pic': 'p%d' % (p + 1), 'mp3': mp, 'rects': [
            {'time': t0 + r, 'show': 1, 'rect': rect(r), 'en': lines[2 * p + r][0], 'cn': lines[2 * p + r][1]} for r in (0, 1)]})
    word(db, 'diandu', diandu)
    word(db, 'rsetting', {'p1': [{'rect': jjrect(0), 'mp3': 'yj1', 'jj': 'Hello 用来打招呼，意思是“你好”。'}],
                          'p3': [{'rect': jjrect(0), 'mp3': 'yj2', 'jj': 'colour 意思是“颜色”。'},
                                 {'rect': jjrect(1), 'mp3': 'yj3'}]})
    mp3(db, 'yk1', 'yk2', 'yk3', 'yj1', 'yj2', 'yj3')


def pdfdd(db):
    db.execute('insert into PicRes values (?,?)', ('pdf', pdf(4)))
    english_words(db)
    word(db, 'forder', [['Unit 1 Greetings', 1, 'u1', [['Lesson 1', 1, 'u1l1'], ['Lesson 2', 2, 'u1l2']]],
                        ['Unit 2 Colours', 3, 'u2', [['Lesson 3', 3, 'u2l1']]]])
    word(db, 'rlesson', [{'img': 'p%d' % (p + 1), 'mp3': 'pk%d' % (p + 1), 'rects': []} for p in range(4)])
    lines = [('Good morning.', '早上好。'), ('Nice to meet you.', '很高兴见到你。'), ('How are you?', '你好吗？'),
             ("I'm fine.", '我很好。'), ('Red and blue.', '红色和蓝色。'), ('I like green.', '我喜欢绿色。'),
             ('Show me yellow.', '给我看黄色。'), ('Well done!', '做得好！')]
    dd, dic = {}, {}
    for p in range(4):
        for r in (0, 1):
            en, cn = lines[2 * p + r]
            mid = 'pd%d' % (2 * p + r + 1)
            dd.setdefault('p%d' % (p + 1), []).append({'rect': rect(r), 'mp3': mid, 'show': 1, 'cn': cn, 'en': en})
            dic[mid] = '%s☆%s☆%s' % (en, cn, cn)
            mp3(db, mid)
    word(db, 'rsetting', dd)
    word(db, 'worddict', dic)
    word(db, 'rsetting-jj', {'p1': [{'rect': jjrect(0), 'mp3': 'pj1'}], 'p3': [{'rect': jjrect(0), 'mp3': 'pj2'}]})
    mp3(db, 'pj1', 'pj2')


def djdd(db):
    pages(db)
    characters(db)
    word(db, 'forder', FORDER)
    word(db, 'rlesson', [{'img': 'p%d' % (p + 1), 'stime': 0.0, 'mp3': 'dk%d' % (p + 1)} for p in range(4)])
    word(db, 'rsetting', {'p%d' % (p + 1): [{'rect': rect(r), 'mp3': 'dd%d' % (2 * p + r + 1)} for r in (0, 1)] for p in range(4)})
    word(db, 'rsetting-jj', {'p1': [{'rect': jjrect(0), 'mp3': 'dj1', 'jj': '“山水”指山和水，也指风景。'},
                                    {'rect': jjrect(1), 'mp3': 'dj2'}],
                             'p3': [{'rect': jjrect(0), 'mp3': 'dj3', 'jj': '“大”和“小”意思相反。'}]})
    mp3(db, *['dk%d' % i for i in range(1, 5)] + ['dd%d' % i for i in range(1, 9)] + ['dj1', 'dj2', 'dj3'])


def zwdd(db):
    pages(db)
    characters(db)
    word(db, 'forder', FORDER)
    word(db, 'diandu', [{'pic': 'p%d' % (p + 1), 'mp3': mp, 'rects': [{'rect': rect(r), 'time': t0 + r} for r in (0, 1)]}
                        for p, (mp, t0) in enumerate([('zk1', 0.0), ('zk1', 2.0), ('zk2', 0.0), ('zk3', 0.0)])])
    word(db, 'rsetting', {'p1': [{'rect': jjrect(0), 'mp3': 'zj1'}], 'p3': [{'rect': jjrect(0), 'mp3': 'zj2'},
                                                                             {'rect': jjrect(1), 'mp3': 'zj3'}]})
    mp3(db, 'zk1', 'zk2', 'zk3', 'zj1', 'zj2', 'zj3')


# the html (poem) book: sample verses written for this sample; line 0 is the title, line 1 the author
POEMS = [('ts1', '春晓', '山人', '五言', ['春风过小桥', '细雨润新苗', '燕子归来早', '花开满树梢']),
         ('ts2', '秋望', '山人', '七言', ['秋山一望水连天', '白雁南飞过远川', '落叶随风归故里', '夕阳照我到门前']),
         ('ts3', '山行', '水客', '五言', ['清晨上山行', '鸟鸣林更静', '白云在脚下', '回首见溪明']),
         ('ts4', '江村', '水客', '七言', ['江村日暮起炊烟', '小船归来泊岸边', '孩童笑语门前过', '明月初升照水田'])]
POEMS += [('ts%d' % (i + 5), '习作%d' % (i + 1), '学童', '杂诗', ['小诗第%d首' % (i + 1), '写给小朋友']) for i in range(17)]


def html(db):
    for pid, title, author, kind, verses in POEMS:
        lines = [{'c': title, 't': 0.0, 's': ''}, {'c': author, 't': 1.0, 's': ''}]
        lines += [{'c': v, 't': 2.0 + i, 's': '第%d句：%s' % (i + 1, v)} for i, v in enumerate(verses)]
        db.execute('insert into TangShi values (?,?,?,?,?,?,?,?)', (
            pid, title, author, kind, json.dumps(lines, ensure_ascii=False), '①%s：诗题。' % title,
            '，'.join(verses) + '。', '这是一首写景的%s小诗。' % kind))
        with open(os.path.join(RES, 'mp3', pid + '.mp3'), 'wb') as f:
            f.write(MP3)


def main():
    os.makedirs(os.path.join(RES, 'mp3'), exist_ok=True)
    with open(SCHEMA, encoding='utf-8') as f:
        schema = f.read()
    versions = {}
    for name, fill in (('yydd1.db', yydd), ('pdfdd1.db', pdfdd), ('djdd1.db', djdd), ('zwdd1.db', zwdd), ('html1.db', html)):
        path = os.path.join(RES, name)
        if os.path.exists(path):
            os.remove(path)
        db = sqlite3.connect(path)
        db.execute('pragma page_size=1024')
        db.executescript(schema)
        db.execute('insert into version values (?)', (VERSION,))
        fill(db)
        db.commit()
        db.execute('vacuum')
        db.close()
        versions[name] = VERSION
    with open(os.path.join(RES, 'versions.json'), 'w') as f:
        json.dump(versions, f)


if __name__ == '__main__':
    main()
