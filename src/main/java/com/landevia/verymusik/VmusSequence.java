/*
 * Holds one timed group of tones parsed by VmusManager.loadMusic, along with MIDI status byte and
 * General MIDI controller number constants.
 */
package com.landevia.verymusik;

public class VmusSequence {
	/**
	 * Native text that VmusManager.loadMusic splits into groups and tones.
	 */
	public static native String getMusicTones();
    /**
     * Channel messages carry the channel in the low four bits, so note on for channel 2 is 0x92.
     */
    public final static int kMIDIMessage_NoteOff = 0x80;
    public final static int kMIDIMessage_NoteOn = 0x90;
    public final static int kMIDIMessage_Note_Aftertouch = 0xA0;
    public final static int kMidiMessage_ControlChange = 0xB0;
    public final static int kMidiMessage_ProgramChange = 0xC0;
    public final static int kMidiMessage_ChannelPressure = 0xD0;
    public final static int kMidiMessage_PitchWheel = 0xE0;
    // GM control codes
    public final static int GM_Control_Modulation_Wheel = 0x01;
    public final static int GM_Control_Volume = 0x07;
    public final static int GM_Control_Pan = 0x0A;
    public final static int GM_Control_Expression = 0x0B;
    public final static int GM_Control_Pedal = 0x40;
    public final static int GM_Control_ResetAllControl = 0x79;
    public final static int GM_Control_AllNotesOff = 0x7B;
	public int tick;
	public VmusTone[] tones = null;
}
