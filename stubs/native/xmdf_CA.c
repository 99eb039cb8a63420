/*
 * xmdf_CA.c - plain stand-in for the vendor's XMDF text renderer libxmdf_CA
 * (com.example.ebijnisample.EbiHead natives, jp.co.welrirel.android.xmdf2.XmdfViewer
 * .JNI_setActiveObject and the depend/ JNI_ entry points; System.loadLibrary("xmdf_CA")).
 *
 * The vendor's library is not available and is not rebuilt. This stand-in does no XMDF
 * parsing: it reads the stand-in text book made by stubs/java/stubs/BookMaker.makeText,
 * whose body is the book's text as UTF-8 (see stubs/native/ebook3.c). Only the natives
 * that the viewer's jobs reach are here.
 *
 * Build:  gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *             -o libxmdf_CA.so xmdf_CA.c
 *
 * == Input ==
 * openBook reads the whole body through EbiHead's callbacks (xmdfOpen, xmdfSeek(0,2) +
 * xmdfTell for the size, xmdfRead in chunks); xmdfClose runs in closeBook. The text is
 * kept as UTF-16. '\r' is ignored, '\n' ends a line. Headings: a line starting with '#'
 * is a heading (Markdown style; BookMaker's "chapters" meta names image pages, not text
 * positions). Its '#' marks and the spaces after them are not shown, the line is drawn
 * bold (XmdfDraw draws bold in the heading font, XmdfDraw.setBoloFont), and each heading
 * is an entry of the table of contents and the running head (hashira) of its pages.
 *
 * == Positions ==
 * A position is flow 1 and the UTF-16 offset in the text: char index = 1 << 32 | offset,
 * as a string "%08x%08x00000000FFFFFFFF" (flow, offset), so 0 always means "none".
 *
 * == Paging ==
 * setDisplayInfo gives the page size W x H (one half of a spread), setFrameMargin the
 * margins, setFontSize a scale s: the character size is round(32 * s) px. Character pitch
 * p (0..4) adds p/20 of the size between characters, line pitch q adds (3 + 2q)/10 of the
 * size between lines. Construct direction 2 is horizontal (lines top to bottom), 1 vertical
 * (columns right to left, one size x size cell per character). Horizontal widths come from
 * XmdfLayout.getPropFontWidth (half-width characters measured in the user font). A line
 * breaks at '\n' or when the next character does not fit; a page holds as many lines as
 * fit. Any setting change lays the book out again; the page holding the reading position
 * stays current: the offset a move by position (bookmark jump) went to, else the first
 * character of the page moved to. Pages are numbered from 0 here, from 1 (nombre) for
 * Java. getTotalPage hands them out 20 at a time.
 *
 * == Current page ==
 * movePage moves the displayed page (single) or pair (spread: pages 2k and 2k+1, the first
 * on the left for horizontal books, on the right for vertical ones). setCurrentOffset sets
 * only the page that getCurrentPageMetaData describes. Drawing, selection, search
 * rectangles, links and the marker calls work on the displayed page(s); the markerInfo of
 * the page metadata is the one of the displayed page chosen by switchCoreEngineTo*Page.
 * Coordinates in and out are view coordinates: page pixels mapped through the region set
 * by set*PageDisplayRegion(left, top, width, height).
 *
 * == Pages as images ==
 * get*PageImageSize draws the page: XmdfDraw.createContext(W, H, background), one
 * drawCharXY2 per character, getBitmapContextData (JPEG), deleteContext, between
 * ImageUpdateListener.start/completed; get*PageImage copies those bytes.
 *
 * == Search, links, markers ==
 * Search is a plain case-sensitive substring match from the position given by
 * moveSearchStartPosition. Links (drawn in blue) are written Markdown style in the text:
 * "[words](#Heading)" jumps to that heading's line (type 2, an offset), "![words](data:
 * image/png;base64,...)" shows the picture (type 3, the decoded bytes); their marks are not
 * shown. A tap on a run of text starting with "http://" or "https://" is a URL link
 * (type 1). Markers are kept in memory per open
 * book (setBookInfo replaces the list; Java saves and restores it); a marker is a range of
 * characters with colour, key, comment and date. A marker's key is 8 decimal digits, one
 * more than the largest key of the book's markers, and its start and end are the 16 hex
 * digits of their char indexes: the form in which the app saves them (net/BookCondition).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SLOTS 8
#define MARKERS 100
#define BASE_SIZE 32
#define CHUNK 65536
#define VERTICAL 1 /* construct direction 1: vertical (XmdfRenderer.setBinding, ReaderPopChar), 2: horizontal */

typedef struct { int i, units, x, y, w, h, bold; } Glyph;
typedef struct { Glyph *g; int n, cap; } Glyphs;
typedef struct { double x, y, w, h; } Rc;
typedef struct { Rc *r; int n, cap; } Rects;
typedef struct { char key[24]; int s, e; int color; jstring comment; char date[24]; } Marker;
typedef struct { int s, e, type, target, imgn; unsigned char *img; } Link;

typedef struct {
	jobject head, draw, listener, font;
	jclass layoutCls;
	jmethodID mWidth, mDrawChar, mCreate, mData, mDelete, mStart, mDone;
	jchar *t;
	int n;
	unsigned char *hd; /* 1 heading character, 2 hidden heading mark */
	int W, H, mt, mb, mr, ml, cpitch, lpitch, dir, fg, bg, mcolor;
	float scale;
	int dirty, size, *starts, np, capPages;
	short wc[65536];
	int cur, spread, half, meta;
	int pos; /* the reading position: the text offset that stays shown when the book is laid out again */
	int reg[3][4]; /* single, left, right: left, top, width, height */
	jbyteArray img[3];
	int ss, se; /* latest selection, -1 none */
	jchar *pat;
	int patn, spos, hit;
	Marker mk[MARKERS];
	int nm, edit, editEdge;
	Link *lk;
	int nl;
} Book;

static pthread_mutex_t lk = PTHREAD_MUTEX_INITIALIZER;
static Book *books[SLOTS];
static jobject gDraw, gListener;

/* ---------- small helpers ---------- */

static Book *book_of(JNIEnv *env, jobject o) {
	Book *r = NULL;
	pthread_mutex_lock(&lk);
	for (int i = 0; i < SLOTS; i++) {
		if (books[i] && (*env)->IsSameObject(env, books[i]->head, o)) { r = books[i]; break; }
	}
	pthread_mutex_unlock(&lk);
	return r;
}

static int exc(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static void set_long(JNIEnv *env, jobject o, const char *f, jlong v) {
	if (!o) return;
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, f, "J"), v);
}

static jlong get_long(JNIEnv *env, jobject o, const char *f) {
	if (!o) return 0;
	jclass c = (*env)->GetObjectClass(env, o);
	return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, f, "J"));
}

static void set_short(JNIEnv *env, jobject o, const char *f, jshort v) {
	if (!o) return;
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetShortField(env, o, (*env)->GetFieldID(env, c, f, "S"), v);
}

static void set_obj(JNIEnv *env, jobject o, const char *f, const char *sig, jobject v) {
	if (!o) return;
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, f, sig), v);
}

static jobject get_obj(JNIEnv *env, jobject o, const char *f, const char *sig) {
	if (!o) return NULL;
	jclass c = (*env)->GetObjectClass(env, o);
	return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, f, sig));
}

static void set_str(JNIEnv *env, jobject o, const char *f, jstring v) {
	set_obj(env, o, f, "Ljava/lang/String;", v);
}

static double get_double(JNIEnv *env, jobject o, const char *f) {
	if (!o) return 0;
	jclass c = (*env)->GetObjectClass(env, o);
	return (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, c, f, "D"));
}

static void set_double(JNIEnv *env, jobject o, const char *f, double v) {
	if (!o) return;
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, c, f, "D"), v);
}

static void pos_str(char *out, int off) {
	sprintf(out, "%08x%08x00000000FFFFFFFF", 1, (unsigned) off);
}

static jstring pos_jstr(JNIEnv *env, int off) {
	char s[40];
	pos_str(s, off);
	return (*env)->NewStringUTF(env, s);
}

static jlong pos_long(int off) {
	return ((jlong) 1 << 32) | (unsigned) off;
}

/* a marker's start or end: the 16 hex digits of its char index */
static void marker_pos(char *out, int off) {
	sprintf(out, "%016llx", (unsigned long long) pos_long(off));
}

/* the offset of a position string (the first 16 hex digits), 0 when unreadable */
static int parse_pos(JNIEnv *env, jstring s) {
	if (!s) return 0;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char h[17] = { 0 };
	strncpy(h, c, 16);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return (int) (strtoull(h, NULL, 16) & 0xffffffffu);
}

/* ---------- layout ---------- */

static int lines_per_page(Book *b, int *len, int *adv) {
	int gap = b->size * (3 + 2 * b->lpitch) / 10;
	int across = b->dir == VERTICAL ? b->W - b->ml - b->mr : b->H - b->mt - b->mb;
	*len = b->dir == VERTICAL ? b->H - b->mt - b->mb : b->W - b->ml - b->mr;
	*adv = b->size + gap;
	int n = (across + gap) / (b->size + gap);
	return n < 1 ? 1 : n;
}

