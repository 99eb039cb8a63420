// Stand-in server for tests and runs, not the maker's: the trunk API, free books, push hub, book files and log upload.
package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.Exchange.Fail;
import stubs.server.StandInServer.Account;
import stubs.server.StandInServer.Book;
import stubs.server.StandInServer.Device;
import stubs.server.StandInServer.Entry;
import stubs.server.StandInServer.Session;

/**
 * POST form to /trunk_mobile/NAME.asp; the reply is "code TAB message" then the lines of
 * EBIHttpClient, FreeBookHttpClient and NotificationHttpClient (0: OK; 1000 invalid request,
 * 1001 session expired, 1002 session taken by a newer login of the device, 1003 not found or
 * wrong password, 1004 refused, 1005 bad name / not registered, 1006 no such device, 2000
 * maintenance). Also GET /trunk_mobile/books/TOKEN/NAME (a book copy, with Range),
 * /trunk_mobile/covers/BOOKID, /trunk_mobile/ebdl_list.asp and the multipart
 * /support/receive_log.asp.
 */
final class TrunkApi {

	/** key of the connected-device history, the placeholder CheckEnvFunc decodes it with */
	private static final String HISTORY_KEY = "RC4_KEY_PLACEHOLDER";
	private static final long RECENT = 30L * 24 * 60 * 60 * 1000;

	private final StandInServer s;

	TrunkApi(StandInServer s) {
		this.s = s;
	}

	void handle(Exchange x) throws Exception {
		if (x.path.equals("/support/receive_log.asp")) {
			receiveLog(x);
			return;
		}
		String name = x.path.substring("/trunk_mobile/".length());
		if (files(x, name)) {
			return;
		}
		if (!name.endsWith(".asp")) {
			x.status(404);
			return;
		}
		name = name.substring(0, name.length() - 4);
		try {
			if (name.equals("connection_check")) {
				x.text("abcdefg\nがぎぐげご\n赤青黄\n");
				return;
			}
			if (s.maintenance) {
				throw new Fail(2000, "maintenance");
			}
			if (!freeBooks(x, name) && !push(x, name) && !trunk(x, name)) {
				x.status(404);
			}
		} catch (Fail f) {
			x.lines(f.code, f.getMessage());
		}
	}

	/** accounts, devices, folders, books, sync, reading state, transfers; false if not a trunk name */
	private boolean trunk(Exchange x, String name) throws Fail {
		switch (name) {
		case "trunk_connect": {
			x.need("check");
			String envID = x.need("envID");
			Account a = login(x);
			if ("logout".equals(x.get("mode"))) {
				for (Iterator<Session> i = s.sessions.values().iterator(); i.hasNext();) {
					Session o = i.next();
					if (o.account == a && o.envID.equals(envID)) {
						i.remove();
					}
				}
				x.lines(0, "OK", "", a.email, a.nickname);
				return true;
			}
			for (Session o : s.sessions.values()) {
				if (o.account == a && o.envID.equals(envID)) {
					o.replaced = true;
				}
			}
			x.lines(0, "OK", newSession(a, envID).id, a.email, a.nickname);
			return true;
		}
		case "get_readerversion":
			x.need("cid");
			x.lines(0, "OK", s.latest, s.minimum, s.base() + "reader/update.html");
			return true;
		case "trunk_service_info":
			x.lines(0, "OK", s.nextMaintenance);
			return true;
		case "get_synchronize_status":
			x.need("cid");
			x.lines(0, "OK", "OK");
			return true;
		case "get_shoplist": {
			session(x);
			List<Object> rows = new ArrayList<Object>();
			rows.add(s.shops.size());
			for (String[] shop : s.shops) {
				rows.add(shop[0] + "\t" + shop[1]);
			}
			x.lines(0, "OK", rows.toArray());
			return true;
		}
		case "get_download_key":
		case "get_regist_book_confirm":
			session(x);
			throw new Fail(1004, "book keys are not issued");
		default:
			break;
		}
		if (name.startsWith("synchronize") || name.equals("restore_book")) {
			sync(x, name, session(x).account);
		} else if (name.contains("folder")) {
			folders(x, name, session(x).account);
		} else if (name.contains("device")) {
			devices(x, name, session(x));
		} else {
			return books(x, name);
		}
		return true;
	}

