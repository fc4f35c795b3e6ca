/*
 * Presents the machine's native MIDI endpoints to Java Sound. The first instance loads the native
 * library, checks its version and fills static arrays with one MMidiTransmitter per source, then
 * one MMidiReceiver per destination; later instances share those arrays. getDevice and
 * getDeviceInfo read the arrays, and ensureLicence builds the licence lazily when a device opens.
 */
package uk.co.aldazo.midi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.swing.JOptionPane;

public class MMidiDeviceProvider extends MidiDeviceProvider
{
	public static final String version = "Version 2.04";
	
    private static int instanceCount = 0;
    public static LicenceChecker theLicence = null;
    private static MidiDevice[] devices = new MidiDevice[0]; // stay empty when the setup below fails
    private static MidiDevice.Info[] deviceInfos = new MidiDevice.Info[0];
    private static int deviceCount = 0;
	private static MidiSetup midiSetup;
	private static int sourceCount, destinationCount;
	
    native int nGetNativeCodeVersion(); // Must agree with expected Java code version number.

    public MMidiDeviceProvider() 
    {
    	instanceCount += 1;
    	
    	// instanceCount is only ever raised, so this block runs for the first construction only.
    	if (instanceCount == 1) // Only the first provider instance builds the device list ...
    	{
    		try
    		{
	    		System.loadLibrary("MandoMidiJNILib");
	    		// On a version mismatch the dialog shows and the thrown exception falls to the
	    		// catch below, leaving both arrays empty.
	    		if (204 != nGetNativeCodeVersion()) // check for compatible .jnilib file 
	    		{
					JOptionPane.showMessageDialog(null, "Incompatible versions of the libMandoMidiJNILib files in folder /Library/Java/Extensions\nVisit www.brightfield.example to download and install new versions.\nMake sure that you update both files at the same time.", "Brightfield MIDI SPI Device Provider", JOptionPane.ERROR_MESSAGE);
	    			throw (new Exception("Incompatible versions of the libMandoMidiJNILib files")); 
	    		}
				midiSetup = MidiSetup.getInstance(); 
				sourceCount = midiSetup.getSourceCount();
				destinationCount = midiSetup.getDestinationCount();
				// Only the first 64 sources are wrapped, and the arrays are sized to match.
				if (sourceCount > 64) sourceCount = 64;
				// Example: 70 sources and 3 destinations give 64 + 3 = 67 devices, with sources at
				// indices 0-63 and destinations at 64-66.
				deviceCount = sourceCount + destinationCount;
				
				devices = new MidiDevice[deviceCount];
				deviceInfos = new MidiDevice.Info[deviceCount];
	
				int j = 0;
				for (int i=0; i<sourceCount; i++) // Transmitter (source) device wrappers listed first ...
				{
					devices[j] = new MMidiTransmitter(i);
					deviceInfos[j] = devices[j].getDeviceInfo();
					j++;
				}
				for (int i=0; i<destinationCount; i++) // Receiver (destination) device wrappers follow ...
				{
					devices[j] = new MMidiReceiver(i);
					deviceInfos[j] = devices[j].getDeviceInfo();
					j++;
				}
    		}
    		catch (Exception e)
    		{
    			System.out.println("Brightfield Midi Device Provider reports exception:");
    			System.out.println(e);
    		}
    	}
    }

    static void ensureLicence()
    {
        if (theLicence == null)
        {
            // Only the first call builds it, so the check runs from whichever device open() comes
            // first.
            theLicence = new DemoLicence();
        }
    }
  
    public MidiDevice getDevice(MidiDevice.Info info) 
    {
   		// MidiDevice.Info.equals compares identity, so only Info objects taken from getDeviceInfo
   		// match.
   		for(int i=0; i<deviceCount; i++)
    	{
    		if(deviceInfos[i].equals(info))
    		{
    			return devices[i];
    		}
    	}
   		// A null info with no match fails here with a NullPointerException from info.toString()
   		// instead.
   		throw new IllegalArgumentException("Brightfield - Unsupported MIDI device" + info.toString());
    }

    public MidiDevice.Info[] getDeviceInfo() 
    {
		// The static array itself is returned, not a copy.
		return deviceInfos;
    }
}
