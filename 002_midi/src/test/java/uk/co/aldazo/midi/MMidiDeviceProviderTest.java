package uk.co.aldazo.midi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.Test;

/**
 * The SPI over the CoreMIDI stand-in in stubs/: two sources and two destinations, index 0 the
 * Feena and index 1 a loopback bus. No device is opened, since open() runs the licence check.
 */
public class MMidiDeviceProviderTest
{
	@Test
	public void midiSystemListsOneDevicePerSourceAndDestination() throws Exception
	{
		List<String> listed = new ArrayList<String>();
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
		{
			if (info.getVersion().equals(MMidiDeviceProvider.version))
			{
				MidiDevice device = MidiSystem.getMidiDevice(info);
				listed.add(info.getName() + "|" + info.getVendor() + "|" + info.getDescription() + "|" + device.getMaxTransmitters() + device.getMaxReceivers());
			}
		}
		assertEquals(Arrays.asList(
			"FMDJ9303 <MIn:0>|Feena Elct.|Midi IN port:0|10",
			"Loopback Bus <MIn:1>|CoreMIDI stand-in|Midi IN port:1|10",
			"FMDJ9303 <MOut:0>|Feena Elct.|Midi OUT port:0|01",
			"Loopback Bus <MOut:1>|CoreMIDI stand-in|Midi OUT port:1|01"), listed);
	}

	@Test
	public void withoutTheNativeLibraryNoDeviceIsListedAndMidiSystemKeepsWorking() throws Exception
	{
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target/none",
			"-cp", System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start();
		String output = new String(java.getInputStream().readAllBytes());
		assertEquals(output, 0, java.waitFor());
	}

	// Run by the test above in a JVM of its own, where the library cannot load: MidiSystem makes a
	// new provider for each call.
	public static void main(String[] args)
	{
		for (int i = 0; i < 2; i++)
			for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
				if (info.getVersion().equals(MMidiDeviceProvider.version))
					System.exit(2);
	}

	@Test
	public void aLongMessageSentToTheLoopbackArrivesWholeAndParses() throws Exception
	{
		MidiSystem.getMidiDeviceInfo(); // the provider loads the native library
		MidiSetup setup = MidiSetup.getInstance();
		MidiClient client = new MidiClient("test");
		MidiInputPort in = client.createInputPort("in", 9);
		in.connectSource(setup.getSource(1));
		MidiOutputPort out = client.createOutputPort("out", 9);

		byte[] sysex = new byte[70000];
		for (int i = 0; i < sysex.length; i++)
			sysex[i] = (byte)(i % 128);
		sysex[0] = (byte)0xF0;
		sysex[sysex.length - 1] = (byte)0xF7;
		out.send(setup.getDestination(1), new SysexMessage(sysex, sysex.length));
		out.send(setup.getDestination(1), new ShortMessage(ShortMessage.NOTE_ON, 2, 60, 100));

		MMidiTransmitter reader = new MMidiTransmitter(1);
		assertEquals(70003, reader.nGetMidiCount(9));
		byte[] bytes = reader.nGetMidiData(9);
		assertEquals(0, reader.nGetMidiCount(9));
		assertArrayEquals(sysex, Arrays.copyOf(bytes, sysex.length));

		// As the reading thread does: the sysex comes in pieces of at most 2048 bytes, each after
		// the first starting with F7, then the note.
		final List<MidiMessage> messages = new ArrayList<MidiMessage>();
		new MidiStreamParser().parse(bytes, new Receiver()
		{
			public void send(MidiMessage message, long timeStamp) { messages.add(message); }
			public void close() { }
		}, 0);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < messages.size() - 1; i++)
		{
			byte[] piece = messages.get(i).getMessage();
			assertTrue(piece.length <= 2048);
			assertEquals(i == 0 ? (byte)0xF0 : (byte)0xF7, piece[0]);
			joined.write(piece, i == 0 ? 0 : 1, piece.length - (i == 0 ? 0 : 1));
		}
		assertArrayEquals(sysex, joined.toByteArray());
		ShortMessage note = (ShortMessage)messages.get(messages.size() - 1);
		assertArrayEquals(new byte[] {(byte)0x92, 60, 100}, note.getMessage());
	}
}
