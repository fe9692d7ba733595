/*
 * Stand-in for another app's content provider (one that shares widget packages, for
 * IWidgetManager.installFromContentProvider). It is no real app's provider: registered in a run
 * under some authority, it answers content://<authority>/<path> with the file
 * stubs/data/<authority>/<path>, the way StubServer answers http://<host>/<path>.
 */
package stubs;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sysatro.provider.WidgetResourceProvider;

import java.io.File;
import java.io.FileNotFoundException;

/** Only where it reads its files differs from the app's own provider. */
public class DataProvider extends WidgetResourceProvider
{
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File file = new File("stubs/data/" + uri.getAuthority() + uri.getPath());
		if (!file.isFile())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
