package jp.co.welrirel.xmdf;

/**
 * コンパイル用<br>
 */
public final class R {
	/**
	 * コンストラクタ.
	 */
	private R() {}

	/**
	 * style.
	 */
	public static final class style {
		public static final int AppTheme = 2131492869;
		public static final int AppBaseTheme = 2131492865;
		/**
		 * コンストラクタ.
		 */
		private style() {}
	}

	/**
	 * String.
	 */
	public static final class string {
		public static final int app_name = 2131427357;
		/**
		 * コンストラクタ.
		 */
		private string() {}
	}

	/**
	 * drawable.
	 */
	public static final class drawable {
		/**
		 * コンストラクタ.
		 */
		private drawable() {}

		public static final int icon = 2131099796;
        public static final int ic_launcher = 2131099791;
	}
}
