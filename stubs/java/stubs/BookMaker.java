package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in tool, not part of the app: makes books in the plain stand-in format read by
 * stubs/native/ebook3.c (the stand-in for the maker's libebook3); the format is
 * documented at the top of that file. It is not the maker's format and holds no key:
 * a book records the device ID (envID) it was issued for, and the stand-in library
 * serves its pages only to that ID. Used by the stand-in server and by tests.
 * <ul>
 * <li>{@link #make}: an image book (.ebi / .ebix) from PNG, JPEG or BMP pages, stored unchanged.</li>
 * <li>{@link #makeText}: a text book (body format "zbf") whose body is the UTF-8 text, for the
 * XMDF stand-in (stubs/native/xmdf_CA.c) to page; there a line starting with '#' is a heading
 * (table of contents).</li>
 * <li>{@link #makePre}: an .ebipre naming one page .ebix per text size.</li>
 * </ul>
 * Meta keys: the header strings (name, nameK, series, seriesK, writer, writerK, publisher,
 * publisherK, classId, date, language, isbn, redistId, bookId, stich, info, volumeTitle, volume,
 * totalPage), expire (yyyyMMddHHmm), userId, url (.ebipre book URL); and for the layout:
 * titleId, volumeIndex, chapters ("name@page|..."), ui (UI page numbers "0,1,2,..."),
 * jumps ("page:target@x,y,w,h|..." in image pixels), thumbnail, scroop, cover, link,
 * copyright, addendum (image files) and add (added navigation pages, "file|file"); links "1"
 * turns on a text book's link flag (its URLs can be followed).
 * <pre>
 * java stubs.BookMaker OUT ENVID [key=value ...] IMAGE ...
 * java stubs.BookMaker -text OUT ENVID [key=value ...] TEXTFILE
 * java stubs.BookMaker -pre OUT ENVID [key=value ...] CODE:PAGE_EBIX ...
 * </pre>
 * ENVID "-" (or null / "" in the methods) makes a book with no licence.
 */
public final class BookMaker {

	private static final int KEY_LEN = 1120;
	private static final int EBI_KEY = 128;
	private static final int EBI_REC = 1248;
	private static final int PRE_KEY = 104;
	private static final int PRE_REC = 1224;
	/** scale of the P2B position */
	private static final int P2B_SCALE = 1000000;
	private static final String[] SUBS = { "thumbnail", "scroop", "cover", "link", "copyright", "addendum" };
	private static final List<String> LAYOUT_KEYS = Arrays.asList("titleId", "volumeIndex",
			"chapters", "ui", "jumps", "add", "thumbnail", "scroop", "cover", "link", "copyright",
			"addendum", "links");

	private BookMaker() {
	}

	/** An image book, one page per image, the first image also as thumbnail. */
	public static void make(File out, String envID, List<File> images) throws IOException {
		make(out, envID, images, null);
	}

	/** An image book with header strings and layout from meta (see the class comment). */
	public static void make(File out, String envID, List<File> images, Map<String, String> meta)
			throws IOException {
		meta = meta == null ? new HashMap<String, String>() : meta;
		if (!images.isEmpty() && !meta.containsKey("thumbnail")) {
			meta = new HashMap<String, String>(meta);
			meta.put("thumbnail", images.get(0).getPath());
		}
		int n = images.size();
		byte[][] jumps = new byte[n][];
		for (int i = 0; i < n; i++) {
			jumps[i] = new byte[0];
		}
		if (meta.get("jumps") != null) {
			for (String j : meta.get("jumps").split("\\|")) {
				String[] a = j.split("[:@,]");
				int p = Integer.parseInt(a[0].trim());
				ByteBuffer r = le(10);
				for (int k = 1; k <= 5; k++) {
					r.putShort((short) Integer.parseInt(a[k].trim()));
				}
				jumps[p] = concat(jumps[p], r.array());
			}
		}
		int[] ui = new int[n];
		String[] uiList = meta.get("ui") == null ? null : meta.get("ui").split(",");
		for (int i = 0; i < n; i++) {
			ui[i] = uiList == null ? i + 1 : Integer.parseInt(uiList[i].trim());
		}

		byte[] head = header(envID, meta, "ebi");
		byte[] records = records(meta, null);
		int bodyOfs = head.length + records.length;
		byte[] chpt = chapters(meta);
		int dataOfs = bodyOfs + chpt.length + 8 + 36 * n;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteBuffer table = le(8 + 36 * n);
		table.put("PAGE".getBytes(StandardCharsets.US_ASCII)).putInt(36 * n);
		for (int i = 0; i < n; i++) {
			byte[] img = Files.readAllBytes(images.get(i).toPath());
			int[] size = imageSize(images.get(i));
			table.putInt(dataOfs + data.size()).putInt(jumps[i].length + img.length)
					.putInt(jumps[i].length).putInt(size[0]).putInt(size[1]).putInt(ui[i])
					.putInt((int) (((long) i * P2B_SCALE + n - 1) / n)).putInt(0).putInt(P2B_SCALE);
			data.write(jumps[i]);
			data.write(img);
		}
		byte[] flags = flags(meta, envID, n > 0 && meta.get("jumps") != null);
		write(out, head, flags, data.size(), bodyOfs, records, chpt, table.array(), data.toByteArray());
	}

	/** A text book: body format "zbf", no pages, the body being the text as UTF-8. */
	public static void makeText(File out, String envID, String text, Map<String, String> meta)
			throws IOException {
		meta = meta == null ? new HashMap<String, String>() : meta;
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		byte[] head = header(envID, meta, "zbf");
		byte[] records = records(meta, null);
		byte[] table = le(8).put("PAGE".getBytes(StandardCharsets.US_ASCII)).putInt(0).array();
		write(out, head, flags(meta, envID, "1".equals(meta.get("links"))), body.length, head.length + records.length,
				records, chapters(meta), table, body);
	}

	/**
	 * An .ebipre: sizes maps each text-size code (one hex digit, first = highest priority) to its
	 * page .ebix, whose page count it records; the page files go in the directory named like out
	 * without ".ebipre". Thumbnail and scroop come from meta.
	 */
	public static void makePre(File out, String envID, Map<String, File> sizes, Map<String, String> meta)
			throws IOException {
		meta = meta == null ? new HashMap<String, String>() : meta;
		ByteArrayOutputStream fonts = new ByteArrayOutputStream();
		int prio = sizes.size();
		for (Map.Entry<String, File> e : sizes.entrySet()) {
			byte[] names = (e.getKey() + "\0" + e.getValue().getName() + "\0" + e.getKey() + "\0")
					.getBytes(StandardCharsets.UTF_8);
			ByteBuffer d = le(8 + names.length).putInt(prio--).putInt(pageCount(e.getValue()));
			fonts.write(record("FONT", d.put(names).array()));
		}
		byte[] head = new byte[PRE_REC];
		System.arraycopy("EBIPRE".getBytes(StandardCharsets.US_ASCII), 0, head, 0, 6);
		System.arraycopy("STANDIN1".getBytes(StandardCharsets.US_ASCII), 0, head, 16, 8);
		System.arraycopy(flags(meta, envID, false), 0, head, 24, 8);
		licence(head, PRE_KEY, envID);
		try (RandomAccessFile f = new RandomAccessFile(out, "rw")) {
			f.setLength(0);
			f.write(head);
			f.write(records(meta, fonts.toByteArray()));
		}
	}

	/** the fixed header of an image or text book, up to the end of the licence slot */
	private static byte[] header(String envID, Map<String, String> meta, String format) {
		byte[] h = new byte[EBI_REC];
		System.arraycopy("HVQBOOK4".getBytes(StandardCharsets.US_ASCII), 0, h, 0, 8);
		System.arraycopy("STANDIN1".getBytes(StandardCharsets.US_ASCII), 0, h, 16, 8);
		System.arraycopy(format.getBytes(StandardCharsets.US_ASCII), 0, h, 76, format.length());
		System.arraycopy("1.00".getBytes(StandardCharsets.US_ASCII), 0, h, 84, 4);
		ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(92, intMeta(meta, "titleId"));
		b.putInt(96, intMeta(meta, "volumeIndex"));
		licence(h, EBI_KEY, envID);
		return h;
	}

	private static void licence(byte[] h, int off, String envID) {
		if (envID == null || envID.isEmpty() || envID.equals("-")) {
			return;
		}
		byte[] id = envID.getBytes(StandardCharsets.UTF_8);
		if (id.length >= KEY_LEN) {
			throw new IllegalArgumentException("envID too long");
		}
		System.arraycopy(id, 0, h, off, id.length);
	}

	private static byte[] flags(Map<String, String> meta, String envID, boolean links) {
		byte[] f = new byte[8];
		f[1] = (byte) (meta.get("thumbnail") != null ? 1 : 0);
		f[0] = (byte) (meta.get("scroop") != null ? 1 : 0);
		for (int t = 2; t <= 5; t++) {
			f[t] = (byte) (meta.get(SUBS[t]) != null ? 1 : 0);
		}
		if (meta.get("add") != null) {
			f[5] = 2;
		}
		f[6] = (byte) (envID == null || envID.isEmpty() || envID.equals("-") ? 0 : 1);
		f[7] = (byte) (links ? 1 : 0);
		return f;
	}

	/** META, SUBn and ADD records, then extra records, then END */
	private static byte[] records(Map<String, String> meta, byte[] extra) throws IOException {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : meta.entrySet()) {
			if (!LAYOUT_KEYS.contains(e.getKey()) && e.getValue() != null) {
				m.write((e.getKey() + "\0" + e.getValue() + "\0").getBytes(StandardCharsets.UTF_8));
			}
		}
		r.write(record("META", m.toByteArray()));
		for (int t = 0; t < SUBS.length; t++) {
			if (meta.get(SUBS[t]) != null) {
				r.write(record("SUB" + t, image(new File(meta.get(SUBS[t])))));
			}
		}
		if (meta.get("add") != null) {
			for (String a : meta.get("add").split("\\|")) {
				r.write(record("ADD ", image(new File(a))));
			}
		}
		if (extra != null) {
			r.write(extra);
		}
		r.write(record("END ", new byte[0]));
		return r.toByteArray();
	}

	/** image record data: jump length 0, width, height, image bytes */
	private static byte[] image(File f) throws IOException {
		int[] size = imageSize(f);
		byte[] img = Files.readAllBytes(f.toPath());
		return le(12 + img.length).putInt(0).putInt(size[0]).putInt(size[1]).put(img).array();
	}

	private static byte[] record(String tag, byte[] data) {
		return le(8 + data.length).put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(data.length)
				.put(data).array();
	}

	/** the CHPT block; names in Shift_JIS */
	private static byte[] chapters(Map<String, String> meta) {
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		int count = 0;
		if (meta.get("chapters") != null) {
			for (String c : meta.get("chapters").split("\\|")) {
				int at = c.lastIndexOf('@');
				byte[] name = c.substring(0, at).getBytes(Charset.forName("Shift_JIS"));
				byte[] ent = le(6 + name.length).putInt(Integer.parseInt(c.substring(at + 1).trim()))
						.putShort((short) name.length).put(name).array();
				e.write(ent, 0, ent.length);
				count++;
			}
		}
		int len = Math.max(e.size(), 4);
		ByteBuffer b = le(36 + len);
		b.put("CHPT".getBytes(StandardCharsets.US_ASCII));
		b.putShort(18, (short) count);
		b.putInt(32, 4 + len);
		b.position(36);
		b.put(e.toByteArray());
		return b.array();
	}

	private static void write(File out, byte[] head, byte[] flags, int dataSize, int bodyOfs,
			byte[] records, byte[] chpt, byte[] table, byte[] data) throws IOException {
		System.arraycopy(flags, 0, head, 104, 8);
		ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(24, dataSize);
		b.putInt(100, bodyOfs);
		try (RandomAccessFile f = new RandomAccessFile(out, "rw")) {
			f.setLength(0);
			f.write(head);
			f.write(records);
			f.write(chpt);
			f.write(table);
			f.write(data);
		}
	}

	/** page count of a stand-in .ebix, from its PAGE block */
	private static int pageCount(File ebix) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(ebix, "r")) {
			byte[] h = new byte[128];
			f.readFully(h);
			int body = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt(100);
			f.seek(body + 32);
			int clen = Integer.reverseBytes(f.readInt());
			f.seek(body + 32 + clen + 4);
			return Integer.reverseBytes(f.readInt()) / 36;
		}
	}

	private static int[] imageSize(File f) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			Iterator<ImageReader> it = in == null ? null : ImageIO.getImageReaders(in);
			if (it == null || !it.hasNext()) {
				throw new IOException("not an image: " + f);
			}
			ImageReader r = it.next();
			try {
				r.setInput(in);
				return new int[] { r.getWidth(0), r.getHeight(0) };
			} finally {
				r.dispose();
			}
		}
	}

	private static int intMeta(Map<String, String> meta, String key) {
		return meta.get(key) == null ? 0 : Integer.parseInt(meta.get(key).trim());
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Command line; see the class comment. */
	public static void main(String[] args) throws IOException {
		List<String> a = new ArrayList<String>(Arrays.asList(args));
		String mode = a.isEmpty() || !a.get(0).startsWith("-") ? "" : a.remove(0);
		if (a.size() < 3) {
			System.err.println("usage: BookMaker [-text|-pre] OUT ENVID [key=value ...] INPUT ...");
			System.exit(2);
		}
		File out = new File(a.remove(0));
		String envID = a.remove(0);
		Map<String, String> meta = new LinkedHashMap<String, String>();
		List<String> inputs = new ArrayList<String>();
		for (String s : a) {
			int eq = s.indexOf('=');
			if (eq > 0) {
				meta.put(s.substring(0, eq), s.substring(eq + 1));
			} else {
				inputs.add(s);
			}
		}
		if (mode.equals("-text")) {
			makeText(out, envID, new String(Files.readAllBytes(new File(inputs.get(0)).toPath()),
					StandardCharsets.UTF_8), meta);
		} else if (mode.equals("-pre")) {
			Map<String, File> sizes = new LinkedHashMap<String, File>();
			for (String s : inputs) {
				int c = s.indexOf(':');
				sizes.put(s.substring(0, c), new File(s.substring(c + 1)));
			}
			makePre(out, envID, sizes, meta);
		} else {
			List<File> images = new ArrayList<File>();
			for (String s : inputs) {
				images.add(new File(s));
			}
			make(out, envID, images, meta);
		}
	}
}
