// Stand-in for the recipe site: a small WordPress-like server for the wp-json/wp/v2 routes the app
// uses, over the categories, recipes and comments in dataDir/site.json and the images in
// dataDir/uploads. Posted comments are kept in memory only.
package com.norvivex.recipe.site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecipeSite {

    private static final String CONTEXT = "/wordpress/";
    private static final String API = "wp-json/wp/v2/";
    private static final String UPLOADS = "wp-content/uploads/";
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final Pattern RECIPE_ID = Pattern.compile("recipe/(\\d{1,9})");
    private static final int MAX_PER_PAGE = 100;
    /** How many of its newest comments a recipe carries. */
    private static final int RECIPE_COMMENTS = 3;

    private final HttpServer server;
    private final File uploadsDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<CategoryData> categories;
    /** Newest (highest id) first. */
    private final List<RecipeData> recipes;
    /** Guarded by this. */
    private final List<CommentData> comments;
    private int nextCommentId;

    /** The layout of site.json. */
    static class SiteData {
        List<CategoryData> categories;
        List<RecipeData> recipes;
        List<CommentData> comments;
    }

    static class CategoryData {
        int id;
        String name;
    }

    static class RecipeData {
        int id;
        String title;
        /** HTML. */
        String content;
        String image;
        List<String> images;
        List<Integer> categories;
        long last_update;
    }

    static class CommentData {
        int id;
        int post;
        String author_name;
        String author_email;
        String status;
        String date_gmt;
        /** Plain text, rendered as an HTML paragraph. */
        String content;
    }

    /** A request the site turns down, sent back as a WordPress error object. */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private RecipeSite(File dataDir, SiteData data) throws IOException {
        uploadsDir = new File(dataDir, "uploads").getCanonicalFile();
        categories = data.categories != null ? data.categories : new ArrayList<CategoryData>();
        recipes = data.recipes != null ? data.recipes : new ArrayList<RecipeData>();
        comments = data.comments != null ? data.comments : new ArrayList<CommentData>();
        for (RecipeData recipe : recipes) {
            if (recipe.images == null) {
                recipe.images = new ArrayList<>();
            }
            if (recipe.categories == null) {
                recipe.categories = new ArrayList<>();
            }
        }
        Collections.sort(recipes, new Comparator<RecipeData>() {
            @Override
            public int compare(RecipeData a, RecipeData b) {
                return Integer.compare(b.id, a.id);
            }
        });
        int maxId = 0;
        for (CommentData comment : comments) {
            maxId = Math.max(maxId, comment.id);
        }
        nextCommentId = maxId + 1;

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(CONTEXT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                RecipeSite.this.handle(exchange);
            }
        });
    }

    /**
     * Loads dataDir/site.json and starts serving it on 127.0.0.1 on a free port.
     */
    public static RecipeSite start(File dataDir) throws IOException {
        SiteData data;
        Reader reader = new InputStreamReader(new FileInputStream(new File(dataDir, "site.json")),
                StandardCharsets.UTF_8);
        try {
            data = new Gson().fromJson(reader, SiteData.class);
        } catch (JsonParseException e) {
            throw new IOException("Bad site.json in " + dataDir, e);
        } finally {
            reader.close();
        }
        if (data == null) {
            throw new IOException("Empty site.json in " + dataDir);
        }
        RecipeSite site = new RecipeSite(dataDir, data);
        site.server.start();
        return site;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean get = "GET".equals(method);
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

            if (get && path.startsWith(UPLOADS)) {
                sendUpload(exchange, path.substring(UPLOADS.length()));
                return;
            }
            String route = path.startsWith(API) ? trimSlash(path.substring(API.length())) : null;
            Matcher recipeId = RECIPE_ID.matcher(route != null ? route : "");
            if (get && "recipe".equals(route)) {
                // WordPress adds X-WP-Total and X-WP-TotalPages headers to collection responses,
                // but this sends only the JSON array, so a client cannot read the page count from
                // headers.
                sendJson(exchange, 200, listRecipes(query));
            } else if (get && recipeId.matches()) {
                sendJson(exchange, 200, getRecipe(Integer.parseInt(recipeId.group(1))));
            } else if (get && "categories".equals(route)) {
                // All categories go out in one array and the query is ignored, whereas WordPress
                // pages this route at 10 per page by default.
                sendJson(exchange, 200, gson.toJsonTree(categories));
            } else if (get && "comments".equals(route)) {
                sendJson(exchange, 200, listComments(query));
            } else if ("POST".equals(method) && "comments".equals(route)) {
                // The body is read only as name=value pairs, whereas WordPress also accepts a JSON
                // body, so the fields of a JSON body are not found here.
                Map<String, String> form = parseForm(readBody(exchange));
                sendJson(exchange, 201, postComment(query, form));
            } else {
                throw new ApiError(404, "rest_no_route", "No route was found matching the URL and request method.");
            }
        } catch (ApiError e) {
            sendJson(exchange, e.status, error(e.status, e.code, e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    // --- routes ---

    private JsonArray listRecipes(Map<String, String> query) throws ApiError {
        int page = intParam(query, "page", 1, 1, Integer.MAX_VALUE);
        int perPage = intParam(query, "per_page", 10, 1, MAX_PER_PAGE);
        Set<Integer> wantedCategories = idsParam(query, "categories");
        String search = query.get("search");
        String needle = search == null || search.isEmpty() ? null : search.toLowerCase(Locale.ROOT);

        List<RecipeData> found = new ArrayList<>();
        for (RecipeData recipe : recipes) {
            if (!wantedCategories.isEmpty() && Collections.disjoint(wantedCategories, recipe.categories)) {
                continue;
            }
            if (needle != null && !matches(recipe, needle)) {
                continue;
            }
            found.add(recipe);
        }
        List<RecipeData> shown = page(found, page, perPage);
        if (shown.isEmpty() && !found.isEmpty()) {
            throw new ApiError(400, "rest_post_invalid_page_number",
                    "The page number requested is larger than the number of pages available.");
        }
        JsonArray result = new JsonArray();
        for (RecipeData recipe : shown) {
            result.add(toJson(recipe));
        }
        return result;
    }

    private JsonObject getRecipe(int id) throws ApiError {
        for (RecipeData recipe : recipes) {
            if (recipe.id == id) {
                return toJson(recipe);
            }
        }
        throw new ApiError(404, "rest_post_invalid_id", "Invalid post ID.");
    }

    private JsonArray listComments(Map<String, String> query) throws ApiError {
        Set<Integer> posts = idsParam(query, "post");
        int page = intParam(query, "page", 1, 1, Integer.MAX_VALUE);
        int perPage = intParam(query, "per_page", 10, 1, MAX_PER_PAGE);
        Set<Integer> exclude = idsParam(query, "exclude");

        List<CommentData> found = new ArrayList<>();
        for (CommentData comment : newestComments()) {
            // Held comments are listed too, including every comment posted here, whereas WordPress
            // returns only approved comments to a caller who may not moderate.
            if ((posts.isEmpty() || posts.contains(comment.post)) && !exclude.contains(comment.id)) {
                found.add(comment);
            }
        }
        JsonArray result = new JsonArray();
        for (CommentData comment : page(found, page, perPage)) {
            result.add(toJson(comment));
        }
        return result;
    }

    /**
     * Accepts a comment without any login, whereas the WordPress REST API refuses anonymous
     * comments unless its rest_allow_anonymous_comments filter allows them.
     */
    private JsonObject postComment(Map<String, String> query, Map<String, String> form) throws ApiError {
        String postParam = query.containsKey("post") ? query.get("post") : form.get("post");
        int postId = parseId("post", postParam);
        String email = requiredField(form, "author_email");
        String name = requiredField(form, "author_name");
        String text = requiredField(form, "content");
        int at = email.indexOf('@');
        if (at < 1 || at == email.length() - 1 || email.contains(" ")) {
            throw new ApiError(400, "rest_invalid_param", "Invalid parameter(s): author_email");
        }
        boolean known = false;
        for (RecipeData recipe : recipes) {
            known |= recipe.id == postId;
        }
        if (!known) {
            throw new ApiError(404, "rest_comment_invalid_post_id", "Sorry, you are not allowed to create this comment without a post.");
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        CommentData comment = new CommentData();
        comment.post = postId;
        comment.author_name = name;
        comment.author_email = email;
        // Always held here, whereas WordPress takes the status from the site's moderation
        // settings, so a comment may be approved at once there.
        comment.status = "hold";
        comment.date_gmt = format.format(new Date());
        comment.content = text;
        synchronized (this) {
            comment.id = nextCommentId++;
            comments.add(comment);
        }
        return toJson(comment);
    }

    private void sendUpload(HttpExchange exchange, String name) throws IOException, ApiError {
        File file = new File(uploadsDir, name).getCanonicalFile();
        if (!file.getPath().startsWith(uploadsDir.getPath() + File.separator) || !file.isFile()) {
            throw new ApiError(404, "not_found", "No such file.");
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
        } finally {
            in.close();
        }
    }

    // --- data ---

    /** All comments, newest first. */
    private synchronized List<CommentData> newestComments() {
        List<CommentData> sorted = new ArrayList<>(comments);
        Collections.sort(sorted, new Comparator<CommentData>() {
            @Override
            public int compare(CommentData a, CommentData b) {
                int byDate = String.valueOf(b.date_gmt).compareTo(String.valueOf(a.date_gmt));
                return byDate != 0 ? byDate : Integer.compare(b.id, a.id);
            }
        });
        return sorted;
    }

    private static boolean matches(RecipeData recipe, String needle) {
        String title = recipe.title != null ? recipe.title : "";
        String content = recipe.content != null ? recipe.content.replaceAll("<[^>]*>", " ") : "";
        return title.toLowerCase(Locale.ROOT).contains(needle)
                || content.toLowerCase(Locale.ROOT).contains(needle);
    }

    /** One page of the list (pages count from 1). */
    private static <T> List<T> page(List<T> all, int page, int perPage) {
        long from = (long) (page - 1) * perPage;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + perPage));
    }

    private JsonObject toJson(RecipeData recipe) {
        JsonObject json = new JsonObject();
        json.addProperty("id", recipe.id);
        json.add("title", rendered(recipe.title));
        json.add("content", rendered(recipe.content));
        json.addProperty("image", recipe.image);
        json.add("images", gson.toJsonTree(recipe.images));
        json.add("categories", gson.toJsonTree(recipe.categories));
        JsonArray newest = new JsonArray();
        for (CommentData comment : newestComments()) {
            if (comment.post == recipe.id && newest.size() < RECIPE_COMMENTS) {
                newest.add(toJson(comment));
            }
        }
        json.add("comments", newest);
        json.addProperty("last_update", recipe.last_update);
        return json;
    }

    private static JsonObject toJson(CommentData comment) {
        JsonObject json = new JsonObject();
        json.addProperty("id", comment.id);
        json.addProperty("post", comment.post);
        json.addProperty("author_name", comment.author_name);
        json.addProperty("status", comment.status);
        json.addProperty("date_gmt", comment.date_gmt);
        // The text becomes one escaped paragraph, whereas WordPress passes comment text through
        // its content filters, which also turn line breaks into br tags and separate paragraphs.
        json.add("content", rendered("<p>" + escapeHtml(comment.content) + "</p>"));
        return json;
    }

    private static JsonObject rendered(String html) {
        JsonObject json = new JsonObject();
        json.addProperty("rendered", html);
        return json;
    }

    private static JsonObject error(int status, String code, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        json.add("data", data);
        return json;
    }

    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#039;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // --- HTTP helpers ---

    private void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", JSON_TYPE);
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parses name=value&... (a query string or a form body); a repeated name keeps its last value. */
    private static Map<String, String> parseForm(String raw) throws ApiError {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) throws ApiError {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "rest_invalid_param", "Malformed parameter: " + text);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static int intParam(Map<String, String> params, String name, int fallback, int min, int max)
            throws ApiError {
        String value = params.get(name);
        if (value == null) {
            return fallback;
        }
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= min && number <= max) {
                return number;
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw new ApiError(400, "rest_invalid_param", "Invalid parameter(s): " + name);
    }

    /** A comma-separated id list; absent or empty gives an empty set. */
    private static Set<Integer> idsParam(Map<String, String> params, String name) throws ApiError {
        Set<Integer> ids = new HashSet<>();
        String value = params.get(name);
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    ids.add(parseId(name, part));
                }
            }
        }
        return ids;
    }

    private static int parseId(String name, String value) throws ApiError {
        try {
            if (value != null) {
                int id = Integer.parseInt(value.trim());
                if (id >= 0) {
                    return id;
                }
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw new ApiError(400, "rest_invalid_param", "Invalid parameter(s): " + name);
    }

    private static String requiredField(Map<String, String> form, String name) throws ApiError {
        String value = form.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, "rest_missing_callback_param", "Missing parameter(s): " + name);
        }
        return value.trim();
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
