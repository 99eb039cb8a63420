/*
 * Sets or changes a four-digit numeric folder lock password, then applies lock or unlock flags to
 * the folders passed in the launching intent. onStart loads the stored password. If it cannot be
 * read or is not four digits, the setting pane is shown and mPassword is cleared; otherwise the
 * change pane asks for the current password first. The OK button runs setPassword, which checks
 * the current password and validates the new one twice. It then stores the new password
 * DES-encrypted and Base64-encoded in the bookshelf settings and updates the folders. Success
 * closes the screen, while each failure shows a toast and keeps it open.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.crypt.DES;

import java.io.ByteArrayOutputStream;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.Bookshelf;

public class FolderLock extends ActivityBase implements View.OnClickListener {
	private static final String LOG_TAG = "FolderLock";
	
	/** パスワードの桁数 */
	private static final int FOLDER_LOCK_PASSWORD_DIGIT = 4;

	/**
	 * Only one of these two panes is visible at a time, chosen in onStart by whether a valid
	 * stored password was read.
	 */
	private View mChangePane, mSettingPane;
	private EditText mAlreadyPassword, mNewPassword, mAgainPassword;
	private Button mButtonOk, mButtonCancel;
	
    /** パスワードの表示選択用 */
    private View mDisplayPane;
    private CheckBox mDisplayCheck;
    
	/**
	 * Holds the stored password in plain text, or null when none is set; null switches setPassword
	 * into first-time setting mode.
	 */
	private String mPassword = null; 
    private boolean isPasswordDisplay = false;
    /**
     * These folder IDs come from intent extras. When both lists are given, setPassword applies
     * only the lock list.
     */
    private int[] lockFolderIdList = null;
    private int[] unlockFolderIdList = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prefs_folder_lock);

        mSettingPane = findViewById(R.id.setting_password_pane);
        mChangePane = findViewById(R.id.change_password_pane);
        
        mAlreadyPassword = (EditText) findViewById(R.id.already_password);
        mNewPassword = (EditText) findViewById(R.id.new_password);
        mAgainPassword = (EditText) findViewById(R.id.again_password);

        mButtonCancel = (Button) findViewById(R.id.cancel);
        mButtonCancel.setOnClickListener(this);
        mButtonOk = (Button) findViewById(R.id.ok);
        mButtonOk.setOnClickListener(this);

        mDisplayPane = findViewById(R.id.display_pane);
        mDisplayPane.setOnClickListener(this);
        mDisplayCheck = (CheckBox) findViewById(R.id.display_checkbox);
        mDisplayCheck.setChecked(isPasswordDisplay);

    	// onStart applies isPasswordDisplay again, so the chosen masking holds each time the
    	// screen returns.
    	setPasswordDisplay(isPasswordDisplay);
    	
    	Intent intent = this.getIntent();
    	if(intent != null) {
	    	
	    	/* ロックするフォルダID */
	    	if(intent.hasExtra("intent.arg.ARG_LOCK_FOLDER_ID_LIST")) {
				this.lockFolderIdList = intent.getIntArrayExtra("intent.arg.ARG_LOCK_FOLDER_ID_LIST");
				if(Build.VERBOSE) Log.i(LOG_TAG, "lockFolderIdList.length[" + this.lockFolderIdList.length +"]");
	    	}
	    	
	    	/* ロックを解除するフォルダID */
	    	if(intent.hasExtra("intent.arg.ARG_UNLOCK_FOLDER_ID_LIST")) {
				this.unlockFolderIdList = intent.getIntArrayExtra("intent.arg.ARG_UNLOCK_FOLDER_ID_LIST");
				if(Build.VERBOSE) Log.i(LOG_TAG, "unlockFolderIdList.length[" + this.unlockFolderIdList.length +"]");
	    	}
    	}
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		/*
		 * パスワードの読み込み
		 */
		try {
			// A failed load shows a toast and leaves mPassword as it was (null on a first start),
			// so the checks below decide which pane appears.
			this.mPassword = loadPassword(FolderLock.this);
		} catch(Exception e) {
			// パスワードの読み込みでエラーが起きた場合
			this.createToast(getString(R.string.shelf_setting_folder_lock_illegal_read));
		}
		
		// パスワードが読み出せたどうかを判断します
		boolean isPasswordError = false;
		if (this.mPassword == null || this.mPassword.length() != FOLDER_LOCK_PASSWORD_DIGIT) {
			isPasswordError = true;
		}
		try {
			// parseInt throws on null, so this also marks the unset case; a value like 12a4 passes
			// the length test but fails here.
			Integer.parseInt(this.mPassword);
		} catch (Exception e) {
			isPasswordError = true;
		}

		if (isPasswordError) { // パスワードが読み込めないので、パスワード設定画面をユーザーに表示します
			this.mSettingPane.setVisibility(View.VISIBLE);
			this.mChangePane.setVisibility(View.GONE);
			
			// ※ パスワードが読み出せないということは即ち未設定を意味する為
			this.mPassword = null;
		} else { // パスワードを読み込めたので、パスワード変更画面をユーザーに表示します
			this.mSettingPane.setVisibility(View.GONE);
			this.mChangePane.setVisibility(View.VISIBLE);

		}
		this.setPasswordDisplay(isPasswordDisplay);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok: {// OKボタン
			if (setPassword()) {
				// パスワード設定完了
				finish();
			}
		}	break;
		case R.id.cancel: {// キャンセルボタン
			finish();
		}	break;
		case R.id.display_pane: {// パスワードを表示するチェックボックス
			isPasswordDisplay = !isPasswordDisplay;
			mDisplayCheck.setChecked(isPasswordDisplay);
			setPasswordDisplay(isPasswordDisplay);
		}	break;
		default:
			break;
		}
	}

	/**
	 * パスワードを設定します。
	 * @return パスワードの設定に成功した場合true
	 */
	private boolean setPassword() {
		boolean ret = false;

		// This field is read even in setting mode, where its value is not used.
		String nowPassword = this.mAlreadyPassword.getText().toString();
		
		boolean settingMode = false;
		// With no stored password there is nothing to confirm, so the check passes and settingMode
		// later selects the first-time message.
		if (this.mPassword == null) {
			// 設定時
			settingMode = true;
			ret = true;
		} else {
			// 変更時
			if (this.mPassword.equals(nowPassword)) {
				// 一致してます
				ret = true;
			} else {
				this.createToast(getString(R.string.shelf_setting_folder_lock_illegal_now));
			}
		}

		// 正しいパスワードを入れた場合の処理
		if (ret) {
			String newPassword, againPassword;
			
			newPassword = this.mNewPassword.getText().toString();
			if (!checkPasswordRule(newPassword)) {
				ret = false;
				this.createToast(getString(R.string.shelf_setting_folder_lock_illegal_new));
				return ret;
			}
			againPassword = this.mAgainPassword.getText().toString();
			if (!checkPasswordRule(againPassword)) {
				ret = false;
				this.createToast(getString(R.string.shelf_setting_folder_lock_illegal_again));
				return ret;
			}
				
			// The two entries must match exactly. Only after a successful save is mPassword
			// updated, so a failed save keeps the old value in memory.
			if (newPassword.equals(againPassword)) {
				try {
					savePassword(FolderLock.this, newPassword);
					this.mPassword = newPassword;
				} catch(Exception e) {
					// A save error clears ret, which skips the folder updates and leads to the
					// write-error toast below.
					ret = false;
				}
			} else {
				ret = false;
				this.createToast(getString(R.string.shelf_setting_folder_lock_illegal_again));
				return ret;
			}

			// パスワード変更に成功したので
			if (ret) {
				// ロックフォルダID
				if(lockFolderIdList != null) {
					for(int folderId : lockFolderIdList) {
						Bookshelf.saveFolderLockFlag(this, folderId, true);
					}
					// ロック成功のメッセージ
					this.createToast(getString(R.string.folder_lock_message_success_lock));
					
				// アンロックフォルダID	
				} else if(unlockFolderIdList != null) {
					for(int folderId : unlockFolderIdList) {
						Bookshelf.saveFolderLockFlag(this, folderId, false);
					}
					// アンロック成功のメッセージ
					this.createToast(getString(R.string.folder_lock_message_success_unlock));
				} else {
					// With no folder lists, the toast tells whether a first password was set or an
					// existing one was changed.
					if(settingMode == true) {
						this.createToast(getString(R.string.folder_lock_message_setting_password));
					} else {
						this.createToast(getString(R.string.folder_lock_message_change_password));
					}
				}
			} else {
				this.createToast(getString(R.string.shelf_setting_folder_lock_illegal_write));
			}


		}//end: 正しいパスワードを入れた場合の処理
		
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * パスワード部分の表示方法を選択します
	 * @param flg
	 */
	private void setPasswordDisplay(boolean flg) {
		// Shown passwords use plain number input; hidden ones add the number password variation,
		// which masks the digits.
		if (flg) {
			this.mAlreadyPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			this.mNewPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			this.mAgainPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			this.mAlreadyPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			this.mNewPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			this.mAgainPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
		this.isPasswordDisplay = flg;

	}

	/**
	 * トースト表示を行います
	 * @param str 表示する文字列
	 */
	private void createToast(String str) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "createToast(" + str + ")");

		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * パスワードの読み込みを行います
	 * @param context
	 * @return 読み込んな場合平文でパスワードを返します<br>
	 * パスワードが未設定などで読めなかった場合null<br>
	 * @throws Exception
	 */
	public static String loadPassword(Context context) throws Exception {
		// Returns null when nothing is stored. Otherwise the stored text is Base64-decoded and
		// decrypted, and ByteArrayOutputStream.toString turns it into a string with the default
		// charset. Decoding errors propagate to the caller.
		String password = SettingsBookshelf.get(context).getString("folder_lock_password", null);
		
		if (password != null) {
			byte[] crypt = decryptPassword(password);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(crypt);
			password = bout.toString();
		}
		
		return password;
	}
	/**
	 * パスワードを保存します
	 * @param context 読み込み要求のコンテキスト
	 * @param password 平文のパスワード
	 * @throws Exception
	 */
	public static void savePassword(Context context, String password) throws Exception {
		// String.getBytes in encryptPassword uses the default charset, matching the decoding in
		// loadPassword. apply() writes the preference asynchronously, so disk write failures are
		// not reported here.
		String crypt = encryptPassword(password);
		
		SettingsBookshelf.edit(context)
		.putString("folder_lock_password", crypt)
		.apply();
	}
	/**
	 * パスワード文字列を暗号化します<br>
	 * 暗号化したバイトデータはBase64でテキストにエンコードします
	 * @param password 平文のパスワード
	 * @return 暗号化したパスワード
	 * @throws Exception
	 */
	private static String encryptPassword(String password) throws Exception {
		String ret = null;
		// Encrypts the bytes through DES.encryptDotNet with a constant key string, then
		// Base64-encodes them so they fit in a string preference.
		ret = Base64.encodeBytes(DES.encryptDotNet(password.getBytes(), "<FOLDER_LOCK_DES_KEY>"));
		return ret;
	}
	/**
	 * パスワードを復号化します
	 * @param crypt 暗号化されたパスワード
	 * @return 平文のパスワード
	 * @throws Exception
	 */
	private static byte[] decryptPassword(String crypt) throws Exception {
		byte[] ret = null;
		// Reverses encryptPassword by Base64-decoding first and then decrypting with the same
		// constant key; malformed input surfaces as an exception.
		ret = DES.decryptDotNet(Base64.decode(crypt), "<FOLDER_LOCK_DES_KEY>");
		return ret;
	}
	/**
	 * 指定されたパスワードがルールに従っているかチェックします
	 * @param pass パスワード
	 * @return 正しい場合true、それ以外 その他の場合false
	 */
	public static boolean checkPasswordRule(String pass) {
		boolean ret = true;
		
		// A password passes only with exactly four characters that Integer.parseInt accepts; for
		// example 0123 passes while 123 and 12a4 fail.
		if (pass == null) return false;
		
		// パスワードの桁数が正しいか
		if (pass.length() != FOLDER_LOCK_PASSWORD_DIGIT) {
			return false;
		}
		try {
			Integer.parseInt(pass);
		} catch(Exception e) {
			return false;
		}
		
		return ret;
	}

}
