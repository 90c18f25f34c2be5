/*
 * Stand-in for the image picker library, under the names the app uses. It opens a chooser
 * offering the gallery and, when a camera app is there, the camera; the camera writes into a file
 * in the cache dir, handed to it through the app's FileProvider (authority
 * "<package>.imagepicker", a cache-path for "picker/"). The result becomes a File for an a_2
 * callback: a picked gallery image is copied into the cache dir first.
 */
package d.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class b_2 {

    /** Where a picked image came from. */
    public enum b_3 {
        CAMERA, GALLERY
    }

    private static final int REQUEST_CODE = 4971;
    private static final String PREFS = "image_picker";
    private static final String KEY_CAMERA_FILE = "camera_file";
    private static final String KEY_TYPE = "type";

    /**
     * Opens the chooser. The type is the caller's own tag, handed back to the callback.
     */
    public static void a(Activity activity, int type) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, null);
        SharedPreferences.Editor editor = prefs(activity).edit().putInt(KEY_TYPE, type).remove(KEY_CAMERA_FILE);

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraApps = activity.getPackageManager()
                .queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY);
        if (!cameraApps.isEmpty()) {
            File photo = newFile(activity, "camera_");
            Uri output = FileProvider.getUriForFile(activity, authority(activity), photo);
            int grant = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
            camera.putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(grant);
            for (ResolveInfo app : cameraApps) {
                activity.grantUriPermission(app.activityInfo.packageName, output, grant);
            }
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
            editor.putString(KEY_CAMERA_FILE, photo.getAbsolutePath());
        }
        editor.commit();
        activity.startActivityForResult(chooser, REQUEST_CODE);
    }

    /**
     * Turns the chooser's result into a file and tells the callback. Results of other requests
     * are left alone.
     */
    public static void a(int requestCode, int resultCode, Intent data, Activity activity, a_2 callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        Uri picked = data == null ? null : data.getData();
        // A camera app returns no Uri, or the one it was given to write to.
        b_3 source = picked != null && !authority(activity).equals(picked.getAuthority())
                ? b_3.GALLERY : b_3.CAMERA;
        if (resultCode != Activity.RESULT_OK) {
            callback.a(source, type);
            return;
        }
        File image;
        try {
            image = source == b_3.GALLERY ? copy(activity, picked) : a(activity);
            if (image == null || image.length() == 0) {
                throw new FileNotFoundException("No image was written");
            }
        } catch (IOException | SecurityException e) {
            callback.a(e, source, type);
            return;
        }
        callback.a(image, source, type);
    }

    /** The file the camera was last asked to write, or null when there is none. */
    public static File a(Context context) {
        String path = prefs(context).getString(KEY_CAMERA_FILE, null);
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return new File(path);
    }

    private static File copy(Context context, Uri source) throws IOException {
        File target = newFile(context, "gallery_");
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new FileNotFoundException(source.toString());
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    private static File newFile(Context context, String prefix) {
        File dir = new File(context.getCacheDir(), "picker");
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    private static String authority(Context context) {
        return context.getPackageName() + ".imagepicker";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
