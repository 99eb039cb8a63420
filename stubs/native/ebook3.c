/*
 * ebook3.c - plain stand-in for the maker's native library libebook3
 * (jp.zensatec.libebook.book.EBook and EbiPre, System.loadLibrary("ebook3")).
 *
 * The maker's library and its book format are not available. This stand-in reads
 * its own plain book format, made by stubs/java/stubs/BookMaker.java. It does no
 * decryption and does not decode the real format. Only the framing that the Java
 * side parses by itself is kept: the signature, the body offset at byte 100, the
 * 'ebi' mark at 0x4c, the key slot at 128 (.ebi) / 104..1224 (.ebipre), the CHPT
 * and PAGE blocks and the .part/.page page records.
 *
 * Build:  gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *             -o libebook3.so ebook3.c
 *
 * All integers are little-endian (the Java side reads them with ByteBuffer.order(null)).
 *
 * == Stand-in image/text book (.ebi / .ebix; a .part is the same file cut at the end
 *    of the PAGE block, its pages live in <name>.page at the same offsets) ==
 *   0   16  signature "HVQBOOK4", NUL-padded
 *   16   8  "STANDIN1"
 *   24   4  body data size: bytes after the PAGE block (page records, or the text)
 *   28  48  0
 *   76   8  body format, ASCII, NUL-padded: "ebi" = image pages, "zbf" = UTF-8 text
 *   84   8  body format version, ASCII, NUL-padded ("1.00")
 *   92   4  title ID
 *   96   4  volume index
 *   100  4  body offset B (start of the CHPT block)
 *   104  8  block valid flags (EBook.BLOCKVALID_*): [1] thumbnail, [0] scroop,
 *           [2] cover, [3] link, [4] copyright present; [5] 2 = added (navigation)
 *           pages, 1 = addendum image; [6] 1 = licensed; [7] 1 = pages have links
 *   112 16  0
 *   128 1120 licence slot: the device ID (envID) the copy was issued for, UTF-8,
 *           NUL-padded. All zero = no licence (readable on any device).
 *   1248 ... records up to B: tag[4], int len, data[len]; the list ends with "END "
 *       "META"  UTF-8 pairs key\0value\0 ... (keys: name nameK series seriesK writer
 *               writerK publisher publisherK classId date language isbn redistId
 *               bookId stich info volumeTitle volume totalPage expire userId url)
 *       "SUBn"  n = '0'..'5': sub-image of EBook.IMAGE_TYPE n (0 thumbnail, 1 scroop,
 *               2 cover, 3 link, 4 copyright, 5 addendum); data = int jumpLen,
 *               int width, int height, jumpLen bytes of jump records, image bytes
 *       "ADD "  an added page, same data as SUBn; numbered in file order
 *       then zero padding up to B
 *   B   CHPT block, 32 + clen bytes: "CHPT", 14 zero bytes, u16 chapter count at
 *       B+18, 12 zero bytes, int clen at B+32 (counts itself, > 4), then per chapter:
 *       int start page, u16 name length, name (Shift_JIS); zero padding to clen.
 *   P = B + 32 + clen: PAGE block, 8 + plen bytes: "PAGE", int plen, then per page
 *       36 bytes: int off, int len, int jumpLen, int width, int height, int UI page
 *       number, int p2b[3] (position, 0, scale: the page's place in the text,
 *       carried across the text sizes of an .ebipre)
 *   P + 8 + plen: body data. For "ebi" the page records: at `off` (absolute file
 *       offset), `len` bytes = jumpLen bytes of 10-byte jump records (u16 target page,
 *       x, y, width, height in image pixels) followed by the page image as stored
 *       (PNG, JPEG or BMP bytes, handed to Java unchanged). For "zbf" the book's text
 *       as UTF-8 (no BOM), read by getBodyBlock(offset, length) relative to its start.
 *
 * == Stand-in .ebipre ==
 *   0   16  "EBIPRE", NUL-padded;   16  8  "STANDIN1";   24  8  block valid flags
 *   32  72  0
 *   104 1120 licence slot, as above (EbiPre.getKeyBytes reads these bytes)
 *   1224 ... records as above ("META", "SUB0", "SUB1") and per text size
 *       "FONT": int priority, int page count, code\0 page-file name\0 name\0 (UTF-8);
 *       the page files are stand-in .ebix books under <path without .ebipre>/
 *   "END "
 *
 * == Licence ==
 * Nothing here makes or derives a key. A licensed book opens with any ID, but its
 * images and body blocks are handed out only when the ID given to openBook equals
 * the licence slot. isDecodable(id) compares id with the slot: true on a match;
 * nvCheckDecode is 1 for a book with no licence (isDecodable then returns false,
 * ViewerBase's CHECK_NOCRYPT) and 0 otherwise. EbiPre.openBook returns 8 when the
 * ID does not match. Status codes: 1 = file cannot be opened, 2 = not a stand-in
 * book / malformed, 8 = issued for another device (.ebipre).
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define SLOTS 256
#define KEY_LEN 1120
#define EBI_KEY 128
#define EBI_REC 1248
#define PRE_KEY 104
#define PRE_REC 1224
#define PAGE_ENT 9
#define MAX_META 64

typedef struct { int64_t off; int32_t len, jumpLen, w, h; } Img; /* off: jump records, then image */
typedef struct { int32_t prio, pages; const char *code, *file, *name; } Font;

