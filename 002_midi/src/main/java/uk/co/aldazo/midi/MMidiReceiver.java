package uk.co.aldazo.midi;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

/**
 * Output device that is also its own Receiver. Messages given to send() go straight to the native
 * output port for one destination.
 */
public class MMidiReceiver implements MidiDevice, Receiver
{
	private MidiDevice.Info deviceInfo; // the user-friendly device data
	private MidiClient client; 			// the Mac OS X client
	private MidiEndpoint endpoint; 		// the Mac OS X end point
	private MidiOutputPort outputPort; // the Mac OS X output port
	private int portIndex;      		// index of this device
	private boolean initialized;      	// true if client and port opened
	private boolean opened;          	// true when this receiver instance is running
	private boolean receiverObtained; 	// true if getReceiver has been called
	private long startTime;          	// time, in microseconds, that this device opened 
	private String name;
	private String manufacturer;

	/**
	 * portIndex selects the native destination. Errors are only printed, which can leave
	 * deviceInfo, name and manufacturer null.
	 */
	public MMidiReceiver(int portIndex) // one receiver device for each MIDI output port
	{
		try
		{
			opened = false;
			receiverObtained = false;
			initialized = false;
			this.portIndex = portIndex;
	
			// Record which Mac OS X endpoint we are connected to ...
			endpoint = MidiSetup.getInstance().getDestination(portIndex); // there is one device for each Mac OS X *destination*
	
			name = getEndpointProperty(endpoint, "name", "Unknown Output Device");
	                name = name + " <MOut:" + portIndex + ">"; // Add the port index so that names stay unique
			manufacturer = getEndpointProperty(endpoint, "manufacturer", "Unknown Manufacturer");
	
			// The anonymous subclass is needed because the MidiDevice.Info constructor is
			// protected.
			deviceInfo = new MidiDevice.Info(name, manufacturer, "Midi OUT port:" + portIndex, MMidiDeviceProvider.version) {};
		}
		catch(Exception e)
		{
			System.out.println("Brightfield Midi Receiver constructor reports exception:");
			System.out.println(e);
		}
	}
	 
	public String toString()
    {
		return (manufacturer + " " + name);
    }

	public MidiDevice.Info getDeviceInfo()
    {
		return deviceInfo;
	}
   
	public int getMaxReceivers()
    {
		return 1;
	}

	public int getMaxTransmitters() // Cannot transmit - you can only write to the OS X end point
    {
    	return 0;
    }

	/**
	 * Microseconds come from a millisecond clock, so the resolution is 1000 µs. Before the first
	 * open(), startTime is 0 and this returns absolute time.
	 */
	public long getMicrosecondPosition()
    {
		return 1000 * System.currentTimeMillis() - startTime;
	}

	public Transmitter getTransmitter()
    {
		throw new IllegalArgumentException("(Brightfield Midi) Transmitter never available from " + deviceInfo.toString());
	}

	public List getTransmitters() 
    {
        return Collections.emptyList();
    }

	public boolean isOpen() 
    {
		return opened;      
    }

	/**
	 * The client and port are created only once. If creating them throws, initialized stays false,
	 * so the next open() tries again, and the failure is thrown as a MidiUnavailableException.
	 */
	public void open() throws MidiUnavailableException
    {
    	MMidiDeviceProvider.ensureLicence();
    	try
	    {
			if (!initialized) // need to do this just once when first opening ...
			{
	    		client = new MidiClient("Brightfield Client"); // create a client ...
				outputPort = client.createOutputPort("MidiOut" + portIndex, portIndex); // ... and an output port
			}
			startTime = 1000 * System.currentTimeMillis(); // record start time, for use by getMicrosecondPosition()
	
			initialized = true;      
			opened = true;    // so that receiver can receive messages
			receiverObtained = false;
		}
		catch (Exception e)
		{
			System.out.print("Brightfield Midi Receiver open () reports exception");
			System.out.println(" associated with device " + deviceInfo);
			System.out.println(e);
			throw new MidiUnavailableException(e.toString());
		}
    }

	/**
	 * Every call returns this same object. The single receiver matches getMaxReceivers() returning
	 * 1.
	 */
	public Receiver getReceiver()
    {
    	receiverObtained = true;
    	return this; // we ourselves act as the receiver (the data goes to the OS X Midi output port)
	}

	public List getReceivers() // we return ourselves as the receiver once one has been obtained
    {
    	if (receiverObtained)
    	{
    		Vector v = new Vector();
    		v.add(this);
    		return v;
    	}
    	else
    	{
    		return Collections.emptyList();
    	}
    }
 
	/**
	 * The native client and port are kept, so a later open() reuses them and only resets the time
	 * and flags.
	 */
	public void close() 
    {
		opened = false;
		receiverObtained = false;
    }

	public void send(MidiMessage msg, long timeStamp) // Write a MIDI message on the output port we opened with the given Mac OS X endpoint
	{
		try
		{
			// Messages sent while the device is closed are dropped without an error.
			if (opened)
			{
				// A ShortMessage whose length does not fit its status byte is rebuilt before
				// sending.
				MidiMessage normalMsg = MidiStreamParser.normalizeMessage(msg);
				outputPort.send(endpoint, normalMsg);
			}
		}
		catch (Exception e)
		{
			System.out.print("Brightfield Midi Receiver send () reports exception");
			System.out.println(" associated with device " + deviceInfo);
			System.out.println(e);
		}
	}
	
	// private Methods and Functions
	private static String getEndpointProperty(MidiEndpoint p, String pName, String dv) 
    {
		return p.getStringProperty(pName, dv);
    }
}