	private void folders(Exchange x, String name, Account a) throws Fail {
		switch (name) {
		case "get_folderlist": {
			List<Object> rows = new ArrayList<Object>();
			boolean withSystem = x.get("mode") != null;
			if (withSystem) {
				rows.add("-1\tAll\t" + count(a, -1) + "\t0");
				rows.add("0\tLibrary\t" + count(a, 0) + "\t0");
				rows.add("-3\tPhotobooks\t" + count(a, -3) + "\t0");
				rows.add("9999\tTrash\t" + count(a, 9999) + "\t0");
			}
			for (Map.Entry<Integer, String[]> f : a.folders.entrySet()) {
				rows.add(f.getKey() + "\t" + f.getValue()[0] + "\t" + count(a, f.getKey()) + "\t" + f.getValue()[1]);
			}
			rows.add(0, rows.size());
			x.lines(0, "OK", rows.toArray());
			return;
		}
		case "create_folder":
			a.folders.put(a.nextFolder, new String[] { clean(x.need("name")), Integer.toString(a.nextFolder) });
			a.nextFolder++;
			break;
		case "rename_folderlist":
			folder(a, x.number("folderid"))[0] = clean(x.need("name"));
			break;
		case "delete_folder": {
			int id = x.number("folderid");
			folder(a, id);
			a.folders.remove(id);
			for (Entry e : a.books.values()) {
				if (e.folder == id) {
					e.folder = 0;
					e.modified = System.currentTimeMillis();
				}
			}
			break;
		}
		case "move_folder": {
			String[] f = folder(a, x.number("folderid"));
			String[] t = folder(a, x.number("targetid"));
			String order = f[1];
			f[1] = t[1];
			t[1] = order;
			break;
		}
		case "get_storage_folder":
			x.lines(0, "OK", folder(a, x.number("folderid"))[0]);
			return;
		default:
			x.status(404);
			return;
		}
		x.lines(0, "OK");
	}

	private void devices(Exchange x, String name, Session se) throws Fail {
		Account a = se.account;
		switch (name) {
		case "regist_device": {
			String devName = clean(x.get("name"));
			if (devName.isEmpty()) {
				throw new Fail(1005, "no device name");
			}
			if (device(a, se.envID) != null) {
				throw new Fail(1003, "already registered");
			}
			if (a.devices.size() >= StandInServer.MAX_DEVICES) {
				throw new Fail(1004, "too many devices");
			}
			Device d = new Device();
			d.pcid = "PC" + s.token().substring(0, 12).toUpperCase();
			d.envID = se.envID;
			d.name = devName;
			a.devices.put(d.pcid, d);
			a.history.add(d);
			break;
		}
		case "regist_device_with_newid": {
			Device old = pcid(a, x.need("pcid"));
			Device mine = device(a, se.envID);
			if (mine != null && mine != old) {
				a.devices.remove(mine.pcid);
			}
			old.envID = se.envID;
			a.history.add(old);
			break;
		}
		case "get_devicelist":
		case "get_nearby_devicelist": {
			List<Object> rows = new ArrayList<Object>();
			rows.add(a.devices.size());
			for (Device d : a.devices.values()) {
				boolean self = d.envID.equals(se.envID);
				rows.add(name.equals("get_devicelist") ? d.pcid + "\t" + d.name + "\t" + (self ? "self" : "android")
						: d.pcid + "\t" + d.name + "\t" + d.envID + "\t" + (self ? "1" : "0"));
			}
			x.lines(0, "OK", rows.toArray());
			return;
		}
		case "get_connected_devicelist": {
			List<Object> rows = new ArrayList<Object>();
			rows.add(rc4(Integer.toString(a.history.size())));
			for (Device d : a.history) {
				rows.add(rc4(d.pcid + "\t" + d.envID + "\t" + d.name));
			}
			x.lines(0, "OK", rows.toArray());
			return;
		}
		case "remove_device":
			a.devices.remove(pcid(a, x.need("pcid")).pcid);
			break;
		case "rename_device": {
			Device d = pcid(a, x.need("pcid"));
			String n = clean(x.get("name"));
			if (n.isEmpty()) {
				throw new Fail(1005, "no device name");
			}
			d.name = n;
			break;
		}
		default:
			x.status(404);
			return;
		}
		x.lines(0, "OK");
	}

