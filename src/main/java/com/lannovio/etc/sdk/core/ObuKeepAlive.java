/*
 * Keeps an OBU awake by sending a command on each tick of a java.util.Timer thread. start
 * schedules a task every mDelayTime ms. For OBU id prefixes 03, 07 or 62, each tick calls
 * releaseObu with the set-MMI flag; for any other prefix it selects targetDir on channelID. Ticks
 * cancel themselves once the summed delay passes mTotalTimes, and pause skips ticks without
 * stopping the timer. A caller ends the keeper by setting taskStatus to 1, waiting for a tick to
 * set it to 2, then calling stop.
 */
package com.lannovio.etc.sdk.core;

import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * OBU保活器
 */
public class ObuKeepAlive {
	private Timer mTimer = null;
	private int mDelayTime = 100;
	private Boolean mPause = false;
	/**
	 * Cap in ms on the summed delay: the tick that pushes it past 20000 cancels, which at 100 ms
	 * is the 201st tick.
	 */
	private int mTotalTimes = 20000;
	private int mPassTime = 0;
	private String mObuProviderCode = "";

	// ==============================================================================================================================
	// SDK变量
	private GvHandsetSDK sdk;
	private String[] command = new String[1];
	private volatile int taskStatus = 0;	// 0:初始  1:调用方要求停止KeepAlive	2:已经停止
	private int channelID = GvDevOptConstant.OBU_CHANNEL_ICC;
	private String targetDir = "3F00";

	// ==============================================================================================================================
	// SDK接口
	/**
	 * 保活器构造函数
	 */
	public ObuKeepAlive(GvHandsetSDK sdk) {
		this.sdk = sdk;
	}

	/**
	 * 设置延时时间(ms)，限制在50~200之间
	 *
	 * @param delayTime
	 *            时间间隔(ms)
	 */
	public void setDelayTime(int delayTime) {
		// Takes effect only at the next start, because the period is fixed when the task is
		// scheduled.
		if (delayTime > 200) {
			mDelayTime = 200;
		} else if (delayTime < 50) {
			mDelayTime = 50;
		} else {
			mDelayTime = delayTime;
		}
	}

	public void setChannelID(int id) { this.channelID = id; }
	public void setTargetDir(String targetDir) { this.targetDir = targetDir; }

	/**
	 * 开始运行
	 */
	public synchronized void start() {
		// Each start gets a new timer, and a running one is cancelled first so that only one task
		// ticks; the first tick runs immediately, then every mDelayTime ms.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();

		// Resetting to 0 lets a keeper that was asked to stop run again.
		taskStatus = 0;
		mTimer.schedule(new ScheduleRunTask(), 0, mDelayTime);
	}

	/**
	 * 停止运行
	 */
	public synchronized void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Clearing pause and elapsed time lets a later start begin fresh; start resets taskStatus
		// itself.
		mPause = false;
		mPassTime = 0;
	}

	/**
	 * Paused ticks still add to mPassTime, so the cap can still end a keeper while it is paused.
	 */
	public synchronized void pause() {
		mPause = true;
		mPassTime = 0;
	}

	public synchronized void resume() {
		mPause = false;
	}

	public void setObuProviderCode(String obuId) {
		if (TextUtils.isEmpty(obuId)) {
			mObuProviderCode = "";
		} else {
			try {
				// Keeps only the first two characters, and a one-character id throws and falls
				// back to empty.
				mObuProviderCode = obuId.substring(0, 2);
			} catch (Exception e) {
				e.printStackTrace();
				mObuProviderCode = "";
			}
		}
	}

	// ===============================================================================
	// 任务
	class ScheduleRunTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread; once elapsed time passes mTotalTimes the task cancels
			// itself. mTimer is left to start and stop, which run on other threads.
			mPassTime += mDelayTime;
			if (mPassTime > mTotalTimes) {
				Log.i(SdkConstant.LOG_TAG, "KeepAlive run too much time, so stop it.");
				cancel();
				mPassTime = 0;
			} else {
				if (mPause == false) {
					int setMMIPara = 1;
					int timeout = 410;
					ObuKeepAlive.this.runTask(setMMIPara, timeout);
				}
			}
		}
	}

	public synchronized void setTaskStatus(int status) {
		taskStatus = status;
	}
	public int getTaskStatus() { return taskStatus; }
	/**
	 * Shares the lock with setTaskStatus, so a stop request lands between ticks and never in the
	 * middle of a command. Any nonzero status is answered with 2, the value stopKeepObuPower waits
	 * for.
	 */
	private synchronized void runTask(int setMMiParam, int setMMiTimeoutMs) {
		if (taskStatus == 0) {
			if (mObuProviderCode.equals("03") || mObuProviderCode.equals("07") || mObuProviderCode.equals("62")) {
				LoggerHelper.i("KeepAlive taskStatus is 0, obuId start with 03 or 07, so setMMI");
				sdk.releaseObu(true, (byte)0x00, false);
			} else {
				LoggerHelper.i(String.format("KeepAlive taskStatus is 0, channel: %d, enter targetDir: %s", channelID, targetDir));
				// Concatenates the command with targetDir; the default gives 00A40000023F00.
				command[0] = "00A4000002" + targetDir;
				sdk.cosChannel(GvDevOptConstant.CHANNEL_TYPE_OBU, channelID, 1, command);
			}
		} else {
			taskStatus = 2;

			LoggerHelper.i("KeepAlive taskStatus is 2.");
		}
	}
}
