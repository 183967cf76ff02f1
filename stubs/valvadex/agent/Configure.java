// Stand-in for the monitoring agent: its configuration, read from JVM system properties.
package valvadex.agent;

public class Configure {
    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String v = System.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public int getInt(String key, int def) {
        String v = System.getProperty(key);
        return v == null ? def : Integer.parseInt(v);
    }
}
