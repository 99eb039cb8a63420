/*
 * Builds the library EnvID from this device's device ID, Wi-Fi MAC and package version, then hands
 * back its combined string or its four parts. The device ID is passed only when UniqueID accepts
 * it as valid, and null otherwise.
 */
package jp.zensatec.ebireader;

import android.content.Context;

import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.util.UniqueID;

/**
 * 旧形式の EnvID。端末ID(有効な場合)、Wi-Fi MAC、パッケージバージョンから
 * jp.zensatec.libebook.book.EnvID で生成する (ViewerBase.checkEnvironment と同じ)。
 */
public class EnvID {

	private final jp.zensatec.libebook.book.EnvID mEnvID;

	public EnvID(Context context) {
		final UniqueID uid = new UniqueID(context);
		final String did = uid.getDeviceID();
		mEnvID = new jp.zensatec.libebook.book.EnvID(UniqueID.isValidDeviceID(did) ? did : null,
				uid.getWifiMac(), Support.getPackageVersion(context));
	}

	/** 連結した EnvID */
	public String getEnvID() {
		return mEnvID.getEnvID();
	}

	/** 部分ID (4個) */
	public String[] getEnvIDs() {
		return mEnvID.getEnvIDs();
	}
}