	private void sync(Exchange x, String name, Account a) throws Fail {
		List<Object> rows = new ArrayList<Object>();
		switch (name) {
		case "synchronize_folder": {
			int folder = x.number("folderid");
			long from = date("yyyy/MM/dd HH:mm", x.need("modifiedfrom"));
			List<Entry> list = list(a, folder);
			int changed = 0;
			for (Entry e : list) {
				changed += e.modified >= from ? 1 : 0;
			}
			for (long t : a.deleted.values()) {
				changed += t >= from ? 1 : 0;
			}
			x.lines(0, "OK", changed + (list.size() != x.number("booknum") ? 1 : 0));
			return;
		}
		case "synchronize_integration":
		case "synchronize_local":
		case "synchronize_photobook":
			for (String id : ids(x)) {
				rows.add(id + "\t" + (a.deleted.containsKey(id) && !a.books.containsKey(id) ? "del" : "ok"));
			}
			break;
		case "synchronize_begin":
			for (Entry e : a.books.values()) {
				rows.add(e.bookId + "\tXX\t1");
			}
			break;
		case "synchronize_commit":
		case "restore_book": {
			int n = 0;
			for (String id : ids(x)) {
				if (name.equals("restore_book") && a.deleted.remove(id) != null) {
					a.books.put(id, entry(id, 0, System.currentTimeMillis()));
				}
				n += a.books.containsKey(id) ? 1 : 0;
			}
			// commit: the books in the account; restore: those that are not (BookScanner: 0 is success)
			x.lines(0, "OK", name.equals("restore_book") ? ids(x).length - n : n);
			return;
		}
		default:
			x.status(404);
			return;
		}
		rows.add(0, rows.size());
		x.lines(0, "OK", rows.toArray());
	}

	/** book lists, book operations, reading state, transfers */
	private boolean books(Exchange x, String name) throws Fail {
		switch (name) {
		case "get_booklist_paging":
		case "get_photobook_booklist":
		case "get_booklist": {
			Account a = session(x).account;
			int folder = name.equals("get_photobook_booklist") ? -3 : x.number("folderid");
			// the older list's folder 0 (DownloadActivity's look-up of a book id): every book but the trash
			List<Entry> list = list(a, folder == 0 && name.equals("get_booklist") ? -1 : folder);
			if (x.get("modifiedfrom") != null) {
				long from = date("yyyy/MM/dd HH:mm", x.get("modifiedfrom"));
				for (Iterator<Entry> i = list.iterator(); i.hasNext();) {
					if (i.next().modified < from) {
						i.remove();
					}
				}
			}
			int first = x.get("firstrownum") == null ? 1 : Math.max(1, x.number("firstrownum"));
			int last = x.get("lastrownum") == null ? list.size() : Math.min(list.size(), x.number("lastrownum"));
			List<Object> rows = new ArrayList<Object>();
			for (int i = first - 1; i < last; i++) {
				rows.add(name.equals("get_booklist") ? oldRow(list.get(i)) : row(s.catalog.get(list.get(i).bookId), list.get(i)));
			}
			rows.add(0, rows.size());
			x.lines(0, "OK", rows.toArray());
			return true;
		}
		case "get_bookinfo":
		case "get_photobook_info": {
			Book b = owned(session(x).account, x.need("bookid"));
			x.lines(0, "OK", pages(b), clean(b.meta.get("chapters")), clean(b.meta.get("info")));
			return true;
		}
		case "move_books": {
			Account a = session(x).account;
			int folder = x.number("folderid");
			if (folder != 0 && folder != 9999) {
				folder(a, folder);
			}
			for (String id : ids(x)) {
				owned(a, id);
				a.books.get(id).folder = folder;
				a.books.get(id).modified = System.currentTimeMillis();
			}
			x.lines(0, "OK");
			return true;
		}
		case "delete_books":
		case "delete_photobooks": {
			Account a = session(x).account;
			for (String id : ids(x)) {
				owned(a, id);
				if ("0".equals(x.get("force")) && a.books.get(id).folder != 9999) {
					a.books.get(id).folder = 9999;
					a.books.get(id).modified = System.currentTimeMillis();
				} else {
					a.books.remove(id);
					a.deleted.put(id, System.currentTimeMillis());
				}
			}
			x.lines(0, "OK");
			return true;
		}
		case "get_condition": {
			String[] c = session(x).account.conditions.get(x.need("bookid"));
			String touch = x.get("touchdate");
			if (c == null || touch != null && date("yyyy/MM/dd HH:mm:ss", c[5]) <= date("yyyy/MM/dd HH:mm:ss", touch)) {
				x.lines(0, "OK", 0);
			} else {
				x.lines(0, "OK", 5, c[0], c[1], c[2], c[3], c[4]);
			}
			return true;
		}
		case "update_condition": {
			Account a = session(x).account;
			String id = x.need("bookid");
			String[] types = x.need("types").split("\t", -1);
			String[] infos = x.need("infos").split("\t", -1);
			if (types.length != infos.length) {
				throw new Fail(1000, "types and infos differ");
			}
			String[] c = a.conditions.containsKey(id) ? a.conditions.get(id) : new String[] { "", "", "", "", "", "" };
			for (int i = 0; i < types.length; i++) {
				int t = Integer.parseInt(types[i].trim());
				if (t < 1 || t > 5) {
					throw new Fail(1000, "bad type " + t);
				}
				c[t - 1] = infos[i];
			}
			c[5] = x.get("moddate") != null ? x.get("moddate") : fmt("yyyy/MM/dd HH:mm:ss", System.currentTimeMillis());
			a.conditions.put(id, c);
			x.lines(0, "OK", c[5]);
			return true;
		}
		case "get_ecbookinfo":
			x.lines(0, "OK", ecBookInfo(session(x).account, x.need("bookid")));
			return true;
		case "download_ebdl": {
			Session se = session(x);
			String sku = x.need("sku");
			for (Book b : s.catalog.values()) {
				if (sku.equals(b.meta.get("sku")) || sku.equals(b.id)) {
					owned(se.account, b.id);
					String key = s.token();
					s.ebdl.put(key, new String[] { se.account.email, b.id });
					x.lines(0, "OK", "ebdl://" + String.format("%04d", (int) (Math.random() * 10000)) + "00"
							+ fmt("ssmmHHddMMyy", System.currentTimeMillis()) + s.base()
							+ "trunk_mobile/ebdl_list.asp?key=" + key);
					return true;
				}
			}
			throw new Fail(1003, "no such sku");
		}
		case "get_autographed": {
			Book b = owned(session(x).account, x.need("bookid"));
			String img = b.meta.get("autograph");
			if (img == null) {
				throw new Fail(1, "no autograph for this book");
			}
			try {
				x.lines(0, "OK", b.meta.containsKey("autographPage") ? b.meta.get("autographPage") : "0", "image/png",
						Base64.getEncoder().encodeToString(Files.readAllBytes(new File(img).toPath())));
			} catch (java.io.IOException e) {
				throw new Fail(9999, e.toString());
			}
			return true;
		}
		default:
			return transfers(x, name);
		}
	}

