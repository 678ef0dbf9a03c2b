package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia Sound API's tone player, which the phone itself provides. No sound
 * comes out here, so each play ends at once and getState always answers 1, Nokia's
 * SOUND_STOPPED.
 */
public class Sound {
	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	public int getState() {
		return 1;
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
