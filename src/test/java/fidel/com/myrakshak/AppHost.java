package fidel.com.myrakshak;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.SplashScreen;

/**
 * The app's start as its host does it: SplashScreen launched over the backend stand-in, printing
 * what each screen it reaches shows. With -Dphone and -Dpassword it signs in at the login screen.
 * Run by the README's start command; not part of the test suite.
 */
public class AppHost extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = open(SplashScreen.class, new Intent());
        while (true) {
            print(screen);
            if (!(screen instanceof SplashScreen)) {
                if (System.getProperty("phone") == null || !(screen instanceof LoginScreen)) return;
                type(screen, R.id.edtMobileNo, System.getProperty("phone"));
                type(screen, R.id.edtPassword, System.getProperty("password", ""));
                click(screen, R.id.btnSignIn);
            }
            Intent next = nextStarted(screen);
            screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private static void print(Activity screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        System.out.println("== " + screen.getClass().getSimpleName() + text);
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) text.append("\n  ").append(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
