/*
 * Reads and writes the bookshelf's display and lock settings as static calls on the
 * SettingsBookshelf store. Each setting lives under one fixed key shared by its getter and setter,
 * and each getter passes its own default, used while the key is unset. getViewMode also writes its
 * default back on first read, so the stored value and later reads agree. Folder locks are kept per
 * folder under a key built from the folder id.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;

import jp.zensatec.ebireader.prefs.SettingsBookshelf;

public class Bookshelf {
	public static boolean isSeriesMode(Context ctx) {
		return SettingsBookshelf.get(ctx).getBoolean("bookshelf_series_mode", true);
	}

	public static void saveSeriesMode(Context ctx, boolean flag) {
        SettingsBookshelf.edit(ctx).putBoolean("bookshelf_series_mode", flag).apply();
	}

	public static boolean isAuthorMode(Context ctx) {
		return SettingsBookshelf.get(ctx).getBoolean("bookshelf_author_mode", true);
	}

	public static void saveAuthorMode(Context ctx, boolean flag) {
        SettingsBookshelf.edit(ctx).putBoolean("bookshelf_author_mode", flag).apply();
	}

	public static boolean isDisplayIcon(Context ctx) {
		return SettingsBookshelf.get(ctx).getBoolean("bookshelf_display_icon", false);
	}

	public static void saveDisplayIcon(Context ctx, boolean flag) {
        SettingsBookshelf.edit(ctx).putBoolean("bookshelf_display_icon", flag).apply();
	}

    /**
     * 背景画像を表示するか
     * @return true:表示
     */
    public static boolean isShowBackground(Context context) {
        // No setter for this key appears here, so the true default applies until something else
        // writes it.
        return SettingsBookshelf.get(context).getBoolean("bookshelf_show_background", true);
    }

    private static final String KEY_LOCKED_FOLDER_DISPLAY = "bookshelf_locked_folder_display";
    public static boolean isLockedFolderDisplay(Context context) {
        return SettingsBookshelf.get(context).getBoolean(KEY_LOCKED_FOLDER_DISPLAY, true);
    }
    public static void saveLockedFolderDisplay(Context context, boolean flag) {
        SettingsBookshelf.edit(context).putBoolean(KEY_LOCKED_FOLDER_DISPLAY, flag).apply();
    }

    public static boolean isFolderLockFlag(Context context, int folderId) {
        if (folderId < 0) return false;
        // The key carries the id, e.g. folder 5 uses "folder_lock_flag5"; negative ids are never
        // locked and skip the read.
        return SettingsBookshelf.get(context).getBoolean("folder_lock_flag" + folderId, false);
    }
    public static void saveFolderLockFlag(Context context, int folderId, boolean lock) {
        // Unlike the reader, this has no id check, so a negative id is stored but isFolderLockFlag
        // still reports false for it.
        SettingsBookshelf.edit(context).putBoolean("folder_lock_flag" + folderId, lock).apply();
    }

	public static boolean isOfflineMode(Context ctx) {
		return SettingsBookshelf.get(ctx).getBoolean("bookshelf_offline_mode", false);
	}

	public static void saveOfflineMode(Context ctx, boolean flag) {
        SettingsBookshelf.edit(ctx).putBoolean("bookshelf_offline_mode", flag).apply();
	}

	public static int getSortKey(Context ctx) {
		return SettingsBookshelf.get(ctx).getInt("bookshelf_sort_key", 0);
	}

	public static void saveSortKey(Context ctx, int key) {
        SettingsBookshelf.edit(ctx).putInt("bookshelf_sort_key", key).apply();
	}

    public static boolean getSortOrder(Context ctx) {
        return SettingsBookshelf.get(ctx).getBoolean("bookshelf_sort_order", false);
    }

    public static void saveSortOrder(Context ctx, boolean flag) {
        SettingsBookshelf.edit(ctx).putBoolean("bookshelf_sort_order", flag).apply();
    }

    public static String getViewMode(Context ctx) {
        String mode = SettingsBookshelf.get(ctx).getString("bookshelf_view_mode", "scroop");
        // When the key is missing, the default "scroop" is stored once, so it becomes a real saved
        // value.
        if (!SettingsBookshelf.get(ctx).contains("bookshelf_view_mode")) {
            SettingsBookshelf.edit(ctx).putString("bookshelf_view_mode", mode).apply();
        }
        return mode;
    }

    public static void saveViewMode(Context ctx, String mode) {
        SettingsBookshelf.edit(ctx).putString("bookshelf_view_mode", mode).apply();
    }

    /**
     * Read-only here, with a default of true.
     */
    public static boolean isShowECBook(Context ctx) {
        return SettingsBookshelf.get(ctx).getBoolean("bookshelf_show_ecbook", true);
    }
}
