/*
 * Each test starts from a reset fake with entry 0 preset, then calls InitFeenaDevice so that
 * FeenaDevice finds the fake, reads its map and goes online. The tests compare FeenaDevice's map,
 * taken as channel, number and type per entry, with what the fake logged, what a file holds, or
 * the defaults. os.name is switched to Mac OS X for the class and restored after it.
 */
package selnotix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
    FeenaDevice's map rules, its files, and its exchange with the device, which FakeFeenaProvider
    plays. FeenaDevice looks for the device only on Mac OS X, so the tests run as if on one.
 */

public class FeenaDeviceTest
  {
  private static String s_OsName;
  private FakeFeenaProvider.FakeFeena m_Feena = FakeFeenaProvider.s_Feena;
  private FeenaDevice m_Device;

  @BeforeClass
  public static void pretendMacOSX ()
    {
    s_OsName = System.getProperty("os.name");
    System.setProperty("os.name", "Mac OS X");
    }

  @AfterClass
  public static void restoreOSName ()
    {
    System.setProperty("os.name", s_OsName);
    }

  @Before
  public void startDevice ()
    {
    m_Feena.reset();
    // Entry 0 on the device: control 10, CC (raw type 1) on channel 3.
    m_Feena.m_Memory[6] = 10;
    // The byte packs the channel minus 1 above three type bits: (3 - 1) << 3 | 1 = 17.
    m_Feena.m_Memory[7] = 17;
    FeenaDevice.InitFeenaDevice();
    m_Device = FeenaDevice.getInstance();
    }

  /**
   * Copies the channel, control number and type of the first count entries, so that maps can be
   * compared whole after they change.
   */
  private static int[][] snapshot (FeenaDevice dev, int count)
    {
    int[][] map = new int[count][];
    for (int i = 0; i < count; i++)
      {
      FeenaDevice.Control c = dev.getControlData(i);
      map[i] = new int[] { c.getChannel(), c.getControlNum(), c.getControlType() };
      }
    return map;
    }

  private static void assertControl (int channel, int num, int type, FeenaDevice.Control c)
    {
    assertArrayEquals(new int[] { channel, num, type }, new int[] { c.getChannel(), c.getControlNum(), c.getControlType() });
    }

  @Test
  public void startFindsTheDeviceAndReadsItsMap ()
    {
    assertTrue(m_Device.isOnline());
    assertFalse(m_Device.isOutOfSync());
    assertControl(3, 10, FeenaDevice.Control.kCCControlType, m_Device.getControlData(0));
    // Reset left entry 1 zero, and an all-zero entry reads as channel 1, control 0, a note.
    assertControl(1, 0, FeenaDevice.Control.kNoteControlType, m_Device.getControlData(1));
    }

  @Test
  public void saveToDeviceWritesEachControlAndFindReadsThemBack ()
    {
    m_Device.restoreDefaults();
    // Channel 16 is the highest. Its 15 above the type bits gives at most 120 + 7 = 127, so the
    // byte stays a positive MIDI data byte.
    m_Device.getControlData(90).setChannel(16);
    int[][] sent = snapshot(m_Device, FeenaDevice.NUM_CONTROLS);
    // Cleared so that only this save's frames are counted: a ping, then one write per control at
    // offset 6 + 2 * index.
    m_Feena.m_Frames.clear();
    assertTrue(m_Device.sendToDevice());
    assertFalse(m_Device.isOutOfSync());

    List<byte[]> frames = m_Feena.m_Frames;
    assertEquals(1 + FeenaDevice.NUM_CONTROLS, frames.size());
    assertArrayEquals(new byte[] { 17, 17 }, frames.get(0));
    for (int i = 0; i < FeenaDevice.NUM_CONTROLS; i++)
      {
      byte[] write = frames.get(i + 1);
      assertEquals(35, write[0]);
      assertEquals(96, write[1]);
      assertEquals(6 + 2 * i, write[2] & 0xFF);
      assertEquals(sent[i][1], write[3]);
      // Channel minus 1 above the 3 type bits.
      assertEquals(sent[i][0] - 1, write[4] >> 3);
      }

    // Wipes the local map first, so a match can only come from the fake's memory, which now holds
    // what was written.
    m_Device.restoreDefaults();
    assertTrue(m_Device.findDevice());
    assertTrue(m_Device.getFromDevice());
    assertArrayEquals(sent, snapshot(m_Device, FeenaDevice.NUM_CONTROLS));
    }

  @Test
  public void closingSaysGoodbyeAndClosesThePorts ()
    {
    m_Device.closeDevice();
    byte[] last = m_Feena.m_Frames.get(m_Feena.m_Frames.size() - 1);
    assertArrayEquals(new byte[] { 18, 0 }, last);
    assertFalse(m_Feena.isOpen());
    assertFalse(m_Device.isOnline());
    }

  @Test
  public void aDeviceThatRefusesIsOffLineAndEveryExchangeFails ()
    {
    m_Feena.m_Refuses = true;
    // Starting again with a refusing fake leaves FeenaDevice off line.
    FeenaDevice.InitFeenaDevice();
    FeenaDevice dev = FeenaDevice.getInstance();
    assertFalse(dev.isOnline());
    // The defaults stay loaded.
    assertControl(1, 36, FeenaDevice.Control.kNoteControlType, dev.getControlData(0));
    assertFalse(dev.findDevice());
    assertFalse(dev.getFromDevice());
    assertFalse(dev.sendToDevice());
    assertControl(1, 36, FeenaDevice.Control.kNoteControlType, dev.getControlData(0));
    }

  @Test
  public void saveThenOpenGivesBackTheMapHighByteFirst () throws Exception
    {
    FeenaDevice.Control c = m_Device.getControlData(1);
    c.setChannel(3);
    c.setControlNum(10);
    c.setControlType(FeenaDevice.Control.kCCControlType);
    int[][] saved = snapshot(m_Device, 100);
    // The file holds 2 bytes per entry for 100 entries, high byte first, so entry 1 sits at bytes
    // 2 and 3.
    File file = File.createTempFile("map", ".fem");
    file.deleteOnExit();
    m_Device.saveToFile(file);
    assertFalse(m_Device.isEdited());

    byte[] bytes = Files.readAllBytes(file.toPath());
    assertEquals(200, bytes.length);
    // (2 << 9) | (10 << 2) | 1 = 0x429
    assertEquals(0x04, bytes[2]);
    assertEquals(0x29, bytes[3]);

    m_Device.restoreDefaults();
    m_Device.readFromFile(file);
    assertArrayEquals(saved, snapshot(m_Device, 100));
    assertFalse(m_Device.isEdited());
    // A map read from a file counts as saved but not as sent to the device.
    assertTrue(m_Device.isOutOfSync());
    }

  @Test
  public void aShortFileLoadsTheRestAsZero () throws Exception
    {
    File file = File.createTempFile("short", ".fem");
    file.deleteOnExit();
    // One whole entry, then an odd byte that is ignored.
    Files.write(file.toPath(), new byte[] { 0x04, 0x29, 0x7F });
    // Defaults are loaded first to show that entries missing from the file are zeroed, not kept.
    m_Device.restoreDefaults();
    m_Device.readFromFile(file);
    assertControl(3, 10, FeenaDevice.Control.kCCControlType, m_Device.getControlData(0));
    assertControl(1, 0, FeenaDevice.Control.kNoteControlType, m_Device.getControlData(1));
    assertControl(1, 0, FeenaDevice.Control.kNoteControlType, m_Device.getControlData(99));
    }

  @Test
  public void restoreDefaultsBringsBackTheDefaultMapUnsavedAndUnsent ()
    {
    m_Device.restoreDefaults();
    int[][] defaults = snapshot(m_Device, 100);
    assertControl(1, 36, FeenaDevice.Control.kNoteControlType, m_Device.getControlData(0));
    assertControl(3, 25, FeenaDevice.Control.kPitchBendControlType, m_Device.getControlData(86));

    // Edits every channel and one number so that the second restore has something to undo.
    m_Device.setAllChannels(5);
    m_Device.getControlData(0).setControlNum(99);
    m_Device.restoreDefaults();
    assertArrayEquals(defaults, snapshot(m_Device, 100));
    assertFalse(m_Device.isEdited());
    assertTrue(m_Device.isOutOfSync());
    }

  @Test
  public void allChannelsLeavesPitchBendsOnTheirChannel ()
    {
    m_Device.restoreDefaults();
    int[][] before = snapshot(m_Device, 100);
    m_Device.setAllChannels(9);
    assertTrue(m_Device.isEdited());
    for (int i = 0; i < 100; i++)
      {
      boolean isPitchBend = before[i][2] == FeenaDevice.Control.kPitchBendControlType;
      assertEquals(isPitchBend ? before[i][0] : 9, m_Device.getControlData(i).getChannel());
      }
    // Control 86 is a pitch bend on channel 3 in the defaults, so it keeps channel 3 rather than
    // taking 9.
    assertEquals(3, m_Device.getControlData(86).getChannel());
    }
  }
