/*
 * Decides at start-up which licence file to use, and reacts to it through Swing dialogs. Every
 * path is a folder plus the shared fileName: the user's desktop, a machine-wide preferences
 * folder, or the user's preferences folder. verifyLicence drives the flow. It can import a valid
 * desktop file into the user folder, and it writes the supplied demo lines there when neither
 * preferences folder holds a valid file. It then loads the preferred valid file, which sets
 * licensee and registered. Those values, plus local import and first-run flags, decide which
 * dialogs follow. Every line is decoded through the DiffieHellman instance given to the
 * constructor.
 */
package uk.co.aldazo.midi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

/**
 * Abstract with a protected constructor, so a subclass supplies the names, demo lines, decoder and
 * expiry, and triggers verifyLicence, which it cannot override because it is final.
 */
public abstract class LicenceChecker {

	protected String appName;
	protected String subtitle;
	protected String fileName;
	/**
	 * Compared directly with System.currentTimeMillis(), so it is an epoch time in milliseconds.
	 */
	protected long expiryTime;
	/**
	 * Written out, one per line, as the user's licence file when no valid file exists yet.
	 */
	protected String[] licenceLines;
	
	protected DiffieHellman decoder = null;
	private String licensee;
	private boolean registered;
	
	/**
	 * Each folder string ends in a slash so fileName can be appended directly.
	 */
	private static String desktopDir() {
		return System.getProperty("user.home") + "/Desktop/";		
	}
	private static String userPrefsDir() {
		return System.getProperty("user.home") + "/Library/Preferences/";		
	}
	private static String systemPrefsDir() {
		return "/Library/Preferences/";		
	}


	/**
	 * Adds the code of each of the first max characters; for "ab" and max 2 this gives 97 + 98 =
	 * 195, and max must not exceed data.length.
	 */
	private static int checksum (char[] data, int max) {

		int sum = 0;
		for (int i=0; i < max; i++) {
			int v = data[i];
			sum += v;			
		}

		return sum;
	}

