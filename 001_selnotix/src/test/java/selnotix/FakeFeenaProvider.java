/*
 * Plays the Feena for tests. It logs every frame it receives, keeps a 256-byte memory that write
 * frames change, and answers through the receiver last set on one of its transmitters. One static
 * instance is handed out for every info, so a test holds the very object FeenaDevice opens. The
 * test can preload its memory, make it refuse or read its log, and reset clears these between
 * tests.
 */
package selnotix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/*
    Test-side MIDI provider: one device of vendor "Feena Elct." that serves both directions and
    answers FeenaDevice's frames at once, as the Feena does. FeenaDevice finds it on "Mac OS X".
 */

public class FakeFeenaProvider extends MidiDeviceProvider
  {
  static final FakeFeena s_Feena = new FakeFeena();

  public MidiDevice.Info[] getDeviceInfo ()
    {
    return new MidiDevice.Info[] { s_Feena.getDeviceInfo() };
    }

  public MidiDevice getDevice (MidiDevice.Info info)
    {
    return s_Feena;
    }

  static class FakeFeena implements MidiDevice, Receiver
    {
    private static final MidiDevice.Info s_Info = new MidiDevice.Info("FMDJ9303", "Feena Elct.", "test", "1") {};
    boolean m_Refuses = false;
    boolean m_IsOpen = false;
    byte[] m_Memory = new byte[256];
    List<byte[]> m_Frames = new ArrayList<byte[]>();
    private Receiver m_Host;

    void reset ()
      {
      m_Refuses = false;
      Arrays.fill(m_Memory, (byte)0);
      m_Frames.clear();
      }

    /**
     * Wraps the payload in F0, 0x7D and a closing F7 and sends it at once, with no timestamp, to
     * the host's receiver. The checked MIDI exception is rethrown unchecked so that it fails the
     * test.
     */
    private void reply (int... bytes)
      {
      byte[] data = new byte[bytes.length + 3];
      data[0] = (byte)0xF0;
      data[1] = 0x7D;
      for (int i = 0; i < bytes.length; i++)
        data[i + 2] = (byte)bytes[i];
      data[data.length - 1] = (byte)0xF7;
      try
        {
        m_Host.send(new SysexMessage(data, data.length), -1);
        }
      catch (Exception ex)
        {
        throw new RuntimeException(ex);
        }
      }

    // Payloads are ping {17,17}, goodbye {18,0}, map request {53,0}, write {35,96,offset,b1,b2}.
    public void send (MidiMessage message, long timeStamp)
      {
      // Keeps only the payload by dropping the first two bytes and the closing F7. The frame is
      // logged before any answer, even when refusing.
      byte[] frame = Arrays.copyOfRange(message.getMessage(), 2, message.getLength() - 1);
      m_Frames.add(frame);
      if (m_Refuses)
        {
        reply(0x77, 0x44);
        return;
        }
      if (frame[0] == 35)
        {
        // The offset byte is masked so it reads as unsigned, and the two data bytes land at offset
        // and offset + 1: entry 0 at 6 and 7.
        m_Memory[frame[2] & 0xFF] = frame[3];
        m_Memory[(frame[2] & 0xFF) + 1] = frame[4];
        }
      reply(0x33, 0x44);
      // After the acknowledgement, a map request gets one reply for each of 100 entries. Each
      // reply holds two bytes read from memory index 6 on, the same places writes go.
      if (frame[0] == 53)
        for (int i = 0; i < 100; i++)
          reply(0x55, m_Memory[6 + 2 * i], m_Memory[7 + 2 * i]);
      }

    public MidiDevice.Info getDeviceInfo () { return s_Info; }
    public void open () { m_IsOpen = true; }
    public void close () { m_IsOpen = false; }
    public boolean isOpen () { return m_IsOpen; }
    public long getMicrosecondPosition () { return -1; }
    public int getMaxReceivers () { return 1; }
    public int getMaxTransmitters () { return 1; }
    public Receiver getReceiver () { return this; }
    public List<Receiver> getReceivers () { return Collections.<Receiver>singletonList(this); }
    public List<Transmitter> getTransmitters () { return Collections.emptyList(); }
    /**
     * Each call makes a new transmitter, but all of them share m_Host, so the receiver set last is
     * the one replies go to.
     */
    public Transmitter getTransmitter ()
      {
      return new Transmitter()
        {
        public void setReceiver (Receiver receiver) { m_Host = receiver; }
        public Receiver getReceiver () { return m_Host; }
        public void close () { }
        };
      }
    }
  }
