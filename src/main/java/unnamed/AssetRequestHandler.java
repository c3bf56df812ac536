/*
 * Serves Picasso image requests from the app's packaged assets. canHandleRequest accepts file URIs
 * whose first path segment is android_asset. load fetches the AssetManager once, on first use,
 * then opens the asset and wraps it in an Okio source that is reported as loaded from disk.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;
import okio.Source;

/** A {@link com.squareup.picasso.RequestHandler} for retrieving a resource from the package assets folder*/
public class AssetRequestHandler extends RequestHandler {
    // length of "file:///android_asset/"
    private static final int assetPrefixLength = 22;
    private final Object lock = new Object();
    private final Context context;
    private AssetManager assets;

    public AssetRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return ("file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // Double-checked lazy fetch under lock, so concurrent loads fetch the AssetManager at most
        // once.
        if (assets == null) {
            synchronized (lock) {
                if (assets == null) {
                    assets = context.getAssets();
                }
            }
        }

        Source source = Okio.source(assets.open(getAssetPath(request)));
        return new Result(source,  Picasso.LoadedFrom.DISK);
    }

    static String getAssetPath(Request request) {
        return request.uri.toString().substring(assetPrefixLength);
    }
}
