/*
 * Tests run Main.main with sample arguments, capture what it prints to System.out, and check the
 * launch command it builds: javaw, the memory flags, an optional -Duser.timezone flag, -jar with
 * the jar in the working folder, then the remaining arguments. Main keeps its settings in static
 * fields, so resetMain restores them and sets UTC as the default zone before each test. Tests that
 * call run twice call resetMain between the calls. launchArgs cuts the command out of the printed
 * text, and timeZoneArg picks its time zone flag.
 */
package telvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainTest {

	/**
	 * Expected path after -jar, built from user.dir.
	 */
	static final String JAR = System.getProperty("user.dir") + File.separator + "SeatermUSB-SBE56.jar";
	/**
	 * Read when the instance is built, before resetMain changes the default zone, so
	 * restoreDefaultZone can put it back.
	 */
	final TimeZone defaultZone = TimeZone.getDefault();

	@Before
	public void resetMain(){
		// main keeps its state in static fields
		Main.timeZoneOffsetSeconds = 0;
		Main.timeZoneOffsetParameterFound = false;
		Main.haveTimeZoneID = false;
		Main.timeZoneID = "";
		Main.dumpArgsIn = false;
		Main.firstMemoryArg = "-Xms64m";
		Main.secondMemoryArg = "-Xmx1024m";
		// With UTC as the default, offsets such as 18000 don't match the default zone, so the
		// expected zone names don't depend on the machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restoreDefaultZone(){
		TimeZone.setDefault(defaultZone);
	}

	static String run(String... args){
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try{
			Main.main(args);
		} finally {
			// Restored in finally so an exception from main doesn't leave System.out redirected
			// for later tests.
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The argument list that main prints for the launch. */
	static List<String> launchArgs(String printed){
		List<String> args = new ArrayList<String>();
		// \R also splits CRLF line ends.
		String[] lines = printed.split("\\R");
		int i = Arrays.asList(lines).indexOf("Arguments for launching SBE56 Software:") + 1;
		while(!lines[i].equals("End arguments")){
			args.add(lines[i++].trim());
		}
		return args;
	}

	static String timeZoneArg(String... args){
		for(String s : launchArgs(run(args))){
			if(s.startsWith("-Duser.timezone=")){
				return s;
			}
		}
		// Null when no time zone flag was built.
		return null;
	}

	@Test
	public void launchesTheSbe56SoftwareFromTheLaunchFolder(){
		String printed = run("foo", "bar");
		assertTrue(printed.startsWith(System.getProperty("user.dir")));
		assertEquals(Arrays.asList("javaw", "-Xms64m", "-Xmx1024m", "-jar", JAR, "foo", "bar"), launchArgs(printed));
		// no javaw on this machine's PATH: the failure is reported
		assertTrue(printed.contains("Exception thrown while launching the SBE 56 software:"));
	}

	@Test
	public void wholeHourOffsetsGiveEtcGmtZonesWithInvertedSigns(){
		List<String> args = launchArgs(run("-TimeZoneOffset=18000", "foo"));
		// 18000 s is 5 h east of UTC, and Etc/GMT names invert the sign: Etc/GMT-5; -18000 gives
		// Etc/GMT+5.
		assertEquals(Arrays.asList("javaw", "-Xms64m", "-Xmx1024m", "-Duser.timezone=\"Etc/GMT-5\"", "-jar", JAR, "foo"), args);
		resetMain();
		assertEquals("-Duser.timezone=\"Etc/GMT+5\"", timeZoneArg("-TimeZoneOffset=-18000"));
	}

	@Test
	public void offsetMatchingTheDefaultZoneGivesTheDefaultZone(){
		// Tokyo is UTC+9, and 9 × 3600 = 32400.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		String printed = run("-TimeZoneOffset=32400");
		assertTrue(printed.startsWith("Java virtual machine default time zone:"));
		assertTrue(launchArgs(printed).contains("-Duser.timezone=\"Asia/Tokyo\""));
	}

	@Test
	public void offsetsOffTheHourFindAZoneWithoutDaylightTimeOrFallBackToEtcGmt(){
		String india = timeZoneArg("-TimeZoneOffset=19800");
		// 19800 s is 5.5 h; Java's zone data may report either ID.
		assertTrue(india, india.matches("-Duser.timezone=\"Asia/(Calcutta|Kolkata)\""));
		resetMain();
		// 1234 s matches no zone.
		assertEquals("-Duser.timezone=\"Etc/GMT\"", timeZoneArg("-TimeZoneOffset=1234"));
	}

	@Test
	public void quotedOffsetIsReadAndNonNumericOffsetIsIgnored(){
		assertEquals("-Duser.timezone=\"Etc/GMT-5\"", timeZoneArg("-TimeZoneOffset=\"18000\""));
		resetMain();
		List<String> args = launchArgs(run("-TimeZoneOffset=five", "foo"));
		// No time zone flag is added, and the offset argument isn't passed on.
		assertEquals(Arrays.asList("javaw", "-Xms64m", "-Xmx1024m", "-jar", JAR, "foo"), args);
	}

	@Test
	public void explicitTimeZoneIsRequotedAndWinsOverALaterOffset(){
		List<String> args = launchArgs(run("-Duser.timezone=\"America/New_York\"", "-TimeZoneOffset=18000"));
		assertEquals(Arrays.asList("javaw", "-Xms64m", "-Xmx1024m", "-Duser.timezone=\"America/New_York\"", "-jar", JAR), args);
	}

	@Test
	public void memoryFlagsReplaceTheDefaultsAndTheLastWins(){
		List<String> args = launchArgs(run("-XMS128m", "foo", "-Xmx512m", "-xmx2g"));
		// Flags match in any case, keep their case, and aren't passed on.
		assertEquals(Arrays.asList("javaw", "-XMS128m", "-xmx2g", "-jar", JAR, "foo"), args);
	}

	@Test
	public void dumpArgsInShowsTheIncomingArgumentsBeforeTheLaunch() throws Exception {
		assumeFalse("needs a display (CI runs the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
		String[] printed = new String[1];
		// main blocks while its modal dialog is open, so it runs on its own thread; the array
		// carries its output out of the lambda.
		Thread main = new Thread(() -> printed[0] = run("DUMPARGSIN", "foo"));
		main.start();
		JDialog dialog = null;
		// Polls up to 100 × 100 ms for a showing dialog.
		for(int i = 0; i < 100 && dialog == null; i++){
			Thread.sleep(100);
			for(Window w : Window.getWindows()){
				if(w instanceof JDialog && w.isShowing()){
					dialog = (JDialog) w;
				}
			}
		}
		assertEquals("TelvoBex.jar incomming args", dialog.getTitle());
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertEquals("DUMPARGSIN foo ", pane.getMessage());
		// The launch waits until the dialog is closed.
		assertTrue(main.isAlive());
		// Setting the value on the event thread closes the dialog and releases main.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		main.join(10000);
		assertEquals(Arrays.asList("javaw", "-Xms64m", "-Xmx1024m", "-jar", JAR, "DUMPARGSIN", "foo"), launchArgs(printed[0]));
	}
}
