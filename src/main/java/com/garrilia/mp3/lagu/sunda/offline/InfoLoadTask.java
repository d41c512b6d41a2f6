package com.garrilia.mp3.lagu.sunda.offline;

import android.os.AsyncTask;

/**
 * A track info lookup running in the background while the screens show their progress dialog:
 * the stream status (LoadMetadataTask) or a file's tags (AssetLoadTask, RemoteMetadataTask).
 * The screens keep the running one so that cancelling the dialog can cancel it; a cancelled
 * task hands nothing to its callback.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