typedef struct {
	int fd, pre, licensed, decodable, byPath;
	int64_t base, size;             /* the file, or the slice of an asset */
	unsigned char *head;            /* bytes 0 .. records end (ebi: up to the body offset) */
	int64_t headLen;
	int nmeta; const char *mk[MAX_META], *mv[MAX_META];
	int hasSub[6]; Img sub[6];
	int nadd; Img *add;
	int nfont; Font *font;
	int nch; int32_t *chStart; unsigned char **chName; int *chLen; unsigned char *chpt;
	int npage; int32_t *page;
	int64_t bodyOfs, dataOfs; int32_t dataSize;
} Book;

static Book *slots[SLOTS];
static pthread_mutex_t lk = PTHREAD_MUTEX_INITIALIZER;

static int32_t rd32(const unsigned char *p) { return (int32_t)(p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24); }
static int rd16(const unsigned char *p) { return p[0] | p[1] << 8; }

/* ---- handles: peerHandle is long in EBook, int in EbiPre ---- */

static jlong get_handle(JNIEnv *env, jobject o, int pre) {
	jclass c = (*env)->GetObjectClass(env, o);
	if (pre) return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "peerHandle", "I"));
	return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, "peerHandle", "J"));
}

static void set_handle(JNIEnv *env, jobject o, int pre, jlong h) {
	jclass c = (*env)->GetObjectClass(env, o);
	if (pre) (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "peerHandle", "I"), (jint)h);
	else (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "peerHandle", "J"), h);
}

static Book *book_of(JNIEnv *env, jobject o, int pre) {
	jlong h = get_handle(env, o, pre);
	return (h > 0 && h <= SLOTS) ? slots[h - 1] : NULL;
}

static Book *book_new(JNIEnv *env, jobject o, int pre) {
	Book *b = book_of(env, o, pre);
	if (b) return b;
	for (int i = 0; i < SLOTS; i++) {
		if (!slots[i]) {
			b = calloc(1, sizeof(Book));
			b->fd = -1;
			b->pre = pre;
			slots[i] = b;
			set_handle(env, o, pre, i + 1);
			return b;
		}
	}
	return NULL;
}

static void book_free(JNIEnv *env, jobject o, int pre) {
	jlong h = get_handle(env, o, pre);
	if (h <= 0 || h > SLOTS || !slots[h - 1]) return;
	Book *b = slots[h - 1];
	if (b->fd >= 0) close(b->fd);
	free(b->head); free(b->add); free(b->font);
	free(b->chStart); free(b->chName); free(b->chLen); free(b->chpt); free(b->page);
	free(b);
	slots[h - 1] = NULL;
	set_handle(env, o, pre, 0);
}

/* reads len bytes at off of the book file; 0 on success. A file opened by path is read as it
 * is now: an .ebipre's page file grows while its pages arrive (PageData writes them into it). */
static int rd_at(Book *b, int64_t off, void *buf, int64_t len) {
	struct stat st;
	if (b->byPath && off + len > b->size && !fstat(b->fd, &st)) b->size = st.st_size;
	if (off < 0 || len < 0 || off + len > b->size) return -1;
	int64_t done = 0;
	while (done < len) {
		ssize_t r = pread(b->fd, (char *)buf + done, len - done, b->base + off + done);
		if (r <= 0) return -1;
		done += r;
	}
	return 0;
}

static const char *meta(Book *b, const char *k) {
	for (int i = 0; i < b->nmeta; i++) if (!strcmp(b->mk[i], k)) return b->mv[i];
	return NULL;
}

/* ---- strings ---- */

/* UTF-8 to UTF-16 code units; returns the count (out may be NULL to count) */
static int u8to16(const unsigned char *s, int n, jchar *out) {
	int k = 0;
	for (int i = 0; i < n;) {
		uint32_t c = s[i], need = 0;
		if (c >= 0xf0) { c &= 7; need = 3; } else if (c >= 0xe0) { c &= 15; need = 2; }
		else if (c >= 0xc0) { c &= 31; need = 1; }
		i++;
		while (need-- && i < n) c = c << 6 | (s[i++] & 0x3f);
		if (c >= 0x10000) {
			if (out) { out[k] = 0xd800 + ((c - 0x10000) >> 10); out[k + 1] = 0xdc00 + ((c - 0x10000) & 0x3ff); }
			k += 2;
		} else {
			if (out) out[k] = (jchar)c;
			k++;
		}
	}
	return k;
}

