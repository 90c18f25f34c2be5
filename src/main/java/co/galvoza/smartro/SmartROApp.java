package co.galvoza.smartro;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import co.galvoza.smartro.job.AppJobCreator;

import com.evernote.android.job.JobManager;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;

/**
 * Application subclass that stores itself as the singleton in onCreate, so getInstance returns
 * null until onCreate has run.
 */
public class SmartROApp extends Application {

    public static final String TAG = SmartROApp.class.getSimpleName();

    private static SmartROApp instance;
    private          RequestQueue        requestQueue;

    /**
     * Get the instance of smartroapp
     * @return SmartROApp
     */
    public static synchronized SmartROApp getInstance() {
        // Null before onCreate runs.
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Add volley request to queue
     * @param req volley request
     * @param tag tag of this request, handy to cancel request before completion
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, the same tag the one-argument overload uses.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void setRequestQueue(RequestQueue queue) {
        requestQueue = queue;
    }

    /**
     * Clear/Cancel all requests with tag
     * @param tag optional tag
     */
    public void cancelAll(Object tag) {
        // Does nothing if the queue has not been created yet.
        if (requestQueue != null)
            requestQueue.cancelAll(tag);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Initialize network request queue
     * @return RequestQueue
     */
    public RequestQueue getRequestQueue() {
        // Created lazily, so callers that reach this before onCreate still get a queue.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize iconify module
        Iconify.with(new FontAwesomeModule())
               .with(new MaterialModule())
               .with(new MaterialCommunityModule());

        // The instance is set before the queue is created, so getInstance is usable from this
        // point on.
        instance = this;
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // This hands setRequestQueue the queue already assigned above.
        instance.setRequestQueue(requestQueue);

        // register background job creator
        JobManager.create(this)
                .addJobCreator(new AppJobCreator());
    }

}
