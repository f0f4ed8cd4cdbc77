/*
 * Saves MainActivity's mCategories into a Bundle under the key "mCategories" in save and reads it
 * back in restore. The list travels as Serializable, so the cast in restore is unchecked and
 * relies on the saved value being that list.
 */
package com.norvivex.recipe;

import android.os.Bundle;

import com.norvivex.recipe.model.Category;
import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity$$StateSaver<T extends MainActivity> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvivex.recipe.MainActivity$$StateSaver", BUNDLERS);
    
    @Override
    public void save(T target, Bundle state) {
        HELPER.putSerializable(state, "mCategories", target.mCategories);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void restore(T target, Bundle state) {
        target.mCategories = (ArrayList<Category>) HELPER.getSerializable(state, "mCategories");
    }
}