static int char_width(JNIEnv *env, Book *b, int i, int *units, int bold) {
	jchar c = b->t[i], c2 = 0;
	int sur = c >= 0xD800 && c < 0xDC00 && i + 1 < b->n && b->t[i + 1] >= 0xDC00 && b->t[i + 1] < 0xE000;
	*units = sur ? 2 : 1;
	if (b->dir == VERTICAL) return b->size;
	if (sur) c2 = b->t[i + 1];
	else if (!bold && b->wc[c] >= 0) return b->wc[c];
	int w = (*env)->CallStaticIntMethod(env, b->layoutCls, b->mWidth, b->size, (jboolean) bold,
			b->font, c, c2, (jboolean) sur);
	if (exc(env) || w <= 0) w = b->size;
	if (!sur && !bold) b->wc[c] = (short) w;
	return w;
}

static void add_glyph(Glyphs *gs, Glyph g) {
	if (gs->n == gs->cap) {
		gs->cap = gs->cap ? gs->cap * 2 : 256;
		gs->g = realloc(gs->g, sizeof(Glyph) * gs->cap);
	}
	gs->g[gs->n++] = g;
}

/* lays out one page from start; returns the index after it; glyphs in page pixels if gs */
static int lay_page(JNIEnv *env, Book *b, int start, Glyphs *gs) {
	int len, adv;
	int lines = lines_per_page(b, &len, &adv);
	int cgap = b->size * b->cpitch / 20;
	int p = start;
	for (int l = 0; l < lines && p < b->n; l++) {
		int a = 0;
		while (p < b->n) {
			jchar c = b->t[p];
			if (c == '\n') { p++; break; }
			if (c == '\r' || b->hd[p] == 2) { p++; continue; }
			int units;
			int w = char_width(env, b, p, &units, b->hd[p] == 1);
			if (a > 0 && a + w > len) {
				if (p < b->n && b->t[p] == '\n') p++;
				break;
			}
			if (gs) {
				Glyph g = { p, units, 0, 0, w, b->size, b->hd[p] == 1 };
				if (b->dir == VERTICAL) {
					g.x = b->W - b->mr - l * adv - b->size;
					g.y = b->mt + a;
					g.w = b->size;
				} else {
					g.x = b->ml + a;
					g.y = b->mt + l * adv;
				}
				add_glyph(gs, g);
			}
			a += w + cgap;
			p += units;
		}
	}
	return p;
}

static void layout(JNIEnv *env, Book *b) {
	if (!b->dirty) return;
	int keep = b->pos;
	int size = (int) lroundf(BASE_SIZE * (b->scale > 0 ? b->scale : 1));
	if (size < 4) size = 4;
	if (size != b->size) memset(b->wc, 0xff, sizeof b->wc);
	b->size = size;
	b->np = 0;
	int p = 0;
	do {
		if (b->np == b->capPages) {
			b->capPages = b->capPages ? b->capPages * 2 : 64;
			b->starts = realloc(b->starts, sizeof(int) * b->capPages);
		}
		b->starts[b->np++] = p;
		p = lay_page(env, b, p, NULL);
	} while (p < b->n);
	b->dirty = 0;
	int lo = 0;
	for (int i = 0; i < b->np; i++) if (b->starts[i] <= keep) lo = i;
	b->cur = b->spread ? lo - lo % 2 : lo;
	b->meta = lo;
}

/* the page holding text offset off */
static int page_of(Book *b, int off) {
	int lo = 0, hi = b->np - 1;
	while (lo < hi) {
		int m = (lo + hi + 1) / 2;
		if (b->starts[m] <= off) lo = m; else hi = m - 1;
	}
	return lo;
}

static int page_end(Book *b, int p) { /* last offset of page p, inclusive */
	int e = (p + 1 < b->np ? b->starts[p + 1] : b->n) - 1;
	return e < b->starts[p] ? b->starts[p] : e;
}

/* shown page k (0 first, 1 second of a spread): its number, -1 if none; *side 0 single, 1 left, 2 right */
static int shown(Book *b, int k, int *side) {
	if (!b->spread) { *side = 0; return k == 0 ? b->cur : -1; }
	*side = (k == 0) == (b->dir != VERTICAL) ? 1 : 2;
	int p = b->cur + k;
	return p < b->np ? p : -1;
}

static int side_page(Book *b, int side) { /* 1 left, 2 right */
	int s;
	for (int k = 0; k < 2; k++) {
		int p = shown(b, k, &s);
		if (s == side) return p;
	}
	return -1;
}

static void to_view(Book *b, int side, double *x, double *y, double *w, double *h) {
	int *r = b->reg[side];
	if (r[2] <= 0 || r[3] <= 0) return;
	double sx = (double) r[2] / b->W, sy = (double) r[3] / b->H;
	*x = r[0] + *x * sx; *y = r[1] + *y * sy; *w *= sx; *h *= sy;
}

static void from_view(Book *b, int side, double *x, double *y) {
	int *r = b->reg[side];
	if (r[2] <= 0 || r[3] <= 0) return;
	*x = (*x - r[0]) * b->W / r[2];
	*y = (*y - r[1]) * b->H / r[3];
}

/* the text offset nearest to a view point on the shown pages, -1 if no character is shown */
static int char_at(JNIEnv *env, Book *b, double vx, double vy, int exact) {
	int best = -1, side;
	double bd = 1e18;
	for (int k = 0; k < 2; k++) {
		int p = shown(b, k, &side);
		if (p < 0) continue;
		int *r = b->reg[side];
		if (b->spread && r[2] > 0 && (vx < r[0] || vx >= r[0] + r[2]) && k == 1 && best >= 0) continue;
		double x = vx, y = vy;
		from_view(b, side, &x, &y);
		Glyphs gs = { 0 };
		lay_page(env, b, b->starts[p], &gs);
		for (int i = 0; i < gs.n; i++) {
			Glyph *g = &gs.g[i];
			double dx = x < g->x ? g->x - x : x >= g->x + g->w ? x - g->x - g->w + 1 : 0;
			double dy = y < g->y ? g->y - y : y >= g->y + g->h ? y - g->y - g->h + 1 : 0;
			double d = dx * dx + dy * dy;
			if (d < bd) { bd = d; best = g->i; }
		}
		free(gs.g);
		if (b->spread && r[2] > 0 && vx >= r[0] && vx < r[0] + r[2]) break;
	}
	if (exact && bd > (double) b->size * b->size / 4) return -1;
	return best;
}

static void add_rect(Rects *rs, double x, double y, double w, double h) {
	if (rs->n == rs->cap) {
		rs->cap = rs->cap ? rs->cap * 2 : 32;
		rs->r = realloc(rs->r, sizeof(Rc) * rs->cap);
	}
	rs->r[rs->n++] = (Rc) { x, y, w, h };
}

/* view rectangles (one per line piece) of the characters s..e on shown page k, or on all shown pages if k < 0 */
static void range_rects(JNIEnv *env, Book *b, int s, int e, int k, Rects *rs) {
	int side;
	for (int j = 0; j < 2; j++) {
		int p = shown(b, j, &side);
		if (p < 0 || (k >= 0 && j != k)) continue;
		if (e < b->starts[p] || s > page_end(b, p)) continue;
		Glyphs gs = { 0 };
		lay_page(env, b, b->starts[p], &gs);
		int open = 0;
		double x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		for (int i = 0; i <= gs.n; i++) {
			Glyph *g = i < gs.n ? &gs.g[i] : NULL;
			int in = g && g->i >= s && g->i <= e;
			int same = g && open && (b->dir == VERTICAL ? g->x == x0 : g->y == y0);
			if (open && (!in || !same)) {
				double x = x0, y = y0, w = x1 - x0, h = y1 - y0;
				to_view(b, side, &x, &y, &w, &h);
				add_rect(rs, x, y, w, h);
				open = 0;
			}
			if (in) {
				if (!open) { x0 = g->x; y0 = g->y; x1 = g->x + g->w; y1 = g->y + g->h; open = 1; }
				if (g->x + g->w > x1) x1 = g->x + g->w;
				if (g->y + g->h > y1) y1 = g->y + g->h;
			}
		}
		free(gs.g);
	}
}

static void fill_rects(JNIEnv *env, jobjectArray arr, Rects *rs) {
	if (!arr) return;
	int n = (*env)->GetArrayLength(env, arr);
	for (int i = 0; i < n && i < rs->n; i++) {
		jobject r = (*env)->GetObjectArrayElement(env, arr, i);
		if (!r) continue;
		jobject c = get_obj(env, r, "coordinates", "Lcom/example/ebijnisample/EbiHead$CoordinatesInfo;");
		jobject z = get_obj(env, r, "size", "Lcom/example/ebijnisample/EbiHead$SizeInfo;");
		set_double(env, c, "x", rs->r[i].x);
		set_double(env, c, "y", rs->r[i].y);
		set_double(env, z, "w", rs->r[i].w);
		set_double(env, z, "h", rs->r[i].h);
	}
}

/* the heading text of the chapter holding offset off (n = 0 if none) */
static const jchar *chapter(Book *b, int off, int *n) {
	*n = 0;
	int i = off < b->n ? off : b->n - 1;
	while (i + 1 < b->n && b->hd[i] == 2) i++; /* (a page may start with a heading's hidden mark) */
	for (; i >= 0; i--) {
		if (b->hd[i] == 1 && (i == 0 || b->hd[i - 1] != 1)) break;
	}
	if (i < 0) return NULL;
	int e = i;
	while (e < b->n && b->hd[e] == 1 && b->t[e] != '\n' && b->t[e] != '\r') e++;
	*n = e - i;
	return b->t + i;
}

/* ---------- string builder (UTF-16) ---------- */

typedef struct { jchar *s; int n, cap; } Sb;

