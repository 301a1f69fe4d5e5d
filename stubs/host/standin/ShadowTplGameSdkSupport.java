package standin;

import com.jalnetor.release.TplGameSdkSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's C++ side: Robolectric runs this in place of TplGameSdkSupport's two
 * native methods. It prints what the game receives and keeps it, in order, for a test to read.
 */
@Implements(value = TplGameSdkSupport.class, isInAndroidSdk = false)
public class ShadowTplGameSdkSupport {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void handleSsoCodeResult(boolean success, String message) {
        receive("handleSsoCodeResult(" + success + ", " + message + ")");
    }

    @Implementation
    protected static void handleDeleteAccountCallback(boolean success) {
        receive("handleDeleteAccountCallback(" + success + ")");
    }

    private static void receive(String call) {
        System.out.println("[game] " + call);
        received.add(call);
    }
}
