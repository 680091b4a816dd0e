package unnamed;

/**
 * Holds the word list that the main menu's option 2 shows in MODE_WORDS.
 */
public final class MenuController {
	public GameCanvas canvas;
	public ScrollList menuList;

	public MenuController(GameCanvas canvas) {
		this.canvas = canvas;
	}
}
