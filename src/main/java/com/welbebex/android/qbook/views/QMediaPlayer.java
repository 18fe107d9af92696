package com.welbebex.android.qbook.views;

import android.media.MediaPlayer;
import android.net.Uri;

import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Element;

import java.io.IOException;

/**
 * A player whose data source is the element's audio asset, read from the book through
 * AudioProvider (content://<package><book path>?id=<asset id>). Without an audio asset it stays
 * idle.
 */
public class QMediaPlayer extends MediaPlayer {

    public QMediaPlayer(QbookMainActivity mainActivity, Element element) throws IOException {
        super();
        for (Asset asset : element.getAssets()) {
            if (asset.getType() != null && asset.getType().contains("audio")) {
                Uri uri = Uri.parse("content://" + mainActivity.getPackageName()
                        + element.getPage().getBook().getBookPath() + "?id=" + asset.getId());
                setDataSource(mainActivity, uri);
                break;
            }
        }
    }
}
