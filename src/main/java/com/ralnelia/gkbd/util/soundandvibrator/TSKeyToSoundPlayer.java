/*
 * Runs a background thread that plays queued sound segments from one file descriptor, one at a
 * time, with a single MediaPlayer. addItems replaces whatever has not been played yet. run takes
 * the head item, plays that byte range, then blocks on mPlayWaitLock until the completion listener
 * or stopPlay wakes it. stopPlay clears mbRun, empties the queue, stops the current sound and
 * wakes the thread, so run leaves its loop and releases the player.
 */
package com.ralnelia.gkbd.util.soundandvibrator;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Vector;

class TSKeyToSoundPlayer extends Thread {
	
	private Vector<TSKeyToSoundItemV2> mPlayItemQueue = null;
	
	private FileDescriptor mFile = null;
	private MediaPlayer mMediaPlayer = null;
	private volatile boolean mbRun = true;
	/**
	 * run, the completion listener and stopPlay all share this lock; a run loop waiting on it
	 * resumes only through their notifyAll.
	 */
	private Object mPlayWaitLock = new Object();
	
	public TSKeyToSoundPlayer(FileDescriptor fd) {
		mFile = fd;
		mPlayItemQueue = new Vector<TSKeyToSoundItemV2>();
	}
	
	public void removeAllSoundItem() {
		synchronized (mPlayItemQueue) {
			mPlayItemQueue.removeAllElements();
		}
	}
	
	public void stopPlay() {
		mbRun = false;
		try {
			removeAllSoundItem();
			
			stopCurVoice();
		} catch (Exception e) {}
		try {
			synchronized (mPlayWaitLock) {
				mPlayWaitLock.notifyAll();
			}
		} catch (Exception e) {}
	}
	
	public void addItems(ArrayList<TSKeyToSoundItemV2> itemList) {
		removeAllSoundItem();
		
		synchronized (mPlayItemQueue) {
			int count = itemList.size();
			for (int i = 0; i < count; i++) {
				mPlayItemQueue.add(itemList.get(i));
			}
		}
	}
	
	public void run() {
		
		mMediaPlayer = new MediaPlayer();

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				synchronized (mPlayWaitLock) {
					try {
						mPlayWaitLock.notifyAll();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		TSKeyToSoundItemV2 playItem = null;
		while (mbRun) {
			playItem = null;
			synchronized (mPlayItemQueue) {
				if (mPlayItemQueue.size() > 0) {
					if (mPlayItemQueue.size() > 0) {
						playItem = mPlayItemQueue.get(0);
						mPlayItemQueue.remove(0);
					}
				}
			}
			
			if (playItem != null) {
				// Stopping and resetting return the MediaPlayer to its idle state, which
				// setDataSource needs before it can load the next segment.
				stopCurVoice();
				
				synchronized (mPlayWaitLock) {
					try {
						mMediaPlayer.setDataSource(mFile, playItem.mOffset, playItem.mDataLen);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (Exception e) {
						// A segment that fails to load is skipped, and the loop moves on to the
						// next queued item.
						continue;
						
					}
					
					try {
						// if music finish, onCompletion func will send notifyAll
						mPlayWaitLock.wait();
					} catch (InterruptedException e) {}
				}
			} else {
				try {
					// While the queue is empty, the loop polls it every 100 ms.
					sleep(100);
				} catch (Exception e) {}
			}
		}
		
		try {
			mMediaPlayer.release();
			mMediaPlayer = null;
		} catch (Exception e) {}
	}
		
	private synchronized void stopCurVoice() {
		try {
			mMediaPlayer.stop();
		} catch (Exception e) {
			
		}
		
		try {
			mMediaPlayer.reset();
		} catch (Exception e) {}
	}
}
