/*
 * Extends Properties so entries can come from a file in the app's assets: load(name) opens that
 * asset through the stored Context, parses it, closes the stream even when parsing fails, then
 * logs the entries.
 */
package hr.lanlelin.n195345331;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetsProperties extends Properties 
{
	private static final long serialVersionUID = -1845397971627147495L;
    private static final String TAG = AssetsProperties.class.getName();
	private final Context ctx;
    public AssetsProperties(Context ctx)  
    {
       this.ctx = ctx;
    }
    public void load(String name) throws IOException 
    {
        InputStream is = ctx.getResources().getAssets().open(name);
        try {
            this.load(is);
        } finally {
            is.close();
        }
        Log.d(TAG, name + " loaded: " + this);
    }
   
}
