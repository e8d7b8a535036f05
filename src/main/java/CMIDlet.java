import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	protected void startApp() {
		// Only the first start creates the view; a resume after pauseApp keeps it.
		if (instance == null) {
			instance = this;
			GameView view = new GameView(this);
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(view);
			view.start();
		}
	}
	protected void pauseApp() {
	}
	protected void destroyApp(boolean unconditional) {
	}
}
