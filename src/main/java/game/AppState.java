package game;

/** A state that GameData.createState makes: the intro, the menu or the game. */
public interface AppState {
}
