package fidel.com.myrakshak.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Connection check and error messages shared by the screens.
 */
public class GeneralManager {

    private Context context;

    public GeneralManager(Context context) {
        this.context = context;
    }

    /**
     * True when the active network is connected.
     */
    public boolean isInternetConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the message in a Snackbar anchored on the given view.
     */
    public void showErrorSnicker(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
