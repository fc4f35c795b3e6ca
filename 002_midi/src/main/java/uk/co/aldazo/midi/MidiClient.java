/*
 * Wraps a native client handle and makes ports under it: the constructor stores the handle from
 * nMIDIClientCreate. Each create method passes that handle, with the port name and index, to
 * native code and wraps the returned handle.
 */
package uk.co.aldazo.midi;

public class MidiClient
{
	public long handle; // native client reference

	native long nMIDIClientCreate(String name);
	
	native long nInputPortCreate(long handle, String name, int id);
	native long nOutputPortCreate(long handle, String name, int id);

	// public methods
    public MidiClient(String name)
    {
    	handle = nMIDIClientCreate(name);
    }
    
    // open an input port
    public final MidiInputPort createInputPort(String name, int id)
    {
    	long handle = nInputPortCreate(this.handle, name, id);
    	return new MidiInputPort(handle, name, id);
    }
    
    // open an output port
    public final MidiOutputPort createOutputPort(String name, int id)
    {
    	long handle = nOutputPortCreate(this.handle, name, id);
    	return new MidiOutputPort(handle, name, id);
    }
}
