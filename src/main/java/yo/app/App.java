package yo.app;

import android.app.Application;

import rs.lib.Engine;
import yo.host.Host;

/**
 * The program's start: creates the Engine and the Host.
 */
public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Engine comes first, so Engine.getInstance() is set while Host and its parts are built.
		new Engine(this);
		new Host();
	}
}
