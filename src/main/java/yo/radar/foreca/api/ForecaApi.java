/*
 * Declares the Retrofit endpoints of the Foreca web API: a token request that takes user and
 * password as query parameters, a capabilities listing, and a tile image download. The last two
 * are authorized by a header value that ForecaWebClient supplies.
 */
package yo.radar.foreca.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.ResponseBody;

import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;

/**
 * Foreca web API definition.
 */
public interface ForecaApi {

    @GET("api/v1/capabilities")
    Call<Capabilities> getCapabilities(@Header("Authorization") String auth);

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> getTile(@Path("z") int z,
                  @Path("x") int x,
                  @Path("y") int y,
                  @Path("time") String time,
                  @Path("id") int imgId,
                  @Header("Authorization") String auth);

    @POST("authorize/token")
    Call<AuthToken> authorize(@Query("user") String user,
                           @Query("password") String password);
}
