/*
 * Holds one tone's MIDI bytes and its score position, filled by VmusManager.loadMusic.
 */
package com.landevia.verymusik;

public class VmusTone {
	int message;
	byte channel;
	byte value;
	byte velocity;
	int measure_index;
	int duration_index;
	int note_index;
	int note_staff;
	int x;
	int y;
	int page;
}
