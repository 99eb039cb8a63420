/*
 * Times one-shot or repeating events with an Android Handler: start posts message 0 after a delay
 * in seconds, and handleMessage reports expiry to the single TimerHandler set by addHandler. start
 * is ignored while the timer is running, but reStart removes any pending message and posts again,
 * which is how callers push a timeout back. A value from setExtraTime delays the next expiry once
 * before the callback fires. Callbacks run on the Looper thread the Handler was created on.
 */
package jp.zensatec.ebireader.bookviewer;

import android.os.Handler;
import android.os.Message;

public class MSGTimer extends Handler
{
	private TimerHandler	timerHandler	= null;
	private double			delayTime		= 0;
	private double			extraTime		= 0;
	private boolean			running			= false;
	private boolean			loop			= false;

	public MSGTimer() {
		super();
		running = false;
		loop = false;
	}
	// 秒で指定する。（loopなし）
	public void start( double sec) { start(sec, false);	}

	// 秒で指定する。
	public void start(double sec, boolean loopEnabled)
	{
		if (! running) {
			delayTime = sec;
			extraTime = 0;
			loop = loopEnabled;
			// Seconds become whole milliseconds; for example, 0.5 gives 500.
			sendMessageDelayed(obtainMessage(0), (long)(sec * 1000));
			running = true;
		}
	}

	public boolean isStart() { return running; }
	
	public void stop()
	{
		running = false;
		removeMessages(0);
	}

	public void setExtraTime(double sec) { extraTime = sec; }

	public void reStart() { reStart( delayTime );	}

	public void reStart(double sec)
	{
		if (running) removeMessages(0);

		delayTime = sec;
		sendMessageDelayed(obtainMessage(0), (long)(delayTime * 1000));
		running = true;
	}

	//--------------------------------------------------------------------------------------------
	//  コールバック処理
	//--------------------------------------------------------------------------------------------
	public synchronized void addHandler( TimerHandler handler ) {
		timerHandler = handler;
	}
	
	@Override
	public void handleMessage(Message msg) {

		// stop() clears running, so a message that has already been taken from the queue is
		// dropped here.
		if (running) {
			// 一旦終了し、loopの場合は、delay後再登録する。
			if (extraTime > 0.0){
				// The extra time is used up and the callback is put off until the reposted message
				// arrives.
				sendMessageDelayed(obtainMessage(0), (long)(extraTime * 1000));
				extraTime = 0;
			} else {
				if (loop) {
					sendMessageDelayed(obtainMessage(0), (long)(delayTime * 1000));
				} else {
					running = false;
					removeMessages(0);
				}
				if (timerHandler != null) {	timerHandler.timerHandler(this); }
			}
		}
	}
}
