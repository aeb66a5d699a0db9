/*
 * Holds a scope choice between a titled single location and everywhere, where mode 0 and mode 1
 * select each. getDisplayNames lists the two labels in that same index order.
 */
package yo.host.ui.landscape.thumb;

import rs.lib.locale.Strings;

public class LandscapeScopeChoice {

  public String title;
  public int mode = 0;
  public boolean selected;


  public LandscapeScopeChoice(String title) {
    this.title = title;
  }

  public CharSequence[] getDisplayNames() {
    return new CharSequence[]{title, Strings.get("Everywhere I go")};
  }

  public boolean isThisLocation() {
    return this.mode == 0;
  }


  public boolean isEverywhere() {
    return this.mode == 1;
  }




}
