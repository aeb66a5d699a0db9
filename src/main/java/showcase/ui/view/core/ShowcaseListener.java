/*
 * Told when a ShowcaseView is added to the window and when hide() removes it.
 */
package showcase.ui.view.core;

public interface ShowcaseListener {
    void onShowcaseDisplayed(ShowcaseView showcaseView);

    void onShowcaseDismissed(ShowcaseView showcaseView);
}
