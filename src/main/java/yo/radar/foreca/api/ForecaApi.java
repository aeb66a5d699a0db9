package yo.radar.foreca.api;

import a.b.f;
import a.b.i;
import a.b.o;
import a.b.s;
import a.b.t;
import a.b.w;

import okhttp3.ac;

import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;

/**
 * Foreca web API definition.
 */
public interface ForecaApi {

    @f(a = "api/v1/capabilities")
    a.b_2<Capabilities> getCapabilities(@i(a = "Authorization") String auth);

    /**
     * Path order is z/x/y/time/id, while the Java parameters come in x, y order through the
     * client.
     */
    @f(a = "api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @w
    a.b_2<ac> getTile(@s(a = "z") int z,
                  @s(a = "x") int x,
                  @s(a = "y") int y,
                  @s(a = "time") String time,
                  @s(a = "id") int imgId,
                  @i(a = "Authorization") String auth);

    /**
     * Credentials are sent as query parameters on a POST.
     */
    @o(a = "authorize/token")
    a.b_2<AuthToken> authorize(@t(a = "user") String user,
                           @t(a = "password") String password);
}