	/** downloads and uploads */
	private boolean transfers(Exchange x, String name) throws Fail {
		switch (name) {
		case "download_book": {
			Session se = registered(x, 1005);
			Book b = owned(se.account, x.need("bookid"));
			String procid = s.token();
			s.transfers.put(procid, new String[] { "down", se.id, b.id });
			x.lines(0, "OK", procid, clean(se.account.books.get(b.id).condition));
			return true;
		}
		case "download_ebija": {
			Session se = session(x);
			String[] t = s.transfers.get(x.need("procid"));
			if (t == null || !t[0].equals("down") || !t[1].equals(se.id)) {
				x.status(404);
				return true;
			}
			// the name also in Content-Type, where EBIDownloadService looks for it
			bookFile(x, read(s.catalog.get(t[2]), se.envID), t[2] + ".ebi");
			return true;
		}
		case "download_book_notify":
		case "upload_book_notify": {
			Session se = session(x);
			String[] t = s.transfers.remove(x.need("procid"));
			if (t == null || !t[1].equals(se.id)) {
				throw new Fail(1003, "no such transfer");
			}
			if (t[0].equals("up")) {
				Entry e = se.account.books.get(t[2]);
				int folder = Integer.parseInt(t[3]);
				if (e == null) {
					e = entry(t[2], Math.max(folder, 0), System.currentTimeMillis());
					se.account.books.put(t[2], e);
				}
				e.folder = folder < 0 ? e.folder : folder;
				e.bbdate = t[4];
				e.condition = t[5];
				e.modified = System.currentTimeMillis();
				se.account.deleted.remove(t[2]);
			}
			x.lines(0, "OK");
			return true;
		}
		case "upload_book": {
			Session se = registered(x, 1014);
			String id = x.need("bookid");
			x.need("title");
			x.need("ebi");
			if (!s.catalog.containsKey(id)) {
				throw new Fail(1011, "this book cannot be uploaded");
			}
			// -1 (the app's "all"): no folder named, a book in the cloud keeps its folder
			int folder = x.get("folderid") == null ? -1 : x.number("folderid");
			if (folder > 0 && folder != 9999) {
				folder(se.account, folder);
			}
			String procid = s.token();
			s.transfers.put(procid, new String[] { "up", se.id, id, Integer.toString(folder), x.get("bbdate"), x.get("condition") });
			x.lines(0, "OK", procid);
			return true;
		}
		case "download_ebix":
		case "download_photobook": {
			Session se = registered(x, 1005);
			Book b = owned(se.account, x.need("bookid"));
			x.lines(0, "OK", clean(b.meta.get("name")), "", fileUrl(b, se.envID));
			return true;
		}
		case "download_ebipre": {
			Session se = registered(x, 1005);
			Book b = owned(se.account, x.need("bookid"));
			if (!b.meta.containsKey("ebipre")) {
				throw new Fail(1003, "no prerendered edition");
			}
			// its page files are beside it: books/PAGEFILE?key=TOKEN
			x.lines(0, "OK", clean(b.meta.get("name")), "", fileUrl(b, se.envID).replace(".ebix?", ".ebipre?"));
			return true;
		}
		default:
			return false;
		}
	}

