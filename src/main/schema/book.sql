-- The book file: one SQLite database per book, downloaded from resbaseurl/<adb> into Const.DBDir.
-- (On the device it is opened through SQLCipher with Const.dbPassword; the stand-in opens plain files.)
-- Each reader reads only the tables and Word rows of its own type; see the comments below.

CREATE TABLE version (ver INTEGER);                 -- one row: the book's version (checkdbver.aspx)
CREATE TABLE Word (ID TEXT PRIMARY KEY, WordData BLOB);   -- UTF-8 JSON, one document per ID
CREATE TABLE PicRes (ID TEXT PRIMARY KEY, Data BLOB);     -- images (PNG/JPEG); pdfdd: ID 'pdf' holds the PDF
CREATE TABLE Mp3Res (ID TEXT PRIMARY KEY, Data BLOB);     -- audio clips

-- Characters and words (djdd, zwdd: WordsActivity, ZiStudy, CiStudy)
CREATE TABLE LessonWords (KeyName TEXT, Zi TEXT, CiZu TEXT);  -- Zi: '字★pinyin|字★pinyin', CiZu: '词|词'
CREATE TABLE Ciyu (CiTou TEXT, PinYin TEXT, Detail TEXT);
CREATE TABLE Ziku (Zi TEXT, Pinyin TEXT, BHS TEXT, BS TEXT, JieGou TEXT, CiZu TEXT, CiyuChengyu TEXT,
                   YingYong TEXT, Qita TEXT);
-- Detail.Bishun: the stroke codes in writing order, one character per stroke; each code is a key of the
--   Word row 'bishun' ({code: stroke name}).
-- Detail.Details: the strokes' outlines for DrawView, one stroke per Bishun code, strokes separated by ';',
--   each stroke a polyline of points 'x,y' separated by spaces, on a 0..100 grid of the writing square
--   (e.g. '20,50 80,50;50,15 50,85' is 十).
CREATE TABLE Detail (Word TEXT, Bishun TEXT, Details TEXT, DictData TEXT);

-- English words (WordStudy, DetailStudy, PicStudy, ChooseTest, WordSpell)
CREATE TABLE WordDetail (ID TEXT, Html TEXT);
CREATE TABLE YaoDian (KeyName TEXT, Content TEXT);

-- The html (poem) book (DBOpt, HtmlIndexActivity, HtmlDDViewActivity). content: JSON [{c: line, t: start seconds,
-- s: tooltip}]; the mp3 of each item is fetched from resbaseurl/mp3/<id>.mp3.
CREATE TABLE TangShi (id TEXT, title TEXT, author TEXT, type TEXT, content TEXT, zhujie TEXT, yinwen TEXT,
                      shangxi TEXT);

-- IDs the readers look up (stubs/server/data/make_books.py makes a sample of each book type):
-- Mp3Res: page, region and explanation clips under the names given in the Word rows; English words '<id>en',
--   '<id>cn', their phrases (worddetail) under the phrase, 'c1'/'e2' the right/wrong answer sounds; characters under
--   their pinyin (as written in LessonWords.Zi), words (LessonWords.CiZu, Ziku.CiZu) under the word itself.
-- PicRes: pages under the names given in the Word rows; English word pictures under '<id>'.
-- English word ids are integers (int[] in the code): the keys of wordlist, worddetail, test1..5 are "1", "2", ...
-- Ziku.CiZu: '词★ci pinyin|...'; Ziku.BHS: stroke count ('0' hides it); Ziku.CiyuChengyu, YingYong, Detail.DictData,
--   Ciyu.Detail, YaoDian.Content, WordDetail.Html: HTML shown in a WebView.