static void sb_c(Sb *sb, jchar c) {
	if (sb->n == sb->cap) {
		sb->cap = sb->cap ? sb->cap * 2 : 1024;
		sb->s = realloc(sb->s, sizeof(jchar) * sb->cap);
	}
	sb->s[sb->n++] = c;
}

static void sb_a(Sb *sb, const char *a) {
	while (*a) sb_c(sb, (unsigned char) *a++);
}

static void sb_esc(Sb *sb, const jchar *t, int n) {
	for (int i = 0; i < n; i++) {
		if (t[i] == '&') sb_a(sb, "&amp;");
		else if (t[i] == '<') sb_a(sb, "&lt;");
		else if (t[i] == '>') sb_a(sb, "&gt;");
		else sb_c(sb, t[i]);
	}
}

static void sb_tag(Sb *sb, const char *tag, const char *v) {
	char o[64];
	sprintf(o, "<%s>", tag);
	sb_a(sb, o);
	sb_a(sb, v);
	sprintf(o, "</%s>", tag);
	sb_a(sb, o);
}

static void sb_int(Sb *sb, const char *tag, long v) {
	char s[32];
	sprintf(s, "%ld", v);
	sb_tag(sb, tag, s);
}

static void sb_pos(Sb *sb, const char *tag, int off) {
	char s[40];
	pos_str(s, off);
	sb_tag(sb, tag, s);
}

static jstring sb_done(JNIEnv *env, Sb *sb) {
	jstring r = (*env)->NewString(env, sb->s ? sb->s : (jchar *) "", sb->n);
	free(sb->s);
	return r;
}

/* ---------- XmdfViewer and depend/ ---------- */

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf2_XmdfViewer_JNI_1setActiveObject(JNIEnv *env,
		jclass c, jobject draw, jobject decoder, jobject timer, jobject imageUpdate, jobject l1, jobject l2,
		jobject l3, jobject l4, jobject l5, jobject l6, jobject l7, jobject l8, jstring filesDir) {
	pthread_mutex_lock(&lk);
	if (gDraw) (*env)->DeleteGlobalRef(env, gDraw);
	if (gListener) (*env)->DeleteGlobalRef(env, gListener);
	gDraw = draw ? (*env)->NewGlobalRef(env, draw) : NULL;
	gListener = imageUpdate ? (*env)->NewGlobalRef(env, imageUpdate) : NULL;
	pthread_mutex_unlock(&lk);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf2_depend_XmdfTimer_JNI_1TimerProc(JNIEnv *env,
		jobject o, jint bookID) {
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf2_depend_XmdfImageDecoder_JNI_1AsyncDecodeImageCallBack(
		JNIEnv *env, jobject o, jbyteArray a, jint w, jint h, jlong info, jint result) {
	return 0;
}

/* ---------- EbiHead: open and close ---------- */

#define EH(n) Java_com_example_ebijnisample_EbiHead_##n

static void free_book(JNIEnv *env, Book *b) {
	(*env)->DeleteGlobalRef(env, b->head);
	if (b->draw) (*env)->DeleteGlobalRef(env, b->draw);
	if (b->listener) (*env)->DeleteGlobalRef(env, b->listener);
	if (b->font) (*env)->DeleteGlobalRef(env, b->font);
	if (b->layoutCls) (*env)->DeleteGlobalRef(env, b->layoutCls);
	for (int i = 0; i < 3; i++) if (b->img[i]) (*env)->DeleteGlobalRef(env, b->img[i]);
	for (int i = 0; i < b->nm; i++) if (b->mk[i].comment) (*env)->DeleteGlobalRef(env, b->mk[i].comment);
	for (int i = 0; i < b->nl; i++) free(b->lk[i].img);
	free(b->t); free(b->hd); free(b->starts); free(b->pat); free(b->lk);
	free(b);
}

/* UTF-8 to UTF-16; malformed bytes become U+FFFD */
static int utf16(const unsigned char *u, int n, jchar *out) {
	int k = 0;
	for (int i = 0; i < n;) {
		unsigned c = u[i], cp, need;
		if (c < 0x80) { cp = c; need = 0; }
		else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; need = 1; }
		else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; need = 2; }
		else if ((c & 0xF8) == 0xF0) { cp = c & 0x07; need = 3; }
		else { out[k++] = 0xFFFD; i++; continue; }
		if (i + (int) need >= n) { out[k++] = 0xFFFD; break; }
		int ok = 1;
		for (unsigned j = 1; j <= need; j++) {
			if ((u[i + j] & 0xC0) != 0x80) { ok = 0; break; }
			cp = cp << 6 | (u[i + j] & 0x3F);
		}
		if (!ok) { out[k++] = 0xFFFD; i++; continue; }
		i += need + 1;
		if (cp >= 0x10000) {
			cp -= 0x10000;
			out[k++] = 0xD800 | (cp >> 10);
			out[k++] = 0xDC00 | (cp & 0x3FF);
		} else {
			out[k++] = cp;
		}
	}
	return k;
}

static int b64(jchar c) {
	return c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26 : c >= '0' && c <= '9' ? c - '0' + 52
			: c == '+' ? 62 : c == '/' ? 63 : -1;
}

/* the links of the text lines from..to: "[words](#Heading)" and "![words](data:...;base64,...)" */
static void find_links(Book *b, int from, int to) {
	for (int i = from; i < to; i++) {
		if (b->t[i] != '[') continue;
		int close = i + 1;
		while (close < to && b->t[close] != ']') close++;
		if (close + 1 >= to || b->t[close + 1] != '(' || close == i + 1) continue;
		int end = close + 2;
		while (end < to && b->t[end] != ')') end++;
		if (end >= to) continue;
		int pic = i > from && b->t[i - 1] == '!', ts = close + 2;
		Link l = { i + 1, close - 1, pic ? 3 : 2, -1, 0, NULL };
		if (pic) {
			int k = ts;
			while (k < end && b->t[k] != ',') k++;
			l.img = malloc((end - k) * 3 / 4 + 3);
			unsigned acc = 0, bits = 0;
			for (k++; k < end && b64(b->t[k]) >= 0; k++) {
				acc = acc << 6 | b64(b->t[k]);
				if ((bits += 6) >= 8) { bits -= 8; l.img[l.imgn++] = (unsigned char) (acc >> bits); }
			}
		} else if (b->t[ts] == '#') {
			for (int h = 0; h < b->n; h++) { /* the heading line whose text is the target */
				if (b->hd[h] != 1 || (h > 0 && b->hd[h - 1] == 1)) continue;
				int n = end - ts - 1, k = 0;
				while (k < n && h + k < b->n && b->t[h + k] == b->t[ts + 1 + k]) k++;
				if (k == n && (h + k >= b->n || b->t[h + k] == '\n')) {
					while (h > 0 && b->hd[h - 1] == 2) h--;
					l.target = h;
					break;
				}
			}
		}
		if (l.target < 0 && !l.img) continue;
		for (int k = pic ? i - 1 : i; k <= end; k++) if (k < l.s || k > l.e) b->hd[k] = 2;
		b->lk = realloc(b->lk, sizeof(Link) * (b->nl + 1));
		b->lk[b->nl++] = l;
		i = end;
	}
}

static Link *link_at(Book *b, int i) {
	for (int k = 0; k < b->nl; k++) if (b->lk[k].s <= i && i <= b->lk[k].e) return &b->lk[k];
	return NULL;
}

