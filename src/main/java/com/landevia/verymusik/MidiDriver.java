package com.landevia.verymusik;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Pulls audio from the native synth on a worker thread and streams it to an AudioTrack until
 * playback ends or stop() is called.
 */
public class MidiDriver 
	implements Runnable
{


	private OnMidiStartListener 	listener;
	private Thread					thread;
	private AudioTrack				audioTrack;
	private short[]					buffer;

	/**
	 * Output is 22050 Hz, stereo, 16-bit. BUFFER_SIZE is in bytes, so 4096 bytes is 1024 stereo
	 * frames, about 46 ms.
	 */
	private static final int SAMPLE_RATE  = 22050;
	private static final int BUFFER_SIZE = 4096;




	//******************************************************************
	//** Public Methods
	//******************************************************************

	public void start()
	{
		// Create thread
		thread = new Thread(this, "MidiDriver");
		thread.start();
	}



	public void run()
	{
		// Process MIDI
		processMidi();
	}



	/**
	 * Clearing thread ends the render loop, then this spins until the worker exits. It must not be
	 * called from the worker itself, or it never returns.
	 */
	public void stop()
	{
		// Save thread
		Thread t = thread;

		// Clear thread
		thread = null;

		// Wait for thread to stop
		while ((t != null) && (t.isAlive()))
		{
			Thread.yield();
		}
	}



	//******************************************************************
	//** Private Methods
	//******************************************************************

	/* Process MIDI */
	private void processMidi()
	{		
		
		// init() gives the sample count per render buffer. 0 means the synth did not start, and no
		// track is created.
		int samps = init();		
		if (samps == 0) {
			return;
		}
		buffer = new short[samps];

		// Create audio track
		audioTrack = new AudioTrack(
			AudioManager.STREAM_MUSIC, 
			SAMPLE_RATE, 
			AudioFormat.CHANNEL_CONFIGURATION_STEREO,
			AudioFormat.ENCODING_PCM_16BIT, 
			BUFFER_SIZE, 
			AudioTrack.MODE_STREAM
		);

		// Every exit after a successful init() calls shutdown() to undo it.
		if (audioTrack == null)
		{
			shutdown();

			return;
		}

		// Check for error creating the audio track
		int state = audioTrack.getState();

		if (state != AudioTrack.STATE_INITIALIZED)
		{
			audioTrack.release();

			shutdown();

			return;
		}

		// Notify
		if (listener != null)
		{
			listener.onMidiStart();
		}

		// Get the AudioTrack volume parameters
		@SuppressWarnings("unused")
		float minVolume = AudioTrack.getMinVolume();
		@SuppressWarnings("unused")
		float maxVolume = AudioTrack.getMaxVolume();

		// Set volume for both channels
		float volume = 1;
		audioTrack.setStereoVolume(volume, volume);

		// Play audio track
		audioTrack.play();

		// Render audio
		int res = 0;

		// The loop ends when stop() clears thread, when render() returns 0 at end of playback, or
		// when write() reports an error.
		while ((thread != null) && (render(buffer) != 0))
		{
			res = audioTrack.write(buffer, 0, buffer.length);			
			if (res < 0) {
				break;
			}
		}
		if (res > 0 && render(buffer) > 0) {
			audioTrack.write(buffer, 0, buffer.length);
		}

		// Shutdown MIDI
		shutdown();

		// Released only after the native side is shut down, so nothing renders into a released
		// track.
		audioTrack.release();

	}

	public void setOnMidiStartListener(OnMidiStartListener listener)
	{
		this.listener = listener;
	}

	//******************************************************************
	//** Native Methods
	//******************************************************************

	/**
	 * Renders the next buffer of audio output.
	 * @param buffer The buffer to fill in.
	 * @return A value of 0 implies end of playback.
	 */
	private native int render (short[] buffer);
	private native int init();
	private native boolean shutdown();

	/**
	 * Returns stream configuration information
	 */
	public native int[] config();

	/**
	 * Pass a raw MIDI event into the synth.
	 *
	 * @param buffer An array of bytes containing the MIDI event.
	 */
	public native boolean write(byte[] buffer);				
	
	
	//******************************************************************
	//** Inner Classes
	//******************************************************************

	/**
	 * Event triggered when the MIDI engine starts
	 */
	public interface OnMidiStartListener
	{

		/**
		 * Triggered when the MIDI engine starts
		 */
		public void onMidiStart();

	}

}
