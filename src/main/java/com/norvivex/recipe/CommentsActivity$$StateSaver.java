/*
 * Copies the @State fields of CommentsActivity into a Bundle in save and reads them back in
 * restore, each under a key equal to the field name. The two methods must use the same keys and
 * value types, so adding or renaming a @State field on the activity needs a matching line in each.
 * HELPER links these keys to this class name and to BUNDLERS, which the code here leaves empty.
 */
package com.norvivex.recipe;

import android.os.Bundle;

import com.norvivex.recipe.model.Comment;
import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentsActivity$$StateSaver<T extends CommentsActivity> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.norvivex.recipe.CommentsActivity$$StateSaver", BUNDLERS);
    
    @Override
    public void save(T target, Bundle state) {
        HELPER.putBoolean(state, "mAllItemsLoaded", target.mAllItemsLoaded);
        HELPER.putInt(state, "mRecipeId", target.mRecipeId);
        HELPER.putInt(state, "mPageNumber", target.mPageNumber);
        HELPER.putString(state, "mExclude", target.mExclude);
        HELPER.putSerializable(state, "mComments", target.mComments);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void restore(T target, Bundle state) {
        target.mAllItemsLoaded = HELPER.getBoolean(state, "mAllItemsLoaded");
        target.mRecipeId = HELPER.getInt(state, "mRecipeId");
        target.mPageNumber = HELPER.getInt(state, "mPageNumber");
        target.mExclude = HELPER.getString(state, "mExclude");
        // The list goes through Serializable, so the cast back to ArrayList<Comment> is unchecked
        // and relies on the saved value being that list.
        target.mComments = (ArrayList<Comment>) HELPER.getSerializable(state, "mComments");
    }
}