JNIEXPORT jlong JNICALL EH(openBook)(JNIEnv *env, jobject o, jstring path, jlong pathLen, jstring key,
		jlong keyLen, jstring fmt, jlong fmtLen, jshort force) {
	jclass hc = (*env)->GetObjectClass(env, o);
	jmethodID mOpen = (*env)->GetMethodID(env, hc, "xmdfOpen", "(Ljava/lang/String;Ljava/lang/String;)V");
	jmethodID mSeek = (*env)->GetMethodID(env, hc, "xmdfSeek", "(II)I");
	jmethodID mTell = (*env)->GetMethodID(env, hc, "xmdfTell", "()I");
	jmethodID mRead = (*env)->GetMethodID(env, hc, "xmdfRead", "([BII)I");
	jmethodID mClose = (*env)->GetMethodID(env, hc, "xmdfClose", "()V");
	(*env)->CallVoidMethod(env, o, mOpen, path, (*env)->NewStringUTF(env, "rb"));
	if (exc(env)) return 2;
	(*env)->CallIntMethod(env, o, mSeek, 0, 2);
	int size = (*env)->CallIntMethod(env, o, mTell);
	(*env)->CallIntMethod(env, o, mSeek, 0, 0);
	if (exc(env) || size < 0) return 2;
	unsigned char *u = malloc(size + 1);
	jbyteArray a = (*env)->NewByteArray(env, CHUNK);
	for (int at = 0; at < size;) {
		int len = size - at < CHUNK ? size - at : CHUNK;
		(*env)->CallIntMethod(env, o, mRead, a, 0, len);
		if (exc(env)) {
			free(u);
			(*env)->CallVoidMethod(env, o, mClose);
			exc(env);
			return 3;
		}
		(*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) u + at);
		at += len;
	}
	Book *b = calloc(1, sizeof(Book));
	b->t = malloc(sizeof(jchar) * (size + 1));
	b->n = utf16(u, size, b->t);
	free(u);
	b->hd = calloc(b->n + 1, 1);
	for (int i = 0; i < b->n;) { /* heading lines: '#' at the line start */
		int e = i;
		while (e < b->n && b->t[e] != '\n') e++;
		if (b->t[i] == '#') {
			int k = i;
			while (k < e && b->t[k] == '#') b->hd[k++] = 2;
			while (k < e && b->t[k] == ' ') b->hd[k++] = 2;
			for (; k < e; k++) b->hd[k] = 1;
		}
		i = e + 1;
	}
	for (int i = 0; i < b->n;) {
		int e = i;
		while (e < b->n && b->t[e] != '\n') e++;
		if (b->t[i] != '#') find_links(b, i, e);
		i = e + 1;
	}
	b->head = (*env)->NewGlobalRef(env, o);
	pthread_mutex_lock(&lk);
	b->draw = gDraw ? (*env)->NewGlobalRef(env, gDraw) : NULL;
	b->listener = gListener ? (*env)->NewGlobalRef(env, gListener) : NULL;
	pthread_mutex_unlock(&lk);
	jclass lc = (*env)->FindClass(env, "jp/co/welrirel/android/xmdf2/depend/XmdfLayout");
	if (exc(env) || !b->draw) { free_book(env, b); return 4; }
	b->layoutCls = (*env)->NewGlobalRef(env, lc);
	b->mWidth = (*env)->GetStaticMethodID(env, lc, "getPropFontWidth", "(IZLjava/lang/String;CCZ)I");
	jclass dc = (*env)->GetObjectClass(env, b->draw);
	b->mDrawChar = (*env)->GetMethodID(env, dc, "drawCharXY2",
			"(IIIIIIIICCZIIIIZZZZZZLjava/lang/String;Landroid/graphics/Canvas;)V");
	b->mCreate = (*env)->GetMethodID(env, dc, "createContext", "(IIIII)Landroid/graphics/Canvas;");
	b->mData = (*env)->GetMethodID(env, dc, "getBitmapContextData", "()[B");
	b->mDelete = (*env)->GetMethodID(env, dc, "deleteContext", "(Landroid/graphics/Canvas;)Z");
	if (b->listener) {
		jclass ic = (*env)->GetObjectClass(env, b->listener);
		b->mStart = (*env)->GetMethodID(env, ic, "start", "()I");
		b->mDone = (*env)->GetMethodID(env, ic, "completed", "()I");
	}
	if (exc(env)) { free_book(env, b); return 4; }
	b->font = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "serif"));
	b->W = 800; b->H = 600; b->dir = 2; b->scale = 1; b->fg = 0xFF000000; b->bg = 0xFFFFFFFF;
	b->mcolor = 0x80FF0000; b->cpitch = 0; b->lpitch = 0;
	b->dirty = 1; b->ss = b->se = -1; b->edit = -1; b->hit = -1;
	pthread_mutex_lock(&lk);
	int slot = -1;
	for (int i = 0; i < SLOTS; i++) if (!books[i]) { slot = i; break; }
	if (slot >= 0) books[slot] = b;
	pthread_mutex_unlock(&lk);
	if (slot < 0) { free_book(env, b); return 5; }
	return 0;
}

JNIEXPORT jlong JNICALL EH(closeBook)(JNIEnv *env, jobject o) {
	Book *b = book_of(env, o);
	if (!b) return -1;
	pthread_mutex_lock(&lk);
	for (int i = 0; i < SLOTS; i++) if (books[i] == b) books[i] = NULL;
	pthread_mutex_unlock(&lk);
	jmethodID mClose = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "xmdfClose", "()V");
	(*env)->CallVoidMethod(env, o, mClose);
	exc(env);
	free_book(env, b);
	return 0;
}

/* ---------- settings ---------- */

#define BOOK_OR(v) Book *b = book_of(env, o); if (!b) return v

JNIEXPORT jlong JNICALL EH(setUserFont)(JNIEnv *env, jobject o, jstring name, jlong len) {
	BOOK_OR(-1);
	if (!name) return -1;
	(*env)->DeleteGlobalRef(env, b->font);
	b->font = (*env)->NewGlobalRef(env, name);
	memset(b->wc, 0xff, sizeof b->wc);
	b->dirty = 1;
	return 0;
}

JNIEXPORT jlong JNICALL EH(setDisplayInfo)(JNIEnv *env, jobject o, jshort type, jlong w, jlong h) {
	BOOK_OR(-1);
	if (w <= 0 || h <= 0) return -1;
	if (b->W != w || b->H != h) b->dirty = 1;
	b->W = (int) w; b->H = (int) h;
	return 0;
}

JNIEXPORT jlong JNICALL EH(setShowRuby)(JNIEnv *env, jobject o, jshort s) {
	BOOK_OR(-1);
	return 0;
}

JNIEXPORT jlong JNICALL EH(setFontSize)(JNIEnv *env, jobject o, jobject pf) {
	BOOK_OR(-1);
	jclass c = (*env)->GetObjectClass(env, pf);
	float s = (*env)->GetFloatField(env, pf, (*env)->GetFieldID(env, c, "pfloat", "F"));
	if (s <= 0) return -1;
	if (s != b->scale) b->dirty = 1;
	b->scale = s;
	return 0;
}

JNIEXPORT jlong JNICALL EH(setFrameMargin)(JNIEnv *env, jobject o, jshort up, jshort low, jshort right, jshort left) {
	BOOK_OR(-1);
	if (b->mt != up || b->mb != low || b->mr != right || b->ml != left) b->dirty = 1;
	b->mt = up; b->mb = low; b->mr = right; b->ml = left;
	return 0;
}

JNIEXPORT jlong JNICALL EH(setConstructDirection)(JNIEnv *env, jobject o, jshort d) {
	BOOK_OR(-1);
	if (d != 1 && d != 2) return -1;
	if (b->dir != d) b->dirty = 1;
	b->dir = d;
	return 0;
}

JNIEXPORT jlong JNICALL EH(setTextColor)(JNIEnv *env, jobject o, jshort r, jshort g, jshort bl) {
	BOOK_OR(-1);
	b->fg = 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (bl & 0xFF);
	return 0;
}

JNIEXPORT jlong JNICALL EH(setBackGroundColor)(JNIEnv *env, jobject o, jshort r, jshort g, jshort bl) {
	BOOK_OR(-1);
	b->bg = 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (bl & 0xFF);
	return 0;
}

JNIEXPORT jlong JNICALL EH(setCharPitch)(JNIEnv *env, jobject o, jshort p) {
	BOOK_OR(-1);
	if (p < 0 || p > 4) return -1;
	if (b->cpitch != p) b->dirty = 1;
	b->cpitch = p;
	return 0;
}

JNIEXPORT jlong JNICALL EH(setLinePitch)(JNIEnv *env, jobject o, jshort p) {
	BOOK_OR(-1);
	if (p < 0 || p > 4) return -1;
	if (b->lpitch != p) b->dirty = 1;
	b->lpitch = p;
	return 0;
}

/* arguments: alpha, red, green, blue (see XmdfRenderer.setMarkerColor) */
JNIEXPORT jlong JNICALL EH(setMarkerColor)(JNIEnv *env, jobject o, jchar a, jchar r, jchar g, jchar bl) {
	BOOK_OR(-1);
	b->mcolor = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (bl & 0xFF);
	return 0;
}

JNIEXPORT jlong JNICALL EH(getPageCompulsionInfo)(JNIEnv *env, jobject o, jobject info) {
	BOOK_OR(-1);
	set_short(env, info, "bgColorEnableChange", 1);
	set_short(env, info, "textColorEnableChange", 1);
	set_short(env, info, "baselineEnabelChage", 1);
	set_short(env, info, "bgImageEnableChange", 1);
	return 0;
}

/* ---------- book metadata, pages, contents ---------- */

static jstring book_meta(JNIEnv *env, Book *b) {
	Sb sb = { 0 };
	char s[64];
	sb_a(&sb, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bookMetaData><header><version>1.0</version>"
			"<type>1</type></header><constructDirection><flag>0</flag><value>2</value></constructDirection>"
			"<font><flag>0</flag><value>serif</value></font><fontsize><flag>0</flag><value>1.0</value></fontsize>"
			"<bindPosition><flag>0</flag><value>2</value></bindPosition>"
			"<expansion><flag>0</flag><value>1.0</value></expansion><frameMargin><flag>0</flag>");
	sprintf(s, "<above>%d</above><below>%d</below><right>%d</right><left>%d</left>", b->mt, b->mb, b->mr, b->ml);
	sb_a(&sb, s);
	sb_a(&sb, "</frameMargin><bookInfo><title>");
	for (int i = 0; i < b->n; i++) { /* the first heading */
		if (b->hd[i] == 1) {
			int n;
			const jchar *t = chapter(b, i, &n);
			sb_esc(&sb, t, n);
			break;
		}
	}
	sb_a(&sb, "</title><author></author><publisher></publisher></bookInfo></bookMetaData>");
	return sb_done(env, &sb);
}

JNIEXPORT jlong JNICALL EH(getBookMetaDataSize)(JNIEnv *env, jobject o, jobject pl) {
	BOOK_OR(-1);
	jstring s = book_meta(env, b);
	set_long(env, pl, "num", (*env)->GetStringLength(env, s));
	return 0;
}

JNIEXPORT jlong JNICALL EH(getBookMetaData)(JNIEnv *env, jobject o, jobject ps, jobject pl) {
	BOOK_OR(-1);
	jstring s = book_meta(env, b);
	set_str(env, ps, "value", s);
	set_long(env, pl, "num", (*env)->GetStringLength(env, s));
	return 0;
}

