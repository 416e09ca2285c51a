/*
 * Measures wall-clock milliseconds between start() and stop() and logs the result. Both return
 * this so calls can chain, and duration stays 0 until stop runs.
 */
package unique.packagename.util;

import com.jalvatra.util.Log;

public class ExecutionWatcher {

	private String logLabel;
	private long startTime;
	private long endTime;
	private long duration;
	
	
	public ExecutionWatcher(String logLabel){
		this.logLabel = logLabel;
	}
	
	public ExecutionWatcher start(){
		startTime = System.currentTimeMillis();
		return this;
	}
	
	public ExecutionWatcher stop(){
		endTime = System.currentTimeMillis();
		this.duration = this.endTime - this.startTime;
		return this;
	}
	
	public long getDuration(){
		return duration;
	}
	
	public void show(){
		Log.i(logLabel + " duration: " + duration + " ms");
	}
}
