package uk.co.aldazo.midi;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

/**
* A MidiDevice wrapper for a Mac OS X Midi input port.
* A second thread polls the port for data.
* @see MidiDevice
* @see Transmitter
*/
public class MMidiTransmitter extends Thread implements MidiDevice, Transmitter
{
	private MidiDevice.Info deviceInfo; // the user-friendly device data
	private Receiver receiver;         	// the receiver we give events to
	         MidiStreamParser parser;         	// the object that turns the raw midi byte stream into events
	private MidiClient client;    		// the Mac OS X client
	private MidiEndpoint endpoint; // the Mac OS X end point
	private MidiInputPort inputPort; // the Mac OS X input port
	private int index;			// index of this device
	private boolean initialized;        // true if client and port opened
	private volatile boolean running;   // true when this transmitter instance is running
	private Thread reader;              // the reading thread, started anew by each open()
	private boolean transmitterObtained; // true if getTransmitter has been called
    
	private long startTime;             // time, in microseconds, that this device opened
    
	private String name;
	private String manufacturer;

	native int nGetMidiCount(int index); // count how many messages arrived

	native byte[] nGetMidiData(int port); // read the data that arrived on this port

	/**
	 * id selects the native source. Errors are only printed, which can leave deviceInfo, name and
	 * manufacturer null.
	 */
	public MMidiTransmitter(int id) // one transmitter device for each MIDI input port
	{
		try
		{
			receiver = null;
			running = false;
			transmitterObtained = false;
			initialized = false;
			this.index = id;
	
			// Record which Mac OS X endpoint we are connected to ...
			endpoint = MidiSetup.getInstance().getSource(id);
			name = getEndpointProperty(endpoint, "name", "Unknown input device");
	        name = name + " <MIn:" + id + ">"; // Add the port index so that names stay unique
			manufacturer = getEndpointProperty(endpoint, "manufacturer", "Unknown Manufacturer");
	
			// The anonymous subclass is needed because the MidiDevice.Info constructor is
			// protected.
			deviceInfo = new MidiDevice.Info(name, manufacturer, "Midi IN port:" + id, MMidiDeviceProvider.version) {};
	        	}
		catch(Exception e)
		{
			System.out.println("Brightfield Midi Transmitter constructor reports exception:");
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
   
	public int getMaxReceivers() // data only comes to us from the Mac OS X end point
    {
		return 0;
	}

	public int getMaxTransmitters() // Can transmit (from this local virtual transmitter)
    {
    		return 1;
    }

	/**
	 * Microseconds come from a millisecond clock, so the resolution is 1000 µs. Before open(),
	 * startTime is 0.
	 */
	public long getMicrosecondPosition()
    {
		return 1000 * System.currentTimeMillis() - startTime;
	}

	/**
	 * Returns itself. getTransmitters() lists it only after this has been called, until close() or
	 * open() clears the flag.
	 */
	public Transmitter getTransmitter() 
    {
    		transmitterObtained = true; 
    		return this; 
    }

	public List getTransmitters() 
    {
    		if (transmitterObtained)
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

	public List getReceivers()
    {
    		return Collections.emptyList();
    }

	public boolean isOpen() 
    {
		return running;      
    }

	/**
	 * The client, port, source connection and parser are created only once. Later opens reuse
	 * them, and the parser state carries over. A failure to create them is thrown as a
	 * MidiUnavailableException.
	 */
	public void open() throws MidiUnavailableException
    {
    	MMidiDeviceProvider.ensureLicence();
    	try
	    {
			if (!initialized) // need to do this just once when first opening ...
			{
	    		client = new MidiClient("Brightfield Client"); // create a client ...
				inputPort = client.createInputPort("MidiIn" + index, index); // ... and an input port
				inputPort.connectSource(endpoint);
				parser = new MidiStreamParser();
			}
			if (reader != null && !running)
			{
				reader.join(); // the reading thread of the last open() ends soon after close()
			}
			startTime = 1000 * System.currentTimeMillis(); // record start time, for use by getMicrosecondPosition()	
	        		initialized = true;      
			running = true;    // so that transmitter can transmit messages
			transmitterObtained = false;
	        		
	        // A Thread starts only once, so a reopened device runs itself on a new one, unless the
	        // reading thread is still running because the device was already open.
	        if (reader != null && reader.isAlive())
	        {
	        		return;
	        }
	        reader = new Thread(this);
	        try
	        {
	        		// The reading thread should not keep the JVM alive.
	        		reader.setDaemon(true);
	        }
	        catch (Exception e)
	        {
	        		System.out.println(e);
	        }
	        
	        //
	        // start our reading thread
	        //
	        reader.start(); // Thread, not the device
		}
		catch (Exception e)
		{
			System.out.print("Brightfield Midi Transmitter open () reports exception");
			System.out.println(" associated with device " + deviceInfo);
			System.out.println(e);
			throw new MidiUnavailableException(e.toString());
		}
    }

	/**
	 * Only clears the flags. The reading thread checks running while it waits for data and ends,
	 * and the native port stays connected for a later open().
	 */
	public void close() 
    {
		running = false;
		transmitterObtained = false;
    }

	public Receiver getReceiver()
    {
    		return receiver;
	}

	/**
	 * May be changed or set to null at any time. run() checks for null before handing over each
	 * buffer.
	 */
	public void setReceiver(Receiver receiver)
    {
    		this.receiver = receiver;
    }

	// Our thread parses the incoming messages
	public void run()
    {
		while(running)
		{
			// wait for some data to arrive
			int length = nGetMidiCount(index);
			// Polls the native count once a millisecond until data arrives or close() is called. An
			// interrupt does not stop the wait; polling just continues.
			while (length == 0 && running)
			{
				try
				{
					Thread.sleep(1); // 1 millisecond sleep
				}
				catch (InterruptedException e)
				{
					// go round again
				}
				length = nGetMidiCount(index);
			}
			if (length == 0) // close() was called while waiting
			{
				break;
			}
	        
			// The data is fetched even when no receiver is set, so it is consumed and thrown away.
			// The timestamp is in microseconds since open() and is taken after the read.
			byte[] bytes = nGetMidiData(index);
            long time = 1000 * System.currentTimeMillis() - startTime; 
	        
			// parse one buffer of Midi data and pass decoded messages to the receiver
			if (receiver != null)
			{
				parser.parse(bytes, receiver, time);
			}
		}
    }

	// private Methods and Functions
	private static String getEndpointProperty(MidiEndpoint p, String pName, String dv) 
    {
		return p.getStringProperty(pName, dv);
	}
}
