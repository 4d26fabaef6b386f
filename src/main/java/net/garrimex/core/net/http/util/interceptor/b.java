/*
 * Adds headers to each request passing through this interceptor, then passes it on down the chain.
 * X-EV is added unless b.o is set, authentication and X-AV only when e.b_3 is non-empty, and
 * sdkversion and appId always.
 */
package net.garrimex.core.net.http.util.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import net.garrimex.common.e;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class b implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        if (!net.garrimex.common.b.o) {
            builder.addHeader("X-EV", "1.0");
        }

        // TextUtils.isEmpty treats both null and "" as empty, so neither adds the bearer header.
        if (!TextUtils.isEmpty(e.b_3)) {
            builder.addHeader("authentication", String.format("Bearer %s", e.b_3));
            builder.addHeader("X-AV", "1.0");
        }

        builder.addHeader("sdkversion", "5.7.1")
                .addHeader("appId", net.garrimex.common.b.a);

        return chain.proceed(builder.build());
    }
}
