/*
 * Stand-in for the Mac OS X host: starts MIDITweaker in a JVM that presents itself as Mac OS X,
 * so that FeenaDevice looks for the Feena among the MIDI SPI's devices.
 */
package stubs;

import java.awt.GraphicsEnvironment;
import java.io.File;

import selnotix.MIDITweaker;

public class MacOSX
{
  public static void main(String args[])
  {
    // The JDK sets up its fonts for the system named by os.name, so they are set up first.
    GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    System.setProperty("os.name", "Mac OS X");
    // Every Mac has this folder; the SPI's licence file is written there.
    new File(System.getProperty("user.home"), "Library/Preferences").mkdirs();
    MIDITweaker.main(args);
  }
}
