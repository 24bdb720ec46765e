/** The mini-game level to load next (LevelScreen.setLevel writes it, enterState reads it). */
public final class LevelStore {
    public static int current;
}
