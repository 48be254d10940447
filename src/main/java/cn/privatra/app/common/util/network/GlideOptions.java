package cn.privatra.app.common.util.network;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} subtype that {@link GlideRequests} keeps as its default options, in the
 * form Glide's annotation processor generates for an app module. Only the members GlideRequests
 * needs are written out; every option is inherited from RequestOptions.
 *
 * @see RequestOptions
 */
@SuppressWarnings("deprecation")
public final class GlideOptions extends RequestOptions implements Cloneable {

  /**
   * @see RequestOptions#apply(RequestOptions)
   */
  @Override
  @NonNull
  @CheckResult
  public final GlideOptions apply(@NonNull RequestOptions options) {
    // RequestOptions.apply returns this, or a clone of this when auto-clone is on; both are
    // GlideOptions.
    return (GlideOptions) super.apply(options);
  }
}
