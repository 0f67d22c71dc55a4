/*
 * Launches another Java program as a child process and builds its command line from this program's
 * own arguments. Time zone arguments are parsed first into shared static fields. If only a numeric
 * offset is given, findBestTimeZone turns it into a zone ID: it tries the JVM default zone, then
 * an Etc/GMT zone for whole hours, then any available ID without daylight time. Heap flags replace
 * the default heap sizes, and the other arguments are forwarded after the jar path, with the
 * launch folder appended to the child's PATH.
 */
package telvoBex;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JOptionPane;

public class Main {


	/**
	 * Set at the start of main; findBestTimeZone reads it to decide whether the default zone is
	 * currently in daylight time.
	 */
	static Date now = null;
	/**
	 * Requested offset in seconds, with the same sign as TimeZone.getRawOffset (positive east of
	 * UTC).
	 */
	static int timeZoneOffsetSeconds = 0;
	static boolean timeZoneOffsetParameterFound = false;
	
	static final String TIME_ZONE_OFFSET_FLAG = "-TimeZoneOffset=";
	static final String JAVA_DUSER_TIME_ZONE_FLAG = "-Duser.timezone=";
	/**
	 * When true, main passes timeZoneID to the child as a quoted -Duser.timezone argument.
	 */
	static boolean haveTimeZoneID = false;
	static String timeZoneID = "";

	static boolean dumpArgsIn = false;

	/**
	 * Defaults used when no -Xms or -Xmx argument is given; otherwise the last matching argument
	 * wins.
	 */
	static String firstMemoryArg = "-Xms64m";
	static String secondMemoryArg = "-Xmx1024m";

	static boolean isFirstMemoryArg(String arg){
		String lc = arg.toLowerCase();
		if(lc.startsWith("-xms")){
			return true;
		} else {
			return false;
		}
	}