	private boolean freeBooks(Exchange x, String name) throws Fail {
		switch (name) {
		case "get_current_server_time":
			x.lines(0, "OK", fmt("yyyy/MM/dd HH:mm:ss", System.currentTimeMillis()));
			return true;
		case "get_limited_free_book_list": {
			envID(x);
			List<Book> free = free();
			int first = Math.max(1, x.number("firstrownum"));
			int last = Math.min(free.size(), x.number("lastrownum"));
			List<Object> rows = new ArrayList<Object>();
			rows.add(1);
			rows.add(Math.max(0, last - first + 1));
			for (int i = first - 1; i < last; i++) {
				rows.add(row(free.get(i), null));
			}
			x.lines(0, "OK", rows.toArray());
			return true;
		}
		case "download_limited_free_book": {
			String envID = envID(x);
			String id = x.need("bookid");
			for (Book b : free()) {
				if (b.id.equals(id)) {
					x.lines(0, "OK", clean(b.meta.get("name")), "", fileUrl(b, envID));
					return true;
				}
			}
			throw new Fail(1003, "not a free book now");
		}
		case "get_limited_free_book_key":
			envID(x);
			throw new Fail(1004, "book keys are not issued");
		case "synchronize_limited_free_book": {
			List<Object> rows = new ArrayList<Object>();
			List<Book> free = free();
			for (String id : ids(x)) {
				if (!free.contains(s.catalog.get(id))) {
					rows.add(id);
				}
			}
			rows.add(0, rows.size());
			x.lines(0, "OK", rows.toArray());
			return true;
		}
		default:
			return false;
		}
	}

	/** the push hub and its user-id logins */
	private boolean push(Exchange x, String name) throws Fail {
		switch (name) {
		case "get_userid":
		case "get_yahoo_userid": {
			Account a = login(x);
			x.lines(0, "OK", newSession(a, x.need("envID")).id, a.userId);
			return true;
		}
		case "registerhub":
		case "receivenotification": {
			if (x.header("X-ZUMO-APPLICATION") == null) {
				x.status(401);
				return true;
			}
			String reg = x.get("registrationid");
			if (name.equals("registerhub")) {
				if (reg == null || !s.hub.containsKey(reg)) {
					reg = s.token();
				}
				s.hub.put(reg, new String[] { x.need("handle"), x.get("userid") });
				x.json("{\"registrationid\":\"" + reg + "\"}");
			} else if (reg != null && s.hub.containsKey(reg)) {
				s.receipts.add(new String[] { reg, x.get("pushid"), x.get("status") });
				x.json("{\"result\":\"OK\"}");
			} else {
				x.json("{\"result\":\"NG\"}");
			}
			return true;
		}
		default:
			return false;
		}
	}

