package com.garrilia.mp3.lagu.sunda.offline;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// Makes Glide prefer 32-bit ARGB_8888 bitmaps.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
