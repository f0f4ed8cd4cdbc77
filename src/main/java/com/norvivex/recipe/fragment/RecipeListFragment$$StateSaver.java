/*
 * Copies four RecipeListFragment fields into a Bundle and restores them from it, each under its
 * own field name as the key. save and restore must keep the same keys and types, or the restored
 * value comes back as the Bundle's default.
 */
package com.norvivex.recipe.fragment;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.ArrayList;
import java.util.HashMap;

public class RecipeListFragment$$StateSaver<T extends RecipeListFragment> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap();
  private static final InjectionHelper HELPER = new InjectionHelper("com.norvivex.recipe.fragment.RecipeListFragment$$StateSaver", BUNDLERS);

  @Override
  public void save(T target, Bundle bundle) {
    HELPER.putBoolean(bundle, "mAllItemsLoaded", target.mAllItemsLoaded);
    HELPER.putInt(bundle, "mCategoryId", target.mCategoryId);
    HELPER.putInt(bundle, "mPageNumber", target.mPageNumber);
    HELPER.putSerializable(bundle, "mRecipes", target.mRecipes);
  }

  @Override
  public void restore(T target, Bundle bundle) {
    target.mAllItemsLoaded = HELPER.getBoolean(bundle, "mAllItemsLoaded");
    target.mCategoryId = HELPER.getInt(bundle, "mCategoryId");
    target.mPageNumber = HELPER.getInt(bundle, "mPageNumber");
    // The list is stored as a Serializable, so it is cast back to a raw ArrayList on restore.
    target.mRecipes = (ArrayList)HELPER.getSerializable(bundle, "mRecipes");
  }
}