	/** GET book copies, covers and EBDL lists; false if the path is none of them */
	boolean files(Exchange x, String name) throws Exception {
		String[] p = name.split("/");
		// books/NAME?key=TOKEN (download_ebix: the path stays the same for a resume), books/TOKEN/NAME (EBDL redirect)
		if (p[0].equals("books") && (p.length == 3 || p.length == 2 && x.get("key") != null)) {
			String[] t = s.issued.get(p.length == 3 ? p[1] : x.get("key"));
			if (t == null || !s.catalog.containsKey(t[0])) {
				x.status(404);
			} else {
				bookFile(x, read(s.catalog.get(t[0]), t[1], p[p.length - 1]), p[p.length - 1]);
			}
			return true;
		}
		if (name.equals("ebdl_file.asp")) {
			// an EBDL download: redirected to the copy issued to the list's device
			String[] t = s.issued.get(x.get("key"));
			if (t == null) {
				x.status(404);
			} else {
				x.setHeader("Location", s.base() + "trunk_mobile/books/" + x.get("key") + "/" + t[0] + ".ebix");
				x.status(302);
			}
			return true;
		}
		if (p[0].equals("covers") && p.length == 2) {
			Book b = s.catalog.get(p[1]);
			if (b == null || b.images.isEmpty()) {
				x.status(404);
			} else {
				File f = b.images.get(0);
				x.file(Files.readAllBytes(f.toPath()), f.getName().toLowerCase(Locale.US).endsWith(".png") ? "image/png" : "image/jpeg", null);
			}
			return true;
		}
		if (name.equals("ebdl_list.asp")) {
			String[] k = s.ebdl.get(x.get("key"));
			Account a = k == null ? null : s.accounts.get(k[0].toLowerCase());
			if (a == null || x.get("id") == null || !a.books.containsKey(k[1])) {
				x.text("Error: this download is not available\n");
			} else {
				Book b = s.catalog.get(k[1]);
				StringBuilder hex = new StringBuilder();
				for (byte c : b.id.getBytes(StandardCharsets.US_ASCII)) {
					hex.append(String.format("%02x", c));
				}
				String file = fileUrl(b, x.get("id"));
				x.text(clean(b.meta.get("name")) + "\n" + hex + "\n" + s.base() + "trunk_mobile/ebdl_file.asp?key="
						+ file.substring(file.indexOf("?key=") + 5) + "\n");
			}
			return true;
		}
		return false;
	}

	private void receiveLog(Exchange x) {
		try {
			x.need("cid");
			x.need("mdate");
			x.need("digest");
			if (x.files.get("enclogs") == null) {
				throw new Fail(1000, "no log file");
			}
			s.logs.add(new Object[] { x.get("cid"), x.need("logver"), x.files.get("enclogs") });
			x.lines(0, "OK", "received " + x.files.get("enclogs").length + " bytes");
		} catch (Fail f) {
			x.lines(f.code, f.getMessage());
		}
	}

	// ---- state helpers

	private Account login(Exchange x) throws Fail {
		Account a = null;
		if (x.get("ebitoken") != null) {
			x.need("deviceid");
			for (Account o : s.accounts.values()) {
				if (x.get("ebitoken").equals(o.snsToken)) {
					a = o;
				}
			}
			if (a == null) {
				throw new Fail(1003, "unknown token");
			}
			return a;
		}
		a = s.accounts.get(x.need("email").toLowerCase());
		if (a == null) {
			throw new Fail(1004, "no such account");
		}
		if (!StandInServer.passwordMatches(a, x.need("passwd"))) {
			throw new Fail(1003, "wrong password");
		}
		return a;
	}

	private Session newSession(Account a, String envID) {
		Session n = new Session();
		n.id = s.token();
		n.account = a;
		n.envID = envID;
		n.last = System.currentTimeMillis();
		s.sessions.put(n.id, n);
		return n;
	}

	private Session session(Exchange x) throws Fail {
		Session se = s.sessions.get(x.need("sessionid"));
		if (se == null || se.last + s.sessionLife < System.currentTimeMillis()) {
			throw new Fail(1001, "session expired");
		}
		if (se.replaced) {
			throw new Fail(1002, "logged in again on the device");
		}
		se.last = System.currentTimeMillis();
		return se;
	}

	/** a session whose device is registered to the account, else the given code */
	private Session registered(Exchange x, int code) throws Fail {
		Session se = session(x);
		if (device(se.account, se.envID) == null) {
			throw new Fail(code, "this device is not registered");
		}
		return se;
	}

	/** the envID of the session (sessionid) or of a guest (envid) */
	private String envID(Exchange x) throws Fail {
		return x.get("sessionid") != null ? session(x).envID : x.need("envid");
	}

	private Device device(Account a, String envID) {
		for (Device d : a.devices.values()) {
			if (d.envID.equals(envID)) {
				return d;
			}
		}
		return null;
	}

