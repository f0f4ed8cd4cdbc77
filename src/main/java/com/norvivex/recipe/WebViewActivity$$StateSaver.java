/*
 * Saves and restores WebViewActivity's mTitle and mUrl as strings in a Bundle, using the field
 * names as keys. It writes and reads them directly through the Evernote state library's
 * InjectionHelper.
 */
package com.norvivex.recipe;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class WebViewActivity$$StateSaver<T extends WebViewActivity> extends Injector.Object<T>
{
  @Override
  public void save(T target, final Bundle state)
  {
    HELPER.putString(state, "mTitle", target.mTitle);
    HELPER.putString(state, "mUrl", target.mUrl);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void restore(T target, final Bundle state)
  {
    target.mTitle = HELPER.getString(state, "mTitle");
    target.mUrl = HELPER.getString(state, "mUrl");
  }
  
  
  /**
   * Empty, so every field goes through the helper's plain String accessors.
   */
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvivex.recipe.WebViewActivity$$StateSaver", BUNDLERS);

  
}
