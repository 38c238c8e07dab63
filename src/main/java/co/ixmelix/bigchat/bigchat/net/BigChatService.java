package co.ixmelix.bigchat.bigchat.net;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The BigChat backend: app version, phone registration and push tokens.
 */
public interface BigChatService {

    @GET("version")
    Call<GetVersionResponse> getVersion();

    /** phone is in E.164 form, e.g. "+447700900123"; a phone already registered fails. */
    @FormUrlEncoded
    @POST("register")
    Call<RegisterResponse> register(@Field("country") String country, @Field("code") int code, @Field("phone") String phone);

    /** Registers the phone again and issues a new token. */
    @FormUrlEncoded
    @POST("resignup")
    Call<RegisterResponse> reSignUp(@Field("country") String country, @Field("code") int code, @Field("phone") String phone);

    @FormUrlEncoded
    @POST("gcm")
    Call<Void> registerGCM(@Field("uid") String uid, @Field("token") String token, @Field("name") String name, @Field("agent") String agent);

    class GetVersionResponse {
        public int version;
    }

    class RegisterResponse {
        public String uid;
        public String token;
        public String country;
        public String name;
        public String phone;
    }
}
