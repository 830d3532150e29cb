/*
 * Shows one group's detail screen and lets the current user act on it according to their role.
 * onCreate reads the group id from the intent. loadGroupDetails then fetches the group from the
 * live or archive node, fills the header and the member and survey counts, decides which buttons
 * and menu items are shown, and may ask for a group password; the child surveys fragment reports
 * its own count back. Menu and button handlers change membership, visibility and archive state in
 * the realtime database, scan or show QR codes, and export CSV files, whose generators report back
 * through the two CSV listener callbacks. Most handlers read the shared group field, so they
 * assume the first group read has finished.
 */
package com.solvelia.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.fragment.GroupMembersDialogFragment;
import com.solvelia.fragment.GroupSurveysFragment;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.Listeners;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.RxBus;
import com.solvelia.helper.Utils;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.solvelia.task.GenerateCSVFileListener;
import com.solvelia.task.GenerateGroupCSVFile;
import com.solvelia.task.GenerateGroupPasswordsCSVFile;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Implements View.OnClickListener for the four views wired at the end of loadGroupDetails, and
 * GenerateCSVFileListener so both CSV generators started here can report back to this screen.
 */
public class GroupPreviewActivity extends BaseActivity implements View.OnClickListener, GenerateCSVFileListener {

	/**
	 * Intent extra keys read in onCreate; the group id itself arrives under the literal key
	 * group_id.
	 */
	public static final String EXTRA_GROUP_NAME = "group_name";
	public static final String EXTRA_GROUP_OWNER_ID = "owner_id";
	public static final String EXTRA_GROUP_IS_ARCHIVED = "group_is_archived";
	public static final String EXTRA_GROUP_KEY_DEEPLINK = "key_deeplink";

	/**
	 * Request codes for onActivityResult: 100 brings back users picked in invite mode, 101 the
	 * full list chosen in managing mode.
	 */
	private static final int REQUEST_USERS_TO_INVITE = 100;
	private static final int REQUEST_MANAGE_USERS = 101;
	private static final int RC_STORAGE_PERMS = 100;
	private static final int RC_PASSWORDS_STORAGE_PERMS = 102;

	/**
	 * Start as the intent values; ownerId and groupName are overwritten with the stored values
	 * once loadGroupDetails succeeds.
	 */
	private String groupId;
	private String ownerId;
	private String groupName;
	/**
	 * Chooses the archive node over the live groups node for the group read and the show/hide
	 * writes; it starts from the intent, then follows the stored record and the archive actions.
	 */
	private boolean isArchived = false;

	/**
	 * Set only by loadGroupDetails and null until that read returns; handlers that use it assume
	 * the load has completed.
	 */
	private GroupModel group;
	/**
	 * Set by loadOwnerDetails; used as the sender of invitation and join pushes and put on the
	 * picker's exclusion lists, so it is null if the owner read has not returned yet.
	 */
	private UserModel owner;

	/**
	 * Turns user and group lists into JSON strings for intents to the picker and survey creation
	 * screens, and back again for the picker results.
	 */
	private Gson gson = new Gson();

	private CollapsingToolbarLayout mCollapsingToolbar;
	private TextView ownerNameTextView;
	private TextView ownerNameTextViewOverlay;
	private TextView messageTextView;
	private TextView membersCountTextView;
	private TextView surveysCountTextView;
	private ProgressBar progressBar;
	private ImageView headerImageView;
	private ImageView ownerAvatarImageView;
	private Button addMembersButton;
	private Button createSurveyButton;
	private Button shareButton;

	/**
	 * Role flags computed in loadGroupDetails from the current user; they drive button and menu
	 * visibility.
	 */
	private boolean isUserOwner = false;
	private boolean isMemberUser = false;
	/**
	 * When set, handleUpButton starts the parent task stack instead of just finishing.
	 */
	private boolean isComingFromDeepLink = false;

	/**
	 * Raised while a leave request is pending, so a group read landing in that window does not
	 * redraw the screen.
	 */
	private boolean isUserLeavingGroup = false;

	/**
	 * Kept from onCreateOptionsMenu; the menu and the group can arrive in either order, so
	 * updateMenuOptionsVisibility is called from both places and does nothing until both exist.
	 */
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the views must be found before initActionBar, which writes the title into
		// mCollapsingToolbar, and the id check comes before any database read.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_preview);

		mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
		headerImageView = (ImageView) findViewById(R.id.headerImageView);
		addMembersButton = (Button) findViewById(R.id.addMembersButton);
		createSurveyButton = (Button) findViewById(R.id.createSurveyButton);
		shareButton = (Button) findViewById(R.id.shareButton);
		ownerAvatarImageView = (ImageView) findViewById(R.id.ownerAvatarImageView);
		ownerNameTextView = (TextView) findViewById(R.id.ownerNameTextView);
		ownerNameTextViewOverlay = (TextView) findViewById(R.id.ownerNameTextViewOverlay);
		surveysCountTextView = (TextView) findViewById(R.id.surveysCountTextView);
		membersCountTextView = (TextView) findViewById(R.id.membersCountTextView);
		messageTextView = (TextView) findViewById(R.id.messageTextView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		isArchived = getIntent().getBooleanExtra(EXTRA_GROUP_IS_ARCHIVED, false);

		groupId = getIntent().getStringExtra("group_id");
		ownerId = getIntent().getStringExtra(EXTRA_GROUP_OWNER_ID);
		groupName = getIntent().getStringExtra(EXTRA_GROUP_NAME);
		initActionBar(groupName);
		// validate
		if (TextUtils.isEmpty(groupId)) {
			Timber.e("TextUtils.isEmpty(groupId)");
			// isComingFromDeepLink has not been read yet, so an empty id always takes the plain
			// finish path.
			handleUpButton();
			return;
		}
		// The deep-link flag comes either from the extra or from the firebase.DEEPLINK_GROUP
		// intent action; either one makes leaving rebuild the back stack.
		isComingFromDeepLink = getIntent().getExtras().getBoolean(EXTRA_GROUP_KEY_DEEPLINK, false);
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals("firebase.DEEPLINK_GROUP")) {
				isComingFromDeepLink = true;
			}
		}
		// load data
		loadGroupDetails();
		// An owner id from the intent lets the owner name load straight away; loadGroupDetails
		// loads it again using the stored owner id.
		if (!TextUtils.isEmpty(ownerId)) {
			loadOwnerDetails();
		}

		// The surveys fragment is added only on a fresh start, so recreation does not put a second
		// copy in the container.
		if (savedInstanceState == null) {
			GroupSurveysFragment groupSurveysFragment = GroupSurveysFragment.newInstance(groupId, isArchived);
			groupSurveysFragment.registerGroupSurveysListener(new GroupSurveysFragment.GroupSurveysListener() {
				@Override
				public void onDoneLoadingGroupSurveys(String groupId, int totalSurveys) {
					// The fragment may finish before the group read; its count is then dropped and
					// updateSurveysCount later shows the stored total instead.
					if (group != null) {
						group.setTotalSurveys(totalSurveys);
						updateSurveysCount();
					}
				}

				@Override
				public void onFailedLoadingGroupSurveys(String message) {
				}
			});
			getSupportFragmentManager().beginTransaction().add(R.id.surveysContainer, groupSurveysFragment).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// ZXing's parseActivityResult returns non-null only for its own scan request code, so a
		// scan result returns early and the switch below sees only the picker results.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// Null contents means the scan was cancelled.
			if (scanResult.getContents() == null) {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
			} else if (!scanResult.getContents().matches("[^./#$\\[\\]]+")) {
				// Empty text, or text a database key can't hold, is no user id.
				Toast.makeText(this, "Problème lors de l'invitation de l'utilisateur au groupe", Toast.LENGTH_SHORT).show();
			} else {
				// A valid scan is taken as a user id and looked up before a confirmation dialog is
				// shown.
				addUserToGroup(scanResult.getContents());
			}
			return;
		}
		switch (requestCode) {
			case REQUEST_USERS_TO_INVITE:
				// Invite mode: the picker returns the chosen users as a JSON list. Every user
				// except the owner gets this group id in groupIds and has the whole record
				// rewritten, and the collected ids are appended to the group's members.
				if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("key_selected_users")) {
					String usersStringJSON = intent.getStringExtra("key_selected_users");
					Type type = new TypeToken<List<UserModel>>() {
					}.getType();
					List<UserModel> users = gson.fromJson(usersStringJSON, type);
					if (users != null) {
						List<String> userIdsList = new ArrayList<>();
						for (UserModel user : users) {
							// The owner is kept out of the id list because updateMembersCount
							// already adds one for the owner.
							if (user != null && !user.getUid().equals(group.getOwnerId())) {
								userIdsList.add(user.getUid());
								// also update users
								if (user.getGroupIds() == null) {
									user.setGroupIds(new ArrayList<String>());
								}
								// The contains check stops groupIds from holding the same group
								// twice.
								if (!user.getGroupIds().contains(groupId)) {
									user.getGroupIds().add(groupId);
								}
								FirebaseDatabase.getInstance().getReference()
										.child(getString(R.string.API_USERS))
										.child(user.getUid())
										.setValue(user);
							}
						}

						if (group.getMemberIds() != null) {
							group.getMemberIds().addAll(userIdsList);
						} else {
							group.setMemberIds(new ArrayList<>(userIdsList));
						}
						updateMembersCount();
						// Persists the merged member list, then sends the invitation push with the
						// owner as sender.
						FirebaseHelper.setGroupMemberIds(group, group.getMemberIds());
						NotificationHelper.sendGroupInvitationPush(group, owner, users);
					}
				}
				break;
			case REQUEST_MANAGE_USERS:
				// Managing mode: the returned list is the whole new membership, not additions. For
				// example, with members [a, b] and a returned list [b, c], c gets the group id and
				// an invitation push, a is read back, loses the group id and gets a revoked push,
				// and memberIds becomes [b, c].
				if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("key_selected_users")) {
					String usersStringJSON = intent.getStringExtra("key_selected_users");
					Type type = new TypeToken<List<UserModel>>() {
					}.getType();
					List<UserModel> newUsers = gson.fromJson(usersStringJSON, type);
					if (newUsers != null) {
						List<String> userIdsList = new ArrayList<>();
						List<UserModel> newUsersList = new ArrayList<>();
						for (UserModel user : newUsers) {
							if (user != null && !user.getUid().equals(group.getOwnerId())) {
								userIdsList.add(user.getUid());
								// also add the new users to the group
								if (user.getGroupIds() == null) {
									user.setGroupIds(new ArrayList<String>());
								}
								// Only users who did not already carry this group id go into
								// newUsersList, so existing members are not invited again.
								if (!user.getGroupIds().contains(groupId)) {
									user.getGroupIds().add(groupId);
									newUsersList.add(user);
								}
								// Every returned user record is rewritten, whether or not it
								// changed.
								FirebaseDatabase.getInstance().getReference()
										.child(getString(R.string.API_USERS))
										.child(user.getUid())
										.setValue(user);
							}
						}

						NotificationHelper.sendGroupInvitationPush(group, EveyApp.getInstance().getCurrentUser(), newUsersList);
						// removing old users
						if (group.getMemberIds() != null) {
							// Each removed member is read back from the database, because only its
							// id is known here.
							for (String previousUserId : group.getMemberIds()) {
								if (!userIdsList.contains(previousUserId)) {
									// need to remove these user objects

									FirebaseDatabase.getInstance().getReference()
											.child(getString(R.string.API_USERS))
											.child(previousUserId)
											.addListenerForSingleValueEvent(new ValueEventListener() {
												@Override
												public void onDataChange(DataSnapshot userSnapshot) {
													// The read can return after the screen closes; it
													// stops there, so no write or push happens for a
													// destroyed activity.
													if (isDestroyed()) {
														return;
													}
													UserModel previousUser = userSnapshot.getValue(UserModel.class);
													if (previousUser.getGroupIds() == null) {
														previousUser.setGroupIds(new ArrayList<String>());
													}
													// groupId is a String, so this is
													// List.remove(Object): it deletes the entry, not an
													// index.
													previousUser.getGroupIds().remove(groupId);
													// update user
													FirebaseDatabase.getInstance().getReference()
															.child(getString(R.string.API_USERS))
															.child(previousUser.getUid())
															.setValue(previousUser);

													List<UserModel> previousUsers = new ArrayList<>();
													previousUsers.add(previousUser);
													// Each removed user gets its own revoked push, one
													// per read callback.
													NotificationHelper.sendGroupRevokedPush(group, EveyApp.getInstance().getCurrentUser(), previousUsers);

												}

												@Override
												public void onCancelled(DatabaseError databaseError) {
												}
											});
								}
							}
							// setting the new users list
							group.setMemberIds(userIdsList);
							// The new list replaces memberIds at once, before the removal reads
							// return; those callbacks touch only user records.
							updateMembersCount();
							FirebaseHelper.setGroupMemberIds(group, group.getMemberIds());
						}
					}
				}
				break;
		}
	}

	/**
	 * Reads the scanned id under the users node once: a found record opens the confirmation
	 * dialog, while a missing record or a cancelled read shows a toast. Each outcome closes the
	 * progress dialog opened here.
	 */
	private void addUserToGroup(final String contents) {
		showProgressDialog();
		ValueEventListener userValueListener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				dismissProgressDialog();
				if (dataSnapshot.exists()) {
					try {
						// getValue throws DatabaseException when the stored fields do not map onto
						// UserModel; that is reported as user not found.
						UserModel user = dataSnapshot.getValue(UserModel.class);
						showConfirmAddUserDialog(user);
					} catch (DatabaseException e) {
						Timber.e(e, "Failed Finding User");
						Toast.makeText(GroupPreviewActivity.this, "Utilisateur introuvable", Toast.LENGTH_SHORT).show();
						dismissProgressDialog();
					}
				} else {
					Toast.makeText(GroupPreviewActivity.this, "Problème lors de l'invitation de l'utilisateur au groupe", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancelled(DatabaseError error) {
				Timber.e(error.toException(), "Problem finding User");
				Toast.makeText(GroupPreviewActivity.this, "Problème lors de l'invitation de l'utilisateur au groupe", Toast.LENGTH_SHORT).show();
				dismissProgressDialog();
			}
		};
		FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_USERS))
				.child(contents)
				.addListenerForSingleValueEvent(userValueListener);
	}

	/**
	 * Shows the scanned user's name and avatar and, on confirm, adds the user on both sides of the
	 * membership: the user's groupIds and the group's memberIds.
	 */
	private void showConfirmAddUserDialog(final UserModel user) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_group_confirm_add_user);

		Button okButton = (Button) dialog.findViewById(R.id.okButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
		TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
		titleTextView.setText(user.getDisplayName());
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupPreviewActivity.this.showProgressDialog();
				if (user.getGroupIds() == null) {
					user.setGroupIds(new ArrayList<String>());
				}
				if (!user.getGroupIds().contains(groupId)) {
					user.getGroupIds().add(groupId);
				}
				// Only the user's groupIds child is written here, while the picker paths rewrite
				// the whole user record.
				FirebaseDatabase.getInstance().getReference()
						.child(getString(R.string.API_USERS))
						.child(user.getUid())
						.child("groupIds")
						.setValue(user.getGroupIds());
				if (group.getMemberIds() == null) {
					group.setMemberIds(new ArrayList<>());
				}
				group.getMemberIds().add(user.getUid());
				updateMembersCount();
				FirebaseHelper.setGroupMemberIds(group, group.getMemberIds());
				NotificationHelper.sendGroupInvitationPush(group, owner, Collections.singletonList(user));
				// The progress dialog closes as soon as the writes are started, not when they
				// finish, since no write listener is attached.
				GroupPreviewActivity.this.dismissProgressDialog();
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// Glide loads the avatar into a fixed 400 by 400 target tied to the application context;
		// the default avatar is shown while loading and on failure, and a null bitmap leaves the
		// current image.
		Glide.with(getApplicationContext())
				.load(user.getAvatarUrl())
				.asBitmap()
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.centerCrop()
				.into(new SimpleTarget<Bitmap>(400, 400) {
					@Override
					public void onLoadStarted(Drawable placeholder) {
						// Set a placeholder
						imageView.setImageResource(R.drawable.default_avatar);
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						// Set an error
						imageView.setImageResource(R.drawable.default_avatar);
					}

					@Override
					public void onResourceReady(Bitmap bitmap,
												GlideAnimation<? super Bitmap> transition) {
						if (bitmap == null) {
							return;
						}
						imageView.setImageBitmap(bitmap);
					}
				});
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_group, menu);
		// Stored so later state changes can toggle items; if the group has already loaded, the
		// items are set now.
		this.menu = menu;
		updateMenuOptionsVisibility();
		return true;
	}

	private void initActionBar(String name) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				// The bar's own title is blanked because the collapsing toolbar shows the group
				// name instead.
				actionBar.setTitle("");
			}
			// From Lollipop the toolbar grows by the status bar height and gets the same amount as
			// top padding, so its content area keeps its original height.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				toolbar.getLayoutParams().height += Utils.getStatusBarHeight(this);
				toolbar.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
			}
		}
		// An empty name leaves the collapsing title as it is; loadGroupDetails sets it again from
		// the stored name.
		if (!TextUtils.isEmpty(name)) {
			mCollapsingToolbar.setTitle(name);
		}

		AppBarLayout mAppBar = (AppBarLayout) findViewById(R.id.appBarLayout);
		mAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public synchronized void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
				// The offset runs from 0 when expanded to minus the total scroll range when
				// collapsed; with a range of 300 and an offset of -150 the overlay owner name gets
				// alpha 0.5, so it fades in as the bar collapses.
				final int maxScroll = appBarLayout.getTotalScrollRange();
				final float percentage = (float) Math.abs(offset) / (float) maxScroll;

				GroupPreviewActivity.this.ownerNameTextViewOverlay.setAlpha(percentage);
			}
		});
	}

	/**
	 * Reads the group once from the node chosen by isArchived, then rebuilds every piece of state
	 * and UI that depends on it.
	 */
	private void loadGroupDetails() {
		showProgressBar();
		FirebaseDatabase.getInstance().getReference()
				.child(getString(isArchived ? R.string.API_GROUPS_ARCHIVE : R.string.API_GROUPS))
				.child(groupId)
				.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						// The read is ignored once the screen is destroyed or while a leave
						// request is pending.
						if (isDestroyed() || isUserLeavingGroup) {
							Timber.w("isDestroyed() || isUserLeavingGroup");
							return;
						}
						// A missing record closes the screen through handleUpButton.
						group = dataSnapshot.getValue(GroupModel.class);
						if (group == null) {
							Timber.w("loadGroupDetails - group == null");
							handleUpButton();
							return;
						}
						// The id is set from the requested key, since later writes and the QR code
						// use group.getId().
						group.setId(groupId);
						ownerId = group.getOwnerId();
						groupName = group.getName();
						// isArchived now follows the record, so later show/hide writes go to the
						// node that actually holds the group.
						isArchived = group.isArchived();

						UserModel currentUser = EveyApp.getInstance().getCurrentUser();
						if (currentUser != null) {
							// The user counts as a member if either side lists the other: the
							// user's groupIds or the group's memberIds.
							isUserOwner = TextUtils.equals(currentUser.getUid(), group.getOwnerId());
							isMemberUser = (currentUser.getGroupIds() != null && currentUser.getGroupIds().contains(groupId))
									|| (group.getMemberIds() != null && group.getMemberIds().contains(currentUser.getUid()));
						}

						// The role flags above must be set before the menu update.
						// SyncGroupMembers runs only after the null check, because its callback
						// reads group.
						showGroupDetails();
						updateMenuOptionsVisibility();
						SyncGroupMembers();
						if (!TextUtils.isEmpty(ownerId)) {
							loadOwnerDetails();
						}
						mCollapsingToolbar.setTitle(groupName);
						Glide.with(GroupPreviewActivity.this).load(group.getImage())
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.fitCenter()
								.into(headerImageView);

						updateMembersCount();
						updateSurveysCount();
						// The add members button is hidden in every case; only its click listener
						// is attached below.
						addMembersButton.setVisibility(View.GONE);
						// Kiosk mode hides creating and sharing; super admins get both; members
						// get sharing, and the create button follows the same super-admin test.
						if (EveyApp.getInstance().isKioskModeEnabled()) {
							createSurveyButton.setVisibility(View.GONE);
							shareButton.setVisibility(View.GONE);
						} else {
							if (EveyApp.getInstance().isSuperAdminMode()) {
								createSurveyButton.setVisibility(View.VISIBLE);
								shareButton.setVisibility(View.VISIBLE);
							} else if (isMemberUser) {
								createSurveyButton.setVisibility(EveyApp.getInstance().isSuperAdminMode() ? View.VISIBLE : View.GONE);
								shareButton.setVisibility(View.VISIBLE);
							} else {
							// Non-members see neither button. For a password-protected group they
							// are asked for the password: a correct password joins the group,
							// while cancelling or a failed join closes the screen.
							createSurveyButton.setVisibility(View.GONE);
							shareButton.setVisibility(View.GONE);
							if (!TextUtils.isEmpty(group.getPassword())) {
								DialogUtils.requestGroupPasswordDialog(
										GroupPreviewActivity.this,
										group,
										new Runnable() {
											@Override
											public void run() {

												Utils.currentUserJoinGroup(GroupPreviewActivity.this, group, new Listeners.SuccessListener() {
													@Override
													public void onSuccess(Object... objects) {
														Toast.makeText(GroupPreviewActivity.this,
																getString(R.string.group_join_msg_success), Toast.LENGTH_SHORT
														).show();
														joinGroupSuccessAction();
													}

													@Override
													public void onFailure(Exception e) {
														Timber.e(e, "Failed Join Group");
														Toast.makeText(GroupPreviewActivity.this,
																getString(R.string.group_join_msg_failure), Toast.LENGTH_SHORT
														).show();
														handleUpButton();
													}
												});
											}
										},
										new Runnable() {
											@Override
											public void run() {
												handleUpButton();
											}
										}
								);
							}
						}
						}
						// Listeners are attached only after the group has loaded, so taps before
						// then do nothing.
						addMembersButton.setOnClickListener(GroupPreviewActivity.this);
						createSurveyButton.setOnClickListener(GroupPreviewActivity.this);
						shareButton.setOnClickListener(GroupPreviewActivity.this);
						membersCountTextView.setOnClickListener(GroupPreviewActivity.this);
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						// A failed or denied read shows the error message and closes the screen.
						showMessage(getString(R.string.error_loading_data));
						handleUpButton();
					}
				});
	}

	/**
	 * Reads the owner record once and shows the display name in both the header and the collapsing
	 * overlay; the avatar view always gets the app logo resource, not an image of the owner.
	 */
	private void loadOwnerDetails() {
		FirebaseDatabase.getInstance().getReference()
				.child(getString(R.string.API_USERS))
				.child(ownerId)
				.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						// owner is replaced on every call, so the second load started from
						// loadGroupDetails leaves the stored owner in place.
						owner = dataSnapshot.getValue(UserModel.class);
						if (owner == null) {
							Timber.w("loadOwnerDetails - owner == null");
							return;
						}
						ownerNameTextView.setText(owner.getDisplayName());
						ownerNameTextViewOverlay.setText(ownerNameTextView.getText());
						Glide.with(EveyApp.getInstance())
								.load(R.drawable.ic_logo_square)
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.crossFade()
								.fitCenter()
								.into(ownerAvatarImageView);
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
					}
				});
	}

	/**
	 * Rebuilds membership from the user side: every user other than the owner whose groupIds
	 * contains this group id is added to memberIds if absent, and the merged list is written back.
	 * It only adds ids; for example, memberIds [a] with users b and c listing the group becomes
	 * [a, b, c].
	 */
	private void SyncGroupMembers() {
		FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_USERS))
				.orderByChild("groupIds")
				.startAt(0)
				.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						Timber.d("Done loading group members");
						List<String> uIds;
						// When the group already has a list, uIds is that same list, so the adds
						// below change group's members in place.
						if (group.getMemberIds() != null) {
							uIds = group.getMemberIds();
						} else {
							uIds = new ArrayList<>();
						}
						for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
							if (userSnapshot.exists()) {
								try {
									UserModel user = userSnapshot.getValue(UserModel.class);
									if (user == null) continue;
									// The owner is left out because the count adds one for the
									// owner separately.
									if (!TextUtils.equals(user.getUid(), group.getOwnerId())) {
										if (user.getGroupIds() != null && user.getGroupIds().contains(groupId)) {
											if (!uIds.contains(user.getUid()))
												uIds.add(user.getUid());
										}
									}
								} catch (DatabaseException e) {
									Timber.e(e, "Survey %s has wrong fields", userSnapshot.toString());
								}
							} else {
								Timber.e("Survey %s doesn't exist", userSnapshot.getKey());
							}
						}
						group.setMemberIds(uIds);
						FirebaseHelper.setGroupMemberIds(group, uIds);
					}

					@Override
					public void onCancelled(DatabaseError firebaseError) {
						Timber.e(firebaseError.toException(), "Failure loading group members");
					}
				});
	}

	/**
	 * Shows the memberIds size plus one for the owner, whom the picker and sync paths keep out of
	 * memberIds: no members gives 1 and the singular string, two members give 3.
	 */
	private void updateMembersCount() {
		int membersCount = group.getMemberIds() != null ? group.getMemberIds().size() : 0;
		membersCount++; // to account for group owner
		membersCountTextView.setText(
				getString(membersCount == 1 ? R.string.group_members_count_one : R.string.group_members_count,
						membersCount));
	}

	private void updateSurveysCount() {
		// Zero or negative totals hide the label; exactly one chooses the singular string.
		int surveysCount = group.getTotalSurveys();
		if (surveysCount > 0) {
			surveysCountTextView.setText(
					getString(surveysCount == 1 ? R.string.group_surveys_count_one : R.string.group_surveys_count,
							surveysCount));
			surveysCountTextView.setVisibility(View.VISIBLE);
		} else {
			surveysCountTextView.setText("");
			surveysCountTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * This and the next two methods switch the content area between loading, message and loaded
	 * states; each one makes exactly one of the surveys container, message and progress bar
	 * visible.
	 */
	private void showProgressBar() {
		findViewById(R.id.surveysContainer).setVisibility(View.GONE);
		messageTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void showMessage(String message) {
		findViewById(R.id.surveysContainer).setVisibility(View.GONE);
		messageTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// The message is rendered as HTML through Utils.fromHtml.
		messageTextView.setText(Utils.fromHtml(message));
	}

	private void showGroupDetails() {
		findViewById(R.id.surveysContainer).setVisibility(View.VISIBLE);
		messageTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Recomputes the menu items from the app modes, ownership, group visibility, archive state and
	 * generated passwords; it is called again after each of these changes.
	 */
	private void updateMenuOptionsVisibility() {
		// Both the menu and the group must exist; whichever arrives last triggers the real update.
		if (menu == null) return;

		if (group == null) return;
		boolean isAdmin = EveyApp.getInstance().isAdminMode();
		boolean isSuperAdminMode = EveyApp.getInstance().isSuperAdminMode();
		boolean isKioskModeEnabled = EveyApp.getInstance().isKioskModeEnabled();
		// Repeats the owner test against the current user at call time, while isUserOwner keeps
		// the result from the load.
		boolean isGroupOwner = TextUtils.equals(EveyApp.getInstance().getCurrentUser().getUid(), group.getOwnerId());
		boolean isVisible = group.isVisible();

		// all
		menu.findItem(R.id.action_join_group).setVisible(!isKioskModeEnabled && !isMemberUser && group != null && group.isPublic());
		// Leave is offered only to members who are not the owner.
		menu.findItem(R.id.action_leave_group).setVisible(!isKioskModeEnabled && !isUserOwner && isMemberUser);

		// admin visibility for users
		menu.findItem(R.id.menu_action_show).setVisible(!isKioskModeEnabled && !isVisible && (isAdmin || isGroupOwner));
		// Show needs admin mode or ownership, hide needs super admin mode or ownership, and the
		// visible flag means at most one of the two is offered.
		menu.findItem(R.id.menu_action_hide).setVisible(!isKioskModeEnabled && isVisible && (isSuperAdminMode || isGroupOwner));
		// Archive and unarchive exclude each other through isArchived and need super admin mode
		// and a visible group.
		menu.findItem(R.id.action_archive_group).setVisible(!isKioskModeEnabled && isVisible && isSuperAdminMode && !isArchived);
		menu.findItem(R.id.action_unarchive_group).setVisible(!isKioskModeEnabled && isVisible && isSuperAdminMode && isArchived);

		// for owner
		menu.findItem(R.id.action_edit_group).setVisible(!isKioskModeEnabled && (isUserOwner || isSuperAdminMode));

		// admins
		menu.findItem(R.id.action_broadcast).setVisible(!isKioskModeEnabled && isAdmin);
		menu.findItem(R.id.action_send_passwords).setVisible(!isKioskModeEnabled && isSuperAdminMode && group != null && group.hasGeneratedPasswords());
		menu.findItem(R.id.menu_export_csv).setVisible(!isKioskModeEnabled && isSuperAdminMode);
		// QR show and scan are offered only for groups without generated passwords, while the
		// used-password count needs them.
		menu.findItem(R.id.menu_action_qr_code_show).setVisible(!(group.hasGeneratedPasswords()) && !isKioskModeEnabled && (isAdmin || isGroupOwner));
		menu.findItem(R.id.menu_action_qr_code_scan).setVisible(!(group.hasGeneratedPasswords()) && !isKioskModeEnabled && (isAdmin || isGroupOwner));
		menu.findItem(R.id.menu_see_number_used_password).setVisible(!isKioskModeEnabled && isSuperAdminMode && group.hasGeneratedPasswords());
	}

	/**
	 * Updates local state after the current user joins: marks membership, refreshes the count,
	 * swaps join for leave in the menu, tells other screens through the bus to refresh, and
	 * notifies the owner.
	 */
	public void joinGroupSuccessAction() {
		isMemberUser = true;
		updateMembersCount();
		if (menu != null) {
			menu.findItem(R.id.action_join_group).setVisible(false);
			menu.findItem(R.id.action_leave_group).setVisible(true);
		}

		RxBus.getInstance().send("KEY_REFRESH_LIST");
		NotificationHelper.sendGroupJoinPush(group, owner);
	}

	/**
	 * On Marshmallow and later the storage permission is requested and the method returns; the
	 * annotation makes EasyPermissions call it again after the permission is granted, with the
	 * same group check.
	 */
	@AfterPermissionGranted(RC_STORAGE_PERMS)
	private void generateCSVFile() {
		if (group == null) {
			Timber.e("generateCSVFile() - group == null");
			return;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			EasyPermissions.requestPermissions(this, getString(R.string.permission_write_external_storage), RC_STORAGE_PERMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}
		showProgressDialog(getString(R.string.loading));
		try {
			// The generator reports to onSuccessGeneratingCSVFile or onFailureGeneratingCSVFile,
			// and both of them close the progress dialog opened above.
			new GenerateGroupCSVFile(GroupPreviewActivity.this, group, this).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same permission handling as generateCSVFile under its own request code, then reads the
	 * group's password node once and exports it.
	 */
	@AfterPermissionGranted(RC_PASSWORDS_STORAGE_PERMS)
	private void exportPasswordsToCSVFile() {
		if (group == null) {
			Timber.e("exportPasswordsToCSVFile() - group == null");
			return;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			EasyPermissions.requestPermissions(this, getString(R.string.permission_write_external_storage), RC_PASSWORDS_STORAGE_PERMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}
		FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUP_PASSWORDS))
				.child(group.getId())
				.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						// ensure unique list of passwords
						Set<String> uniquePasswords = new HashSet<>();
						// The passwords are the child keys; their values, which the used-password
						// count reads, are not exported.
						for (DataSnapshot data : dataSnapshot.getChildren()) {
							uniquePasswords.add(data.getKey());
						}

						try {
							new GenerateGroupPasswordsCSVFile(getApplicationContext(), group, uniquePasswords, GroupPreviewActivity.this).start();
						} catch (IOException e) {
							Timber.e(e);
						}
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						Timber.d("exportPasswordsToCSVFile onCancelled: " + databaseError.toString());
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; the rest go to the base class at the end.
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				handleUpButton();
				return true;
			case R.id.menu_action_hide:
				// Hide and show write only the visible child under the node chosen by isArchived.
				// The local flag and the menu change only after the write succeeds, so a failed
				// write leaves both as they were.
				DialogUtils.showAlertDialog(this,
						R.string.group_hide_dialog_title,
						R.string.group_hide_dialog_message,
						R.string.proceed_action,
						R.string.cancel,
						true,
						new Runnable() {
							@Override
							public void run() {
								FirebaseDatabase.getInstance().getReference()
										.child(getString(isArchived ? R.string.API_GROUPS_ARCHIVE : R.string.API_GROUPS))
										.child(group.getId())
										.child("visible")
										.setValue(false)
										.addOnSuccessListener(new OnSuccessListener<Void>() {
											@Override
											public void onSuccess(Void aVoid) {
												group.setVisible(false);
												updateMenuOptionsVisibility();
											}
										}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(@NonNull Exception e) {

									}
								});
							}
						}, null);
				return true;
			case R.id.menu_action_show:
				DialogUtils.showAlertDialog(this,
						R.string.group_show_dialog_title,
						R.string.group_show_dialog_message,
						R.string.proceed_action,
						R.string.cancel,
						true,
						new Runnable() {
							@Override
							public void run() {
								FirebaseDatabase.getInstance().getReference()
										.child(getString(isArchived ? R.string.API_GROUPS_ARCHIVE : R.string.API_GROUPS))
										.child(group.getId())
										.child("visible")
										.setValue(true)
										.addOnSuccessListener(new OnSuccessListener<Void>() {
											@Override
											public void onSuccess(Void aVoid) {
												group.setVisible(true);
												updateMenuOptionsVisibility();
											}
										}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(@NonNull Exception e) {

									}
								});
							}
						}, null);
				return true;
			case R.id.menu_action_qr_code_show:
				// Shows the group id as a QR code.
				showQrCodeDialog(group);
				return true;
			case R.id.menu_action_qr_code_scan:
				// Starts the ZXing scanner; the result comes back through onActivityResult, where
				// the scanned text is taken as a user id.
				IntentIntegrator integrator = new IntentIntegrator(this);
				integrator.initiateScan();
				return true;
			case R.id.menu_export_csv:
				generateCSVFile();
				return true;
			case R.id.action_edit_group:
				// The whole group is handed to the edit screen as a serialised extra.
				Bundle args = new Bundle();
				args.putSerializable("EXTRA_GROUP", group);
				Intent intent = new Intent(this, EditGroupActivity.class);
				intent.putExtras(args);
				startActivity(intent);
				return true;
			case R.id.action_broadcast:
				NotificationHelper.sendGroupBroadcast(group);
				return true;
			case R.id.action_join_group:
				// Unlike the password prompt in loadGroupDetails, a failed join here keeps the
				// screen open.
				DialogUtils.requestJoinGroupDialog(this, R.string.group_join_dialog_message, true,
						new Runnable() {
							@Override
							public void run() {
								Utils.currentUserJoinGroup(GroupPreviewActivity.this, group, new Listeners.SuccessListener() {
									@Override
									public void onSuccess(Object... objects) {
										Toast.makeText(GroupPreviewActivity.this,
												getString(R.string.group_join_msg_success), Toast.LENGTH_SHORT
										).show();
										joinGroupSuccessAction();
									}

									@Override
									public void onFailure(Exception e) {
										Timber.e(e, "Failed Join Group");
										Toast.makeText(GroupPreviewActivity.this,
												getString(R.string.group_join_msg_failure), Toast.LENGTH_SHORT
										).show();
									}
								});
							}
						}, null
				);
				return true;
			case R.id.action_leave_group:
				// Set before the request so a group read landing meanwhile is ignored; both
				// outcomes clear it.
				isUserLeavingGroup = true;
				Utils.currentUserLeaveGroup(GroupPreviewActivity.this, group, new Listeners.SuccessListener() {
					@Override
					public void onSuccess(Object... objects) {
						isUserLeavingGroup = false;
						Toast.makeText(GroupPreviewActivity.this, getString(R.string.group_leave_msg_success), Toast.LENGTH_SHORT).show();
						RxBus.getInstance().send("KEY_REFRESH_LIST");
						// After a successful leave the screen closes.
						handleUpButton();
					}

					@Override
					public void onFailure(Exception e) {
						Timber.e(e, "Failed Leave Group");
						isUserLeavingGroup = false;
						Toast.makeText(GroupPreviewActivity.this, getString(R.string.group_leave_msg_failure), Toast.LENGTH_SHORT).show();
					}
				});
				return true;
			// Archiving moves the record: the whole group is first written under the archive node,
			// and the live record is removed only after that write succeeds. A failed write leaves
			// the live record in place and rolls the local flag back.
			case R.id.action_archive_group:
				DialogUtils.showAlertDialog(this,
						R.string.group_archive_dialog_title,
						R.string.group_archive_dialog_message,
						R.string.proceed_action,
						R.string.cancel,
						true,
						new Runnable() {
							@Override
							public void run() {
								//noinspection ConstantConditions
								group.setArchived(true);
								FirebaseDatabase.getInstance().getReference()
										.child(getString(R.string.API_GROUPS_ARCHIVE))
										.child(group.getId())
										.setValue(group)
										.addOnSuccessListener(new OnSuccessListener<Void>() {
											@Override
											public void onSuccess(Void aVoid) {
												isArchived = true;
												updateMenuOptionsVisibility();
												((GroupSurveysFragment) getSupportFragmentManager().findFragmentById(R.id.surveysContainer)).setGroupArchived(true);
												FirebaseDatabase.getInstance().getReference()
														.child(getString(R.string.API_GROUPS))
														.child(group.getId())
														.getRef()
														.removeValue();
											}
										}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(@NonNull Exception e) {
										group.setArchived(false);
									}
								});
							}
						}, null);
				return true;
			// Mirrors archiving: the group is written back to the live node, and the archive copy
			// is removed only after that write succeeds.
			case R.id.action_unarchive_group:
				DialogUtils.showAlertDialog(this,
						R.string.group_archive_dialog_title,
						R.string.group_unarchive_dialog_message,
						R.string.proceed_action,
						R.string.cancel,
						true,
						new Runnable() {
							@Override
							public void run() {
								//noinspection ConstantConditions
								group.setArchived(false);
								FirebaseDatabase.getInstance().getReference()
										.child(getString(R.string.API_GROUPS))
										.child(group.getId())
										.setValue(group)
										.addOnSuccessListener(new OnSuccessListener<Void>() {
											@Override
											public void onSuccess(Void aVoid) {
												isArchived = false;
												updateMenuOptionsVisibility();
												((GroupSurveysFragment) getSupportFragmentManager().findFragmentById(R.id.surveysContainer)).setGroupArchived(false);
												FirebaseDatabase.getInstance().getReference()
														.child(getString(R.string.API_GROUPS_ARCHIVE))
														.child(group.getId())
														.getRef()
														.removeValue();
											}
										}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(@NonNull Exception e) {
										group.setArchived(true);
									}
								});
							}
						}, null);
				return true;
			case R.id.action_send_passwords:
				exportPasswordsToCSVFile();
				return true;
			case R.id.menu_see_number_used_password:

				// Counts the children whose value reads as the text true and shows used over
				// total; 3 used out of 10 passwords shows 3/10.
				FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUP_PASSWORDS))
						.child(group.getId())
						.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {

								Long passwordCount = dataSnapshot.getChildrenCount();
								int countUsed = 0;
								for (DataSnapshot password :dataSnapshot.getChildren()) {
									if (password.getValue().toString().equals("true")){
										countUsed++;
									}
								}


								DialogUtils.showAlertDialog(GroupPreviewActivity.this,
										R.string.number_used_password_message,
										countUsed + "/" + passwordCount  ,
										R.string.cancel,
										true,
										null
								);
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {

							}
						});


				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Encodes the group id as a 400 by 400 QR bitmap and shows it with the group name and image;
	 * if encoding throws, neither the code nor the name is set.
	 */
	private void showQrCodeDialog(final GroupModel group) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_group_qr_code);

		Button okButton = (Button) dialog.findViewById(R.id.importButton);
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
		ImageView qrCodeImageView = (ImageView) dialog.findViewById(R.id.qrCodeImageView);
		TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
		try {
			qrCodeImageView.setImageBitmap(Utils.encodeAsBitmap(group.getId(), 400, 400));
			titleTextView.setText(group.getName());
		} catch (WriterException e) {
			e.printStackTrace();
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The group image view is hidden when loading fails or yields no bitmap.
		Glide.with(getApplicationContext())
				.load(group.getImage())
				.asBitmap()
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.centerCrop()
				.into(new SimpleTarget<Bitmap>(400, 400) {
					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						// Set an error
						imageView.setVisibility(View.GONE);
					}

					@Override
					public void onResourceReady(Bitmap bitmap,
												GlideAnimation<? super Bitmap> transition) {
						if (bitmap == null) {
							imageView.setVisibility(View.GONE);
							return;
						}
						imageView.setImageBitmap(bitmap);
					}
				});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.addMembersButton:
				// Add members first loads all users to find out which of them are already members.
				showProgressDialog();
				FirebaseDatabase.getInstance().getReference()
						.child(getString(R.string.API_USERS))
						.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								dismissProgressDialog();
								Iterable<DataSnapshot> snapshotIterator = dataSnapshot.getChildren();
								final List<UserModel> usersToExclude = new ArrayList<>();
								for (DataSnapshot next : snapshotIterator) {
									final UserModel user = next.getValue(UserModel.class);
									if (user == null) {
										continue;
									}
									// A null member list is replaced by an empty one, and then
									// nobody is excluded.
									if (group.getMemberIds() == null) {
										group.setMemberIds(new ArrayList<String>());
									} else if (group.getMemberIds().contains(user.getUid())) {
										usersToExclude.add(user);
									}
								}
								// Non-owners outside admin mode open the picker in invite mode
								// with current members and the owner excluded. Owners and admins
								// open it in managing mode with current members preselected and
								// only the owner excluded, and their result replaces the
								// membership.
								if (!EveyApp.getInstance().getCurrentUser().getUid().equals(group.getOwnerId()) && !EveyApp.getInstance().isAdminMode()) {
									usersToExclude.add(owner);
									Intent intent = new Intent(GroupPreviewActivity.this, SelectGroupUsersActivity.class);
									intent.putExtra("KEY_USERS_TO_REMOVE", gson.toJson(usersToExclude));
									startActivityForResult(intent, REQUEST_USERS_TO_INVITE);
								} else {
									List<UserModel> excludeOwners = new ArrayList<>();
									excludeOwners.add(owner);
									Intent intent = new Intent(GroupPreviewActivity.this, SelectGroupUsersActivity.class);
									intent.putExtra("KEY_MANAGING_USERS", true);
									intent.putExtra("key_selected_users", gson.toJson(usersToExclude));
									intent.putExtra("KEY_USERS_TO_REMOVE", gson.toJson(excludeOwners));
									startActivityForResult(intent, REQUEST_MANAGE_USERS);
								}
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
								dismissProgressDialog();
							}
						});
				break;
			case R.id.createSurveyButton:
				// The survey creation screen receives a one-item group list as JSON, and this
				// screen finishes.
				List<GroupModel> groups = new ArrayList<>();
				groups.add(group);
				Intent intent = new Intent(this, SurveyCreateActivity.class);
				intent.putExtra("key_selected_groups", gson.toJson(groups));
				startActivity(intent);
				finish();
				break;
			case R.id.shareButton:
				Utils.shareGroup(this, group);
				break;
			case R.id.membersCountTextView:
				// Tapping the count opens the members dialog for this group.
				GroupMembersDialogFragment.newInstance(group).show(getSupportFragmentManager(), GroupMembersDialogFragment.class.getSimpleName());
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The base back handling runs first, then handleUpButton applies the deep-link or animated
		// exit.
		super.onBackPressed();
		handleUpButton();
	}

	/**
	 * For a deep link, TaskStackBuilder starts the parent activity from the manifest together with
	 * its parent chain, and this screen is not finished on that path; otherwise it finishes with a
	 * slide transition.
	 */
	private void handleUpButton() {
		if (isComingFromDeepLink) {
			TaskStackBuilder.create(this)
					.addNextIntentWithParentStack(NavUtils.getParentActivityIntent(this))
					.startActivities();
		} else {
			finishAndAnimate();
		}
	}

	private void finishAndAnimate() {
		finish();
		// The transition override follows finish so that it applies to this exit.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Returns the loaded group, or null before the first read returns.
	 */
	public GroupModel getGroup() {
		return group;
	}

	/**
	 * Closes the progress dialog and offers to open or share the file; both choices go through a
	 * FileProvider content URI with read permission granted to the receiving app.
	 */
	@Override
	public void onSuccessGeneratingCSVFile(final File destinationFile) {
		Timber.d("onSuccessGeneratingCSVFile");
		dismissProgressDialog();
		Toast.makeText(getApplicationContext(), getString(R.string.generating_CSV_success), Toast.LENGTH_SHORT).show();
		DialogUtils.DialogMenuItem[] menuItems = new DialogUtils.DialogMenuItem[]{
				new DialogUtils.DialogMenuItem(null, getString(R.string.csv_generated_action_open)),
				new DialogUtils.DialogMenuItem(null, getString(R.string.csv_generated_action_share))
		};
		DialogUtils.showMenuDialog(this, getString(R.string.csv_generated_action_title), menuItems, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 1 shares the file; position 0 and any other position open it.
				switch (position) {
					case 1:
						// sharing generated CSV File
						try {
							Uri contentUri = FileProvider.getUriForFile(GroupPreviewActivity.this, "com.solvelia.provider", destinationFile);
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent.setType("text/csv");
							// The share carries the app and group names as text and a subject
							// built from the current date and the group name.
							shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n\n" + group.getName());
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.csv_generated_share_subject,
									Utils.convertDate(Utils.getCurrentTimeStamp()), group.getName()));
							shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
							startActivity(Intent.createChooser(shareIntent, getString(R.string.csv_generated_share_title)));
						} catch (Exception e) {
							Timber.e(e);
							Toast.makeText(getApplicationContext(), "Problème Génération du CSV, veuillez communiquer avec notre Support Technique.", Toast.LENGTH_LONG).show();
						}
						break;
					case 0:
					default:
						// opening generated CSV File
						try {
							Uri contentUri = FileProvider.getUriForFile(GroupPreviewActivity.this, "com.solvelia.provider", destinationFile);
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// The file is opened with the text/plain type.
							intent.setDataAndType(contentUri, "text/plain");
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Timber.e(e, getString(R.string.no_open_csv_app));
							Toast.makeText(getApplicationContext(), getString(R.string.no_open_csv_app), Toast.LENGTH_LONG).show();
						}
						break;
				}
			}
		});
	}

	@Override
	public void onFailureGeneratingCSVFile() {
		Timber.e("onFailureGeneratingCSVFile");
		dismissProgressDialog();
		Toast.makeText(getApplicationContext(), getString(R.string.generating_CSV_failed), Toast.LENGTH_SHORT).show();
	}
}
