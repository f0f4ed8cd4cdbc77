/*
 * Holds one Recipe so that it can be passed around as an event object.
 */
package com.norvivex.recipe.event;

import com.norvivex.recipe.model.Recipe;

public class RecipeWrapper {

    private Recipe recipe;

    public RecipeWrapper(Recipe recipe)
    {
        this.recipe=recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }

}
