/*
 * Visibility and expansion of the button group, plus per-action visibility, colors, titles and the
 * files flag.
 */
package yo.host.ui.landscape.viewmodel.state.ui;

public class FabState {
	public boolean visible;
	public boolean expanded;
	public boolean browseVisible;
	public int browseColor;
	public boolean cameraVisible;
	public int cameraColor;
	public boolean filesEnabled;
	public String galleryTitle;
	public String cameraTitle;
}
