/*
 * Feeds byte buffers to one MidiStreamParser and collects the messages it hands the receiver. Also
 * checks that normalizeMessage fixes short messages whose length does not fit their status.
 */
package uk.co.aldazo.midi;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

public class MidiStreamParserTest
{
	private static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	@Test
	public void runningStatusRealTimeBytesAndMessagesSplitAcrossBuffers()
	{
		final List<byte[]> got = new ArrayList<byte[]>();
		Receiver receiver = new Receiver()
		{
			public void send(MidiMessage message, long timeStamp) { got.add(message.getMessage()); }
			public void close() { }
		};
		MidiStreamParser parser = new MidiStreamParser();
		// The trailing 3C opens a running-status note-on that the 00 in the next buffer completes.
		parser.parse(bytes(0x90, 0x3C, 0x40, 0x3C), receiver, 0);
		// Running status carries over into the next buffer; a real-time byte inside a sysex is
		// ignored, and one inside a channel message or during running status is sent at once and
		// leaves that message whole.
		parser.parse(bytes(0x00, 0xF8, 0xC5, 0x07, 0xF0, 0x7D, 0xF8, 0x01, 0xF7, 0x90, 0x3C, 0xF8, 0x40, 0xF8, 0x3E, 0x00), receiver, 0);

		// Traced: 00 ends 90 3C 00, F8 passes alone, and C5 07 is a two-byte program change. The
		// F8 inside the sysex drops out, the F8 before 40 goes out ahead of 90 3C 40, and 3E 00
		// reuses status 90.
		byte[][] expected = {
			bytes(0x90, 0x3C, 0x40), bytes(0x90, 0x3C, 0x00), bytes(0xF8), bytes(0xC5, 0x07),
			bytes(0xF0, 0x7D, 0x01, 0xF7), bytes(0xF8), bytes(0x90, 0x3C, 0x40), bytes(0xF8),
			bytes(0x90, 0x3E, 0x00)};
		assertArrayEquals(expected, got.toArray());
	}

	@Test
	public void normalizeMessageRebuildsAShortMessageOfTheWrongLength()
	{
		// The anonymous subclasses reach ShortMessage's protected byte-array constructor, which
		// takes the bytes as given. A missing data byte is filled with 0, and a surplus one is
		// dropped.
		assertArrayEquals(bytes(0x93, 60, 0), MidiStreamParser.normalizeMessage(new ShortMessage(bytes(0x93, 60)) {}).getMessage());
		assertArrayEquals(bytes(0xC0, 5), MidiStreamParser.normalizeMessage(new ShortMessage(bytes(0xC0, 5, 7)) {}).getMessage());
		ShortMessage right = new ShortMessage(bytes(0x80, 60, 0)) {};
		// A message that already has the right length comes back as the same object.
		assertSame(right, MidiStreamParser.normalizeMessage(right));
	}
}
