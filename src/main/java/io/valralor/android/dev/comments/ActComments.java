/*
 * Activity that fetches the comments of one article from the backend's getComments method through
 * the shared request queue. It shows each comment as a two-line row of author and text. The
 * request runs asynchronously, and the listeners later either fill the list or show a toast on the
 * main thread.
 */
package io.valralor.android.dev.comments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.svet.R;

import java.util.List;
import java.util.Map;

/**
 * Lists the comments of the article given by the "id" extra.
 */
public class ActComments extends AppCompatActivity {

    private static final String GET_COMMENTS_METHOD = "getComments";

    private ListView commentsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        commentsList = (ListView) findViewById(R.id.comments_list);
        // A missing extra becomes -1, which is still sent to the backend as the article id.
        loadComments(getIntent().getLongExtra("id", -1));
    }

    private void loadComments(long articleId) {
        // The article id is the last path segment, for example "getComments/1002" after the
        // backend base URL.
        String url = getResources().getString(R.string.url_backend) + GET_COMMENTS_METHOD + "/" + articleId;
        ProtectedRequest<EntityJsonRpcResponse> sReq = new ProtectedRequest<>(url, Request.Method.GET, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // A JSON-RPC answer without a result carries an error code. CommError
                        // turns that code into a message such as not found or not paid.
                        if (response.result == null) {
                            Toast.makeText(getApplicationContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            showComments(response.result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures, such as timeouts or HTTP error statuses, arrive here
                        // instead of in onResponse.
                        Toast.makeText(getApplicationContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                });
        Downloader.getInstance(this).add(sReq);
    }

    private void showComments(JsonElement result) {
        // The result must be a JSON array of objects whose values are strings. Each object becomes
        // one map for SimpleAdapter.
        List<Map<String, String>> comments = new Gson().fromJson(result, new TypeToken<List<Map<String, String>>>() {}.getType());
        // The author key fills the first line of each row and the text key the second; other keys
        // are ignored.
        commentsList.setAdapter(new SimpleAdapter(this, comments, android.R.layout.simple_list_item_2,
                new String[]{"author", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