static jstring jstr(JNIEnv *env, const char *s) {
	if (!s) return NULL;
	int n = (int)strlen(s), k = u8to16((const unsigned char *)s, n, NULL);
	jchar *u = malloc(sizeof(jchar) * (k + 1));
	u8to16((const unsigned char *)s, n, u);
	jstring r = (*env)->NewString(env, u, k);
	free(u);
	return r;
}

static jbyteArray jbytes(JNIEnv *env, const void *p, int n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a && n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
	return a;
}

/* byte[] field: UTF-8 as is, or as UTF-16LE for EBook's name fields */
static void set_text(JNIEnv *env, jobject o, const char *field, const char *s, int utf16) {
	if (!s) return;
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, field, "[B");
	if (!f) { (*env)->ExceptionClear(env); return; }
	int n = (int)strlen(s);
	jbyteArray a;
	if (utf16) {
		int k = u8to16((const unsigned char *)s, n, NULL);
		jchar *u = malloc(sizeof(jchar) * (k + 1));
		unsigned char *le = malloc(2 * k + 1);
		u8to16((const unsigned char *)s, n, u);
		for (int i = 0; i < k; i++) { le[2 * i] = u[i] & 0xff; le[2 * i + 1] = u[i] >> 8; }
		a = jbytes(env, le, 2 * k);
		free(u); free(le);
	} else {
		a = jbytes(env, s, n);
	}
	(*env)->SetObjectField(env, o, f, a);
}

static void set_int(JNIEnv *env, jobject o, const char *field, int v) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "I");
	if (!f) { (*env)->ExceptionClear(env); return; }
	(*env)->SetIntField(env, o, f, v);
}

/* the ID handed in equals the licence slot */
static int key_matches(JNIEnv *env, Book *b, jstring id) {
	if (!id) return 0;
	int off = b->pre ? PRE_KEY : EBI_KEY;
	const unsigned char *slot = b->head + off;
	int n = 0;
	while (n < KEY_LEN && slot[n]) n++;
	int k = u8to16(slot, n, NULL);
	if (k != (*env)->GetStringLength(env, id)) return 0;
	jchar *u = malloc(sizeof(jchar) * (k + 1));
	u8to16(slot, n, u);
	const jchar *j = (*env)->GetStringChars(env, id, NULL);
	int eq = k == 0 || !memcmp(u, j, sizeof(jchar) * k);
	(*env)->ReleaseStringChars(env, id, j);
	free(u);
	return eq;
}

/* ---- parsing ---- */

static int img_rec(Book *b, int64_t off, int32_t len, Img *img) {
	if (len < 12) return -1;
	const unsigned char *d = b->head + off;
	img->jumpLen = rd32(d); img->w = rd32(d + 4); img->h = rd32(d + 8);
	if (img->jumpLen < 0 || 12 + (int64_t)img->jumpLen > len) return -1;
	img->off = off + 12;
	img->len = len - 12;
	return 0;
}

static int parse_records(Book *b, int64_t p) {
	while (p + 8 <= b->headLen) {
		unsigned char *r = b->head + p;
		int32_t len = rd32(r + 4);
		if (len < 0 || p + 8 + len > b->headLen) return -1;
		unsigned char *d = r + 8, *e = d + len;
		if (!memcmp(r, "END ", 4)) return 0;
		if (!memcmp(r, "META", 4)) {
			while (d < e && b->nmeta < MAX_META) {
				unsigned char *z1 = memchr(d, 0, e - d);
				if (!z1) return -1;
				unsigned char *z2 = memchr(z1 + 1, 0, e - z1 - 1);
				if (!z2) return -1;
				b->mk[b->nmeta] = (const char *)d;
				b->mv[b->nmeta++] = (const char *)z1 + 1;
				d = z2 + 1;
			}
		} else if (!memcmp(r, "SUB", 3) && r[3] >= '0' && r[3] <= '5') {
			if (img_rec(b, p + 8, len, &b->sub[r[3] - '0'])) return -1;
			b->hasSub[r[3] - '0'] = 1;
		} else if (!memcmp(r, "ADD ", 4)) {
			b->add = realloc(b->add, sizeof(Img) * (b->nadd + 1));
			if (img_rec(b, p + 8, len, &b->add[b->nadd])) return -1;
			b->nadd++;
		} else if (!memcmp(r, "FONT", 4)) {
			if (len < 11 || e[-1] != 0) return -1;
			Font f;
			f.prio = rd32(d); f.pages = rd32(d + 4);
			f.code = (const char *)d + 8;
			f.file = f.code + strlen(f.code) + 1;
			if ((unsigned char *)f.file >= e) return -1;
			f.name = f.file + strlen(f.file) + 1;
			if ((unsigned char *)f.name >= e) return -1;
			b->font = realloc(b->font, sizeof(Font) * (b->nfont + 1));
			b->font[b->nfont++] = f;
		}
		p += 8 + len;
	}
	return -1;
}

