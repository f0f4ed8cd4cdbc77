/*
 * Stores favorite recipes in an SQLite table keyed by recipe id. Each row holds the recipe as Gson
 * JSON bytes plus a last_update number used for ordering. The constructor opens a writable
 * database once, and every query method shares that handle. getPage reads rows newest first and
 * decodes each one back into a Recipe.
 */
package com.norvivex.recipe.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norvivex.recipe.model.Recipe;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public FavoritesDatabase(Context context) {
        // Schema version 4: opening a database file created with a lower version runs onUpgrade.
        super(context, "recipe", null, 4);
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE favorites"
                + "(recipe_id INTEGER PRIMARY KEY, "
                + "json BLOB, "
                + "last_update NUMERIC "
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DB ", "onUpgrade "+oldVersion+" to "+newVersion);
        // Any upgrade drops the table and recreates it empty, so stored favorites do not survive a
        // version increase.
        if (oldVersion < newVersion)
            dropAndRecreate(db);
    }

    private void dropAndRecreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(db);
    }

    public List<Recipe> getPage(int page, int size){
        List<Recipe> recipes = new ArrayList<>();
        // Pages count from 1. Page 1 with size 10 skips 0 rows, and page 3 with size 10 skips 20
        // and returns rows 21 to 30.
        int skipRecords = (page - 1) * size;
        String query=" SELECT * FROM favorites ORDER BY last_update DESC "
                +" LIMIT " + size + " OFFSET " + skipRecords + " ";
        Cursor cursor = database.rawQuery(query,null);
        if (cursor.moveToFirst())
            recipes = readRecipes(cursor);
        cursor.close();
        return recipes;
    }

    private List<Recipe> readRecipes(Cursor cursor) {
        List<Recipe> recipes = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                recipes.add(readRecipe(cursor));
            } while (cursor.moveToNext());
        }
        return recipes;
    }

    private Recipe readRecipe(Cursor cursor)
    {
        int jsonIndex= cursor.getColumnIndex("json");
        byte[] serializedData = cursor.getBlob(jsonIndex);
        // Decodes with the platform default charset, matching the getBytes() call used when
        // saving.
        String json = new String(serializedData);
        return new Gson().fromJson(json, Recipe.class);
    }

    public void saveFavorite(int id, Recipe recipe, long lastUpdateTime){
        Gson gson= new Gson();
        ContentValues contentValues = new ContentValues();
        contentValues.put("recipe_id", id);
        contentValues.put("json", gson.toJson(recipe).getBytes());
        contentValues.put("last_update", lastUpdateTime);
        // insert does not replace. Saving an id that is already stored breaks the primary key, so
        // insert returns -1 and the existing row stays unchanged.
        database.insert("favorites", null, contentValues);
    }

    public void removeFavorite(int id){
        if (isFavorite(id)){
            database.delete("favorites", "recipe_id = ?",  new String[]{""+id});
        }
    }

    public boolean isFavorite(int id){
        String query="SELECT * FROM favorites WHERE recipe_id = ?";
        Cursor cursor = database.rawQuery(query,new String[]{""+id});
        int count=cursor.getCount();
        cursor.close();
        return count>0;
    }

    public int count(){
        return (int) DatabaseUtils.queryNumEntries(database, "favorites");
    }

    public void updateFavorite(int id, Recipe recipe) {

        Gson gson= new Gson();
        ContentValues cv = new ContentValues();
        cv.put("json", gson.toJson(recipe).getBytes());
        // Only the JSON changes. last_update keeps its value, so the recipe keeps its place in
        // getPage order, and an id with no row updates nothing.
        database.update("favorites", cv, "recipe_id=?",new String[]{String.valueOf(id)});

    }
}
