/*
 * Switches own presence to away after a period without use, and back to normal when use resumes.
 * notifyUsage and notifyBackground record the time of last activity and start a polling thread,
 * but only while SIP-simple is connected. The thread waits until 30 seconds (background) or 5
 * minutes (foreground) have passed, then publishes idle and clears itself so that a later call can
 * start a new thread. Screen events switch at once when SIP-simple is enabled.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.utils.Log;

public class IdleStateManager implements ScreenStateListener {

	private static String TAG = Log.getTagClient(IdleStateManager.class);

	private static final int BACKGROUND_TIMEOUT = 30000;

	private static final int FOREGROUND_TIMEOUT = 300000;

	private IdleThread idleThread;

	private long lastUsageTime = -1;

	private volatile boolean isBackground;

	private volatile boolean isIdle;

	private ClientCommonApplication app;
	
    private boolean isScreenOff = false;

	public IdleStateManager() {
		app = ClientCommonApplication.getInstance();
	}

	/**
	 * Leaves idle only while XMPP or SIP-simple is connected. Otherwise isIdle stays set, and a
	 * later call tries again.
	 */
	public void notifyUsage() {
		isBackground = false;
		lastUsageTime = System.currentTimeMillis();
		if (isIdle) {
			if (app.isXmppConnected() || app.isSipSimpleConnected()) {
				isIdle = false;
				app.getOwnPresenceManager().notifyNormal();
			}
		}
		startThreadIfNeeded();
	}

	public void notifyBackground() {
		isBackground = true;
		lastUsageTime = System.currentTimeMillis();
		startThreadIfNeeded();
	}

	public void onXmppConnectionRestored() {
		notifyUsage();
	}

	public void onXmppConnectionLost() {
		cancelThread();
	}
    
    @Override
    public void onScreenOn() {
        if (app.isSipSimpleEnabled()) {
            isScreenOff = false;
        notifyUsage();
    }
    }
    
    @Override
    public void onScreenOff() {
        if (app.isSipSimpleEnabled()) {
            isScreenOff = true;
            notifyIdle();
    }
    }

    private void notifyIdle() {
        if (app.getOwnPresenceManager().isOnline()) {
            Log.d(TAG, "[idlePublish] notifyIdle");
            isIdle = true;
            app.getOwnPresenceManager().notifyIdle();
        }
    }

    /**
     * Synchronized with cancelThread, including the call the thread makes on itself when it
     * finishes, so at most one polling thread is referenced at a time.
     */
    private synchronized void startThreadIfNeeded() {
        if (idleThread == null && app.isSipSimpleConnected()) {
            idleThread = new IdleThread();
            idleThread.start();
        }
    }

    private synchronized void cancelThread() {
        if (idleThread != null) {
            idleThread.cancel();
            idleThread = null;
        }
    }
    
	public boolean isIdle() {
		return isIdle;
	}

	private class IdleThread extends Thread {

		private boolean toCancel;

		@Override
		public void run() {
		    while (notIdle()) {
                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                }
		        // A cancel request is noticed only after the current sleep ends, so a cancelled
		        // thread can keep running for up to 10 seconds.
		        if (toCancel)
		            return;
		    }
		    if (app.getOwnPresenceManager().isOnline()) {
                isIdle = true;
                app.getOwnPresenceManager().notifyIdle();
			}
            cancelThread();
		}

		public void cancel() {
			toCancel = true;
		}

		/**
		 * Example: in background with the last use at 0 ms, the checks at 10000 and 20000 ms
		 * return true and the one at 30000 ms returns false, which ends the loop.
		 */
		private boolean notIdle() {
			if (isBackground) {
				return System.currentTimeMillis() - lastUsageTime < BACKGROUND_TIMEOUT;
			} else {
				return System.currentTimeMillis() - lastUsageTime < FOREGROUND_TIMEOUT;
			}
		}
	}
}
