/*
 * Splash screen that runs three steps in order, each one starting the next. First it asks for
 * missing runtime permissions, then it fetches categories from the API, then it starts
 * MainActivity with those categories after two seconds. The step field records progress, and
 * advanceStep dispatches on it. onDestroy dismisses the snackbar, cancels the request and cancels
 * the timer so that nothing runs after the screen is gone.
 */
package com.norvivex.recipe;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.norvivex.recipe.model.Category;
import com.norvivex.recipe.network.ApiClient;
import com.norvivex.recipe.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * Filled by the category response and sent to MainActivity under the "TAG_CATEGORIES" extra.
     */
    public ArrayList<Category> categories = new ArrayList<>();
    private Call<List<Category>> categoryCall;
    private Timer timer;
    private View parentView;
    private Snackbar snackbar;
    /**
     * 0 means permissions, 1 means loading categories, 2 means scheduling the main screen.
     */
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        parentView = findViewById(R.id.parent_view);
        progressBar = findViewById(R.id.progressBar);

        advanceStep();
    }

    private void advanceStep(){
        switch (step){
            // Handles step 0 and any value other than 1 or 2.
            default:
                // Runtime permissions only exist from Android M, so older devices skip straight to
                // step 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] missing = PermissionUtils.getMissingPermissions(this);

                    if (missing.length != 0) {
                        // Request code 200 is matched in onRequestPermissionsResult, which resumes
                        // the sequence.
                        requestPermissions(missing, 200);
                    } else {
                        step++;
                        advanceStep();
                    }
                } else {
                    step++;
                    advanceStep();
                }
                break;
            case 1:
                loadCategories();
                break;
            // Reached only after categories were added successfully.
            case 2:
                scheduleMainStart();
        }
    }


    @Override
    public void onDestroy() {
        if (snackbar != null) snackbar.dismiss();
        // The Call is cancelled only if it was enqueued.
        if (categoryCall != null && categoryCall.isExecuted()) categoryCall.cancel();
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    private void loadCategories() {
        // The spinner stays visible until a response or a failure arrives.
        progressBar.setVisibility(View.VISIBLE);
        categoryCall = ApiClient.createApi(getApplicationContext()).getCategories();
        categoryCall.enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                List<Category> receivedCategories = response.body();
                // A null body, such as on an error status, goes through the same failure path as a
                // network error.
                if (receivedCategories != null) {
                    // Appends to the list, so the list holds only categories from the successful
                    // response.
                    categories.addAll(receivedCategories);
                    progressBar.setVisibility(View.GONE);

                    step++;
                    advanceStep(); // After successfully obtaining categories move to the next step
                } else {
                    // If we could not find any category then raise this as an error
                    onFailure(call, new Throwable("No valid category came from server!"));
                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                Log.e("onFailure", t.getMessage());
                // The indefinite snackbar offers a retry instead of moving on.
                showErrorSnackbar(getString(R.string.no_category));

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void showErrorSnackbar(String msg) {
        // LENGTH_INDEFINITE keeps it on screen until retry is tapped or onDestroy dismisses it.
        snackbar = Snackbar.make(parentView, msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying builds a new Call and replaces categoryCall.
                loadCategories();
            }
        });
        snackbar.show();
    }

    private void scheduleMainStart() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // Passes the whole list as an extra.
                intent.putExtra("TAG_CATEGORIES", categories);
                startActivity(intent);
                finish();
            }
        };

        timer = new Timer();
        // Runs the task once, 2000 ms later, on the Timer's own thread.
        timer.schedule(task, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Moves on whether or not the permissions were granted, because grantResults is not
        // checked.
        if (requestCode == 200) {
            step++;
            advanceStep();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
