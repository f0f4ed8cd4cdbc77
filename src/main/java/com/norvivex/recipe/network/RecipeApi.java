/*
 * Declares the calls to the recipe site's WordPress REST API, resolved against
 * ApiClient.getBaseUrl(). Recipe lists are paged with page and per_page, and they can be narrowed
 * by a search term or a category id. Every method sends Cache-Control: max-age=0, so while online
 * a request is checked with the server rather than answered from a fresh cache entry. ApiClient's
 * offline rewrite replaces that header.
 */
package com.norvivex.recipe.network;

import com.norvivex.recipe.model.Category;
import com.norvivex.recipe.model.Comment;
import com.norvivex.recipe.model.Recipe;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RecipeApi {

    @Headers({
            "Cache-Control: max-age=0",
            "User-Agent: Recipe"
    })
    @GET("wp-json/wp/v2/recipe")
    Call<List<Recipe>> getRecipes(@Query("page") int page, @Query("per_page") int limit);

    @Headers({
            "Cache-Control: max-age=0",
            "User-Agent: Recipe"
    })
    @GET("wp-json/wp/v2/recipe")
    Call<List<Recipe>> searchRecipes(@Query("page") int page, @Query("per_page") int limit,
                                     @Query("search") String query);

    @Headers({
            "Cache-Control: max-age=0",
            "User-Agent: Recipe"
    })
    @GET("wp-json/wp/v2/recipe/{id}")
    Call<Recipe> getRecipe(@Path(value = "id", encoded = true) int id);

    @Headers({
            "Cache-Control: max-age=0",
            "User-Agent: Recipe"
    })
    @GET("wp-json/wp/v2/categories")
    Call<List<Category>> getCategories();

    @Headers({
            "Cache-Control: max-age=0",
            "User-Agent: Recipe"
    })
    @GET("wp-json/wp/v2/recipe")
    Call<List<Recipe>> getRecipesByCategory(@Query("page") int page, @Query("per_page") int limit,
                                            @Query("categories") int categoryId);

    @Headers({
            "Cache-Control: max-age=0",
            "User-Agent: Recipe"
    })
    @GET("wp-json/wp/v2/comments")
    Call<List<Comment>> getComments(@Query("post") int recipeId, @Query("page") int page,
                                    @Query("per_page") int limit, @Query("exclude") String exclude);

    @FormUrlEncoded
    @Headers({
            "Cache-Control: max-age=0",
            "User-Agent: Recipe"
    })
    @POST("wp-json/wp/v2/comments")
    Call<Comment> postComment(@Query("post") int postId, @Field("author_email") String authorEmail,
                              @Field("author_name") String userName, @Field("content") String comment);
}
