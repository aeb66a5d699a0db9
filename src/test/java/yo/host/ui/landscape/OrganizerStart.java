package yo.host.ui.landscape;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

import yo.landscape.server.PhotoLandscapeServer;

/**
 * README's start of the organizer screen (-Dservers=yo.host.ui.landscape.OrganizerStart): starts the
 * landscape server stand-in and stores a home geo-location "Town" with two of its photo landscapes nearby.
 */
public class OrganizerStart {
    /**
     * Starts the server first, then writes the store that the screen reads.
     */
    public static void main(String[] args) throws Exception {
        PhotoLandscapeServer.main(args);
        storeLocation("");
    }

    /** landscapeNode: more members of the location's node, each followed by a comma. */
    static void storeLocation(String landscapeNode) throws Exception {
        // landscapeNode is spliced in ahead of "server". Each member must end in a comma for the
        // JSON to stay valid, e.g. "\"landscapeId\": \"x\", ". An empty string leaves the location
        // without a landscape of its own.
        String store = "{\"selectedId\": \"#home\", \"geoLocationEnabled\": true, \"geoLocationId\": \"100\", \"locations\": {\"100\": {\"name\": \"Town\", " + landscapeNode
                + "\"server\": {\"landscapes\": [{\"shortId\": \"lake\", \"name\": \"Lake\"}, {\"shortId\": \"hill\", \"name\": \"Hill\"}]}}}}";
        // Overwrites the whole store on every call.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "locations.json"))) {
            out.write(store.getBytes("UTF-8"));
        }
    }
}
