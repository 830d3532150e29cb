/*
 * Drives the app's link sharing and link opening end to end, with Branch replaced by two shadows
 * that share one static field. Sharing from a screen calls the shadowed generateShortUrl, which
 * keeps the shared object and hands back a fixed short URL. Opening DeepLinkActivity then calls
 * the shadowed initSession, which replays that object as if the link had been clicked. The second
 * test installs no shadows and gives DeepLinkActivity a plain link whose path and query name the
 * survey and the group.
 */
package com.solvelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solvelia.activity.AuthActivity;
import com.solvelia.activity.DeepLinkActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.VoteActivity;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import static com.solvelia.PushJobsTest.group;
import static com.solvelia.PushJobsTest.openGroup;
import static com.solvelia.PushJobsTest.openSurvey;
import static com.solvelia.PushJobsTest.survey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Branch link and an App Invite link open their survey or group. */
public class LinkJobsTest extends JobTest {

    /** Branch can't be reached here: a shared object gets a link, and the link answers with that object. */
    @Implements(BranchUniversalObject.class)
    public static class ShadowBranchObject {
        /**
         * Written by generateShortUrl and read by ShadowBranch.initSession; while it is null,
         * initSession reports no link at all.
         */
        static BranchUniversalObject shared;
        @RealObject BranchUniversalObject real;

        @Implementation
        public void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener callback) {
            shared = real;
            // Answers at once with a fixed URL and a null error, so sharedLinkOpened can find that
            // URL in the shared text.
            callback.onLinkCreate("https://solvelia.app.link/x1", null);
        }
    }

    @Implements(Branch.class)
    public static class ShadowBranch {
        @Implementation
        public boolean initSession(Branch.BranchUniversalReferralInitListener callback, Uri data, Activity activity) {
            // Replays the last shared object with empty link properties and no error; true is
            // returned whether or not it answered.
            if (ShadowBranchObject.shared != null) callback.onInitFinished(ShadowBranchObject.shared, new LinkProperties(), null);
            return true;
        }
    }

    private static void sharedLinkOpened() {
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // The started screen is a chooser: the real share intent sits in its EXTRA_INTENT, and its
        // text must end with the URL generateShortUrl gave.
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://solvelia.app.link/x1"));
        // The view intent carries no URI, so only the object replayed by initSession can tell the
        // screen what to open.
        start(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW));
    }

    @Test
    @Config(shadows = {ShadowBranch.class, ShadowBranchObject.class}, instrumentedPackages = "io.branch")
    public void branchLinkOpensTheSharedSurveyOrGroup() throws Exception {
        // Cleared first, so initSession answers only after a share made within this test.
        ShadowBranchObject.shared = null;
        member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        GroupModel group = group("Quartier Nord", 0);
        SurveyModel survey = survey(group, "Quel jour pour le marché ?");
        // Sharing the survey stores it as the shared object; the vote screen opened from the link
        // must carry the survey's group id.
        click(openSurvey(survey), R.id.shareButton);
        sharedLinkOpened();
        VoteActivity vote = next(VoteActivity.class);
        assertFalse(vote.isFinishing());
        assertEquals(group.getId(), vote.getIntent().getStringExtra("group_id"));

        click(openGroup(group), R.id.shareButton);
        // Signed out before the group link is opened, so the app has to send the reader to sign-in
        // first.
        app().clearUser();
        sharedLinkOpened();
        // With no invitation, only Branch's answer opens sign-in, and it carries the group.
        AuthActivity auth = next(AuthActivity.class);
        assertNull(shadowOf(app()).getNextStartedActivity());
        type(auth, R.id.emailEditText, "reader@solvelia.tn");
        type(auth, R.id.passwordEditText, "secret1");
        click(auth, R.id.createAccountButton);
        // Once the account is created, the app goes on to the group the link named.
        GroupPreviewActivity page = next(GroupPreviewActivity.class);
        assertFalse(page.isFinishing());
        assertEquals(group.getName(), page.getGroup().getName());
    }

    @Test
    public void appInviteLinkOpensItsSurvey() throws Exception {
        member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        GroupModel group = group("Quartier Nord", 0);
        SurveyModel survey = survey(group, "Quel jour pour le marché ?");
        // signUp clears the owner first, so the reader is the signed-in user when the link opens.
        member("reader@solvelia.tn", UserModel.UserType.USER);
        // The survey id rides in the path and the group id in the group_id query.
        Uri link = Uri.parse("https://solvelia.app.link/survey/" + survey.getId() + "?group_id=" + group.getId());
        start(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, link));
        VoteActivity vote = next(VoteActivity.class);
        assertEquals(survey.getId(), vote.getIntent().getStringExtra("survey_id"));
        assertFalse(vote.isFinishing());
        assertEquals(survey.getTitle(), ((android.widget.TextView) vote.findViewById(R.id.surveyTitleTextView)).getText().toString());
    }
}
