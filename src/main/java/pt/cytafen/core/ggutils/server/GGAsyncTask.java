package pt.cytafen.core.ggutils.server;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a server action in the background. Subclasses pick the action from params[0]; an action they
 * don't know reaches doInBackground here and gives no result.
 */
public class GGAsyncTask extends AsyncTask<String, String, String> {

    private final GGAsyncTaskListener _listener;
    private final Context _context;

    public GGAsyncTask(GGAsyncTaskListener listener, Context context) {
        this(listener, context, false);
    }

    public GGAsyncTask(GGAsyncTaskListener listener, Context context, boolean secondary) {
        _listener = listener;
        _context = context;
    }

    protected Context getContext() {
        return _context;
    }

    @Override
    protected String doInBackground(String... params) {
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (_listener != null) {
            _listener.updateMessage(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (_listener != null) {
            _listener.onFinishedTask(result);
        }
    }
}
