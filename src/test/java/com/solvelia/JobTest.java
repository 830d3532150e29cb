package com.solvelia;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solvelia.activity.AuthActivity;
import com.solvelia.model.UserModel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: fresh services per test, and the steps every job starts with. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void resetServices() throws Exception {
        screens.clear();
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        topics().clear();
        // The host runs the services the app asked for at start, such as the token service
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
        idle();
    }

    /** The topics the messaging stand-in holds this device subscribed to. */
    protected static Set<String> topics() {
        return ReflectionHelpers.getStaticField(FirebaseMessaging.class, "TOPICS");
    }

    protected static EveyApp app() {
        return (EveyApp) RuntimeEnvironment.getApplication();
    }

    /** Runs what the main looper holds, and what that posts in turn. */
    protected static void idle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Reads a node once, as the app's screens read it. */
    protected static DataSnapshot read(String path) {
        final DataSnapshot[] found = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                found[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return found[0];
    }

    /** The listeners the database stand-in holds registered. */
    private static List<?> registrations() {
        return ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(JobTest.class.getClassLoader(), "com.google.firebase.database.Repo"), "registrations");
    }

    protected static int listeners() {
        return registrations().size();
    }

    /** How many of those listeners are of kind and made in maker or a class inside it. */
    protected static int listenersOf(Class<?> kind, Class<?> maker) {
        int count = 0;
        for (Object registration : registrations()) {
            Class<?> made = ReflectionHelpers.getField(registration, "listener").getClass();
            if (kind.isAssignableFrom(made) && (made == maker || made.getName().startsWith(maker.getName() + "$"))) count++;
        }
        return count;
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Leaves a screen that start opened, as the system does when it is closed: paused, stopped and destroyed. */
    protected static void leave(Activity screen) {
        screens.remove(screen).pause().stop().destroy();
        idle();
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app(), screen));
    }

    /** The screen the app started last, asserted to be the expected one, and opened. */
    protected static <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Creates an account on the sign-in screen; the app writes and saves the new user. */
    protected static UserModel signUp(String email) {
        app().clearUser();
        AuthActivity auth = start(AuthActivity.class);
        type(auth, R.id.emailEditText, email);
        type(auth, R.id.passwordEditText, "secret1");
        click(auth, R.id.createAccountButton);
        UserModel user = app().getCurrentUser();
        assertNotNull(user);
        shadowOf(app()).clearNextStartedActivities();
        return user;
    }

    /** A signed-up user whose profile holds what the sign-up steps ask, with a role as an administrator sets it. */
    protected static UserModel member(String email, UserModel.UserType type) {
        UserModel user = signUp(email);
        user.setHomeMunicipality("1");
        user.setHomeDistrict("1");
        user.setGender(app().getString(R.string.man));
        user.setDateOfBirth("1990-01-01");
        user.setInterests(Collections.singletonList("Sport"));
        user.setJob("Enseignant");
        user.setType(type.toString());
        Map<String, Object> profile = new HashMap<>();
        profile.put("homeMunicipality", "1");
        profile.put("homeDistrict", "1");
        profile.put("gender", user.getGender());
        profile.put("dateOfBirth", user.getDateOfBirth());
        profile.put("interests", user.getInterests());
        profile.put("job", user.getJob());
        profile.put("type", user.getType());
        FirebaseDatabase.getInstance().getReference(app().getString(R.string.API_USERS)).child(user.getUid()).updateChildren(profile);
        idle();
        app().saveUser(user);
        return user;
    }
}