	private Device pcid(Account a, String pcid) throws Fail {
		Device d = a.devices.get(pcid);
		if (d == null) {
			for (Device h : a.history) {
				if (h.pcid.equals(pcid)) {
					d = h;
					a.devices.put(pcid, d);
				}
			}
		}
		if (d == null) {
			throw new Fail(1006, "no such device");
		}
		return d;
	}

	private String[] folder(Account a, int id) throws Fail {
		String[] f = a.folders.get(id);
		if (f == null) {
			throw new Fail(1003, "no such folder");
		}
		return f;
	}

	private Book owned(Account a, String id) throws Fail {
		if (!a.books.containsKey(id) || !s.catalog.containsKey(id)) {
			throw new Fail(1003, "not in the cloud");
		}
		return s.catalog.get(id);
	}

	private static Entry entry(String id, int folder, long time) {
		Entry e = new Entry();
		e.bookId = id;
		e.folder = folder;
		e.modified = e.bought = time;
		return e;
	}

	/** -1 all but trash, -2 bought in the last 30 days (newest first), -3 photobooks, else by folder */
	private List<Entry> list(Account a, int folder) {
		List<Entry> r = new ArrayList<Entry>();
		long now = System.currentTimeMillis();
		for (Entry e : a.books.values()) {
			boolean photo = e.bookId.startsWith("JPN-PHB-");
			if (folder == -3 ? photo : !photo && (folder == -1 ? e.folder != 9999
					: folder == -2 ? e.bought > now - RECENT : e.folder == folder)) {
				r.add(folder == -2 ? 0 : r.size(), e);
			}
		}
		return r;
	}

	private int count(Account a, int folder) {
		return list(a, folder).size();
	}

	/** the books given away now */
	private List<Book> free() {
		List<Book> r = new ArrayList<Book>();
		String now = fmt("yyyyMMddHHmm", System.currentTimeMillis());
		for (String id : s.freeBooks) {
			Book b = s.catalog.get(id);
			String exp = b.meta.get("expire");
			if (exp == null || exp.compareTo(now) > 0) {
				r.add(b);
			}
		}
		return r;
	}

	/** bookidlist, checked against booknum */
	private static String[] ids(Exchange x) throws Fail {
		String[] ids = x.need("bookidlist").split("\t");
		if (ids.length != x.number("booknum")) {
			throw new Fail(1000, "booknum does not match bookidlist");
		}
		return ids;
	}

	private String fileUrl(Book b, String envID) {
		String t = s.token();
		s.issued.put(t, new String[] { b.id, envID });
		return s.base() + "trunk_mobile/books/" + b.id + ".ebix?key=" + t;
	}

	/** a book file, or the fault the server is set to give next (StandInServer.failNextFile) */
	private void bookFile(Exchange x, byte[] data, String name) {
		String fault = s.fileFault;
		s.fileFault = null;
		if ("error".equals(fault)) {
			x.status(500);
			return;
		}
		x.file(data, "application/octet-stream; name=" + name, name);
		s.fileRanges.add(String.valueOf(x.header("Range")));
		x.rate = s.fileRate;
		if ("short".equals(fault)) {
			x.cut = data.length / 2;
		}
	}

	private byte[] read(Book b, String envID) throws Fail {
		return read(b, envID, null);
	}

	/** the copy issued for envID, or the file of that name of its .ebipre edition */
	private byte[] read(Book b, String envID, String name) throws Fail {
		try {
			File pre = name == null ? null : s.preCopy(b, envID, name);
			return Files.readAllBytes((pre != null ? pre : s.copy(b, envID)).toPath());
		} catch (java.io.IOException e) {
			throw new Fail(9999, e.toString());
		}
	}

	/** bookId, bookName, writer, image, spineURL, ebiFilename, bookInfo, bodyFormat, totalPage, publisher, loginFlag, expireTime, folder_id, bbDate, langId, downloadable, titlekana, authorkana, titleID, volumeIndex, volumeTitle, authorID */
	private String row(Book b, Entry e) {
		Map<String, String> m = b.meta;
		String cover = s.base() + "trunk_mobile/covers/" + b.id;
		String head = join(b.id, m.get("name"), m.get("writer"), cover, cover, b.id + (m.containsKey("ebipre") ? ".ebipre" : ".ebix"), m.get("info"),
				b.text != null ? "zbf" : "ebi", pages(b), m.get("publisher"), m.containsKey("loginFlag") ? m.get("loginFlag") : "0",
				m.get("expire"));
		return e == null ? head : head + "\t" + join(Integer.toString(e.folder),
				e.bbdate != null ? e.bbdate : fmt("yyyy/MM/dd HH:mm:ss", e.bought), "XX", "1", m.get("nameK"), m.get("writerK"),
				m.get("titleId"), m.containsKey("volumeIndex") ? m.get("volumeIndex") : "0", m.get("volumeTitle"),
				m.get("writer") != null ? s.authorIds.get(m.get("writer")).toString() : "-1");
	}

