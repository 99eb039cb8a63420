/*
 * Gives MSGTimer a callback on expiry, with the timer itself as source.
 */
package jp.zensatec.ebireader.bookviewer;

import android.os.Handler;

public interface TimerHandler {
	public void timerHandler(Handler timer );
}