/* the CHPT and PAGE blocks at the body offset */
static int parse_body(Book *b) {
	unsigned char h[36];
	if (rd_at(b, b->bodyOfs, h, 36) || memcmp(h, "CHPT", 4)) return -1;
	int32_t clen = rd32(h + 32);
	if (clen < 4 || b->bodyOfs + 32 + (int64_t)clen > b->size) return -1;
	b->chpt = malloc(clen);
	if (rd_at(b, b->bodyOfs + 36, b->chpt, clen - 4)) return -1;
	int n = rd16(h + 18);
	b->chStart = calloc(n + 1, sizeof(int32_t));
	b->chName = calloc(n + 1, sizeof(unsigned char *));
	b->chLen = calloc(n + 1, sizeof(int));
	unsigned char *q = b->chpt, *e = b->chpt + clen - 4;
	for (int i = 0; i < n; i++) {
		if (q + 6 > e) return -1;
		b->chStart[i] = rd32(q);
		b->chLen[i] = rd16(q + 4);
		b->chName[i] = q + 6;
		q += 6 + b->chLen[i];
		if (q > e) return -1;
	}
	b->nch = n;
	int64_t p = b->bodyOfs + 32 + clen;
	if (rd_at(b, p, h, 8) || memcmp(h, "PAGE", 4)) return -1;
	int32_t plen = rd32(h + 4);
	if (plen < 0 || plen % (4 * PAGE_ENT)) return -1;
	b->npage = plen / (4 * PAGE_ENT);
	b->page = malloc(plen + 4);
	unsigned char *t = malloc(plen + 4);
	if (rd_at(b, p + 8, t, plen)) { free(t); return -1; }
	for (int i = 0; i < b->npage * PAGE_ENT; i++) b->page[i] = rd32(t + 4 * i);
	free(t);
	b->dataOfs = p + 8 + plen;
	b->dataSize = rd32(b->head + 24);
	return 0;
}

static int open_book(JNIEnv *env, jobject o, jstring path, jstring key, int pre) {
	Book *b = book_new(env, o, pre);
	if (!b) return 1;
	if (b->fd < 0) {
		if (!path) return 1;
		const char *p = (*env)->GetStringUTFChars(env, path, NULL);
		b->fd = open(p, O_RDONLY);
		(*env)->ReleaseStringUTFChars(env, path, p);
		struct stat st;
		if (b->fd < 0 || fstat(b->fd, &st)) return 1;
		b->byPath = 1;
		b->base = 0;
		b->size = st.st_size;
	}
	unsigned char h[128];
	if (rd_at(b, 0, h, 128) || memcmp(h + 16, "STANDIN1", 8)) return 2;
	if (pre ? memcmp(h, "EBIPRE", 6) : memcmp(h, "HVQBOOK", 7)) return 2;
	if (pre) {
		b->headLen = b->size;
	} else {
		b->bodyOfs = rd32(h + 100);
		if (b->bodyOfs < EBI_REC + 8 || b->bodyOfs > b->size) return 2;
		b->headLen = b->bodyOfs;
	}
	b->head = malloc(b->headLen + 1);
	if (rd_at(b, 0, b->head, b->headLen)) return 2;
	b->head[b->headLen] = 0;
	if (parse_records(b, pre ? PRE_REC : EBI_REC)) return 2;
	if (!pre && parse_body(b)) return 2;
	b->licensed = b->head[pre ? PRE_KEY : EBI_KEY] != 0;
	b->decodable = !b->licensed || key_matches(env, b, key);
	if (pre && !b->decodable) return 8;
	return 0;
}

/* ---- Java helpers ---- */

static jobject wrap_buffer(JNIEnv *env, jbyteArray a) {
	if (!a) return NULL;
	jclass c = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "wrap", "([B)Ljava/nio/ByteBuffer;");
	return (*env)->CallStaticObjectMethod(env, c, m, a);
}

/* image bytes of a record at off (jump records skipped), read from the file */
static jbyteArray read_image(JNIEnv *env, Book *b, int64_t off, int32_t len, int32_t jumpLen) {
	if (!b->decodable || len <= jumpLen || jumpLen < 0) return NULL;
	int32_t n = len - jumpLen;
	unsigned char *buf = malloc(n);
	jbyteArray a = rd_at(b, off + jumpLen, buf, n) ? NULL : jbytes(env, buf, n);
	free(buf);
	return a;
}

static jbyteArray head_image(JNIEnv *env, Book *b, Img *img) {
	if (!b->decodable) return NULL;
	return jbytes(env, b->head + img->off + img->jumpLen, img->len - img->jumpLen);
}

