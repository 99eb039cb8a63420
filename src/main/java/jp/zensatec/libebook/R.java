package jp.zensatec.libebook;

public final class R {

	private R() {}
}
