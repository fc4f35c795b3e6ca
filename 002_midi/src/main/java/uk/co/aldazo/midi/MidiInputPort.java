package uk.co.aldazo.midi;

/**
* Class <code>MidiInputPort</code> represents a Mac OS X Midi input port.
*/
public class MidiInputPort
{
	public long handle; // native port reference

    public native void nPortConnectSource(long port, long source);
	
	// public methods
    public MidiInputPort(long handle, String name, int id)
    {
    	this.handle = handle;
    }

    /**
     * Connects the native source endpoint to this port, so its data arrives on this input port.
     */
    public final void connectSource(MidiEndpoint source)
    {
    	nPortConnectSource(this.handle, source.handle);
    }
}