static jobjectArray make_jumps(JNIEnv *env, const unsigned char *d, int32_t jumpLen) {
	int n = jumpLen / 10;
	if (n <= 0) return NULL;
	jclass c = (*env)->FindClass(env, "jp/zensatec/libebook/book/EBookJump");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(IIIII)V");
	jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
	for (int i = 0; i < n; i++) {
		const unsigned char *r = d + 10 * i;
		int target = rd16(r), x = rd16(r + 2), y = rd16(r + 4), w = rd16(r + 6), h = rd16(r + 8);
		/* EBookJump(top, left, bottom, right, number) */
		jobject j = (*env)->NewObject(env, c, m, y, x, y + h, x + w, target);
		(*env)->SetObjectArrayElement(env, a, i, j);
		(*env)->DeleteLocalRef(env, j);
	}
	return a;
}

static void set_header_common(JNIEnv *env, jobject o, Book *b, int utf16, const unsigned char *flags, int totalPage) {
	static const char *map[][2] = {
		{"name", "nvBookName"}, {"nameK", "nvBookNameK"}, {"series", "nvSeriesName"},
		{"seriesK", "nvSeriesNameK"}, {"writer", "nvWriterName"}, {"writerK", "nvWriterNameK"},
		{"publisher", "nvPublisherName"}, {"publisherK", "nvPublisherNameK"},
		{"classId", "nvBookClassID"}, {"date", "nvBookDate"}, {"language", "nvLanguage"},
		{"isbn", "nvISBN"}, {"redistId", "nvRedistID"}, {"bookId", "nvBookID"},
		{"stich", "nvStich"}, {"info", "nvBookInfo"}, {"volumeTitle", "nvVolumeTitle"},
		{"volume", "nvVolume"}};
	for (unsigned i = 0; i < sizeof(map) / sizeof(map[0]); i++)
		set_text(env, o, map[i][1], meta(b, map[i][0]), utf16);
	char tp[16];
	snprintf(tp, sizeof(tp), "%d", totalPage);
	set_text(env, o, "nvTotalPage", meta(b, "totalPage") ? meta(b, "totalPage") : tp, utf16);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "nvBlockValidFlag", "[B");
	(*env)->SetObjectField(env, o, f, jbytes(env, flags, 8));
}

/* setAsset, openBook and closeBook of both classes (pre: EbiPre) */
static void set_asset(JNIEnv *env, jobject o, jobject fd, jlong off, jlong len, int pre) {
	if (!fd) return;
	pthread_mutex_lock(&lk);
	Book *b = book_new(env, o, pre);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fd), "fd", "I");
	if (b && f) {
		if (b->fd >= 0) close(b->fd);
		b->fd = dup((*env)->GetIntField(env, fd, f));
		b->base = off;
		b->size = len;
	}
	pthread_mutex_unlock(&lk);
}

static jint open_locked(JNIEnv *env, jobject o, jstring path, jstring key, int pre) {
	pthread_mutex_lock(&lk);
	int r = open_book(env, o, path, key, pre);
	if (r) book_free(env, o, pre);
	pthread_mutex_unlock(&lk);
	return r;
}

static void close_locked(JNIEnv *env, jobject o, int pre) {
	pthread_mutex_lock(&lk);
	book_free(env, o, pre);
	pthread_mutex_unlock(&lk);
}

/* ======================= jp.zensatec.libebook.book.EBook ======================= */

#define EB(name) Java_jp_zensatec_libebook_book_EBook_##name

JNIEXPORT void JNICALL EB(setAsset)(JNIEnv *env, jobject o, jobject fd, jlong off, jlong len) {
	set_asset(env, o, fd, off, len, 0);
}

JNIEXPORT jint JNICALL EB(openBook)(JNIEnv *env, jobject o, jstring path, jstring key) {
	return open_locked(env, o, path, key, 0);
}

JNIEXPORT void JNICALL EB(closeBook)(JNIEnv *env, jobject o) {
	close_locked(env, o, 0);
}

JNIEXPORT void JNICALL EB(getHeaderInfo)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	if (b) {
		char fmt[9] = {0}, ver[9] = {0};
		memcpy(fmt, b->head + 76, 8);
		memcpy(ver, b->head + 84, 8);
		set_text(env, o, "nvFileFormat", "HVQBOOK4", 0);
		set_text(env, o, "nvBodyFormat", fmt, 0);
		set_text(env, o, "nvBodyFormatVersion", ver, 0);
		set_header_common(env, o, b, 1, b->head + 104, b->npage);
		set_int(env, o, "nvPageCount", b->npage);
		set_int(env, o, "nvAddImgCount", b->nadd);
		set_int(env, o, "nvTitleID", rd32(b->head + 92));
		set_int(env, o, "nvVolumeIndex", rd32(b->head + 96));
		set_int(env, o, "nvBodyBlkOffset", (int)b->bodyOfs);
		set_int(env, o, "nvBodySize", b->dataSize);
		jclass c = (*env)->FindClass(env, "jp/zensatec/libebook/book/EBookChapter");
		jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BI)V");
		jobjectArray a = (*env)->NewObjectArray(env, b->nch, c, NULL);
		for (int i = 0; i < b->nch; i++) {
			jbyteArray nm = jbytes(env, b->chName[i], b->chLen[i]);
			jobject ch = (*env)->NewObject(env, c, m, nm, b->chStart[i]);
			(*env)->SetObjectArrayElement(env, a, i, ch);
			(*env)->DeleteLocalRef(env, ch);
			(*env)->DeleteLocalRef(env, nm);
		}
		jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "nvChapters",
				"[Ljp/zensatec/libebook/book/EBookChapter;");
		(*env)->SetObjectField(env, o, f, a);
	}
	pthread_mutex_unlock(&lk);
}

