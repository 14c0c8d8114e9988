// Stand-in for the support library's FileProvider, which the registries here do not serve:
// only getUriForFile, giving the file's content:// Uri under the authority.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Raw file path with no root check; the library maps configured roots and throws for other
        // files.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getPath()).build();
    }
}
