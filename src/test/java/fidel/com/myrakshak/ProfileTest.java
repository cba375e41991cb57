/*
 * Tests the parent's child profile screens: picking each child from the list, opening the profile
 * directly when there is one child, refreshing it, and editing it. Local data are read and changed
 * through DBHelper. The edit test signs in again and reads the database to see what the backend
 * kept. Tests that stop the backend start a new one on the same port at the end.
 */
package fidel.com.myrakshak;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.ListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.ProfileEditScreen;
import fidel.com.myrakshak.Screen.ParentScreen.ProfileScreen1;
import schoolbackend.SchoolBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private static boolean shown(ProfileScreen1 profile, int id) {
        return profile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Waits until the children list has both rows, since its adapter appears only after the fetch.
     * It then taps the selectStd view of the given row and opens the profile that the tap started.
     */
    private static ProfileScreen1 profileOf(final ListScreen list, int child) {
        final RecyclerView children = list.findViewById(R.id.my_recycler_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return children.getAdapter() != null && children.getAdapter().getItemCount() == 2;
            }
        });
        row(children, child).findViewById(R.id.selectStd).performClick();
        return open(ProfileScreen1.class, nextStarted(list));
    }

    @Test
    public void parentOfTwoPicksEachChildFromTheList() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_profile);
        ListScreen list = open(ListScreen.class, nextStarted(home));
        RecyclerView children = list.findViewById(R.id.my_recycler_view);

        // Row 1 is the second child, whose profile hides ll6, ll8 and ll10. The first child shows
        // ll8 and ll10, with an alternate contact and a pickup route label.
        ProfileScreen1 diya = profileOf(list, 1);
        assertEquals("Diya Sharma", ((TextView) row(children, 1).findViewById(R.id.textName)).getText().toString());
        assertEquals("Diya Sharma", text(diya, R.id.name1));
        assertEquals("3", text(diya, R.id.className1));
        assertEquals("B", text(diya, R.id.division1));
        assertEquals("9876500001", text(diya, R.id.conatct1));
        assertEquals("MH12-CD-2002", text(diya, R.id.busName1));
        assertTrue(!shown(diya, R.id.ll6) && !shown(diya, R.id.ll8) && !shown(diya, R.id.ll10));

        ProfileScreen1 aarav = profileOf(list, 0);
        assertEquals("Aarav Sharma", text(aarav, R.id.name1));
        assertEquals("9876500011", text(aarav, R.id.alternateConatct1));
        assertTrue(!shown(aarav, R.id.ll6) && shown(aarav, R.id.ll8) && shown(aarav, R.id.ll10));
        assertEquals("Pickup Route", text(aarav, R.id.routeLabel1));
    }

    @Test
    public void parentOfOneOpensTheProfileDirectly() {
        // The one-child parent must first replace the phone-number password. nextStarted consumes
        // the intent the change starts, and then the test signs in with the new password.
        ChangePasswod change = open(ChangePasswod.class, signIn("9876500002", "9876500002"));
        type(change, R.id.edtOldPassword, "9876500002");
        type(change, R.id.edtNewPassword, "kabir123");
        type(change, R.id.edtConfirmPassword, "kabir123");
        click(change, R.id.btnChangePasswordSave);
        nextStarted(change);
        Home home = open(Home.class, signIn("9876500002", "kabir123"));
        click(home, R.id.parents_home_button_profile);
        ProfileScreen1 profile = open(ProfileScreen1.class, nextStarted(home));
        assertEquals("Kabir Patil", text(profile, R.id.name1));
        assertEquals("2", text(profile, R.id.className1));
        assertEquals("MH12-EF-3003", text(profile, R.id.busName1));
    }

    @Test
    public void refreshShowsTheChildAgain() {
        signIn("9876500001", "parent123");
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Setting the class locally to 9 makes the screen show the stored value first; the refresh
        // must then replace it with the backend's 5.
        Student aarav = db.getStudent("101");
        aarav.setClassName("9");
        db.updateStudentData(aarav);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileScreen1.class).putExtra("detail_receivable", "101");
        final ProfileScreen1 profile = open(ProfileScreen1.class, intent);
        assertEquals("9", text(profile, R.id.className1));
        shadowOf(profile).clickMenuItem(R.id.menu_refresh);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(profile, R.id.className1).equals("5");
            }
        });
    }

    /**
     * Signs in, opens the second child's profile, presses Edit, and waits for the division
     * spinner's adapter so the form is filled before the caller changes it.
     */
    private ProfileEditScreen editDiya() {
        signIn("9876500001", "parent123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileScreen1.class).putExtra("detail_receivable", "102");
        ProfileScreen1 profile = open(ProfileScreen1.class, intent);
        click(profile, R.id.btnEditProfile);
        final ProfileEditScreen edit = open(ProfileEditScreen.class, nextStarted(profile));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Spinner) edit.findViewById(R.id.stdDiv)).getAdapter() != null;
            }
        });
        return edit;
    }

    @Test
    public void editedChildIsSavedOnTheBackendAndLocally() {
        final ProfileEditScreen edit = editDiya();
        assertEquals("3", ((Spinner) edit.findViewById(R.id.stdList)).getSelectedItem());
        assertEquals("B", ((Spinner) edit.findViewById(R.id.stdDiv)).getSelectedItem());
        type(edit, R.id.edtAlternateConatct, "9876500022");
        click(edit, R.id.btnSave);
        // The screen finishes only after a successful save, so waiting for isFinishing waits for
        // the backend reply.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        Student local = new DBHelper(edit).getStudent("102");
        assertEquals("9876500022", local.getAlternateConatcNo());
        assertEquals("B", local.getDivision());

        // Signing in again reads the children from the backend into the database, so these values
        // show what the server stored.
        signIn("9876500001", "parent123");
        Student served = new DBHelper(edit).getStudent("102");
        assertEquals("9876500022", served.getAlternateConatcNo());
        assertEquals("3", served.getClassName());
        assertEquals("B", served.getDivision());
    }

    @Test
    public void saveWithoutClassListAsksForTheClass() throws Exception {
        signIn("9876500001", "parent123");
        // The port is kept so the backend restarts at the same address at the end.
        int port = backend.port();
        backend.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileEditScreen.class).putExtra("detail_receivable", "102");
        final ProfileEditScreen edit = open(ProfileEditScreen.class, intent);
        // With the backend down, loading the class list ends in the no-internet toast, so save
        // reports error_class instead of sending.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.getString(R.string.checkInternet).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        click(edit, R.id.btnSave);
        assertEquals(edit.getString(R.string.error_class), snackbarText(edit));
        assertTrue(!edit.isFinishing());
        backend = SchoolBackend.start(port);
    }

    @Test
    public void rejectedSaveKeepsTheScreenAndTheStoredChild() {
        signIn("9876500001", "parent123");
        // A child the school no longer has, still stored on the phone.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        Student gone = db.getStudent("102");
        // Stores a copy of the second child under id 199, an id the backend does not have, so its
        // save is rejected.
        gone.setStudentId("199");
        db.insertStudentData(gone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileEditScreen.class).putExtra("detail_receivable", "199");
        final ProfileEditScreen edit = open(ProfileEditScreen.class, intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Spinner) edit.findViewById(R.id.stdDiv)).getAdapter() != null;
            }
        });
        type(edit, R.id.edtAlternateConatct, "9876500022");
        click(edit, R.id.btnSave);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for either outcome, so a wrong result fails the assertion below instead of
                // timing out.
                return edit.getString(R.string.error_valid_detail).equals(snackbarText(edit)) || edit.isFinishing();
            }
        });
        assertTrue(!edit.isFinishing());
        // The stored copy keeps its empty alternate number, so the rejected edit was not written
        // locally.
        assertEquals("", db.getStudent("199").getAlternateConatcNo());
    }

    @Test
    public void phonesAreCheckedBeforeSaving() {
        ProfileEditScreen edit = editDiya();
        // The checks run in order: an empty number, a short main number, then a short alternate
        // number. Each one shows its snackbar and leaves the screen open.
        type(edit, R.id.edtConatct, "");
        click(edit, R.id.btnSave);
        assertEquals(edit.getString(R.string.error_phone), snackbarText(edit));
        type(edit, R.id.edtConatct, "98765");
        click(edit, R.id.btnSave);
        assertEquals(edit.getString(R.string.error_phone_no_length), snackbarText(edit));
        type(edit, R.id.edtConatct, "9876500001");
        type(edit, R.id.edtAlternateConatct, "98765");
        click(edit, R.id.btnSave);
        assertEquals(edit.getString(R.string.error_alternarte_phone_no_length), snackbarText(edit));
        assertTrue(!edit.isFinishing());
    }
}