	/**
	 * Slot 0 of lines is unused so that slot numbers match file line numbers 1 to 8. Any exception
	 * becomes false: a missing file, readLine returning null at end of file, or a decoded line too
	 * short for the indices read below.
	 */
	private boolean validateFile(String path) {

		boolean ok = false;

		BufferedReader reader = null;
		String[] lines = new String[9];


		try {
			File f = new File(path);
			reader = new BufferedReader(new FileReader(f));

			int checksum = 0;

			// lines 1-7 are encoded, line 8 is stored as is; lines 1-6 feed the checksum
			for (int i=1; i <= 8; i++) {
				String s = reader.readLine();
				lines[i] = i == 8? s : decoder.powHex(s);
				if (i < 7) {
					char[] cs = lines[i].toCharArray();
					int c = checksum(cs, cs.length);
					checksum += c;
				}
			}

			// line 4 must carry the marker "b0b" at offset 87
			char[] c5 = lines[4].toCharArray();
			ok = c5[87] == 'b' && c5[88] == '0' && c5[89] == 'b';

			if (ok) {
				char[] c8 = lines[7].toCharArray();
				int chk2 = DiffieHellman.parseHexInt(c8, 2, 8);
				ok = chk2 == checksum;
			}


			reader.close();

		}

		catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	private String decodeLine(String inp) {
		String jm = decoder.powHex(inp);
		String out = jm.substring(2);
		return out;
	}

	private void loadLicence(String path) {

		BufferedReader reader = null;

		try {

			File f = new File(path);
			reader = new BufferedReader(new FileReader(f));

			String s1 = decodeLine(reader.readLine());
			licensee = DiffieHellman.hexToBytes(s1);
			String s3 = decodeLine(reader.readLine());
			String something = DiffieHellman.hexToBytes(s3);
			String s5 = decodeLine(reader.readLine());
			String licnumstr = DiffieHellman.hexToBytes(s5);
			String s6 = decodeLine(reader.readLine());
			char[] cst = s6.toCharArray();
			long part1 = DiffieHellman.parseHexLong(cst,0, 16);
			long part2 = DiffieHellman.parseHexLong(cst,16, 16);
			registered = cst[32] == 'a';
			String s7 = decodeLine(reader.readLine());
			char[] pass = s7.toCharArray();
			String s8 = decodeLine(reader.readLine());
			char[] chk = s8.toCharArray();


		}
		catch (IOException ioe) {}
	}

	/**
	 * Copies the eight raw, still-encoded lines unchanged, so a file that passed validateFile at
	 * the source also passes at the destination.
	 */
	private void copyLicence(String from, String to) {

		boolean ok = true;
		BufferedReader reader = null;
		String[] lines = new String[9];

		try {

			File f1 = new File(from);
			reader = new BufferedReader(new FileReader(f1));

			for (int i=1; i<=8; i++) {
				String s = reader.readLine();
				lines[i] = s;
			}
					
		}
		catch (IOException ioe) {
			ok = false;
		}

		if (ok) {
			try {
				// Opening the writer creates or truncates the destination; if it cannot be opened,
				// an IOException is thrown and the error dialog is shown.
				PrintWriter out = new PrintWriter(to);

				for (int i = 1; i <= 8; i++) {
					out.println(lines[i]);
				}

				out.close();

			}
			catch (IOException ioe) {
				ok = false;
			}
		}

		// Only a dialog is shown; the caller is not told that the copy failed.
		if (!ok) showUpdateError();
		
	}
	
	/**
	 * Used by verifyLicence only when neither preferences location holds a valid file.
	 */
	private void writeLicence(String to) {

		boolean ok = true;
		
		try {
			
			PrintWriter out = new PrintWriter(to);

			for (String line : licenceLines) {
				out.println(line);
			}

			out.close();
		}
		catch (IOException ioe) {
			ok = false;
		}

		if (!ok) showInstallError();
	}



	/**
	 * True only for YES; closing the dialog returns CLOSED_OPTION and counts as a refusal.
	 */
	private boolean confirmUpdate(String filename) {
		int rc = JOptionPane.showConfirmDialog(null,
				DiffieHellman.hexToBytes("446F20796F752077616E7420746F2075706461746520796F7572206C6963656E636520666F7220FF") +
						appName +
						DiffieHellman.hexToBytes("207573696E67206C6963656E63652066696C65206F6E206465736B746F703F2020FF")
						+ "\n" +
						DiffieHellman.hexToBytes("4465736B746F702066696C65206E616D653A20FF")
						+ filename,
				appName,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		return rc == JOptionPane.YES_OPTION;


	}


	/**
	 * The registered branch adds the file name and licensee; the other branch shows only the file
	 * name.
	 */
	private void showRegistration(String prefsFileName) {
		JOptionPane.showMessageDialog(null,
				registered ?
				DiffieHellman.hexToBytes("4E6577206C6963656E6365206669" +
						"6C6520696E7374616C6C656420696E20796F7572207573657220707265666572656E63657320666F6C64657220FF")
						+ "\n" +
						DiffieHellman.hexToBytes("507265666572656E6365206669" +
								"6C65206E616D653A20FF")
								+ prefsFileName + "\n" +
								DiffieHellman.hexToBytes("5265676973746572656" +
										"420746F20757365723A20FF")
										+ licensee :
											DiffieHellman.hexToBytes("4E6577204445" +
													"4D4F206C6963656E63652066696C6520696E7374616C" +
													"6C65643A20FF") + prefsFileName
													,

													appName,
													JOptionPane.INFORMATION_MESSAGE);

	}

	private void deleteLicence(String desktopFileName) {

		Object[] options = {DiffieHellman.hexToBytes("44454C455445FF"),
				DiffieHellman.hexToBytes("43616E63656CFF")};

		int rc = JOptionPane.showOptionDialog(null,
				DiffieHellman.hexToBytes("446F20796F752077616E7420746F2044454C455445" +
						"20746865206C6963656E63652066696C652066726F6D20746865206465736B746F703F20FF")
						+ "\n" +
						DiffieHellman.hexToBytes("46696C65204E616D653A20FF")
						+ desktopFileName,
						appName,
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);
		// Index 0 is the first entry in options; closing the dialog returns -1, so the file is
		// kept.
		boolean del = rc == 0;

		if (del) {
			File f = new File(desktopFileName);
			f.delete();
		}
	}

	private void showWelcome() {

		JOptionPane.showMessageDialog(null,

				DiffieHellman.hexToBytes("57656C636F6D6520746F2074686520FF") +
						appName + "\n" + subtitle + "\n" +
						DiffieHellman.hexToBytes("5669736974207777772E6D616E646F6C616E652E636F2E756B20746F20726567697374657220616E6420756E6C6F636B206974732066756C6C206162696C6974696573FF")


						,
						appName,
						JOptionPane.INFORMATION_MESSAGE);

	}

	/**
	 * Anything other than YES, including closing the dialog, shows a message and ends the JVM with
	 * status 0.
	 */
	private void showEula() {
		int rc = JOptionPane.showConfirmDialog(null,
				DiffieHellman.hexToBytes("596F757220617474656E74696F6E20697320647261776E20746F20746865207465726D73206F662074686520456E642055736572204C6963656E6365204167726565656D656E74202845554C4129FF")
				+ "\n" +
				DiffieHellman.hexToBytes("77686963682063616E20626520666F756E64206174207777772E6D616E646F6C616E652E636F2E756B2F65756C612E68746D6CFF")
				+ "\n" +                            
				DiffieHellman.hexToBytes("596F75206D6179206E6F7420757365207468697320736F66747761726520756E6C65737320796F752061636365707420746869732061677265656D656E7420696E2069747320656E7469726574792E202020202020FF")
				+ "\n" +
				DiffieHellman.hexToBytes("446F20796F752041434345505420746865207465726D73206F662074686520456E642055736572204C6963656E63652041677265656D656E743FFF"),

				appName,
				JOptionPane.YES_NO_OPTION);


		boolean agreed = rc == JOptionPane.YES_OPTION;
		if (!agreed) {
			JOptionPane.showMessageDialog(null,
					DiffieHellman.hexToBytes("596F75206D6179206E6F7420757365207468697320736F66747761726520756E6C65737320796F752061636365707420746865207465726D73206F66207468652045554C41FF")
					+ "\n" +
					DiffieHellman.hexToBytes("45786974696E67206E6F77FF"),
					appName,
					JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}

	}

	private void showUpdateError() {
		JOptionPane.showMessageDialog(null,
				"Unable to update licence file. Possible reasons include:\n - No permission to write to user library folder\n - Insufficient disk space",
				appName, JOptionPane.ERROR_MESSAGE);
	}

	private void showInstallError() {
		JOptionPane.showMessageDialog(null,
				 "Unable to install licence file. Possible reasons include:\n - No permission to write to user library folder\n - Insufficient disk space",
					appName, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Repeats the accept-or-exit prompt of showEula, then ends the program when the current time
	 * is past expiryTime.
	 */
	private void checkDemoExpiry() {
		int rc = JOptionPane.showConfirmDialog(null,
				DiffieHellman.hexToBytes("596F75206172652063757272656E746C79207573696E6720616E20756E726567697374657265642076657273696F6E206F6620FF")
				+ appName
				+ "\n" +
				DiffieHellman.hexToBytes("5669736974207777772E6D616E646F6C61696E2E636F2E756B20746F20726567697374657220616E6420756E6C6F636B206974732066756C6C206162696C6974696573FF")
                + "\n"
                + "\n" +
				DiffieHellman.hexToBytes("596F757220617474656E74696F6E20697320647261776E20746F20746865207465726D73206F662074686520456E642055736572204C6963656E6365204167726565656D656E74202845554C4129FF")
				+ "\n" +
				DiffieHellman.hexToBytes("77686963682063616E20626520666F756E64206174207777772E6D616E646F6C616E652E636F2E756B2F65756C612E68746D6CFF")
				+ "\n" +                            
				DiffieHellman.hexToBytes("596F75206D6179206E6F7420757365207468697320736F66747761726520756E6C65737320796F752061636365707420746869732061677265656D656E7420696E2069747320656E7469726574792E202020202020FF")
				+ "\n" +
				DiffieHellman.hexToBytes("446F20796F752041434345505420746865207465726D73206F662074686520456E642055736572204C6963656E63652041677265656D656E743FFF"),

				appName,
				JOptionPane.YES_NO_OPTION);


		boolean agreed = rc == JOptionPane.YES_OPTION;
		if (!agreed) {
			JOptionPane.showMessageDialog(null,
					DiffieHellman.hexToBytes("596F75206D6179206E6F7420757365207468697320736F66747761726520756E6C65737320796F752061636365707420746865207465726D73206F66207468652045554C41FF")
					+ "\n" +
					DiffieHellman.hexToBytes("45786974696E67206E6F77FF"),
					appName,
					JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime > expiryTime) {
			JOptionPane.showMessageDialog(null,
					DiffieHellman.hexToBytes("596F757220" +
							"64656D6F206C6963656E636520686173206E6F7720657870697265642EFF")
							+ "\n" +
							DiffieHellman.hexToBytes("506C65617365207669736974207777772E6D616E646F6C616E" +
									"652E636F2E756B20746F20707572636861736520612066756C6C206C6963656E63652EFF")
									+ "\n" + DiffieHellman.hexToBytes("45786974696E67206E6F77FF"),
									appName,
									JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}

	}
	
	/**
	 * The desktop import runs first so that a newly copied file is found by the checks that
	 * follow.
	 */
	protected final void verifyLicence() {

		String preferencesFileName = null;
		boolean installed = false;
		boolean welcomed = false;

		boolean valid, ok;

		String desktop = desktopDir();
		String fromPrefs = userPrefsDir();
		String systemPrefs = systemPrefsDir();


		String desktopFileName = desktop + fileName;

		valid = validateFile(desktopFileName);
		if (valid) {
			// Asked only when the desktop file validates; a refusal leaves both locations as they
			// were.
			ok = confirmUpdate(desktopFileName);
			if (ok) {
				preferencesFileName = fromPrefs + fileName;
				copyLicence(desktopFileName, preferencesFileName);
				// Set even if copyLicence failed, since it reports failure only through its own
				// dialog.
				installed = true;			
			}
		}

		String systemFileName = systemPrefs + fileName;
		valid = validateFile(systemFileName);

		String prefsFileName = fromPrefs + fileName;

		// The user file is checked only when the machine-wide file is invalid.
		if (!valid) valid = validateFile(prefsFileName);

		// First run with no valid licence anywhere: the demo lines are installed and the welcome
		// and EULA prompts are shown.
		if (!valid) {
			writeLicence(prefsFileName);
			showWelcome();
			welcomed = true;
			showEula();
		}


		// Chooses the machine-wide file before the user file, so a valid system licence overrides
		// an imported one. The demo lines just written are loaded only if they pass validateFile
		// themselves.
		String actualLicenceFileName = systemFileName;
		valid = validateFile(actualLicenceFileName);
		if (!valid) {
			actualLicenceFileName = prefsFileName;
			valid = validateFile(actualLicenceFileName);
		}

		if (valid) {
			loadLicence(actualLicenceFileName);

			// After an import, the registration dialog is shown and the desktop file may be
			// deleted.
			if (installed) {
				showRegistration(actualLicenceFileName);
				deleteLicence(desktopFileName);
			}
			else {
				// welcomed skips the expiry prompt on the run that just showed showEula;
				// registered licences skip it entirely.
				if (!registered && !welcomed) checkDemoExpiry();
			}
		}
	}

	/**
	 * demoLicenceLines is kept by reference, so later changes to the caller's array alter what
	 * writeLicence writes.
	 */
	protected LicenceChecker(String appName, String licenceFileName, String subtitle, String[] demoLicenceLines,
		DiffieHellman decoder, long expiryTime)
	{
        this.appName = appName;
		this.fileName = licenceFileName;
        this.subtitle = subtitle;
		this.licenceLines = demoLicenceLines;
		this.decoder = decoder;
		this.expiryTime = expiryTime;
	}

}
