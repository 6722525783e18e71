package pt.cytafen.core.ggutils.server;

/**
 * Receives a GGAsyncTask's progress messages and its result, on the main thread.
 */
public interface GGAsyncTaskListener {

    void updateMessage(String msg);

    void onFinishedTask(String result);
}
