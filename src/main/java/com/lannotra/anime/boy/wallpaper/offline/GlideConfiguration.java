package com.lannotra.anime.boy.wallpaper.offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that changes the default bitmap decode format.
 */
public class GlideConfiguration
  implements GlideModule
{
  /**
   * Prefers 32-bit ARGB_8888 decoding, trading memory for colour quality.
   */
  @Override
  public final void a(GlideBuilder builder)
  {
    builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
  }
}
