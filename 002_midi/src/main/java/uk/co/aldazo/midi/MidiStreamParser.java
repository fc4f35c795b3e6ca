package uk.co.aldazo.midi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

// Turns a raw MIDI byte stream into MidiMessages for a Receiver.
public final class MidiStreamParser 
{
    //////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////////
    private static final int STATE_MESSAGE = 0;
    /**
     * A status byte is in the buffer and data bytes are expected.
     */
    private static final int STATE_MESSAGE_DATA = 1;
    private static final int STATE_SYSEX_MESSAGE = 2;
    
    private Receiver receiver;
    /**
     * Fixed at 2048 bytes. A longer sysex is sent in pieces; any other over-long message is
     * dropped.
     */
    private byte[] buffer = new byte[2048];
    private int bufferLength = 0;
	private int expectedLength = 0;
    private int state;
    private long timestamp;


    //////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////////////////////
    public MidiStreamParser() 
    {
        // reset() does not touch state, so state is set on its own here.
        reset();
        state = STATE_MESSAGE;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // Public methods
    //
    //////////////////////////////////////////////////////////////////////////

    /** Parse a buffer of midi bytes. */
    public final void parse(byte[] data, Receiver receiver, long timestamp) 
    {
        // receiver and timestamp apply to every message completed in this call, including one
        // started in an earlier buffer. Partial messages carry over between calls.
        this.receiver = receiver;
        this.timestamp = timestamp;

        for (byte datum : data) 
        {
            int statusCandidate;
            // Bytes below 0x80 are data. For example, 90 3C 40 3C 00 gives two note messages; the
            // second one reuses the status through running status.
            if ((statusCandidate = (datum & 0xFF)) < 0x80) 
            {
                // Data byte: append it and flush when the message is complete.
                appendByte(statusCandidate);

                // During a sysex, expectedLength is -1, so data bytes never cause a flush here.
                if (bufferLength != expectedLength) 
                {
                    continue;
                }
            }
            else if (statusCandidate == SysexMessage.SYSTEM_EXCLUSIVE) 
            {
                // An F0 throws away any partly buffered message and starts a new sysex.
                state = STATE_SYSEX_MESSAGE;
                reset();
                expectedLength = -1;
                appendByte(statusCandidate);
                continue;
            }
            else if (statusCandidate == ShortMessage.END_OF_EXCLUSIVE) 
            {
                // An F7 always flushes the buffer as a SysexMessage, then returns the parser to
                // STATE_MESSAGE.
                appendByte(statusCandidate);
                flushSysexMessage();
                continue;
            }
            else if (statusCandidate < SysexMessage.SYSTEM_EXCLUSIVE) 
            {
                // Channel message status byte: start a new message.
                reset();
                // Status bytes 0x80 to 0xEF: a running-status message is replaced by the new one.
                expectedLength = messageLength(statusCandidate);
                state = STATE_MESSAGE_DATA;
                appendByte(statusCandidate);

                // Only one-byte messages are sent at once. Longer ones wait for their data bytes.
                if (expectedLength != 1) 
                {
                    continue;
                }
            }
            else 
            {
                // System common or real-time byte; ignored inside a system exclusive message.
                if (state != STATE_MESSAGE 
                    && state != STATE_MESSAGE_DATA) 
                {
                    continue;
                }
                // A real-time byte is sent at once and leaves a partly built channel message and
                // the running status as they are.
                if (statusCandidate >= ShortMessage.TIMING_CLOCK)
                {
                    try
                    {
                        receiver.send(new ShortMessage(statusCandidate), timestamp);
                    }
                    catch (InvalidMidiDataException e)
                    {
                        // not reached: every real-time status is a whole one-byte message
                    }
                    continue;
                }
                // A system common byte throws away any partly built channel message.
                reset();
                expectedLength = messageLength(statusCandidate);
                state = STATE_MESSAGE_DATA;
                appendByte(statusCandidate);

                if (expectedLength != 1) 
                {
                    continue;
                }
            }
            // Reached only when a message is complete: a full data set, or a one-byte status.
            flushShortMessage();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // Private methods
    //
    //////////////////////////////////////////////////////////////////////////
	
	// Prepare the input stream buffer for message parsing
    private void reset() 
    {
        // Leaves state unchanged; callers set it themselves.
        bufferLength = 0;
        expectedLength = 0;
    }

	// MIDI "running status": keep the status byte at the start of the buffer
	private void keepRunningStatus() 
    {
        // Keeps buffer[0] and expectedLength, so the next data bytes form a new message with the
        // same status.
        bufferLength = 1;
    }

	// Append a byte; on overflow a system exclusive message is sent in pieces,
	// any other message is dropped.
	private void appendByte(int value) 
    {
        // Example: when a sysex fills all 2048 bytes, those bytes are sent and the next piece
        // starts with F7 followed by the new byte.
        if (bufferLength < buffer.length) // adding this byte won't exceed the buffer size
  		{
            buffer[bufferLength++] = (byte) (value & 0xFF);
        }
        else // the incoming short message or Sysex will not fit into the buffer
        {
            if (state == STATE_SYSEX_MESSAGE)
            {
            	// First, pump out the current contents
            	flushSysexMessage();
            	
            	// Then continue the system exclusive data in a new packet
            	state = STATE_SYSEX_MESSAGE;
                reset();
                expectedLength = -1; // no flush until the system exclusive message ends
                appendByte(ShortMessage.END_OF_EXCLUSIVE); // start the next packet with the END_OF_EXCLUSIVE byte 
				appendByte(value);        
         	}
            else // drop the current message
            {
                reset();
                state = STATE_MESSAGE;
            }
        }
    }

    // send the buffered short Midi message
    private void flushShortMessage() 
    {
        try 
        {	
        	// Buffers longer than 3 bytes are not sent, but the state below is still updated.
        	if (bufferLength<=3)
        	{
	            int midiCommand = buffer[0] & 0xFF;
	
	            ShortMessage shortMessage = new ShortMessage();
	            switch (bufferLength) 
	            {
	            case 1:
	                shortMessage.setMessage(midiCommand);
	                break;
	            case 2:
	                // Two-byte messages get 0 as their second data byte.
	                shortMessage.setMessage(midiCommand, buffer[1], 0);
	                break;
	            case 3:
	                shortMessage.setMessage(midiCommand, buffer[1], buffer[2]);
	                break;
	            default:
	                shortMessage.setMessage(midiCommand);
	                break;
	            }
	            receiver.send(shortMessage, timestamp);
        	}

        } 
        catch (Exception e) 
        {
            System.out.println("Exception building Short Midi Message");
			System.out.println(e);
        }
        
        // Maintain running Midi status
        if ((buffer[0] & 0xF0) != 0xF0) // keep MIDI "running status" byte as the start of contents
        {
        	keepRunningStatus();
        	state = STATE_MESSAGE_DATA;
        }
        else
        {
                reset();
                state = STATE_MESSAGE;
        }
        
    }

    /**
     * Sends buffer[0..bufferLength-1] as one SysexMessage. If setMessage fails, the error is
     * printed and the buffer is still cleared.
     */
    private void flushSysexMessage() 
    {
        try 
        {
 	        SysexMessage sysexMessage = new SysexMessage();
 	        sysexMessage.setMessage(buffer, bufferLength);
 	        receiver.send(sysexMessage, timestamp);
        } 
        catch (Exception e) 
        {
            System.out.println("Exception building System Exclusive Message");
			System.out.println(e);
        }
        reset();
        state = STATE_MESSAGE;
    }

    // Rebuild a ShortMessage whose length does not match its status byte.
    public static MidiMessage normalizeMessage(MidiMessage msg)
    {
        if (msg instanceof ShortMessage) 
        {
            ShortMessage shortMessage = (ShortMessage) msg;
            ShortMessage shortMessageClone = new ShortMessage();
            // getCommand() plus getChannel() gives back the status byte. For example, 0x90 + 3 =
            // 0x93.
            int midiCommand = shortMessage.getCommand()
                + shortMessage.getChannel();
            int messageLength = msg.getLength();
            int expectedMessageLength = messageLength(midiCommand);
            // Messages of the right length, statuses with expected length 0 or -1, and any
            // non-ShortMessage are returned unchanged.
            if (messageLength != expectedMessageLength) 
            {
                try 
                {
                    if (expectedMessageLength == 1) 
                    {
                        shortMessageClone.setMessage(midiCommand);
                        return shortMessageClone;
                    } 
                    else if (expectedMessageLength == 2) 
                    {
                        shortMessageClone
                        .setMessage(
                                    midiCommand,
                                    shortMessage.getData1(),
                                    0);
                        return shortMessageClone;
                    } 
                    else if (expectedMessageLength == 3) 
                    {
                        shortMessageClone.setMessage(midiCommand,
                                                     shortMessage.getData1(),
                                                     shortMessage.getData2());
                        return shortMessageClone;
                    }
                } 
                catch (InvalidMidiDataException e) 
                {
                    // keep the original message
                }
            }
        }
        return msg;
    }

    // Expected length of a message from its status byte:
    // -1 for system exclusive, 0 for unknown.
    private static int messageLength(int status) 
    {
        // Examples: 0x9F gives 3, 0xC2 gives 2, 0xF8 gives 1. Undefined statuses such as F4, F5,
        // F9 and FD give 0.
        switch (status & 0xF0) 
        {
        case 0x80:
        case 0x90:
        case 0xA0:
        case 0xB0:
        case 0xE0: // 3 bytes
            return 3;
        case 0xC0:
        case 0xD0: // 2 bytes
            return 2;
        case 0xF0:
            switch (status) 
            {
            case 0xF0: // system exclusive
                return -1;
            case 0xF1: // MTC quarter frame data
            case 0xF3: // song select
                return 2;
            case 0xF2: // song position pointer
                return 3;
            case 0xF6: // tune request
                return 1;
            case 0xF7: // end of exclusive
                return 0;
            case 0xF8: // timing clock
            case 0xFA: // start
            case 0xFB: // continue
            case 0xFC: // stop
            case 0xFE: // active sensing
            case 0xFF: // system reset
                return 1;
            }
        }
        return 0;
    }

}