JNIEXPORT jintArray JNICALL EB(getEBIndex)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jintArray a = NULL;
	if (b && b->npage > 0) {
		a = (*env)->NewIntArray(env, b->npage);
		for (int i = 0; i < b->npage; i++) {
			jint v = b->page[i * PAGE_ENT + 5];
			(*env)->SetIntArrayRegion(env, a, i, 1, &v);
		}
	}
	pthread_mutex_unlock(&lk);
	return a;
}

/* [page][off, len, jumpLen, width, height]; the book's pages, then the added pages */
JNIEXPORT jobjectArray JNICALL EB(getPageOffset)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jobjectArray a = NULL;
	if (b) {
		a = (*env)->NewObjectArray(env, b->npage + b->nadd, (*env)->FindClass(env, "[I"), NULL);
		for (int i = 0; i < b->npage + b->nadd; i++) {
			jint v[5];
			if (i < b->npage) {
				for (int k = 0; k < 5; k++) v[k] = b->page[i * PAGE_ENT + k];
			} else {
				Img *m = &b->add[i - b->npage];
				v[0] = (jint)m->off; v[1] = m->len; v[2] = m->jumpLen; v[3] = m->w; v[4] = m->h;
			}
			jintArray r = (*env)->NewIntArray(env, 5);
			(*env)->SetIntArrayRegion(env, r, 0, 5, v);
			(*env)->SetObjectArrayElement(env, a, i, r);
			(*env)->DeleteLocalRef(env, r);
		}
	}
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jobject JNICALL EB(getImage)(JNIEnv *env, jobject o, jint page, jint direct) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jbyteArray a = NULL;
	if (b && page >= 0 && page < b->npage) {
		int32_t *e = &b->page[page * PAGE_ENT];
		a = read_image(env, b, e[0], e[1], e[2]);
	}
	pthread_mutex_unlock(&lk);
	return wrap_buffer(env, a);
}

/* partial books: jal is the page record read from the .page file */
JNIEXPORT jobject JNICALL EB(decodeImage)(JNIEnv *env, jobject o, jint page, jint reduction, jbyteArray jal) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jbyteArray a = NULL;
	if (b && b->decodable && jal && page >= 0 && page < b->npage) {
		int32_t jumpLen = b->page[page * PAGE_ENT + 2];
		jsize n = (*env)->GetArrayLength(env, jal);
		if (jumpLen >= 0 && n > jumpLen) {
			a = (*env)->NewByteArray(env, n - jumpLen);
			jbyte *src = (*env)->GetByteArrayElements(env, jal, NULL);
			(*env)->SetByteArrayRegion(env, a, 0, n - jumpLen, src + jumpLen);
			(*env)->ReleaseByteArrayElements(env, jal, src, JNI_ABORT);
		}
	}
	pthread_mutex_unlock(&lk);
	return wrap_buffer(env, a);
}

JNIEXPORT jobjectArray JNICALL EB(getJump)(JNIEnv *env, jobject o, jint page) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jobjectArray a = NULL;
	if (b && page >= 0 && page < b->npage) {
		int32_t *e = &b->page[page * PAGE_ENT];
		unsigned char *buf = malloc(e[2] + 1);
		if (e[2] > 0 && !rd_at(b, e[0], buf, e[2])) a = make_jumps(env, buf, e[2]);
		free(buf);
	}
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jbyteArray JNICALL EB(getSubImage)(JNIEnv *env, jobject o, jint type) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jbyteArray a = (b && type >= 0 && type < 6 && b->hasSub[type]) ? head_image(env, b, &b->sub[type]) : NULL;
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jobjectArray JNICALL EB(getSubJump)(JNIEnv *env, jobject o, jint type) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jobjectArray a = (b && type >= 0 && type < 6 && b->hasSub[type])
			? make_jumps(env, b->head + b->sub[type].off, b->sub[type].jumpLen) : NULL;
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jbyteArray JNICALL EB(getAddImage)(JNIEnv *env, jobject o, jint i) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jbyteArray a = (b && i >= 0 && i < b->nadd) ? head_image(env, b, &b->add[i]) : NULL;
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jobjectArray JNICALL EB(getAddJump)(JNIEnv *env, jobject o, jint i) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jobjectArray a = (b && i >= 0 && i < b->nadd)
			? make_jumps(env, b->head + b->add[i].off, b->add[i].jumpLen) : NULL;
	pthread_mutex_unlock(&lk);
	return a;
}