	static boolean isSecondMemoryArg(String arg){
		String lc = arg.toLowerCase();
		if(lc.startsWith("-xmx")){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The dumpArgsIn argument is still forwarded to the child, since passArgToSeatermUSB does not
	 * filter it.
	 */
	static void processForDebug(String[] args){
		for(String s : args){
			if(s.equalsIgnoreCase("dumpArgsIn")){
				dumpArgsIn = true;
				return;
			}
		}		
	}


	/**
	 * Rejects the time zone and heap arguments this launcher consumes and reissues itself.
	 */
	static boolean passArgToSeatermUSB(String arg){
		String lc = arg.toLowerCase();
		if(lc.startsWith(TIME_ZONE_OFFSET_FLAG.toLowerCase())){
			return false;
		}
		if(lc.startsWith(JAVA_DUSER_TIME_ZONE_FLAG.toLowerCase())){
			return false;
		}
		if(isFirstMemoryArg(arg)){
			return false;
		}
		if(isSecondMemoryArg(arg)){
			return false;
		}
		return true;
	}
	
	static void processArgsForMemory(String[] args){
		for(String s : args){
			if(isFirstMemoryArg(s)){
				firstMemoryArg = s;
			} else if(isSecondMemoryArg(s)){
				secondMemoryArg = s;
			}
		}
	}

	
	/**
	 * Only the flag's length is used, so the argument's prefix may differ in case. Quotes are
	 * stripped only when the value exceeds three characters, e.g. "UTC" in quotes (5 chars)
	 * becomes UTC.
	 */
	static String flagValue(String arg, String flag){
		String value = arg.substring(flag.length());
		int length = value.length();
		// strip surrounding double quotes
		if (length > 3 && value.charAt(length - 1) == '"' && value.charAt(0) == '"') {
			value = value.substring(1, (length - 1));
		}
		return value;
	}


	/**
	 * The scan stops at the first -TimeZoneOffset= argument, whether or not it parses, so a
	 * -Duser.timezone= argument after it is never seen.
	 */
	static void processArgsForTimeZone(String[] args){
		final String timeZoneOffsetFlag = TIME_ZONE_OFFSET_FLAG.toLowerCase();
		final String javaDuserTimeZoneFlag = JAVA_DUSER_TIME_ZONE_FLAG.toLowerCase();
		for(String s : args){
			String lc = s.toLowerCase();
			if(lc.startsWith(timeZoneOffsetFlag)){
				String offsetString = flagValue(s, timeZoneOffsetFlag);
				try{
					timeZoneOffsetSeconds = Integer.parseInt(offsetString);
					timeZoneOffsetParameterFound = true;
					return;
				} catch(NumberFormatException ex){
					return;
				}
			} else if(lc.startsWith(javaDuserTimeZoneFlag)){
				timeZoneID = flagValue(s, javaDuserTimeZoneFlag);
				haveTimeZoneID = true;
			}
		}
	}

	static void findBestTimeZone(){
		if(haveTimeZoneID){
			return;
		}
		if(!timeZoneOffsetParameterFound){
			return;
		}
		TimeZone timeZone = TimeZone.getDefault();
		System.out.println("Java virtual machine default time zone:");
		System.out.println(timeZone.toString());
		// Converts milliseconds to seconds, including daylight savings at now; e.g. raw -18000000
		// plus 3600000 gives -14400.
		int offset = timeZone.getRawOffset();
		if(timeZone.useDaylightTime() && timeZone.inDaylightTime(now)){
			offset += timeZone.getDSTSavings();
		}
		offset /= 1000;
		if(offset == timeZoneOffsetSeconds){
			timeZoneID = timeZone.getID();
			haveTimeZoneID = true;
			return;
		}
		// Example: -18000 gives sign -1, working 18000, hours 5 and remainder 0, so tryEtcGMT(5,
		// -1) is tried.
		int sign = (timeZoneOffsetSeconds < 0) ? -1 : 1; 
		int working = timeZoneOffsetSeconds * sign;
		final int hours = working / 3600;
		final int remainder = working % 3600;
		if(0 == remainder){
			if(tryEtcGMT(hours, sign)){
				return;
			}
		}
		// Takes the first ID in getAvailableIDs order that has no daylight time and a matching raw
		// offset.
		String[] allIDs = TimeZone.getAvailableIDs();
		for(String id : allIDs){
			if(timeZoneWorks(id)){
				return;
			}
		}
		// Reached when nothing matches, so the child always gets some zone once an offset was
		// parsed.
		timeZoneID = "Etc/GMT";
		haveTimeZoneID = true;
	}
	
	/**
	 * Only zones without daylight time qualify, and success also records the ID in the shared
	 * fields.
	 */
	static boolean timeZoneWorks(String id){
		TimeZone tz = TimeZone.getTimeZone(id);
		if((null != tz) && (!tz.useDaylightTime())){
			int raw = tz.getRawOffset();
			raw /= 1000;
			if(raw == timeZoneOffsetSeconds){
				haveTimeZoneID = true;
				timeZoneID = id;
				return true;
			}
			return false;
		} else {
			return false;
		}
	}


	
	static void displayArgsIn(String[] args){
		String message = "";
		for(String s : args){
			message += s;
			message += " ";
		}
		JOptionPane.showMessageDialog(null, message, "TelvoBex.jar incomming args", JOptionPane.ERROR_MESSAGE);
	}
	
	static void displayArgsOut(List<String> args){
		System.out.println("Arguments for launching SBE56 Software:");
		for(String s : args){
			System.out.println("\t" + s);
		}
		System.out.println("End arguments");
	}
	
	/**
	 * Etc/GMT IDs invert the sign: sign -1 with hours 5 gives Etc/GMT+5, whose offset is -18000
	 * seconds.
	 */
	static boolean tryEtcGMT(int hours, int sign){
		String tryID = "Etc/GMT";
		if(sign > 0){
			tryID += "-";
		} else {
			tryID += "+";
		}
		tryID += Integer.toString(hours);
		if(timeZoneWorks(tryID)){
			return true;
		} else {
			return false;
		}
		
	}
	

    public static void main(String[] args) {

    	now = Calendar.getInstance().getTime();
    	processArgsForTimeZone(args);
    	if(timeZoneOffsetParameterFound){
    		findBestTimeZone();
    	}
    	processArgsForMemory(args);
    	
    	processForDebug(args);

    	
		String userdir = System.getProperty("user.dir");
		System.out.println(userdir);
		String launchFolder = userdir;
		// Adds a trailing separator so the jar path below joins correctly.
		if(!launchFolder.endsWith("\\") && !launchFolder.endsWith("/")){
			launchFolder += File.separator;
		}
		String jarName = "SeatermUSB-SBE56.jar";
		List<String> myArgs = new ArrayList<String>();
		myArgs.add("javaw");
		myArgs.add(firstMemoryArg);
		myArgs.add(secondMemoryArg);
		
		if(haveTimeZoneID){
			String timeZoneArgument = JAVA_DUSER_TIME_ZONE_FLAG;
			timeZoneArgument += "\"";
			timeZoneArgument += timeZoneID;
			timeZoneArgument += "\"";
			myArgs.add(timeZoneArgument);
		}
		
		myArgs.add("-jar");
		myArgs.add(launchFolder + jarName);

      	// Placed after the jar path, so the child receives these as program arguments, not JVM
      	// options.
      	for(String s : args) {
    		if(passArgToSeatermUSB(s)){
    			myArgs.add(s);
    		}
    	}


      	if(dumpArgsIn){
      		displayArgsIn(args);
      	}
      	
      	displayArgsOut(myArgs);

      	
        ProcessBuilder pb = new ProcessBuilder(myArgs);
        
        // append the launch folder to the child's PATH
        Map<String, String> env = pb.environment();
        // Environment keys may differ in case, such as "Path" on Windows, so the key is matched
        // case-insensitively.
        String pathkey = "";
        for(String k : env.keySet()){
        	if(k.toLowerCase().equals("path")){
        		pathkey = k;
        		break;
        	}
        }
        String path = env.get(pathkey);
        // PATH entries are separated by File.pathSeparator (';' on Windows).
        if(!path.endsWith(File.pathSeparator)){
        	path += File.pathSeparator;
        }
        path += launchFolder;
        env.put(pathkey, path);

        
        try {
			// The child is started without waiting for it; its output is not read here.
			Process process = pb.start();
			if(null == process){
				System.out.println("TelvoBex.jar failed.");
			}
		} catch (Throwable e) {
			System.out.println("Exception thrown while launching the SBE 56 software:");
			System.out.println(e.toString());
		}
			

    }

}
