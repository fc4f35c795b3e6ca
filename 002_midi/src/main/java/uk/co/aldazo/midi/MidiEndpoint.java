/*
 * Holds a native endpoint handle and reads named string properties of it through native code,
 * passing along the caller's default.
 */
package uk.co.aldazo.midi;

public class MidiEndpoint
{
	public long handle; // native endpoint reference

	native String nGetStringProperty(long handle, String key, String defaultValue);
	
	// public methods
    public MidiEndpoint(long handle, int id)
    {
    	this.handle = handle;
    }
    
    public final String getStringProperty (String key, String defaultValue)
    {
    	return nGetStringProperty(this.handle, key, defaultValue);
    }
}
