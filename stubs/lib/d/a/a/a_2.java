/*
 * Stand-in for the result callback of the image picker library, under the name the app uses:
 * told of a picked image, a cancelled pick or a failed one.
 */
package d.a.a;

import java.io.File;

public abstract class a_2 {

    /** An image was picked; the file holds it. */
    public abstract void a(File imageFile, b_2.b_3 source, int type);

    /** The user left the picker without an image. */
    public void a(b_2.b_3 source, int type) {
    }

    /** The picked image could not be turned into a file. */
    public void a(Exception error, b_2.b_3 source, int type) {
    }
}