JNIEXPORT jint JNICALL EH(getTotalPage)(JNIEnv *env, jobject o, jobjectArray list, jobject last, jobject pn) {
	BOOK_OR(-1);
	layout(env, b);
	int from = 0;
	if (last) {
		jclass c = (*env)->GetObjectClass(env, last);
		int off = (int) (*env)->GetLongField(env, last, (*env)->GetFieldID(env, c, "currentOffset", "J"));
		from = page_of(b, off) + 1;
		if (b->starts[from - 1] != off) from = 0; /* laid out anew since then */
	}
	int cap = (int) get_long(env, pn, "num");
	int len = list ? (*env)->GetArrayLength(env, list) : 0;
	if (cap > len) cap = len;
	int k = 0;
	for (int p = from; p < b->np && k < cap; p++, k++) {
		jobject r = (*env)->GetObjectArrayElement(env, list, k);
		jclass c = (*env)->GetObjectClass(env, r);
		jmethodID m = (*env)->GetMethodID(env, c, "setValues", "(JJJJJJJJJJI)V");
		int prev = b->starts[p > 0 ? p - 1 : 0], next = b->starts[p + 1 < b->np ? p + 1 : p];
		(*env)->CallVoidMethod(env, r, m, (jlong) 1, (jlong) b->starts[p], (jlong) 1, (jlong) prev, (jlong) 1,
				(jlong) next, (jlong) 1, (jlong) b->starts[p], (jlong) 1, (jlong) page_end(b, p),
				(jint) (b->np > 1 ? p * 100 / (b->np - 1) : 100));
	}
	set_long(env, pn, "num", k);
	return from + k < b->np ? 1 : 0;
}

static int heading_starts(Book *b, int *out) {
	int n = 0;
	for (int i = 0; i < b->n; i++) {
		if (b->hd[i] == 1 && (i == 0 || b->hd[i - 1] != 1)) {
			if (out) out[n] = i;
			n++;
		}
	}
	return n;
}

JNIEXPORT jlong JNICALL EH(getTableOfContentsListSize)(JNIEnv *env, jobject o, jobject pl) {
	BOOK_OR(-1);
	set_long(env, pl, "num", heading_starts(b, NULL));
	return 0;
}

JNIEXPORT jlong JNICALL EH(getTableOfContentsList)(JNIEnv *env, jobject o, jobjectArray list, jobject pl) {
	BOOK_OR(-1);
	int n = heading_starts(b, NULL);
	int *hs = malloc(sizeof(int) * (n + 1));
	heading_starts(b, hs);
	int len = list ? (*env)->GetArrayLength(env, list) : 0;
	int k = 0;
	for (; k < n && k < len; k++) {
		jobject e = (*env)->GetObjectArrayElement(env, list, k);
		int tn;
		const jchar *t = chapter(b, hs[k], &tn);
		jstring title = (*env)->NewString(env, t, tn);
		set_str(env, e, "titleBuf", title);
		set_long(env, e, "titleBufSize", tn);
		int at = hs[k];
		while (at > 0 && b->hd[at - 1] == 2) at--; /* the heading line, marks included */
		set_str(env, get_obj(env, e, "pos", "Lcom/example/ebijnisample/EbiHead$PositionInfo;"), "offset",
				pos_jstr(env, at));
	}
	free(hs);
	set_long(env, pl, "num", k);
	return 0;
}

JNIEXPORT jlong JNICALL EH(setCurrentOffset)(JNIEnv *env, jobject o, jstring pos, jlong len) {
	BOOK_OR(-1);
	layout(env, b);
	b->meta = page_of(b, parse_pos(env, pos));
	return 0;
}

/* the page whose markers the metadata lists: the displayed half chosen by switchCoreEngineTo*Page */
static int active_k(Book *b) {
	return b->spread ? b->half : 0;
}

static void marker_xml(JNIEnv *env, Book *b, Sb *sb, int k) {
	int side;
	int p = shown(b, k, &side);
	if (p < 0) return;
	for (int i = 0; i < b->nm; i++) {
		Marker *m = &b->mk[i];
		if (m->e < b->starts[p] || m->s > page_end(b, p)) continue;
		char s[40];
		sb_a(sb, "<markerInfo>");
		sb_tag(sb, "uniqueKey", m->key);
		marker_pos(s, m->s);
		sb_tag(sb, "startPos", s);
		marker_pos(s, m->e);
		sb_tag(sb, "endPos", s);
		sprintf(s, "0x%08X", (unsigned) m->color);
		sb_tag(sb, "color", s);
		sb_a(sb, "<comment>");
		if (m->comment) {
			const jchar *c = (*env)->GetStringChars(env, m->comment, NULL);
			sb_esc(sb, c, (*env)->GetStringLength(env, m->comment));
			(*env)->ReleaseStringChars(env, m->comment, c);
		}
		sb_a(sb, "</comment>");
		sb_tag(sb, "inputDate", m->date);
		Rects rs = { 0 };
		range_rects(env, b, m->s, m->e, k, &rs);
		for (int j = 0; j < rs.n; j++) {
			sprintf(s, "%.1f", rs.r[j].x);
			sb_a(sb, "<rect>");
			sb_tag(sb, "x", s);
			sprintf(s, "%.1f", rs.r[j].y);
			sb_tag(sb, "y", s);
			sprintf(s, "%.1f", rs.r[j].h);
			sb_tag(sb, "h", s);
			sprintf(s, "%.1f", rs.r[j].w);
			sb_tag(sb, "w", s);
			sb_a(sb, "</rect>");
		}
		free(rs.r);
		sb_a(sb, "</markerInfo>");
	}
}