/* index of the chapter the page belongs to (the last one starting at or before it), or the
 * chapter count when none does: EBook.isHidePage takes -1 for "no hidden chapter" */
JNIEXPORT jint JNICALL EB(getPageElement)(JNIEnv *env, jobject o, jint page) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	int r = -1;
	for (int i = 0; b && i < b->nch; i++)
		if (b->chStart[i] <= page && (r < 0 || b->chStart[i] >= b->chStart[r])) r = i;
	if (r < 0 && b) r = b->nch;
	pthread_mutex_unlock(&lk);
	return r;
}

JNIEXPORT jintArray JNICALL EB(getPageToBookmark)(JNIEnv *env, jobject o, jint page) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jintArray a = NULL;
	if (b && page >= 0 && page < b->npage) {
		a = (*env)->NewIntArray(env, 3);
		(*env)->SetIntArrayRegion(env, a, 0, 3, (jint *)&b->page[page * PAGE_ENT + 6]);
	}
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jstring JNICALL EB(getExpireTime)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jstring s = b ? jstr(env, meta(b, "expire")) : NULL;
	pthread_mutex_unlock(&lk);
	return s;
}

JNIEXPORT jstring JNICALL EB(getUserIdString)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jstring s = b ? jstr(env, meta(b, "userId")) : NULL;
	pthread_mutex_unlock(&lk);
	return s;
}

static jboolean is_decodable(JNIEnv *env, jobject o, jstring id, int pre) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, pre);
	jboolean r = JNI_FALSE;
	if (b) {
		r = b->licensed && key_matches(env, b, id);
		set_int(env, o, "nvCheckDecode", b->licensed ? 0 : 1);
	}
	pthread_mutex_unlock(&lk);
	return r;
}

JNIEXPORT jboolean JNICALL EB(isDecodable)(JNIEnv *env, jobject o, jstring id) {
	return is_decodable(env, o, id, 0);
}

JNIEXPORT jint JNICALL EB(openBodyFile)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	pthread_mutex_unlock(&lk);
	return b ? 0 : -1;
}

JNIEXPORT void JNICALL EB(closeBodyFile)(JNIEnv *env, jobject o) {
}

/* length bytes of the body data from offset, zero-padded past its end */
JNIEXPORT jbyteArray JNICALL EB(getBodyBlock)(JNIEnv *env, jobject o, jint offset, jint length) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	jbyteArray a = NULL;
	if (b && b->decodable && offset >= 0 && length > 0 && offset < b->dataSize) {
		int32_t n = b->dataSize - offset < length ? b->dataSize - offset : length;
		unsigned char *buf = calloc(length, 1);
		if (!rd_at(b, b->dataOfs + offset, buf, n)) a = jbytes(env, buf, length);
		free(buf);
	}
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jboolean JNICALL EB(checkBodyBlock)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	unsigned char c;
	jboolean r = b && b->decodable && (b->dataSize == 0 || !rd_at(b, b->dataOfs, &c, 1));
	pthread_mutex_unlock(&lk);
	return r;
}

JNIEXPORT jboolean JNICALL EB(checkDecodeImage)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 0);
	unsigned char c;
	jboolean r = b && b->decodable
			&& (b->npage == 0 || !rd_at(b, b->page[0] + b->page[1] - 1, &c, 1));
	pthread_mutex_unlock(&lk);
	return r;
}

/* stand-in font files are plain: the chunk comes back unchanged */
JNIEXPORT jbyteArray JNICALL EB(decryptFontFile)(JNIEnv *env, jobject o, jbyteArray msg, jint len,
		jboolean first, jboolean last, jbyteArray userId, jint userIdLen) {
	if (!msg || len < 0 || len > (*env)->GetArrayLength(env, msg)) return NULL;
	jbyteArray a = (*env)->NewByteArray(env, len);
	jbyte *src = (*env)->GetByteArrayElements(env, msg, NULL);
	(*env)->SetByteArrayRegion(env, a, 0, len, src);
	(*env)->ReleaseByteArrayElements(env, msg, src, JNI_ABORT);
	return a;
}

JNIEXPORT jstring JNICALL EB(getLibraryVersion)(JNIEnv *env, jclass c) {
	return (*env)->NewStringUTF(env, "STANDIN 1.0 (libebook3 stand-in)");
}

/* ======================= jp.zensatec.libebook.book.EbiPre ======================= */

#define EP(name) Java_jp_zensatec_libebook_book_EbiPre_##name

