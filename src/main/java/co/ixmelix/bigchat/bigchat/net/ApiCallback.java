package co.ixmelix.bigchat.bigchat.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback of the app's API calls: a 2xx answer goes to onSuccess, anything else to
 * onFailure, with an ApiError for an answer of the server and the network's own Throwable otherwise.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    public abstract void onSuccess(Call<T> call, Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            onFailure(call, new ApiError(response.code(), readErrorBody(response)));
        }
    }

    /**
     * The server answers errors as {"error": "<text>"}; any other text is wrapped in that form.
     */
    private static JsonObject readErrorBody(Response<?> response) {
        String text = "";
        try {
            if (response.errorBody() != null) {
                text = response.errorBody().string();
            }
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (Exception e) {
            // not JSON: keep the text
        }
        JsonObject body = new JsonObject();
        body.addProperty("error", text.isEmpty() ? response.message() : text);
        return body;
    }

    /**
     * The server answered with an error; errorBody() is its JSON answer.
     */
    public static class ApiError extends Exception {
        private final JsonObject mErrorBody;

        public ApiError(int code, JsonObject errorBody) {
            super("HTTP " + code + ": " + (errorBody.has("error") ? errorBody.get("error").getAsString() : errorBody.toString()));
            mErrorBody = errorBody;
        }

        public JsonObject errorBody() {
            return mErrorBody;
        }
    }
}
