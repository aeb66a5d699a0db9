/*
 * Gives each subclass six independent EventDispatcher instances, one per kind of notification,
 * created fresh for every object.
 */
package yo.host.ui.landscape;

import rs.lib.event.EventDispatcher;

@Deprecated
public abstract class LandscapeEvents {

    public EventDispatcher changeEvent = new EventDispatcher();
    public EventDispatcher loadEvent = new EventDispatcher();
    public EventDispatcher selectEvent = new EventDispatcher();
    public EventDispatcher removeEvent = new EventDispatcher();
    public EventDispatcher updateEvent = new EventDispatcher();
    public EventDispatcher errorEvent = new EventDispatcher();

}
