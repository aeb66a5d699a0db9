/*
 * Header flags plus the scope label and whether its selector is shown.
 */
package yo.host.ui.landscape.viewmodel.state.ui;

public class HeaderState {
	public boolean visible;
	public boolean editEnabled;
	public boolean homeLocation;
	public String scopeLabel;
	public boolean showScopeSelector;
}