JNIEXPORT void JNICALL EP(setAsset)(JNIEnv *env, jobject o, jobject fd, jlong off, jlong len) {
	set_asset(env, o, fd, off, len, 1);
}

JNIEXPORT jint JNICALL EP(openBook)(JNIEnv *env, jobject o, jstring path, jstring key) {
	return open_locked(env, o, path, key, 1);
}

JNIEXPORT void JNICALL EP(closeBook)(JNIEnv *env, jobject o) {
	close_locked(env, o, 1);
}

JNIEXPORT void JNICALL EP(getHeaderInfo)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 1);
	if (b) {
		set_text(env, o, "nvFileFormat", "EBIPRE", 0);
		set_header_common(env, o, b, 0, b->head + 24, b->nfont > 0 ? b->font[0].pages : 0);
		set_text(env, o, "nvBookURL", meta(b, "url"), 0);
		jclass c = (*env)->FindClass(env, "jp/zensatec/libebook/book/PreFontInfo");
		jmethodID m = (*env)->GetMethodID(env, c, "<init>", "()V");
		jfieldID fc = (*env)->GetFieldID(env, c, "code", "Ljava/lang/String;");
		jfieldID ff = (*env)->GetFieldID(env, c, "fileName", "Ljava/lang/String;");
		jfieldID fn = (*env)->GetFieldID(env, c, "name", "Ljava/lang/String;");
		jfieldID fb = (*env)->GetFieldID(env, c, "nativeEbixFileName", "[B");
		jfieldID fp = (*env)->GetFieldID(env, c, "priority", "I");
		jobjectArray a = (*env)->NewObjectArray(env, b->nfont, c, NULL);
		for (int i = 0; i < b->nfont; i++) {
			Font *f = &b->font[i];
			jobject fi = (*env)->NewObject(env, c, m);
			(*env)->SetObjectField(env, fi, fc, jstr(env, f->code));
			(*env)->SetObjectField(env, fi, ff, jstr(env, f->file));
			(*env)->SetObjectField(env, fi, fn, jstr(env, f->name));
			(*env)->SetObjectField(env, fi, fb, jbytes(env, f->file, (int)strlen(f->file)));
			(*env)->SetIntField(env, fi, fp, f->prio);
			(*env)->SetObjectArrayElement(env, a, i, fi);
			(*env)->DeleteLocalRef(env, fi);
		}
		jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "nvFontInfo",
				"[Ljp/zensatec/libebook/book/PreFontInfo;");
		(*env)->SetObjectField(env, o, f, a);
	}
	pthread_mutex_unlock(&lk);
}

JNIEXPORT jbyteArray JNICALL EP(getSubImage)(JNIEnv *env, jobject o, jint type) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 1);
	jbyteArray a = (b && type >= 0 && type < 6 && b->hasSub[type]) ? head_image(env, b, &b->sub[type]) : NULL;
	pthread_mutex_unlock(&lk);
	return a;
}

JNIEXPORT jstring JNICALL EP(getExpireTime)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 1);
	jstring s = b ? jstr(env, meta(b, "expire")) : NULL;
	pthread_mutex_unlock(&lk);
	return s;
}

JNIEXPORT jstring JNICALL EP(getUserIdString)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 1);
	jstring s = b ? jstr(env, meta(b, "userId")) : NULL;
	pthread_mutex_unlock(&lk);
	return s;
}

JNIEXPORT jboolean JNICALL EP(isDecodable)(JNIEnv *env, jobject o, jstring id) {
	return is_decodable(env, o, id, 1);
}

/*
 * The caller hands in a P2B triple (position, 0, scale) from EBook.getPageToBookmark
 * as (w, h, depth); the result is the page of the text size's page file at that
 * place, or -1 for an unknown size or position. The file name is not used.
 */
JNIEXPORT jint JNICALL EP(getPageSizeIndex)(JNIEnv *env, jobject o, jstring file, jstring size,
		jint pos, jint zero, jint scale) {
	if (!size) return -1;
	pthread_mutex_lock(&lk);
	Book *b = book_of(env, o, 1);
	int r = -1;
	const char *s = (*env)->GetStringUTFChars(env, size, NULL);
	for (int i = 0; b && i < b->nfont; i++) {
		Font *f = &b->font[i];
		if (strcmp(f->code, s) || scale <= 0 || pos < 0 || f->pages <= 0) continue;
		int64_t p = (int64_t)pos * f->pages / scale;
		r = (int)(p >= f->pages ? f->pages - 1 : p);
		break;
	}
	(*env)->ReleaseStringUTFChars(env, size, s);
	pthread_mutex_unlock(&lk);
	return r;
}

JNIEXPORT jstring JNICALL EP(getLibraryVersion)(JNIEnv *env, jclass c) {
	return (*env)->NewStringUTF(env, "STANDIN 1.0 (libebook3 stand-in)");
}