static jstring page_meta(JNIEnv *env, Book *b) {
	layout(env, b);
	int p = b->meta < b->np ? b->meta : 0, n;
	Sb sb = { 0 };
	sb_a(&sb, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pageMetaData><header><version>1.0</version></header>");
	sb_pos(&sb, "offset", b->starts[p]);
	sb_pos(&sb, "prev", b->starts[p > 0 ? p - 1 : 0]);
	sb_pos(&sb, "next", b->starts[p + 1 < b->np ? p + 1 : p]);
	sb_pos(&sb, "startOffset", b->starts[p]);
	sb_pos(&sb, "endOffset", page_end(b, p));
	sb_int(&sb, "percent", b->np > 1 ? p * 100 / (b->np - 1) : 100);
	sb_int(&sb, "nombre", p + 1);
	sb_a(&sb, "<titile>");
	const jchar *t = chapter(b, b->starts[p], &n);
	if (t) sb_esc(&sb, t, n);
	sb_a(&sb, "</titile>");
	sb_int(&sb, "isNombre", 1);
	marker_xml(env, b, &sb, active_k(b));
	sb_a(&sb, "</pageMetaData>");
	return sb_done(env, &sb);
}

JNIEXPORT jlong JNICALL EH(getCurrentPageMetaDataSize)(JNIEnv *env, jobject o, jobject pl) {
	BOOK_OR(-1);
	set_long(env, pl, "num", (*env)->GetStringLength(env, page_meta(env, b)));
	return 0;
}

JNIEXPORT jlong JNICALL EH(getCurrentPageMetaData)(JNIEnv *env, jobject o, jobject ps, jobject pl) {
	BOOK_OR(-1);
	jstring s = page_meta(env, b);
	set_str(env, ps, "value", s);
	set_long(env, pl, "num", (*env)->GetStringLength(env, s));
	return 0;
}

/* ---------- moving and page numbers ---------- */

JNIEXPORT jlong JNICALL EH(movePage)(JNIEnv *env, jobject o, jint view, jint flag, jint pct, jobject in) {
	BOOK_OR(-1);
	layout(env, b);
	int n = b->np, step = view == 1 ? 2 : 1, p = b->cur;
	if (b->spread != (view == 1)) p = b->cur;
	b->spread = view == 1;
	switch (flag) {
	case 2: p += step; break;
	case 3: p -= step; break;
	case 4: p = 0; break;
	case 5: p = n - 1; break;
	case 6: p = (int) ((pct * (long) (n - 1) + 99) / 100); break;
	case 7: p = page_of(b, (int) (get_long(env, in, "num") & 0xffffffff)); break;
	case 8: p = (int) get_long(env, in, "num"); break;
	case 9: break;
	default: return -1;
	}
	if (p >= n) p = n - 1;
	if (p < 0) p = 0;
	if (b->spread) p -= p % 2;
	if (flag == 7) b->pos = (int) (get_long(env, in, "num") & 0xffffffff);
	else if (flag != 9) b->pos = b->starts[p];
	b->cur = b->meta = p;
	b->half = 0;
	int top = p == 0, end = p + step >= n;
	if (b->spread && p + 1 >= n) return b->dir == VERTICAL ? 6 : 5;
	if (top && end) return flag == 2 || flag == 5 ? 4 : 1;
	return top ? 1 : end ? 4 : 0;
}

JNIEXPORT jlong JNICALL EH(getCurrentPagePercent)(JNIEnv *env, jobject o) {
	BOOK_OR(-1);
	layout(env, b);
	return b->np > 1 ? b->cur * 100 / (b->np - 1) : 100;
}

JNIEXPORT jlong JNICALL EH(getSinglePageNombre)(JNIEnv *env, jobject o) {
	BOOK_OR(-1);
	layout(env, b);
	return b->cur + 1;
}

static jlong side_nombre(JNIEnv *env, jobject o, int side) {
	BOOK_OR(-1);
	layout(env, b);
	return side_page(b, side) + 1;
}

JNIEXPORT jlong JNICALL EH(getLeftPageNombre)(JNIEnv *env, jobject o) { return side_nombre(env, o, 1); }
JNIEXPORT jlong JNICALL EH(getRightPageNombre)(JNIEnv *env, jobject o) { return side_nombre(env, o, 2); }

static jlong nombre_max(JNIEnv *env, jobject o) {
	BOOK_OR(-1);
	layout(env, b);
	return b->np;
}

JNIEXPORT jlong JNICALL EH(getSinglePageNombreMax)(JNIEnv *env, jobject o) { return nombre_max(env, o); }
JNIEXPORT jlong JNICALL EH(getLeftPageNombreMax)(JNIEnv *env, jobject o) { return nombre_max(env, o); }
JNIEXPORT jlong JNICALL EH(getRightPageNombreMax)(JNIEnv *env, jobject o) { return nombre_max(env, o); }

JNIEXPORT jlong JNICALL EH(getBookMark)(JNIEnv *env, jobject o, jint k) {
	BOOK_OR(0);
	layout(env, b);
	int side, p = shown(b, k, &side);
	return p < 0 ? 0 : pos_long(b->starts[p]);
}

JNIEXPORT jlong JNICALL EH(confirmBookMark)(JNIEnv *env, jobject o, jobject pl) {
	BOOK_OR(0);
	layout(env, b);
	jlong ci = get_long(env, pl, "num");
	if (ci >> 32 != 1) return 0; /* none (0 or -1) */
	int q = page_of(b, (int) (ci & 0xffffffff)), side;
	for (int k = 0; k < 2; k++) {
		if (shown(b, k, &side) == q) return side == 0 ? 1 : side == 1 ? 2 : 3;
	}
	return 0;
}

JNIEXPORT jlong JNICALL EH(getBookMarkNombre)(JNIEnv *env, jobject o, jobject pl) {
	BOOK_OR(-1);
	layout(env, b);
	return page_of(b, (int) (get_long(env, pl, "num") & 0xffffffff)) + 1;
}

JNIEXPORT jlong JNICALL EH(getPageHashAtCharacterIndex)(JNIEnv *env, jobject o, jobject pl) {
	BOOK_OR(-1);
	layout(env, b);
	return page_of(b, (int) (get_long(env, pl, "num") & 0xffffffff)) + 1;
}

static jstring hashira(JNIEnv *env, jobject o, int side) {
	BOOK_OR(NULL);
	layout(env, b);
	int p = side == 0 ? b->cur : side_page(b, side), n = 0;
	const jchar *t = p < 0 ? NULL : chapter(b, b->starts[p], &n);
	return (*env)->NewString(env, t ? t : (const jchar *) "", n);
}

JNIEXPORT jstring JNICALL EH(getSinglePageHashira)(JNIEnv *env, jobject o) { return hashira(env, o, 0); }
JNIEXPORT jstring JNICALL EH(getLeftPageHashira)(JNIEnv *env, jobject o) { return hashira(env, o, 1); }
JNIEXPORT jstring JNICALL EH(getRightPageHashira)(JNIEnv *env, jobject o) { return hashira(env, o, 2); }

static jlong switch_half(JNIEnv *env, jobject o, int side) {
	BOOK_OR(-1);
	int s;
	for (int k = 0; k < 2; k++) {
		shown(b, k, &s);
		if (s == side) b->half = k;
	}
	return 0;
}

JNIEXPORT jlong JNICALL EH(switchCoreEngineToLeftPage)(JNIEnv *env, jobject o) { return switch_half(env, o, 1); }
JNIEXPORT jlong JNICALL EH(switchCoreEngineToRightPage)(JNIEnv *env, jobject o) { return switch_half(env, o, 2); }

static jlong set_region(JNIEnv *env, jobject o, int side, jint l, jint t, jint w, jint h) {
	BOOK_OR(-1);
	b->reg[side][0] = l; b->reg[side][1] = t; b->reg[side][2] = w; b->reg[side][3] = h;
	return 0;
}

JNIEXPORT jlong JNICALL EH(setSinglePageDisplayRegion)(JNIEnv *env, jobject o, jint l, jint t, jint w, jint h) {
	return set_region(env, o, 0, l, t, w, h);
}
JNIEXPORT jlong JNICALL EH(setLeftPageDisplayRegion)(JNIEnv *env, jobject o, jint l, jint t, jint w, jint h) {
	return set_region(env, o, 1, l, t, w, h);
}
JNIEXPORT jlong JNICALL EH(setRightPageDisplayRegion)(JNIEnv *env, jobject o, jint l, jint t, jint w, jint h) {
	return set_region(env, o, 2, l, t, w, h);
}

/* ---------- page images ---------- */

/* draws page p through XmdfDraw; the JPEG bytes are kept in img[side] */
static int draw_page(JNIEnv *env, Book *b, int p, int side) {
	if (b->img[side]) { (*env)->DeleteGlobalRef(env, b->img[side]); b->img[side] = NULL; }
	if (p < 0) return -1;
	if (b->listener) (*env)->CallIntMethod(env, b->listener, b->mStart);
	jobject cv = (*env)->CallObjectMethod(env, b->draw, b->mCreate, b->W, b->H, (b->bg >> 16) & 0xFF,
			(b->bg >> 8) & 0xFF, b->bg & 0xFF);
	if (exc(env) || !cv) return -1;
	Glyphs gs = { 0 };
	lay_page(env, b, b->starts[p], &gs);
	for (int i = 0; i < gs.n; i++) {
		Glyph *g = &gs.g[i];
		jchar c2 = g->units == 2 ? b->t[g->i + 1] : 0;
		(*env)->CallVoidMethod(env, b->draw, b->mDrawChar, g->x, g->y, g->w, b->size, g->x, g->y,
				g->x + g->w, g->y + g->h, b->t[g->i], c2, (jboolean) (g->units == 2),
				link_at(b, g->i) ? (jint) 0xFF0000EE : b->fg, b->bg, 0, 0,
				(jboolean) (b->dir != VERTICAL), (jboolean) g->bold, JNI_FALSE, JNI_TRUE, JNI_FALSE, JNI_FALSE,
				b->font, cv);
		if (exc(env)) break;
	}
	free(gs.g);
	jbyteArray a = (*env)->CallObjectMethod(env, b->draw, b->mData);
	(*env)->CallBooleanMethod(env, b->draw, b->mDelete, cv);
	if (b->listener) (*env)->CallIntMethod(env, b->listener, b->mDone);
	if (exc(env) || !a) return -1;
	b->img[side] = (*env)->NewGlobalRef(env, a);
	return (*env)->GetArrayLength(env, a);
}

static jlong copy_image(JNIEnv *env, jobject o, int side, jbyteArray out, jint size) {
	BOOK_OR(-1);
	if (!b->img[side] || !out) return -1;
	int n = (*env)->GetArrayLength(env, b->img[side]);
	if (n > size || n > (*env)->GetArrayLength(env, out)) return -1;
	jbyte *s = (*env)->GetByteArrayElements(env, b->img[side], NULL);
	(*env)->SetByteArrayRegion(env, out, 0, n, s);
	(*env)->ReleaseByteArrayElements(env, b->img[side], s, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL EH(getSinglePageImageSize)(JNIEnv *env, jobject o) {
	BOOK_OR(-1);
	layout(env, b);
	return draw_page(env, b, b->cur, 0);
}

static jlong side_image_size(JNIEnv *env, jobject o, int side) {
	BOOK_OR(-1);
	layout(env, b);
	return draw_page(env, b, side_page(b, side), side);
}

JNIEXPORT jlong JNICALL EH(getLeftPageImageSize)(JNIEnv *env, jobject o) { return side_image_size(env, o, 1); }
JNIEXPORT jlong JNICALL EH(getRightPageImageSize)(JNIEnv *env, jobject o) { return side_image_size(env, o, 2); }

JNIEXPORT jlong JNICALL EH(getSinglePageImage)(JNIEnv *env, jobject o, jbyteArray a, jint n) {
	return copy_image(env, o, 0, a, n);
}
JNIEXPORT jlong JNICALL EH(getLeftPageImage)(JNIEnv *env, jobject o, jbyteArray a, jint n) {
	return copy_image(env, o, 1, a, n);
}
JNIEXPORT jlong JNICALL EH(getRightPageImage)(JNIEnv *env, jobject o, jbyteArray a, jint n) {
	return copy_image(env, o, 2, a, n);
}

/* ---------- selection ---------- */

static void coords(JNIEnv *env, jobject c, double *x, double *y) {
	*x = get_double(env, c, "x");
	*y = get_double(env, c, "y");
}

/* selects the characters between two view points; the rectangles into arr (or only their count) */
static jlong select_between(JNIEnv *env, Book *b, double sx, double sy, double ex, double ey, jobjectArray arr,
		jobject pl) {
	layout(env, b);
	int s = char_at(env, b, sx, sy, 0), e = char_at(env, b, ex, ey, 0);
	if (s < 0 || e < 0) {
		b->ss = b->se = -1;
		set_long(env, pl, "num", 0);
		return -1;
	}
	if (s > e) { int t = s; s = e; e = t; }
	b->ss = s; b->se = e;
	Rects rs = { 0 };
	range_rects(env, b, s, e, -1, &rs);
	fill_rects(env, arr, &rs);
	set_long(env, pl, "num", rs.n);
	free(rs.r);
	return 0;
}

JNIEXPORT jlong JNICALL EH(getSelectCharRectangle)(JNIEnv *env, jobject o, jshort cls, jobject st, jobject en,
		jobjectArray arr, jobject pl, jshort c1, jshort c2) {
	BOOK_OR(-1);
	double sx, sy, ex, ey;
	coords(env, st, &sx, &sy);
	coords(env, en, &ex, &ey);
	return select_between(env, b, sx, sy, ex, ey, arr, pl);
}

JNIEXPORT jlong JNICALL EH(getSelectRectangleInfo)(JNIEnv *env, jobject o, jint sx, jint sy, jint ex, jint ey,
		jint mode, jobjectArray arr, jobject pl) {
	BOOK_OR(-1);
	return select_between(env, b, sx, sy, ex, ey, arr, pl);
}

/* the shown characters whose centres lie in the rectangles, in text order */
JNIEXPORT jlong JNICALL EH(getSelectChar)(JNIEnv *env, jobject o, jshort type, jobjectArray arr, jlong cnt,
		jobject ps, jobject pl) {
	BOOK_OR(-1);
	layout(env, b);
	int n = arr ? (*env)->GetArrayLength(env, arr) : 0, side;
	if (cnt < n) n = (int) cnt;
	Sb sb = { 0 };
	for (int k = 0; k < 2; k++) {
		int p = shown(b, k, &side);
		if (p < 0) continue;
		Glyphs gs = { 0 };
		lay_page(env, b, b->starts[p], &gs);
		for (int i = 0; i < gs.n; i++) {
			Glyph *g = &gs.g[i];
			double x = g->x + g->w / 2.0, y = g->y + g->h / 2.0, w = 0, h = 0;
			to_view(b, side, &x, &y, &w, &h);
			for (int j = 0; j < n; j++) {
				jobject r = (*env)->GetObjectArrayElement(env, arr, j);
				jobject c = get_obj(env, r, "coordinates", "Lcom/example/ebijnisample/EbiHead$CoordinatesInfo;");
				jobject z = get_obj(env, r, "size", "Lcom/example/ebijnisample/EbiHead$SizeInfo;");
				double rx = get_double(env, c, "x"), ry = get_double(env, c, "y");
				if (x >= rx && x < rx + get_double(env, z, "w") && y >= ry && y < ry + get_double(env, z, "h")) {
					for (int u = 0; u < g->units; u++) sb_c(&sb, b->t[g->i + u]);
					break;
				}
			}
		}
		free(gs.g);
	}
	set_long(env, pl, "num", sb.n);
	jstring s = sb_done(env, &sb);
	if (ps) set_str(env, ps, "value", s);
	return 0;
}

JNIEXPORT jlong JNICALL EH(getStringUseLatestSelectRectangle)(JNIEnv *env, jobject o, jobject ps) {
	BOOK_OR(-1);
	if (b->ss < 0) return -1;
	set_str(env, ps, "value", (*env)->NewString(env, b->t + b->ss, b->se - b->ss + 1));
	return 0;
}

/* ---------- links ---------- */

static int url_char(jchar c) {
	return c > ' ' && c < 0x7F && c != '"' && c != '<' && c != '>';
}

JNIEXPORT jobject JNICALL EH(getLinkInfo)(JNIEnv *env, jobject o, jint x, jint y, jint mode, jbyteArray buf) {
	BOOK_OR(NULL);
	layout(env, b);
	int i = char_at(env, b, x, y, 1);
	Link *l = i < 0 ? NULL : link_at(b, i);
	if (l) {
		jclass c = (*env)->FindClass(env, "jp/co/welrirel/xmdf/data/XmdfTapResult");
		if (exc(env)) return NULL;
		jobject r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
		(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setType", "(I)V"), l->type);
		if (l->type == 2) {
			(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setOffset", "(J)V"), pos_long(l->target));
			(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setPageHash", "(I)V"), page_of(b, l->target) + 1);
		} else {
			(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setLengthImageBuff", "(I)V"), l->imgn);
			if (buf && (*env)->GetArrayLength(env, buf) >= l->imgn)
				(*env)->SetByteArrayRegion(env, buf, 0, l->imgn, (jbyte *) l->img);
		}
		if (exc(env)) return NULL;
		return r;
	}
	if (i < 0 || !url_char(b->t[i])) return NULL;
	int s = i, e = i;
	while (s > 0 && url_char(b->t[s - 1])) s--;
	while (e + 1 < b->n && url_char(b->t[e + 1])) e++;
	int n = e - s + 1;
	const jchar *t = b->t + s;
	int http = n > 7 && t[0] == 'h' && t[1] == 't' && t[2] == 't' && t[3] == 'p'
			&& ((t[4] == ':' && t[5] == '/' && t[6] == '/') || (n > 8 && t[4] == 's' && t[5] == ':' && t[6] == '/' && t[7] == '/'));
	if (!http) return NULL;
	jclass c = (*env)->FindClass(env, "jp/co/welrirel/xmdf/data/XmdfTapResult");
	if (exc(env)) return NULL;
	jobject r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setType", "(I)V"), 1);
	(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setUrl", "(Ljava/lang/String;)V"),
			(*env)->NewString(env, t, n));
	(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setPageHash", "(I)V"), -1);
	if (exc(env)) return NULL;
	return r;
}

/* ---------- search ---------- */

JNIEXPORT jlong JNICALL EH(moveSearchStartPosition)(JNIEnv *env, jobject o, jlong ci) {
	BOOK_OR(-1);
	b->spos = (int) (ci & 0xffffffff);
	b->hit = -1;
	return 0;
}

JNIEXPORT jlong JNICALL EH(startSearchText)(JNIEnv *env, jobject o, jstring text, jlong len, jshort type, jlong page) {
	BOOK_OR(-1);
	if (!text || (*env)->GetStringLength(env, text) == 0) return -1;
	free(b->pat);
	b->patn = (*env)->GetStringLength(env, text);
	b->pat = malloc(sizeof(jchar) * b->patn);
	(*env)->GetStringRegion(env, text, 0, b->patn, b->pat);
	b->hit = -1;
	return 0;
}

static int find(Book *b, int from) {
	for (int i = from < 0 ? 0 : from; b->pat && i + b->patn <= b->n; i++) {
		if (memcmp(b->t + i, b->pat, sizeof(jchar) * b->patn) == 0) return i;
	}
	return -1;
}

JNIEXPORT jlong JNICALL EH(getSearchTextCurrentResult)(JNIEnv *env, jobject o, jobject r) {
	BOOK_OR(-1);
	if (!b->pat) return -1;
	if (b->hit < 0) b->hit = find(b, b->spos);
	if (b->hit < 0) return -1;
	int h = b->hit, e = h + b->patn - 1, bs = h - 20 < 0 ? 0 : h - 20, ae = e + 21 > b->n ? b->n : e + 21;
	set_str(env, r, "offset", pos_jstr(env, h));
	set_str(env, r, "lastSearchOffset", pos_jstr(env, e));
	set_long(env, r, "parcent", b->n > 0 ? (jlong) h * 100 / b->n : 0);
	set_str(env, r, "textBuf", (*env)->NewString(env, b->t + h, b->patn));
	set_long(env, r, "textBufSize", b->patn);
	set_str(env, r, "textBufBefore", (*env)->NewString(env, b->t + bs, h - bs));
	set_long(env, r, "textBufBeforeSize", h - bs);
	set_str(env, r, "textBufAfter", (*env)->NewString(env, b->t + e + 1, ae - e - 1));
	set_long(env, r, "textBufAfterSize", ae - e - 1);
	return 0;
}

JNIEXPORT jlong JNICALL EH(moveSearchTextCurrentAfter)(JNIEnv *env, jobject o, jbyteArray res) {
	BOOK_OR(-1);
	int next = b->hit < 0 ? find(b, b->spos) : find(b, b->hit + 1);
	jbyte v = next >= 0;
	if (next >= 0) b->hit = next;
	if (res) (*env)->SetByteArrayRegion(env, res, 0, 1, &v);
	return 0;
}

JNIEXPORT jlong JNICALL EH(endSearchText)(JNIEnv *env, jobject o) {
	BOOK_OR(-1);
	free(b->pat);
	b->pat = NULL;
	b->hit = -1;
	return 0;
}

JNIEXPORT jlong JNICALL EH(getSearchTextRectangle)(JNIEnv *env, jobject o, jobject r, jshort type, jobjectArray arr,
		jobject pl) {
	BOOK_OR(-1);
	layout(env, b);
	int s = parse_pos(env, get_obj(env, r, "offset", "Ljava/lang/String;"));
	int e = parse_pos(env, get_obj(env, r, "lastSearchOffset", "Ljava/lang/String;"));
	Rects rs = { 0 };
	range_rects(env, b, s, e, -1, &rs);
	fill_rects(env, arr, &rs);
	set_long(env, pl, "num", rs.n);
	free(rs.r);
	return 0;
}

/* ---------- markers ---------- */

/* a marker without a comment of its own shows its text (the marker list and the edit menu show the comment) */
static void marker_to_java(JNIEnv *env, Book *b, Marker *m, jobject j) {
	char s[40];
	set_str(env, j, "uniqueKey", (*env)->NewStringUTF(env, m->key));
	marker_pos(s, m->s);
	set_str(env, j, "startPos", (*env)->NewStringUTF(env, s));
	marker_pos(s, m->e);
	set_str(env, j, "endPos", (*env)->NewStringUTF(env, s));
	jclass c = (*env)->GetObjectClass(env, j);
	(*env)->SetIntField(env, j, (*env)->GetFieldID(env, c, "color", "I"), m->color);
	set_str(env, j, "comment", m->comment ? m->comment : (*env)->NewString(env, b->t + m->s, m->e - m->s + 1));
	set_str(env, j, "inputDate", (*env)->NewStringUTF(env, m->date));
}

static void utf_field(JNIEnv *env, jobject j, const char *f, char *out, int max) {
	jstring s = get_obj(env, j, f, "Ljava/lang/String;");
	out[0] = 0;
	if (!s) return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, max, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void drop_marker(JNIEnv *env, Book *b, int i) {
	if (b->mk[i].comment) (*env)->DeleteGlobalRef(env, b->mk[i].comment);
	memmove(&b->mk[i], &b->mk[i + 1], sizeof(Marker) * (b->nm - i - 1));
	b->nm--;
	if (b->edit == i) b->edit = -1;
	else if (b->edit > i) b->edit--;
}

JNIEXPORT jlong JNICALL EH(setBookInfo)(JNIEnv *env, jobject o, jobjectArray bms, jlong nb, jobjectArray ms, jlong n) {
	BOOK_OR(-1);
	while (b->nm > 0) drop_marker(env, b, b->nm - 1);
	int len = ms ? (*env)->GetArrayLength(env, ms) : 0;
	for (int i = 0; i < len && i < n && b->nm < MARKERS; i++) {
		jobject j = (*env)->GetObjectArrayElement(env, ms, i);
		if (!j) continue;
		Marker *m = &b->mk[b->nm];
		memset(m, 0, sizeof *m);
		utf_field(env, j, "uniqueKey", m->key, sizeof m->key);
		utf_field(env, j, "inputDate", m->date, sizeof m->date);
		m->s = parse_pos(env, get_obj(env, j, "startPos", "Ljava/lang/String;"));
		m->e = parse_pos(env, get_obj(env, j, "endPos", "Ljava/lang/String;"));
		jclass c = (*env)->GetObjectClass(env, j);
		m->color = (*env)->GetIntField(env, j, (*env)->GetFieldID(env, c, "color", "I"));
		jstring cm = get_obj(env, j, "comment", "Ljava/lang/String;");
		m->comment = cm ? (*env)->NewGlobalRef(env, cm) : NULL;
		if (m->e >= m->s) b->nm++;
	}
	b->edit = -1;
	return 0;
}

JNIEXPORT jlong JNICALL EH(getMarkerList)(JNIEnv *env, jobject o, jobjectArray arr, jobject pl) {
	BOOK_OR(-1);
	int len = arr ? (*env)->GetArrayLength(env, arr) : b->nm;
	int k = 0;
	for (; k < b->nm && k < len; k++) {
		if (arr) {
			jobject j = (*env)->GetObjectArrayElement(env, arr, k);
			if (j) marker_to_java(env, b, &b->mk[k], j);
		}
	}
	set_long(env, pl, "num", k);
	return 0;
}

JNIEXPORT jlong JNICALL EH(getMarkerOffset)(JNIEnv *env, jobject o, jobject m, jobject ps, jlong len) {
	BOOK_OR(-1);
	jstring s = get_obj(env, m, "startPos", "Ljava/lang/String;");
	if (!s) return -1;
	set_str(env, ps, "value", s);
	return 0;
}

/* relation of the range s..e to the other markers: EDITMARKER_* bits (1 when none touches it) */
static int relation(Book *b, int s, int e, int skip) {
	int f = 0;
	for (int i = 0; i < b->nm; i++) {
		Marker *m = &b->mk[i];
		if (i == skip) continue;
		if (m->s <= s && m->e >= e) return 0x20; /* wholly inside another */
		if (m->s < s && m->e >= s) f |= 2;
		else if (m->e > e && m->s <= e) f |= 4;
		else if (m->s >= s && m->e <= e) f |= 2 | 4;
		else if (m->e + 1 == s) f |= 8;
		else if (m->s == e + 1) f |= 16;
	}
	return f ? f : 1;
}

JNIEXPORT jlong JNICALL EH(makeMarkerUseLatestSelectRectangle)(JNIEnv *env, jobject o, jobject ps) {
	BOOK_OR(-1);
	if (b->ss < 0) return -1;
	int f = relation(b, b->ss, b->se, -1);
	if (f == 0x20) return -1;
	set_short(env, ps, "num", (jshort) f);
	return 0;
}

/* merges into marker k the other markers overlapping or touching it before (bit 1) / after (bit 2) it */
static void merge(JNIEnv *env, Book *b, int k, int dir) {
	for (int i = b->nm - 1; i >= 0; i--) {
		Marker *m = &b->mk[i], *t = &b->mk[k];
		if (i == k) continue;
		int before = m->s <= t->s && m->e + 1 >= t->s, after = m->e >= t->e && m->s <= t->e + 1;
		int inside = m->s >= t->s && m->e <= t->e;
		if (((dir & 1) && before) || ((dir & 2) && after) || (dir && inside)) {
			if (m->s < t->s) t->s = m->s;
			if (m->e > t->e) t->e = m->e;
			drop_marker(env, b, i);
			if (i < k) k--;
		}
	}
}

JNIEXPORT jlong JNICALL EH(setMarkerNoPrepaging)(JNIEnv *env, jobject o, jshort type) {
	BOOK_OR(-1);
	if (b->ss < 0 || b->nm >= MARKERS) return -1;
	long key = 0;
	for (int i = 0; i < b->nm; i++) if (atol(b->mk[i].key) > key) key = atol(b->mk[i].key);
	Marker *m = &b->mk[b->nm++];
	memset(m, 0, sizeof *m);
	time_t now = time(NULL);
	struct tm tm;
	localtime_r(&now, &tm);
	snprintf(m->key, sizeof m->key, "%08ld", key + 1);
	strftime(m->date, sizeof m->date, "%Y/%m/%d %H:%M:%S", &tm);
	m->s = b->ss; m->e = b->se; m->color = b->mcolor;
	merge(env, b, b->nm - 1, type & 3);
	b->ss = b->se = -1;
	return 0;
}

static int marker_at(JNIEnv *env, Book *b, jobject c) {
	double x, y;
	coords(env, c, &x, &y);
	layout(env, b);
	int i = char_at(env, b, x, y, 1);
	for (int k = 0; i >= 0 && k < b->nm; k++) if (b->mk[k].s <= i && i <= b->mk[k].e) return k;
	return -1;
}

JNIEXPORT jlong JNICALL EH(checkAroundMarkerInfo2)(JNIEnv *env, jobject o, jshort mode, jobject st, jobject en,
		jshort d, jshort c, jobject res) {
	BOOK_OR(-1);
	int f = b->ss < 0 ? 0 : relation(b, b->ss, b->se, -1);
	set_short(env, res, "num", (jshort) (f == 0x20 ? 2 : f & (8 | 16)));
	return 0;
}

JNIEXPORT jlong JNICALL EH(isCoordinatesInfoMarker)(JNIEnv *env, jobject o, jshort mode, jobject c, jobject out,
		jobject hit) {
	BOOK_OR(-1);
	int k = marker_at(env, b, c);
	if (k >= 0 && out) marker_to_java(env, b, &b->mk[k], out);
	set_long(env, hit, "num", k >= 0);
	return 0;
}

JNIEXPORT jlong JNICALL EH(deleteMarkerInfo)(JNIEnv *env, jobject o, jshort mode, jobject c) {
	BOOK_OR(-1);
	int k = marker_at(env, b, c);
	if (k < 0) return -1;
	drop_marker(env, b, k);
	return 0;
}

/* edge 1: the start of the marker under the point is edited (the point is in its first half); 2: its end */
JNIEXPORT jlong JNICALL EH(startEditMarker)(JNIEnv *env, jobject o, jshort mode, jobject c, jshort edge, jobject res) {
	BOOK_OR(-1);
	int k = marker_at(env, b, c), ok = 0;
	if (k >= 0) {
		double x, y;
		coords(env, c, &x, &y);
		int i = char_at(env, b, x, y, 1);
		ok = edge == 2 || i - b->mk[k].s <= b->mk[k].e - i;
	}
	b->edit = ok ? k : -1;
	b->editEdge = edge;
	set_short(env, res, "num", (jshort) ok);
	return 0;
}

JNIEXPORT jlong JNICALL EH(getEditMarker)(JNIEnv *env, jobject o, jshort mode, jobject c, jobject res) {
	BOOK_OR(-1);
	if (b->edit < 0) return -1;
	double x, y;
	coords(env, c, &x, &y);
	layout(env, b);
	int i = char_at(env, b, x, y, 0);
	Marker *m = &b->mk[b->edit];
	if (i >= 0 && b->editEdge == 1) m->s = i < m->e ? i : m->e;
	if (i >= 0 && b->editEdge == 2) m->e = i > m->s ? i : m->s;
	int f = relation(b, m->s, m->e, b->edit);
	set_short(env, res, "num", (jshort) (f == 0x20 ? 2 : f & (2 | 4) ? (f & 2 ? 8 : 0) | (f & 4 ? 16 : 0) : f & (8 | 16)));
	return 0;
}

JNIEXPORT jlong JNICALL EH(connectEditMarkerInfo)(JNIEnv *env, jobject o, jshort dir) {
	BOOK_OR(-1);
	if (b->edit < 0) return -1;
	merge(env, b, b->edit, dir);
	return 0;
}

JNIEXPORT jlong JNICALL EH(endEditMarker)(JNIEnv *env, jobject o) {
	BOOK_OR(-1);
	b->edit = -1;
	return 0;
}
