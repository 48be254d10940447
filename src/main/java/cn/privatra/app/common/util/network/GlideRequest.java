/*
 * Adds no behaviour of its own. The package-private constructor means only code in this package,
 * such as GlideRequests, can create instances, passing the Glide instance, the owning
 * RequestManager, the result class and the Context straight to RequestBuilder.
 */
package cn.privatra.app.common.util.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Typed {@link RequestBuilder} returned by {@link GlideRequests}, in the form Glide's annotation
 * processor generates for an app module. Only the members GlideRequests needs are written out; all
 * request methods are inherited from RequestBuilder.
 *
 * @see RequestBuilder
 * @see GlideRequests
 */
@SuppressWarnings({
    "unused",
    "deprecation"
})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }
}
