package selnotix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

/*
    Class to manage communications with the Feena MIDI CC encoder device.
 */

public class FeenaDevice implements Receiver
  {
  // I'm using a Singleton pattern. These are the necessary members.
  public static FeenaDevice s_FeenaDevice;
  public static FeenaDevice getInstance ()
    {  
    return s_FeenaDevice;
    }            
  public static void InitFeenaDevice ()
    {
    s_FeenaDevice = new FeenaDevice ();
    }

  public static final String[] CONTROL_TYPE_NAMES = {"CC", "Note", "Pitch Bend"};
  static final int NUM_CONTROLS = 91;
  private static final int MIDI_MAP_SIZE = 100;
  private static final int TIMEOUT = 3000;
  
  private Control[] m_Controls;
  
  public static String getDisplayedControlType (int aType)
    {
    // aType must be one of the Control type constants, 0-2, which index this array.
    return CONTROL_TYPE_NAMES[aType];
    }
  
  MidiDevice m_TransmitDevice = null;
  private Transmitter m_MIDIIn = null;
  MidiDevice m_ReceiveDevice = null;
  private Receiver m_MIDIOut = null;
  
  /**
   * Message from the device acknowledging a command.
   */
  private volatile boolean m_gotAck;
  
  /**
   * Message from the device rejecting a command.
   */
  private volatile boolean m_gotNack;
  
  /**
   * Current position while reading midi map from device.
   */
  private volatile int m_MidiBufferIndex = 0;
  
  /** 
   *  Buffer for storing midi map read from device.
   */
  private byte[] m_MidiBuffer = null;
  
  /**
   * Flag indicating whether internal representation of device state is consistent.
   */
  private boolean m_IsOutOfSync = true;
  
  /**
   * Flag indicating whether internal representation of device state has been changed since last save
   */
  private boolean m_IsEdited = true;

  /**
   * Flag indicating whether we have successfully connected to a Feena Device
   */
  private boolean m_isOnline = false;
  
  /**
   * Non-static inner class, so the setters can mark the outer device as edited and out of sync.
   */
  public class Control
    {
    // Types of the different Feena MIDI controls
    public static final int kCCControlType = 0;
    public static final int kNoteControlType = 1;
    public static final int kPitchBendControlType = 2;
 
    private int m_Channel;
    private int m_ControlNum;
    private int m_ControlType;

    public int getChannel ()
      {
      return m_Channel;
      }
    public void setChannel (int ch)
      {
      m_Channel = ch;
      m_IsOutOfSync = m_IsEdited = true;
      }
    public int getControlNum ()
      {
      return m_ControlNum;
      }
    public void setControlNum (int cnum)
      {
      m_ControlNum = cnum;
      m_IsOutOfSync = m_IsEdited = true;
      }

    /**
     * Get the Feena type for the specified control
     *
     * @return value corresponding to one of the types defined above
     */
    public int getControlType ()
      {
      return m_ControlType;
      }
    public void setControlType (int ctype)
      {
      m_ControlType = ctype;
      m_IsOutOfSync = m_IsEdited = true;
      }

    /**
     * Get the type representation for an individual key-map in the firmware
     */
    private int getRawControlType ()
      {
      // Firmware raw codes: 3 is pitch bend, 1 is CC, and 0 is note. Reading treats any code other
      // than 3 or 1 as note.
      if (m_ControlType == kPitchBendControlType)
        return 3;
      else
        if (m_ControlType == kCCControlType)
          return 1;
         else
          return 0;
      }
    private void setRawControlType (int ctype)
      {
      if (ctype == 3)
        m_ControlType = kPitchBendControlType;
      else
        if (ctype == 1)
          m_ControlType = kCCControlType;
         else
          m_ControlType = kNoteControlType;
      }

    /**
     * Convert key-map into a 16-bit int format so can be saved into a file
     *
     * @return 2 bytes represented as an int containing data for the key-map
     */
    private int getFileWord ()
      {
      // Packs one control into 16 bits: channel minus 1 in bits 9-12, control number in bits 2-8
      // and raw type in bits 0-1. For example, channel 3, control 10, CC gives (2<<9)|(10<<2)|1 =
      // 1065 (0x429).
      return ((m_Channel-1) << 9) | (m_ControlNum << 2) | getRawControlType();
      }
    private void setFileWord (int fWord)
      {
      // Reverses getFileWord. The masks keep only 4 channel bits and 7 control bits, so channels
      // come back in the range 1-16.
      m_Channel = ((fWord >> 9) & 0xF) + 1;
      m_ControlNum = (fWord >> 2) & 0x7F;
      setRawControlType (fWord & 0x03); // use only last 2 bits
      }
    } // inner class Control

  public FeenaDevice ()
    {
    // The map is loaded from the defaults first, so every control has a value even when no device
    // answers. A successful device read then replaces them.
    m_Controls = new Control[MIDI_MAP_SIZE];
    for (int i = 0; i < MIDI_MAP_SIZE ; i++)
      m_Controls[i] = new Control();
      
    loadFile (m_DefaultMidiMap);
    if (openMIDIConnections ())
      {
      getFromDevice();
      m_isOnline = true;
      }
    else
      m_isOnline = false;
    }

  /**
   * Get flag indicating whether current in-memory data matches current saved data. 
   *
   * @return True if data hasn't been edited since last save.
   */
  public boolean isEdited ()
    {
    return m_IsEdited;
    }
  
  /**
   * Get flag indicating whether we need to synch to Feena or not. 
   *
   * @return True if data hasn't been synched with Feena device
   */
  public boolean isOutOfSync ()
    {
    return m_IsOutOfSync;
    }

  /**
   * Read a MIDI control configuration from file.
   */
  public void readFromFile (File file) throws IOException
    {
    int[] tempArray = new int[MIDI_MAP_SIZE];
    FileInputStream in = null;
    
    try
      {
      in = new FileInputStream(file);

      // Read file into temp array.
      int c, d;
      int i = 0;
      // Reads high byte first, matching saveToFile. A trailing odd byte is ignored. Entries
      // missing from a short file stay 0, which loads as channel 1, control 0, note.
      while ((c = in.read()) != -1 && (d = in.read()) != -1 && i < tempArray.length)
        tempArray[i++] = (c << 8) | d;
      }
    finally
      {
      if (in != null)
        in.close();
      }
      // Reached only if reading succeeded. An I/O error leaves the current controls untouched.
      loadFile(tempArray);
    } // readFromFile

  /**
   * Save the current in-memory data to a file.
   */
  public void saveToFile (File file) throws FileNotFoundException, IOException
    {
    FileOutputStream out = null;
    try
      {
      out = new FileOutputStream (file);
      for (int i = 0; i < m_Controls.length; i++)
        {
        int outWord = m_Controls[i].getFileWord();
        out.write((byte)(outWord >> 8));
        out.write((byte)(outWord & 0xFF));
        }
      // Cleared only after all entries were written. A failed write leaves the map marked as
      // edited.
      m_IsEdited = false;
      }
    finally
      {
      if (out != null)
        out.close();
      }
    }

  public Control getControlData (int index)
    {
    return m_Controls[index];
    }

  /**
   * Set all controls (except for pitch-bend) to a specified channel
   */
  public void setAllChannels (int chnl)
    {
    for (int i = 0; i < m_Controls.length; i++)
      {
      // Pitch bend controls keep their own channel.
      if (m_Controls[i].getControlType() != Control.kPitchBendControlType)
        m_Controls[i].setChannel (chnl);
      }
    } // setAllChannels 

  /**
   * Ping device. If no response, close device and re-try.
   * @return isOnline state
   */
  public boolean findDevice ()
    {
    // Without a connection or a ping reply, the ports are closed and reopened.
    boolean isOkay = isConnected() && pingDevice();
    if (!isOkay)
      {
      closeMIDIConnections();
      isOkay = openMIDIConnections();
      }
    return isOkay;
    }

  public void closeDevice ()
    {
    // If online, notify Feena device that we are closing.
    if (isOnline())
      {
      // Tells the device the session is ending before the ports close.
      byte[] dataArray = { 18, 0 };
      sendSysexMessage(dataArray, 2, TIMEOUT);
      closeMIDIConnections();
      }
    } // closeDevice 
  
  public boolean isOnline ()
    {
    return isConnected () ;  }
  public void setOnline (boolean isOnline)
    {
    m_isOnline = isOnline;
    } // setOnline 


  private boolean openMIDIConnections ()
    {
    boolean gotTx = false, gotRx = false;
    MidiDevice.Info[] info = MidiSystem.getMidiDeviceInfo();
    // Device matching differs by OS: by vendor string on macOS, and by a shared name prefix on
    // Windows.
    String oSName = System.getProperty("os.name").toLowerCase();
    if (oSName.startsWith("mac os x"))
      {
      for (int i = 0; i < info.length && !(gotTx && gotRx); i++)
        {
        MidiDevice.Info devInfo = info[i];
        if (devInfo.getVendor().equals("Feena Elct."))
          {
          try
            {
            MidiDevice dev = MidiSystem.getMidiDevice(devInfo);
            if (!gotRx)
              {
              int rxCt = dev.getMaxReceivers();
              if (rxCt > 0)
                {
                dev.open();
                m_ReceiveDevice = dev;
                gotRx = true;
                m_MIDIOut = dev.getReceiver();
                }
              }
            if (!gotTx)
              {
              int txCt = dev.getMaxTransmitters();
              if (txCt > 0)
                {
                // One device entry may serve both directions. It is opened only once, and
                // closeMIDIConnections closes it only once.
                if (dev != m_ReceiveDevice)
                  dev.open();
                m_TransmitDevice = dev;
                gotTx = true;
                m_MIDIIn = dev.getTransmitter();
                m_MIDIIn.setReceiver(this);
                }
              }
            }
          catch (MidiUnavailableException ex)
            {
            ex.printStackTrace();
            }
          }
        }
      }
    else
      if (oSName.startsWith("windows"))
        {
        for (int i = 0; i < info.length && !(gotTx && gotRx); i++) 
          {
          MidiDevice.Info devInfo1 = info [i];
          if (devInfo1.getName().startsWith("USB Audio Device"))
            {
            String deviceName = devInfo1.getName();
            try
              {
              if (m_ReceiveDevice != null)
                {
                m_ReceiveDevice.close();
                gotRx = false;
                }
              if (!gotRx)
                {
                MidiDevice rxDev = MidiSystem.getMidiDevice(devInfo1);
                int rxCt = rxDev.getMaxReceivers();
                if (rxCt != 0)
                  {
                  rxDev.open();
                  m_ReceiveDevice = rxDev;
                  gotRx = true;
                  m_MIDIOut = rxDev.getReceiver();
                  }
                }
              for (int j = 0; j < info.length && !(gotTx && gotRx); j++) 
                {
                MidiDevice.Info devInfo2 = info [j];
                if (devInfo2.getName().equals (deviceName))
                  if (!gotTx)
                    {
                    MidiDevice dev = MidiSystem.getMidiDevice (devInfo2);
                    // Input must come from a different entry with the same name as the output
                    // device.
                    if (dev != m_ReceiveDevice)
                      {
                      int txCt = dev.getMaxTransmitters ();
                      if (txCt != 0)
                        {
                        dev.open ();
                        m_TransmitDevice = dev;
                        gotTx = true;
                        m_MIDIIn = dev.getTransmitter ();
                        m_MIDIIn.setReceiver (this);
                        }
                      }
                    }
                }
                // Both directions opened but no ack came back, so they are released and the search
                // moves on to the next matching entry.
                if (gotTx && gotRx && !pingDevice()) // We actually got a usb audio device, but not a Feena
                  {
                  gotRx = false;
                  gotTx = false;
                  closeMIDIConnections ();
                  }
              }
            catch (MidiUnavailableException ex)
              {
              ex.printStackTrace();
              }
           }
         }
        }

    // test for response from Feena device
    pingDevice();
    return pingDevice();
    }

  private void closeMIDIConnections ()
    {
    if (m_MIDIOut != null)
      m_MIDIOut.close();
    m_MIDIOut = null;
    if (m_MIDIIn != null)
      m_MIDIIn.close();
    m_MIDIIn = null;
    if (m_TransmitDevice != null)
      if (m_TransmitDevice != m_ReceiveDevice)
        m_TransmitDevice.close();
    m_TransmitDevice = null;
    if (m_ReceiveDevice != null)
      m_ReceiveDevice.close();
    m_ReceiveDevice = null;
    }

  private boolean isConnected ()
    { return m_MIDIIn != null && m_MIDIOut != null && m_isOnline; }

  /**
   * Read data from device
   
   * @return true if enough of the MIDI map was read from the device.
   */
  public boolean getFromDevice ()
    {
    m_MidiBuffer = new byte[MIDI_MAP_SIZE * 2];
    m_MidiBufferIndex = 0;
    boolean timeout = false;
    
    byte[] dataArray = { 53, 0 };
    if (sendSysexMessage(dataArray, 2, TIMEOUT)) // send requrest for Midi device map
      {
      // loop until we get MIDI_MAP_SIZE back or there are no more data to be read.
      int ct = 0;
      // Polls every 100 ms. The loop ends once a whole interval passes with no new entry from
      // send(), so a device that stops early ends the wait after about 100 ms instead of the full
      // TIMEOUT.
      while (m_MidiBufferIndex < MIDI_MAP_SIZE && !timeout)
        {
        try
          {
          Thread.sleep (100);
          timeout = (m_MidiBufferIndex == ct);
          ct = m_MidiBufferIndex;
          }
        catch (InterruptedException ex)
          {
          ex.printStackTrace();
          }
        }
      }
    // At least NUM_CONTROLS entries must arrive. On a short read no control is changed and the
    // out-of-sync flag stays as it was.
    boolean success = m_MidiBufferIndex >= NUM_CONTROLS;
    if (success)
      {
      for (int i = 0; i < m_MidiBufferIndex; i++)
        {
        // MIDI map is stored from device as pairs of bytes....
        int j = i << 1; // Skip every 2nd byte
        m_Controls[i].setControlNum (m_MidiBuffer[j++]);
        // The second byte holds the type in its low 3 bits and channel minus 1 above them. For
        // example, 17 gives type 1 (CC) and channel (17>>3)+1 = 3.
        m_Controls[i].setRawControlType (m_MidiBuffer[j] & 0x07);
        m_Controls[i].setChannel ((m_MidiBuffer[j] >> 3) + 1);
        }
      m_IsOutOfSync = false;
      }
    // send() only stores map entries while this buffer is non-null, so replies arriving after this
    // point are dropped.
    m_MidiBuffer = null; // free up memory here.
    return success;
    } // getFromDevice 

  public void restoreDefaults ()
    {
    loadFile (m_DefaultMidiMap);
    }

  /**
   * Send internal in-memory representation of MIDI key map to the Feena midi device.
   */
  public boolean sendToDevice ()
    {
    byte[] outData = new byte[6];
    
    // Ping device to make sure it is connected.
    if (!pingDevice())
      return false;
   
    for (int i = 0; i < NUM_CONTROLS; i++)
      {
      outData[0] = 35;
      outData[1] = 96;
      // Each entry takes two bytes on the device, starting at 6. For example, control 5 is written
      // at 5*2+6 = 16.
      outData[2] = (byte)((i * 2) + 6); // set offset for this key location
      outData[3] = (byte)m_Controls[i].getControlNum();
      // The device packs each entry as channel minus 1 in the upper bits and raw type in the low
      // bits. For example, channel 3 CC gives (2<<3)|1 = 17. getFromDevice unpacks the same
      // layout.
      outData[4] = (byte)(((m_Controls[i].getChannel()-1) << 3) | m_Controls[i].getRawControlType());
      if (!sendSysexMessage(outData, 5, TIMEOUT))
        return false;
      }
    m_IsOutOfSync = false; // if this method returned true, the device is synched with internal array.
    return true;
    }

  /**
   * Ping device to see whether it is connected.
   * @return  true if device is connected and responding 
   */
  private boolean pingDevice ()
    {
    byte[] dataArray = { 17, 17 };
    return sendSysexMessage(dataArray, 2, TIMEOUT);
    } // pingDevice 

  /**
   * Send Sysex to the Feena device. 
   * @param data data to send to Feena
   * @param size length of data
   * @param elTime timeout in ms.
   * @return true if the device acknowledged the message
   */
  private boolean sendSysexMessage (byte[] data, int size, int elTime)
    {
    if (m_MIDIOut == null)
      return false;
    // The frame is 0xF0, 0x7D, the payload, then 0xF7, so it is size+3 bytes long. A ping's 2
    // bytes become 5. 0x7D is the MIDI manufacturer ID reserved for non-commercial use.
    byte[] outData = new byte[size+3];
    outData[0] = (byte)0xF0;
    outData[1] = (byte)0x7D;
    for (int i = 0;i < size; i++)
      outData[i+2] = data[i];
    outData[size+2] = (byte)0xF7;
    SysexMessage msg = new SysexMessage();
    try
      {
      msg.setMessage(outData, size+3);
      }
    catch (InvalidMidiDataException ex)
      {
      ex.printStackTrace();
      }
    // Both flags are cleared before sending, so only a reply that send() receives after this point
    // counts.
    m_gotNack = m_gotAck = false;
    m_MIDIOut.send(msg, -1);
    // Polls every 10 ms, so a 3000 ms timeout allows about 300 checks. A nack or a timeout makes
    // the call return false.
    while (!m_gotAck && !m_gotNack && elTime > 0)    //wait for response
      {
      try
        {
        Thread.sleep (10);
        }
      catch (InterruptedException ex)
        {
        ex.printStackTrace();
        }
      elTime -= 10;
      }
    return m_gotAck;
    }

  /**
   * Intercept and parse incoming messages from Feena device.
   */
  @Override
  public void send (MidiMessage message, long timeStamp)
    {
    // Runs on the MIDI input thread. It sets the ack and nack flags that sendSysexMessage waits
    // on, and fills m_MidiBuffer during getFromDevice.
    byte[] buffer = message.getMessage();
    if (buffer[0] == (byte)0xF0)
      if (buffer[1] == (byte)0x7D)
        {
        if (buffer[2] == 51 &&
            buffer[3] == 68)
          m_gotAck = true;

        if (buffer[2] == 119 &&
            buffer[3] == 68)
          m_gotNack = true;

        // A map entry carries its two data bytes at positions 3 and 4. They are stored in pairs at
        // index*2, in arrival order.
        if (buffer[2] == 85 && m_MidiBuffer != null)
          {
          int j = m_MidiBufferIndex << 1; // store every two bytes
          m_MidiBuffer[j] = buffer[3];
          m_MidiBuffer[j+1] = buffer[4];
          m_MidiBufferIndex++;
          }
        }
    }

  @Override
  public void close ()
    {
    }

  /**
   * setFileWord bypasses the setters, so the flags are set once here. The loaded map counts as
   * saved but not yet sent to the device.
   */
  private void loadFile (int[] tempArray)
    {
    for (int i = 0; i < m_Controls.length && i < tempArray.length; i++)
      m_Controls[i].setFileWord (tempArray[i]);
    m_IsEdited = false;
    m_IsOutOfSync = true;
    }

  /**
   * Default MIDI map to restore on Feena
   */
  private static final int[] m_DefaultMidiMap =
    {
    0x90, 0x78, 0x7C, 0x80, 0x68, 0x6C, 0x70, 0x1C,
    0xA8, 0x98, 0x9C, 0xA0, 0x94, 0x84, 0x88, 0x8C,
    0xC4, 0xC0, 0xBC, 0xB8, 0xB4, 0xB0, 0xAC, 0xA4,
    0x64, 0x0C, 0x1C, 0x74, 0x70, 0xD4, 0xC8, 0xE0,
    0xE4, 0xCC, 0xDC, 0xD8, 0xD0, 0x14, 0x10, 0x2C,
    0x18, 0x00, 0x04, 0x08, 0xB0, 0x40, 0x3C, 0x38,
    0x34, 0x30, 0x20, 0x24, 0x28, 0x58, 0x5C, 0x60,
    0x50, 0x54, 0x48, 0x4C, 0x44, 0x01, 0x05, 0x09,
    0x0D, 0x39, 0x31, 0x29, 0x21, 0x4D, 0x55, 0x2B,
    0x22F, 0x59, 0x41, 0x65, 0x19, 0x11, 0x15, 0x1D,
    0x3D, 0x2D, 0x35, 0x25, 0x51, 0x61, 0x467, 0x66B,
    0x5D, 0x45, 0x49, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00
    };
  } // FeenaDevice class definition
