// Stand-in server for tests and runs, not the maker's: the trunk, free-book, store, campaign and push APIs on 127.0.0.1.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.BookMaker;

/**
 * One HTTP server doing the work of the app's servers with its own in-memory state. The paths are
 * the real ones without their hosts (Build.server and the "ebireader.server" property point every
 * host at {@link #base()}):
 * <ul>
 * <li>/trunk_mobile/NAME.asp: the trunk API, free books and push hub ({@link TrunkApi}); book
 * files, covers and EBDL lists ({@link TrunkApi#files}).</li>
 * <li>/support/receive_log.asp: log upload.</li>
 * <li>/ebifx/*: the fonts FontDownload fetches ({@link FontFiles}).</li>
 * <li>/ebi_coupon/*, /bundle: campaigns and coupons; /ebj/api/...: store login; other paths: the
 * shop pages and the purchase stand-in ({@link StoreApi}).</li>
 * </ul>
 * A book in the catalog is kept as its images (or text) and meta; each device gets a copy made by
 * {@link BookMaker} for its envID. Key-issuing calls always refuse.
 */
public final class StandInServer {

	/** an account of the trunk and the store */
	static final class Account {
		String email;
		String password;
		String nickname;
		String userId;
		String snsToken;
		int nextFolder = 1;
		final Map<Integer, String[]> folders = new LinkedHashMap<Integer, String[]>(); // id -> name, order
		final Map<String, Entry> books = new LinkedHashMap<String, Entry>();
		/** books deleted from the cloud, answered "del" by the synchronize calls */
		final Map<String, Long> deleted = new HashMap<String, Long>();
		final Map<String, Device> devices = new LinkedHashMap<String, Device>();
		/** every device ever registered (get_connected_devicelist) */
		final List<Device> history = new ArrayList<Device>();
		final Map<String, String[]> conditions = new HashMap<String, String[]>(); // bookId -> node1..5, moddate
	}

	/** a book in an account's cloud */
	static final class Entry {
		String bookId;
		int folder;
		long modified;
		long bought;
		String condition;
		String bbdate;
	}

	static final class Device {
		String pcid;
		String envID;
		String name;
	}

	static final class Session {
		String id;
		Account account;
		String envID;
		long last;
		boolean replaced;
	}

	/** a catalog book: meta (BookMaker keys plus sku, series, photobook, browserSpecial, ebipre) and its pages */
	static final class Book {
		String id;
		Map<String, String> meta;
		List<File> images;
		String text;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Book> catalog = new LinkedHashMap<String, Book>();
	/** author ids: one a writer */
	final Map<String, Integer> authorIds = new HashMap<String, Integer>();
	/** ids of the catalog books given away for a limited time */
	final List<String> freeBooks = new ArrayList<String>();
	/** file tokens: token -> bookId, envID */
	final Map<String, String[]> issued = new HashMap<String, String[]>();
	/** EBDL list tokens: token -> email, bookId */
	final Map<String, String[]> ebdl = new HashMap<String, String[]>();
	/** open transfers: procid -> kind ("down"/"up"), session id, bookId, folder, bbdate, condition */
	final Map<String, String[]> transfers = new HashMap<String, String[]>();
	/** campaigns: id -> price, valid end date (yyyy/MM/dd) */
	final Map<String, String[]> campaigns = new LinkedHashMap<String, String[]>();
	/** coupons: campaign id + TAB + email -> code, status */
	final Map<String, String[]> coupons = new HashMap<String, String[]>();
	/** push hub: registration id -> handle, userid */
	final Map<String, String[]> hub = new HashMap<String, String[]>();
	/** push deliveries reported by the app: registration id, push id, status */
	final List<String[]> receipts = new ArrayList<String[]>();
	/** store sessions (cookie) -> email */
	final Map<String, String> storeSessions = new HashMap<String, String>();
	/** uploaded logs: cid, logver, bytes */
	final List<Object[]> logs = new ArrayList<Object[]>();
	/** dealers of get_shoplist: name, dealer id */
	final List<String[]> shops = new ArrayList<String[]>(Arrays.asList(
			new String[] { "In-app store", "30301" }, new String[] { "Web store", "1000" }));

