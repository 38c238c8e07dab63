package co.ixmelix.bigchat.bigchat.net;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The BNA backend: binding a BNA account to the uid, eGenes message counts, BNA ids and SSO apps.
 * The key hash ends with a newline and may be null, so it goes as a parameter (a null one is left out).
 */
public interface BNAService {

    @GET("egenes")
    Call<EGenesInfo> getEGenes(@Query("bnakey") String bnaKey, @Query("uid") String uid);

    @FormUrlEncoded
    @POST("egenes")
    Call<Void> updateEGenes(@Field("appkey") String appKey, @Field("bnakey") String bnaKey, @Field("count") String count, @Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("bind")
    Call<BigChatBindInfo> bindBigChat(@Field("appkey") String appKey, @Field("username") String userName, @Field("code") String code, @Field("uid") String uid);

    @GET("info")
    Call<BNAInfo> bnaInfo(@Query("uid") String uid);

    @GET("sso/app")
    Call<SSOAppInfo> getSSOApp(@Query("package") String packageName, @Query("appkey") String appKey, @Query("bnakey") String bnaKey, @Query("uid") String uid, @Query("keyhash") String keyHash);

    @FormUrlEncoded
    @POST("sso/auth")
    Call<SSOAppAuthInfo> authenticateSSOApp(@Field("package") String packageName, @Field("appkey") String appKey, @Field("bnakey") String bnaKey, @Field("uid") String uid, @Field("keyhash") String keyHash);

    class EGenesInfo {
        public long total;
        public long phoneAmount;
    }

    class BigChatBindInfo {
        public String key;
    }

    class BNAInfo {
        /** the BNA id */
        public String uid;
    }

    class SSOAppInfo {
        public String name;
    }

    class SSOAppAuthInfo {
        public String token;
    }
}