	/** bookid, title, titlekana, author, authorkana, img_url, spine_url, ebifilename, bbdate, langid, downloadable_flg */
	private String oldRow(Entry e) {
		Book b = s.catalog.get(e.bookId);
		String cover = s.base() + "trunk_mobile/covers/" + b.id;
		return join(b.id, b.meta.get("name"), b.meta.get("nameK"), b.meta.get("writer"), b.meta.get("writerK"), cover, cover,
				b.meta.containsKey("ebiFilename") ? b.meta.get("ebiFilename") : b.id + ".ebi", fmt("yyyy/MM/dd HH:mm:ss", e.bought), "XX", "1");
	}

	private static String pages(Book b) {
		return b.text != null ? "0" : Integer.toString(b.images.size());
	}

	/** get_ecbookinfo: the book and the catalog books of its series; meta browserSpecial "true" flags a book of the browser's special mode */
	private String ecBookInfo(Account a, String id) {
		Book book = s.catalog.get(id);
		if (book == null) {
			return "{\"titleData\":{\"status\":{\"statusCode\":\"1003\",\"statusName\":\"not found\"}}}";
		}
		StringBuilder series = new StringBuilder();
		for (Book b : s.catalog.values()) {
			String name = b.meta.get("series");
			if (b == book || name != null && name.equals(book.meta.get("series"))) {
				series.append(series.length() == 0 ? "" : ",").append("{\"titleBookName\":").append(q(b.meta.get("name")))
						.append(",\"titleBookBookID\":").append(q(b.id)).append(",\"titleBookTachiyomiBookID\":\"\"")
						.append(",\"titleBookSKU\":").append(q(b.meta.containsKey("sku") ? b.meta.get("sku") : b.id))
						.append(",\"titleBookTachiyomiSKU\":\"\",\"titleBookBought\":\"").append(a.books.containsKey(b.id))
						.append("\",\"titleBookTrunkDeleteFlag\":\"").append(a.deleted.containsKey(b.id))
						.append("\",\"titleBookBrowserSpecialFlag\":\"").append("true".equals(b.meta.get("browserSpecial")))
						.append("\",\"titleBookAuthorName\":").append(q(b.meta.get("writer")))
						.append(",\"titleBookThumb\":").append(q(s.base() + "trunk_mobile/covers/" + b.id)).append('}');
			}
		}
		return "{\"titleData\":{\"status\":{\"statusCode\":\"0000\",\"statusName\":\"OK\"},\"thisBook\":{\"titleBookBookID\":"
				+ q(id) + "},\"titleBooks\":{\"titleBook\":[" + series + "]}}}";
	}

	/** RC4 with the history placeholder key, as hex (CheckEnvFunc.decodeHistory reverses it) */
	private static String rc4(String s) throws Fail {
		try {
			Cipher c = Cipher.getInstance("RC4");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HISTORY_KEY.getBytes(StandardCharsets.US_ASCII), "RC4"));
			StringBuilder r = new StringBuilder();
			for (byte b : c.doFinal(s.getBytes(StandardCharsets.UTF_8))) {
				r.append(String.format("%02x", b));
			}
			return r.toString();
		} catch (Exception e) {
			throw new Fail(9999, e.toString());
		}
	}

	static String q(String s) {
		return s == null ? "\"\"" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** a field of a TAB row: no TAB or line break inside */
	static String clean(String s) {
		return s == null ? "" : s.replaceAll("[\t\r\n]", " ");
	}

	private static String join(String... fields) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			b.append(i == 0 ? "" : "\t").append(clean(fields[i]));
		}
		return b.toString();
	}

	static String fmt(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	private static long date(String pattern, String value) throws Fail {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
		} catch (ParseException e) {
			throw new Fail(1000, "bad date " + value);
		}
	}
}
