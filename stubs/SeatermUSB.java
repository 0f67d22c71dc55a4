// Stand-in for SeatermUSB-SBE56.jar, the SBE 56 software: a host program this machine lacks (see README).
// It only writes what it was started with to SeatermUSB-SBE56.log in its working folder.
import java.io.PrintWriter;
import java.util.TimeZone;

public class SeatermUSB {

	public static void main(String[] args) throws Exception {
		try(PrintWriter log = new PrintWriter("SeatermUSB-SBE56.log")){
			log.println("arguments: " + String.join(" ", args));
			log.println("time zone: " + TimeZone.getDefault().getID());
			log.println("max heap: " + (Runtime.getRuntime().maxMemory() >> 20) + "m");
			log.println("PATH: " + System.getenv("PATH"));
		}
	}
}
