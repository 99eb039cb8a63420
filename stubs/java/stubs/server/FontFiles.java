// Stand-in server for tests and runs, not the maker's: the fonts that FontDownload fetches.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * GET /ebifx/dlfont.digest: a first line, then "NAME,md5" for each of the four fonts (the MD5 of
 * the font as the app decrypts it); GET /ebifx/NAME-EXT.ebifx: the font file issued. The stand-in
 * libebook3 decrypts a font file as a plain copy, so a font is issued as it is. The fonts are
 * copies of fonts this machine has (/usr/share/fonts), made when the server starts; without any,
 * the font files answer 404 and the digest lists none.
 */
final class FontFiles {

	/** the fonts FontDownload asks for */
	private static final String[] NAMES = { "YuMinPr6N-M.otf", "IPA_EX_GOTHIC.ttf", "YUMINCHO_EXTERNAL.ttf",
			"HANAZONO_EXTERNAL.ttf" };

	private final File dir;
	private final StringBuilder digest = new StringBuilder("font,md5\n");

	FontFiles(File serverDir) throws IOException {
		dir = new File(serverDir, "ebifx");
		dir.mkdirs();
		List<Path> fonts;
		try (Stream<Path> s = Files.walk(Paths.get("/usr/share/fonts"))) {
			fonts = s.filter(p -> p.toString().matches(".*\\.(ttf|otf)")).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			return;
		}
		for (int i = 0; i < NAMES.length && !fonts.isEmpty(); i++) {
			File f = new File(dir, issuedName(NAMES[i]));
			Files.copy(fonts.get(i % fonts.size()), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			digest.append(NAMES[i]).append(',').append(md5(Files.readAllBytes(f.toPath()))).append('\n');
		}
	}

	/** "YuMinPr6N-M.otf" is issued as "YuMinPr6N-M-otf.ebifx" */
	private static String issuedName(String font) {
		int dot = font.lastIndexOf('.');
		return font.substring(0, dot) + "-" + font.substring(dot + 1) + ".ebifx";
	}

	void handle(Exchange x) throws IOException {
		String name = x.path.substring("/ebifx/".length());
		File f = new File(dir, name);
		if (name.equals("dlfont.digest")) {
			x.text(digest.toString());
		} else if (!name.contains("/") && name.endsWith(".ebifx") && f.isFile()) {
			x.file(Files.readAllBytes(f.toPath()), "application/octet-stream", name);
		} else {
			x.status(404);
		}
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder r = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				r.append(String.format("%02x", b));
			}
			return r.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
