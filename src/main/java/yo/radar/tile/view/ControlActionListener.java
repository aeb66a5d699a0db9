/*
 * Receives the integer action a control bar's button reports when clicked.
 */
package yo.radar.tile.view;

public interface ControlActionListener {

    void onAction(int action);

}
