/*
 * Supplies a lookup filter whose fragment shader is QuadDrawer.EXTERNAL_FRAGMENT_SHADER and whose
 * icon is the plain filter drawable.
 */
package com.mirenia.android.shader;

import com.mirenia.android.R;
import com.mirenia.android.render.gl.QuadDrawer;

/**
 * The plain camera image.
 */
public class TextureLookupFilter extends LookupFilter {

  @Override
  public int getIconResource() {
    return R.drawable.filter_icon_plain;
  }

  @Override
  protected String getFragmentShader() {
    return QuadDrawer.EXTERNAL_FRAGMENT_SHADER;
  }
}
