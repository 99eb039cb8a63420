/*
 * Fixed-rate ticker. The constructor starts a daemon java.util.Timer that fires every 1000/fr
 * milliseconds (fr 30 gives a 33 ms period). Each tick runs on the Timer's own thread and reaches
 * the registered TimerHandler only between start() and stop(). clear() cancels the Timer for good.
 */
package jp.zensatec.ebireader.bookviewer;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class BRTimer extends Handler{
	private TimerHandler	timerHandler = null;
	Timer	timer;
    private long startTime = 0;

	public BRTimer(double fr){
		timerHandler = null;
		startTime = 0;
		frameRate = fr;
		running = false;
		
        timer = new Timer(true);
        timer.schedule(new TimerTask (){
        	public void run(){
        		timer_callback();
        	}
        },0, (long)(1000.0/frameRate));
	}
	
    public int getTotalTime () {
    	return (int)getRunningTime();
    }

	public long getRunningTime(){
    	return System.currentTimeMillis() - startTime;
	}
	
    public synchronized void addHandler(TimerHandler handler)
    {
    	timerHandler=handler;
    }
    public void start(){
    	startTime = System.currentTimeMillis();
    	running = true;
    }
    public void timer_callback() {
    	// Read the field once, so a concurrent clear() nulling it between the check and the call
    	// cannot cause a null dereference.
    	TimerHandler handler = timerHandler;
    	if(running && handler!=null)
    		handler.timerHandler(this);
    }
    
    public boolean isStart(){
    	return running;
    }
	
    public void stop(){
    	running = false;
    }

    public void clear(){
    	timer.cancel();
    	addHandler(null);
    }

	private double frameRate;
    private boolean	running;
}
