package com.prilelix.bstory;

/**
 * thread that regularly checks if sounds have to be played and starts/stops the
 * respective sound
 * 
 */
class SoundThread extends Thread {
	/** must be set to true to terminate the thread */
	public volatile boolean dropDead = false;
	public GraphicsConstants gc;
	
	/**
	 * method that is called when the thread is started
	 */
	@Override
	public void run() {
		// The flags are polled every 100 ms. An interrupt only cuts the sleep short, so dropDead
		// is the only way out.
		while (!dropDead) {
			try {
				sleep(100);
			} catch (Exception e) {
			}

			// stop all sounds??
			if (gc.stopAllSounds) {
				// Clearing the flag before acting handles each request once.
				gc.stopAllSounds = false;
				gc.stopSounds();
			}

			if (gc.playWelcomeSound && !gc.stopAllSounds) {
				gc.playWelcomeSound = false;
				gc.welcomeSound.play();
			}
			if (gc.playWonSound && !gc.stopAllSounds) {
				gc.playWonSound = false;
				gc.wonSound.play();
			}
		}

	}
}
