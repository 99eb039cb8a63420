// Stand-in for the vendor's XMDF viewer engine (absent here): only the members the project uses.
package jp.co.welrirel.android.xmdf2;

import jp.co.welrirel.android.xmdf2.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf2.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf2.depend.XmdfTimer;

/**
 * XMDF viewer. Its one used member hands the engine (native library xmdf_CA) the objects it
 * calls back: drawing, image decoding, timers and the listeners (null ones are not called).
 */
public class XmdfViewer {

	static {
		System.loadLibrary("xmdf_CA");
	}

	/**
	 * Registers the callback objects with the engine; later EbiHead calls draw through them.
	 * @param filesDir the app's files directory, where the engine may keep its work files
	 */
	public static native void JNI_setActiveObject(XmdfDraw draw, XmdfImageDecoder imageDecoder,
			XmdfTimer timer, ImageUpdateListener imageUpdateListener,
			VibrationRequestListener vibrationRequestListener,
			MediaUpdateListener mediaUpdateListener, KeyControlListener keyControlListener,
			IndicatorEventListener indicatorEventListener,
			CloseRequestListener closeRequestListener,
			BackLightRequestListener backLightRequestListener,
			MediaControlCommandListener mediaControlCommandListener,
			ScrollUpdateListener scrollUpdateListener, String filesDir);
}
