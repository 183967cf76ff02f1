// Stand-in for the monitoring agent: its log, printed to standard output.
package valvadex.agent;

public class Logger {
    public static void println(String id, int level, String message) {
        System.out.println("[valvadex] " + id + " " + message);
    }
}
