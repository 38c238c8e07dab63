package co.ixmelix.bigchat.bigchat.net;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The wallet backend: red pockets left today for a BNA id, and sending one.
 */
public interface BTCWalletService {

    @GET("redpocket")
    Call<RedPocketStatus> getRedPocket(@Query("id") String bnaId);

    @POST("redpocket")
    Call<Void> sendRedPocket(@Body SendRedPocketBody body);

    class RedPocketStatus {
        public int count;
    }

    class SendRedPocketBody {
        public String fromID;
        public String toID;
        public String amount;
        public String message;
    }
}
