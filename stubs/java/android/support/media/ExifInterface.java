// Stand-in for com.android.support:exifinterface (not served), whose one class Picasso names: it hands
// on to androidx's ExifInterface, which does the reading.
package android.support.media;

import java.io.IOException;

public class ExifInterface extends androidx.exifinterface.media.ExifInterface {
    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
