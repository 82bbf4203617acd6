/*
 * Static helpers that each build one platform object from their arguments (a media-session remote
 * user, a WebView tracing config builder, a web message, a decorated media notification style, a
 * file-system exception), plus two empty methods; none keeps state.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.session.MediaSessionManager;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.nio.file.FileSystemException;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * Has an empty body, so a call does nothing.
     */
    public static void m_3() {
    }

    public static void m$1() {
    }

    public static TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    public static WebMessage m(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    /**
     * Only the file is set; the other file and the reason stay null.
     */
    public static FileSystemException m(String file) {
        return new FileSystemException(file);
    }
}
