// Stage numbers the game starts from and marks.
public final class Settings {
	public static final int startStage = 24;
	public static final int underlayStage = 17;
}
