/*
 * Glide module that sets the decode format to prefer ARGB_8888 bitmaps; registerComponents adds
 * nothing, so Glide's default components stay in place.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
