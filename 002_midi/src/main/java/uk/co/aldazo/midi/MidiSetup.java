/*
 * Asks native code for the number of MIDI sources and destinations, and wraps the handle of one,
 * picked by index, in a MidiEndpoint.
 */
package uk.co.aldazo.midi;

// Mac OS X MIDI Setup class: counts and looks up sources and destinations
public class MidiSetup
{
	native int nGetNumberOfSources();
	native int nGetNumberOfDestinations();
	
	native long nGetSource(int index);
	native long nGetDestination(int index);
	
    // public methods
	public static MidiSetup getInstance()
    {
    	// A new object each call; it holds no fields, so any instance serves equally.
    	return new MidiSetup();
    }
    
	public final int getSourceCount()
	{
		return nGetNumberOfSources();
	}
    
	public final int getDestinationCount()
	{
		return nGetNumberOfDestinations();
	}
    
	public final MidiEndpoint getSource(int index)
	{
		long handle = nGetSource(index);
		return new MidiEndpoint(handle, index);
	}
    
	public final MidiEndpoint getDestination(int index)
	{
		long handle = nGetDestination(index);
		return new MidiEndpoint(handle, index);
	}
}
