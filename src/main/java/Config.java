/**
 * Debug switches read by GameView.
 */
public class Config {
	public static boolean showMemory = false;
	public static boolean printErrors = true;
	public static boolean logLoading = true;
	public static boolean logKeys = false;
}
