/*
 * Counts whole seconds on a TManager worker thread once startTimer is called. It stops when
 * stopCounter sets the volatile stop flag and resets the count to zero.
 */
package mobi.evvato.voice;

import mobi.evvato.voice.tool.TManager;

/****
 * 
 * 
 *         Main counter for measure total call duration for statistics
 */
class CustomTimerCounter {

	private boolean isTimerStarted;
	private volatile boolean stopTimer;
	private volatile int currentTimer;

	public boolean isTimerStarted() {
		return isTimerStarted;
	}

	public void stopCounter() {
		stopTimer = true;
		currentTimer = 0;
	}

	public boolean isStopped() {
		return stopTimer;
	}

	public int getCurrentTimerCount() {
		return currentTimer;
	}

	public void startTimer() {
		// stopCounter does not clear isTimerStarted, so after a stop a later startTimer does not
		// launch the loop again.
		if(!isTimerStarted){
			TManager.getInstance().exec(runnable);
		}
		isTimerStarted = true;
	}

	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			isTimerStarted = true;
			Thread.currentThread().setName("CustomTimerCounter");
			while (!stopTimer) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!stopTimer)
					currentTimer++;
				
			}
			
		}
	};

}