	/** the next book file reply: "error" (500) or "short" (broken off after half its bytes); null: none */
	String fileFault;
	/** bytes per second of book file replies (0: as fast as the line goes) */
	int fileRate;
	/** the Range header of each book file request ("null" for none), in order */
	final List<String> fileRanges = new ArrayList<String>();

	String latest = "1.0.0";
	String minimum = "1.0.0";
	boolean maintenance;
	String nextMaintenance = "";
	/** idle time after which a session answers 1001 */
	long sessionLife = 30 * 60 * 1000L;
	static final int MAX_DEVICES = 5;

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	final File dir;
	private final SecureRandom random = new SecureRandom();

	private StandInServer(int port) throws IOException {
		dir = Files.createTempDirectory("standin-server").toFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final TrunkApi trunk = new TrunkApi(this);
		final StoreApi store = new StoreApi(this);
		final FontFiles fonts = new FontFiles(dir);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange h) throws IOException {
				try {
					Exchange x = new Exchange(h);
					synchronized (StandInServer.this) {
						if (x.path.startsWith("/trunk_mobile/") || x.path.equals("/support/receive_log.asp")) {
							trunk.handle(x);
						} else if (x.path.startsWith("/ebifx/")) {
							fonts.handle(x);
						} else {
							store.handle(x);
						}
					}
					x.send();
				} catch (Exception e) {
					e.printStackTrace();
					h.sendResponseHeaders(500, -1);
					h.close();
				}
			}
		});
		http.setExecutor(pool);
	}

	/** Starts a server on 127.0.0.1 at port (0: any free port). */
	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer(port);
		s.http.start();
		return s;
	}

	/** "http://127.0.0.1:PORT/" */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Adds an account that can log in with email and password (plain). */
	public synchronized void addAccount(String email, String password) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.nickname = email.substring(0, Math.max(email.indexOf('@'), 0));
		a.userId = "U" + token().substring(0, 10);
		accounts.put(email.toLowerCase(), a);
	}

	/**
	 * Puts a catalog book into the account's cloud, bought now, in the folder of that name (made
	 * if absent; null: no folder).
	 * 
	 * @param meta BookMaker meta, with bookId (made if absent), name, writer, and optional sku and
	 *            ebipre (an .ebipre edition: text-size codes with their page counts, "0:4,2:2",
	 *            taking the pages in order)
	 * @param pages page images, or one .txt file for a text book
	 * @return the book id
	 */
	public synchronized String addCloudBook(String email, String folder, Map<String, String> meta, File... pages)
			throws IOException {
		Account a = accounts.get(email.toLowerCase());
		Book b = addBook(meta, pages);
		Entry e = new Entry();
		e.bookId = b.id;
		e.folder = folder == null ? 0 : folderId(a, folder);
		e.modified = e.bought = System.currentTimeMillis();
		a.books.put(b.id, e);
		return b.id;
	}

	/** Gives a catalog book away until meta "expire" (yyyyMMddHHmm; none: no end). @return the book id */
	public synchronized String addFreeBook(Map<String, String> meta, File... pages) throws IOException {
		Book b = addBook(meta, pages);
		if (!b.meta.containsKey("expire")) {
			b.meta.put("expire", "209912312359");
		}
		freeBooks.add(b.id);
		return b.id;
	}

	/** Adds a bundle campaign whose coupons are worth price until validEnd (yyyy/MM/dd). */
	public synchronized void addCampaign(String id, int price, String validEnd) {
		campaigns.put(id, new String[] { Integer.toString(price), validEnd });
	}

	/** Ends every session now: the next trunk call answers 1001. */
	public synchronized void expireSessions() {
		for (Session s : sessions.values()) {
			s.last = 0;
		}
	}

	/** Maintenance now (2000 from every trunk call) or the notice of the next one. */
	public synchronized void setMaintenance(boolean now, String next) {
		maintenance = now;
		nextMaintenance = next == null ? "" : next;
	}

	/** The next book file transfer fails: with a server error (500), or broken off after half its bytes (shortBody). */
	public synchronized void failNextFile(boolean shortBody) {
		fileFault = shortBody ? "short" : "error";
	}

	/** Book files are sent at this many bytes per second from now on (0: full speed), as on a slow line. */
	public synchronized void setFileRate(int bytesPerSecond) {
		fileRate = bytesPerSecond;
	}

	/** The Range header of each book file request so far ("null" for none). */
	public synchronized List<String> fileRanges() {
		return new ArrayList<String>(fileRanges);
	}

	/** The reader versions get_readerversion answers. */
	public synchronized void setReaderVersion(String latest, String minimum) {
		this.latest = latest;
		this.minimum = minimum;
	}

	/** The last uploaded log file, or null. */
	public synchronized byte[] lastLog() {
		return logs.isEmpty() ? null : (byte[]) logs.get(logs.size() - 1)[2];
	}

	private Book addBook(Map<String, String> meta, File... pages) {
		Book b = new Book();
		b.meta = new LinkedHashMap<String, String>(meta);
		b.id = meta.containsKey("bookId") ? meta.get("bookId") : "JPN-" + token().substring(0, 8).toUpperCase();
		b.meta.put("bookId", b.id);
		if (!b.meta.containsKey("titleId")) {
			b.meta.put("titleId", Integer.toString(900000 + catalog.size())); // a book of no series: a title of its own
		}
		if (b.meta.get("writer") != null && !authorIds.containsKey(b.meta.get("writer"))) {
			authorIds.put(b.meta.get("writer"), authorIds.size() + 1);
		}
		if (pages.length == 1 && pages[0].getName().endsWith(".txt")) {
			try {
				b.text = new String(Files.readAllBytes(pages[0].toPath()), "UTF-8");
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			b.images = new ArrayList<File>();
		} else {
			b.images = Arrays.asList(pages);
			b.meta.put("totalPage", Integer.toString(pages.length));
		}
		catalog.put(b.id, b);
		return b;
	}

	int folderId(Account a, String name) {
		for (Map.Entry<Integer, String[]> f : a.folders.entrySet()) {
			if (f.getValue()[0].equals(name)) {
				return f.getKey();
			}
		}
		int id = a.nextFolder++;
		a.folders.put(id, new String[] { name, Integer.toString(id) });
		return id;
	}

	/** the book file issued for envID, made once */
	synchronized File copy(Book b, String envID) throws IOException {
		File f = new File(dir, b.id + "-" + md5(envID) + ".ebix");
		if (!f.exists()) {
			if (b.text != null) {
				BookMaker.makeText(f, envID, b.text, b.meta);
			} else {
				BookMaker.make(f, envID, b.images, b.meta);
			}
		}
		return f;
	}

	/**
	 * A file of the book's .ebipre edition issued for envID, made once: ID.ebipre, or the page file
	 * ID-CODE.ebix of a text size; null for another name or a book without that edition.
	 */
	synchronized File preCopy(Book b, String envID, String name) throws IOException {
		if (!b.meta.containsKey("ebipre")) {
			return null;
		}
		File d = new File(dir, b.id + "-" + md5(envID));
		File pre = new File(d, b.id + ".ebipre");
		if (!pre.exists()) {
			d.mkdirs();
			Map<String, File> sizes = new LinkedHashMap<String, File>();
			int first = 0;
			for (String size : b.meta.get("ebipre").split(",")) {
				String[] c = size.split(":");
				int n = Integer.parseInt(c[1]);
				Map<String, String> meta = new LinkedHashMap<String, String>(b.meta);
				meta.put("totalPage", c[1]);
				sizes.put(c[0], new File(d, b.id + "-" + c[0] + ".ebix"));
				BookMaker.make(sizes.get(c[0]), envID, b.images.subList(first, first + n), meta);
				first += n;
			}
			BookMaker.makePre(pre, envID, sizes, b.meta);
		}
		File f = new File(d, name);
		return f.isFile() ? f : null;
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static String md5(String s) {
		return digest("MD5", s);
	}

	/** lower-case hex digest, as the app's Digest.hash */
	static String digest(String algorithm, String s) {
		try {
			StringBuilder r = new StringBuilder();
			for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"))) {
				r.append(String.format("%02x", x));
			}
			return r.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** a password as sent: plain, SHA-1 of it (trunk, store) or of it in lower case (coupon login) */
	static boolean passwordMatches(Account a, String sent) {
		return sent != null && (sent.equals(a.password) || sent.equalsIgnoreCase(digest("SHA", a.password))
				|| sent.equalsIgnoreCase(digest("SHA", a.password.toLowerCase())));
	}

	/** Runs the server alone: java stubs.server.StandInServer [PORT] */
	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in server at " + s.base());
	}
}
