/**
 * Settings fixed for this build. With sound off, the boot forces both volumes to 0.
 */
public final class GameConfig {
	public static boolean soundEnabled = true;
}
