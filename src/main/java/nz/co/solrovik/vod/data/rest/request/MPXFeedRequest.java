/*
 * Volley request that decodes a response body with Gson into an instance of the class given at
 * construction, then hands that object to the success listener.
 */
package nz.co.solrovik.vod.data.rest.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class MPXFeedRequest extends Request {
    private Gson gson = new Gson();
    private Response.Listener listener;
    private Class responseClass;

    public MPXFeedRequest(int method, String url, Class responseClass, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.responseClass = responseClass;
    }

    @Override
    public Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header, and Volley's parser falls
            // back to a default when none is named.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));


            return Response.success(
                    gson.fromJson(json, responseClass),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(Object response) {
        listener.onResponse(response);
    }
}
