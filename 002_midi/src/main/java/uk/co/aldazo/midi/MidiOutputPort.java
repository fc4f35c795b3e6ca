package uk.co.aldazo.midi;

import javax.sound.midi.MidiMessage;

public class MidiOutputPort
{
	public long handle; // native port reference
	
	public native void nSendShortMessage(byte[] data, int size, long port, long destination);
	public native void nSendLongMessage(byte[] data, int size, long port, long destination);
	
    // public methods
	public MidiOutputPort(long handle, String name, int id)
	{
		this.handle = handle;
	}

	/**
	 * Up to 3 bytes use the short native call and up to 32768 bytes a single long call. Anything
	 * larger is split: 70000 bytes go out as 32768, 32768 and 4464.
	 */
	public final void send(MidiEndpoint destination, MidiMessage message) throws IllegalArgumentException
	{
		int chunksize = 32768;
		// Long data buffers are broken up into chunks of this size before sending.
		
		byte[] buffer = message.getMessage();
		int bufferLength = message.getLength();
		if (bufferLength <= 3)
		{
			nSendShortMessage(buffer, bufferLength, this.handle, destination.handle); // send short Midi data
		}
		else if (bufferLength <= chunksize)
		{
			nSendLongMessage(buffer, bufferLength, this.handle, destination.handle); // send smaller buffers in one go  ...
		}
		else // must break up large buffers before sending ...

		{
			byte[] chunk = new byte[chunksize];
			int pos = 0;
			int len = bufferLength;
			while (len > 0)
			{
				int count = len;
				if (count > chunksize) count = chunksize;

				// chunk is reused for every piece. For the last piece, only the first count bytes
				// are valid.
				System.arraycopy(buffer, pos, chunk, 0, count);
				nSendLongMessage(chunk, count, this.handle, destination.handle); 

				pos += count;
				len -= count;
			}
		}
	}
}
