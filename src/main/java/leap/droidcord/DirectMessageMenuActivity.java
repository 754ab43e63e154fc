/*
 * Shows a tabbed screen for one direct message: an overview tab with avatar, name, username or
 * group hint, presence, current activity, bio and friend buttons, and a chat tab that starts
 * ChatActivity when picked. onCreate resolves the DirectMessage from intent extras against the
 * shared State, records it in State as the selected conversation, builds both tabs and fills the
 * overview. For one-to-one DMs, presence comes first from guild member data already in memory,
 * then from gateway requests sent one guild at a time on the State handler, with a fixed timeout
 * that falls back to offline. A presence-change callback stored in State refreshes the view. Bio
 * and relationship data arrive through asynchronous API callbacks and are moved onto the UI thread
 * before any view is touched.
 */
package leap.droidcord;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

import leap.droidcord.model.DirectMessage;
import leap.droidcord.model.Guild;
import leap.droidcord.model.GuildMember;
import leap.droidcord.model.HasIcon;

public class DirectMessageMenuActivity extends TabActivity {

    private static final String EXTRA_DM_ID = "dmId";
    private static final String EXTRA_USER_ID = "userId";
    private static final String TAB_CHAT = "chat";
    private static final String TAB_DIRECT_MESSAGE = "direct_message";
    /**
     * Gap between successive per-guild presence requests; each run first re-checks known member
     * data before sending the next one.
     */
    private static final int PRESENCE_LOOKUP_DELAY_MS = 450;
    /**
     * Whole-lookup deadline, counted from the last schedulePresenceLookup call. When it fires,
     * finishPresenceLookup marks a user still without presence as offline. With a 150 ms start and
     * 450 ms gaps, at most about eleven guild requests fit before it.
     */
    private static final int PRESENCE_LOOKUP_TIMEOUT_MS = 5000;
    private static final int OVERVIEW_ICON_REQUEST_SIZE = 64;
    private static final int TAB_ICON_REQUEST_SIZE = 32;

    /**
     * State taken from MainActivity.s; it carries the selection flags, handler, gateway, API and
     * caches used throughout.
     */
    private State s;
    private DirectMessage directMessage;
    private Drawable defaultAvatar;
    private Drawable activePresence;
    private Drawable inactivePresence;
    private Drawable gamepadIcon;
    private ImageView overviewIconView;
    private TextView overviewNameView;
    private TextView overviewMetaView;
    private TextView overviewBioView;
    private View overviewPresenceRow;
    private View overviewActivityRow;
    private ImageView overviewPresenceView;
    private ImageView overviewActivityIconView;
    private TextView overviewPresenceTextView;
    private TextView overviewActivityTextView;
    /**
     * Set by openChat and cleared in onResume, so repeated tab events cannot start ChatActivity
     * twice before this screen comes back.
     */
    private boolean launchingChat;
    /**
     * True only while showOverviewTab switches tabs itself, so the tab listener does not treat
     * that switch as a request to open the chat.
     */
    private boolean suppressChatLaunch;
    /**
     * Index into s.guilds of the next guild to query for presence. It is reset only in
     * bindPresenceObserver, so a lookup restarted from onResume carries on from where the last one
     * stopped.
     */
    private int presenceGuildOffset;

    /**
     * Posted repeatedly on the State handler; each run either stops the lookup or reposts itself.
     */
    private final Runnable presenceLookupRunnable = new Runnable() {
        @Override
        public void run() {
            requestPresenceFromMutualGuilds();
        }
    };

    /**
     * Caps the lookup; schedulePresenceLookup posts it together with the first lookup run.
     */
    private final Runnable presenceTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishPresenceLookup();
        }
    };

    /**
     * Sets only the DM id extra. The user id extra read in onCreate has to come from another
     * caller.
     */
    public static Intent createIntent(Context context, long dmId) {
        Intent intent = new Intent(context, DirectMessageMenuActivity.class);
        intent.putExtra(EXTRA_DM_ID, dmId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before any content is added to the window, so this
        // comes first.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        s = MainActivity.s;
        // Without the shared State there is nothing to show, so the screen closes at once.
        if (s == null) {
            finish();
            return;
        }
        long dmId = getIntent().getLongExtra(EXTRA_DM_ID, 0L);
        long userId = getIntent().getLongExtra(EXTRA_USER_ID, 0L);
        // A DM id takes precedence over a user id. If both are 0, directMessage stays null and the
        // screen reports an error below.
        if (dmId != 0L) {
            directMessage = findDirectMessageById(dmId);
        } else if (userId != 0L) {
            directMessage = findDirectMessageByUserId(userId);
            if (directMessage == null) {
                // No existing one-to-one DM with this user, so a temporary DirectMessage is built
                // from guild member data. It is not added to s.directMessages.
                directMessage = createDummyDMForUser(userId);
            }
        }
        
        if (directMessage == null) {
            s.error(getString(R.string.error_dm_not_found));
            finish();
            return;
        }
        // Marks this DM as the current selection in State and clears guild and channel, matching
        // what openChat sets again before launching ChatActivity.
        s.isDM = true;
        s.selectedDm = directMessage;
        s.selectedGuild = null;
        s.selectedChannel = null;
        setTitle(directMessage.name);
        defaultAvatar = getResources().getDrawable(R.drawable.ic_launcher);
        activePresence = getResources().getDrawable(R.drawable.members_active);
        inactivePresence = getResources().getDrawable(R.drawable.members_active_no);
        gamepadIcon = getResources().getDrawable(R.drawable.member_gamepad);
        TabHost tabHost = getTabHost();
        // The overview and chat tab contents live in one layout inflated straight into the tab
        // host's content area, so setContent below can refer to them by id.
        LayoutInflater.from(this).inflate(R.layout.activity_direct_message_menu, tabHost.getTabContentView(), true);
        // The indicator starts with the cached avatar if one exists, to avoid a blank icon. The
        // load call further down then targets the indicator's real ImageView.
        tabHost.addTab(tabHost.newTabSpec(TAB_DIRECT_MESSAGE)
                .setIndicator(directMessage.name, resolveInitialIcon(directMessage, defaultAvatar, TAB_ICON_REQUEST_SIZE))
                .setContent(R.id.dm_overview_tab));
        tabHost.addTab(tabHost.newTabSpec(TAB_CHAT)
                .setIndicator(getString(R.string.dm_tab_chat), getResources().getDrawable(R.drawable.direct))
                .setContent(R.id.dm_chat_tab));
        configureTabs(tabHost);
        ImageView dmTabIcon = findTabIconView(tabHost.getTabWidget().getChildAt(0));
        if (dmTabIcon != null) {
            // Only possible once configureTabs has run, because the icon view is looked up under
            // the custom id or the platform id.
            s.icons.load(dmTabIcon, defaultAvatar, directMessage, TAB_ICON_REQUEST_SIZE);
        }
        overviewIconView = (ImageView) findViewById(R.id.dm_overview_icon);
        overviewNameView = (TextView) findViewById(R.id.dm_overview_name);
        overviewMetaView = (TextView) findViewById(R.id.dm_overview_meta);
        overviewPresenceRow = findViewById(R.id.dm_overview_presence_row);
        overviewActivityRow = findViewById(R.id.dm_overview_activity_row);
        overviewPresenceView = (ImageView) findViewById(R.id.dm_overview_presence);
        overviewActivityIconView = (ImageView) findViewById(R.id.dm_overview_activity_icon);
        overviewPresenceTextView = (TextView) findViewById(R.id.dm_overview_presence_text);
        overviewActivityTextView = (TextView) findViewById(R.id.dm_overview_activity_text);
        overviewBioView = (TextView) findViewById(R.id.dm_overview_bio);
        configureMarquee(overviewNameView);
        configureMarquee(overviewActivityTextView);
        overviewNameView.setText(directMessage.name);
        overviewMetaView.setText(buildOverviewMeta());
        s.icons.load(overviewIconView, defaultAvatar, directMessage, OVERVIEW_ICON_REQUEST_SIZE);
        // Registers the presence callback and schedules the first lookup before
        // updateOverviewPresence draws what is already known.
        bindPresenceObserver();
        updateOverviewPresence();
        updateFriendButtons();
        fetchUserProfileData();
        // The listener is attached only after both tabs exist, so adding them cannot trigger
        // openChat.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTabMarqueeState(tabHost.getTabWidget());
                if (suppressChatLaunch) {
                    return;
                }
                if (TAB_CHAT.equals(tabId)) {
                    openChat();
                }
            }
        });
        // Forces the overview tab with chat launching suppressed.
        showOverviewTab(tabHost);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from ChatActivity leaves the chat tab current. Resetting the flag and
        // switching back to the overview lets the chat tab open the chat again.
        launchingChat = false;
        TabHost tabHost = getTabHost();
        if (tabHost != null) {
            showOverviewTab(tabHost);
        }
        updateOverviewPresence();
        if (!directMessage.isGroup && !directMessage.hasPresence()) {
            // Replaces any lookup still pending from bindPresenceObserver with one starting after
            // 150 ms, and restarts the 5 s timeout.
            schedulePresenceLookup(150);
        }
    }

    @Override
    protected void onDestroy() {
        // Also runs when onCreate finished early; clearPresenceObserver checks for a null State
        // and a null DM.
        clearPresenceObserver();
        super.onDestroy();
    }

    private DirectMessage findDirectMessageById(long dmId) {
        if (s.directMessages == null) {
            return null;
        }
        for (int i = 0; i < s.directMessages.size(); i++) {
            DirectMessage candidate = s.directMessages.get(i);
            if (candidate != null && candidate.id == dmId) {
                return candidate;
            }
        }
        return null;
    }
    
    /**
     * Matches on iconID against the user id and skips group DMs, so for a one-to-one DM iconID is
     * used as the other user's id throughout this class.
     */
    private DirectMessage findDirectMessageByUserId(long userId) {
        if (s.directMessages == null) {
            return null;
        }
        for (int i = 0; i < s.directMessages.size(); i++) {
            DirectMessage candidate = s.directMessages.get(i);
            if (candidate != null && !candidate.isGroup && candidate.iconID == userId) {
                return candidate;
            }
        }
        return null;
    }
    
    /**
     * Returns a DM for the first guild member whose id matches that builds without an exception.
     * On an exception it logs it and keeps scanning later members and guilds. With no match, it
     * returns null.
     */
    private DirectMessage createDummyDMForUser(long userId) {
        if (s.guilds != null) {
            for (int i = 0; i < s.guilds.size(); i++) {
                Guild g = s.guilds.get(i);
                if (g.members != null) {
                    for (int j = 0; j < g.members.size(); j++) {
                        GuildMember m = g.members.get(j);
                        if (m.id == userId) {
                            JSONObject json = new JSONObject();
                            try {
                                // The JSON has type 1 with id and last_message_id "0" and a single
                                // recipient. Missing member fields fall back to the username, an
                                // empty avatar hash or discriminator "0".
                                json.put("id", "0");
                                json.put("type", 1);
                                json.put("last_message_id", "0");
                                JSONArray recipients = new JSONArray();
                                JSONObject recipient = new JSONObject();
                                recipient.put("id", String.valueOf(userId));
                                recipient.put("username", m.getUsername());
                                recipient.put("global_name", m.getGlobalName() != null ? m.getGlobalName() : m.getUsername());
                                recipient.put("avatar", m.getIconHash() != null ? m.getIconHash() : "");
                                recipient.put("discriminator", m.getDiscriminator() != null ? m.getDiscriminator() : "0");
                                recipients.add(recipient);
                                json.put("recipients", recipients);
                                return new DirectMessage(s, json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Chooses, in order: the username line if a username exists, the group label for groups,
     * otherwise a generic hint.
     */
    private CharSequence buildOverviewMeta() {
        if (!TextUtils.isEmpty(directMessage.username)) {
            return getString(R.string.dm_overview_username, directMessage.username);
        }
        if (directMessage.isGroup) {
            return getString(R.string.dm_overview_group);
        }
        return getString(R.string.dm_overview_hint);
    }

    private void bindPresenceObserver() {
        if (directMessage.isGroup) {
            return;
        }
        // A fresh observer starts its guild walk from the first guild.
        presenceGuildOffset = 0;
        s.observedDirectMessageUserId = directMessage.iconID;
        // The presence callback is stored in State, so another part of the program can refresh
        // this screen when the observed user's presence changes.
        s.onDirectMessagePresenceChanged = new Runnable() {
            @Override
            public void run() {
                updateOverviewPresence();
            }
        };
        schedulePresenceLookup(250);
    }

    private void clearPresenceObserver() {
        if (s == null) {
            return;
        }
        s.handler.removeCallbacks(presenceLookupRunnable);
        s.handler.removeCallbacks(presenceTimeoutRunnable);
        // Clears the shared callback only if it still observes this DM's user, so an observer set
        // up for a different user is left in place.
        if (directMessage != null && s.observedDirectMessageUserId == directMessage.iconID) {
            s.onDirectMessagePresenceChanged = null;
            s.observedDirectMessageUserId = 0L;
        }
    }

    private void schedulePresenceLookup(int delayMs) {
        // Nothing to look up for groups or once presence is known.
        if (directMessage == null || directMessage.isGroup || directMessage.hasPresence()) {
            return;
        }
        // Removing both callbacks first keeps at most one pending lookup and one timeout.
        s.handler.removeCallbacks(presenceLookupRunnable);
        s.handler.removeCallbacks(presenceTimeoutRunnable);
        s.handler.postDelayed(presenceLookupRunnable, delayMs);
        s.handler.postDelayed(presenceTimeoutRunnable, PRESENCE_LOOKUP_TIMEOUT_MS);
    }
    
    /**
     * Each run handles one step: use local member data, make sure a gateway exists, wait for it,
     * then ask one more guild. It reposts itself until presence appears, guilds run out or the
     * timeout fires.
     */
    private void requestPresenceFromMutualGuilds() {
        if (directMessage == null || directMessage.isGroup || directMessage.hasPresence()) {
            return;
        }
        // Local data may already hold the presence, or a reply to an earlier request may have
        // filled it in, so it is checked before any network step.
        mergePresenceFromKnownGuildMembers();
        if (directMessage.hasPresence()) {
            updateOverviewPresence();
            return;
        }
        if (!ensureGatewayForPresence()) {
            finishPresenceLookup();
            return;
        }
        // A gateway that exists but is not yet ready is polled every 500 ms without advancing
        // presenceGuildOffset, so no guild is skipped. The timeout still counts down.
        if (s.gateway == null || !s.gatewayActive() || !s.gatewayReady) {
            s.handler.postDelayed(presenceLookupRunnable, 500);
            return;
        }
        Guild nextGuild = findNextPresenceGuild();
        if (nextGuild == null) {
            finishPresenceLookup();
            return;
        }
        // Opcode 8 payload asking the gateway for just this user, limit 1, with presences, in the
        // chosen guild. The guild id and user id are sent as strings.
        JSONArray userIds = new JSONArray();
        userIds.add(String.valueOf(directMessage.iconID));
        JSONObject reqData = new JSONObject();
        reqData.put("guild_id", String.valueOf(nextGuild.id));
        reqData.put("user_ids", userIds);
        reqData.put("limit", 1);
        reqData.put("presences", true);
        JSONObject msg = new JSONObject();
        msg.put("op", 8);
        msg.put("d", reqData);
        s.gateway.send(msg);
        // Polls again after the gap. That run re-checks the member data first, and may then query
        // the next guild.
        s.handler.postDelayed(presenceLookupRunnable, PRESENCE_LOOKUP_DELAY_MS);
    }
    
    /**
     * Returns the next non-null guild and moves the offset past it. With guilds [A, null, B], the
     * calls give A with offset 1, then B with offset 3, then null, which ends the lookup.
     */
    private Guild findNextPresenceGuild() {
        if (s.guilds == null) {
            return null;
        }
        while (presenceGuildOffset < s.guilds.size()) {
            Guild guild = s.guilds.get(presenceGuildOffset++);
            if (guild != null) {
                return guild;
            }
        }
        return null;
    }
    
    /**
     * Reports true either when a gateway is already active or when it has just started one from
     * the saved gateway URL and the HTTP token. It reports false only when neither URL nor token
     * is available.
     */
    private boolean ensureGatewayForPresence() {
        if (s.gatewayActive()) {
            return true;
        }
        String gatewayUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("gateway", null);
        if (!TextUtils.isEmpty(gatewayUrl) && s.http != null && !TextUtils.isEmpty(s.http.token)) {
            s.gateway = new GatewayThread(s, gatewayUrl, s.http.token);
            s.gateway.start();
            return true;
        }
        return false;
    }
    
    /**
     * Combines the status and activity of every guild member entry for this user into the DM,
     * starting from the DM's own values.
     */
    private void mergePresenceFromKnownGuildMembers() {
        if (directMessage == null || directMessage.isGroup || s.guilds == null) {
            return;
        }
        String resolvedStatus = directMessage.presenceStatus;
        String resolvedActivity = directMessage.activityName;
        for (int i = 0; i < s.guilds.size(); i++) {
            Guild guild = s.guilds.get(i);
            if (guild == null || guild.members == null) {
                continue;
            }
            for (int memberIndex = 0; memberIndex < guild.members.size(); memberIndex++) {
                GuildMember member = guild.members.get(memberIndex);
                if (member == null || member.id != directMessage.iconID) {
                    continue;
                }
                // A member's status replaces the current one when none is set yet, when the member
                // is active, or when the current one is "offline". Example: guild A has the user
                // offline and guild B has them online. A sets "offline", then B overrides it with
                // "online".
                if (member.hasPresence() && (resolvedStatus == null || member.isActive() || "offline".equals(resolvedStatus))) {
                    resolvedStatus = member.presenceStatus;
                }
                if (member.hasActivity()) {
                    resolvedActivity = member.getActivityName();
                }
                // An active member with an activity is taken as the best possible answer, so the
                // scan stops there.
                if (member.isActive() && member.hasActivity()) {
                    directMessage.presenceStatus = resolvedStatus;
                    directMessage.activityName = resolvedActivity;
                    return;
                }
            }
        }
        directMessage.presenceStatus = resolvedStatus;
        directMessage.activityName = resolvedActivity;
    }
    
    private void finishPresenceLookup() {
        s.handler.removeCallbacks(presenceLookupRunnable);
        s.handler.removeCallbacks(presenceTimeoutRunnable);
        // Lookup gave up without a presence, so the user is shown as offline rather than unknown.
        if (!directMessage.isGroup && !directMessage.hasPresence()) {
            directMessage.presenceStatus = "offline";
        }
        updateOverviewPresence();
    }
    
    private void updateOverviewPresence() {
        // Merging first lets every refresh, including the State callback, pick up presence that
        // came in through guild member data.
        mergePresenceFromKnownGuildMembers();
        if (directMessage.isGroup) {
            overviewPresenceRow.setVisibility(View.GONE);
            overviewActivityRow.setVisibility(View.GONE);
            return;
        }
        overviewPresenceRow.setVisibility(View.VISIBLE);
        overviewActivityRow.setVisibility(View.VISIBLE);
        if (directMessage.hasPresence()) {
            overviewPresenceView.setImageDrawable(directMessage.isActive() ? activePresence : inactivePresence);
            overviewPresenceTextView.setText(resolvePresenceLabel(directMessage.presenceStatus));
            // Known presence ends the lookup, so both pending runnables are dropped.
            s.handler.removeCallbacks(presenceLookupRunnable);
            s.handler.removeCallbacks(presenceTimeoutRunnable);
        } else {
            overviewPresenceView.setImageDrawable(inactivePresence);
            overviewPresenceTextView.setText(R.string.dm_presence_unknown);
        }
        overviewActivityIconView.setImageDrawable(gamepadIcon);
        if (directMessage.hasActivity()) {
            overviewActivityTextView.setText(getString(R.string.dm_activity_playing, directMessage.getActivityName()));
        } else {
            overviewActivityTextView.setText(R.string.dm_activity_none);
        }
        // Keeps the activity marquee scrolling after its text changes.
        overviewActivityTextView.setSelected(true);
    }

    private void updateFriendButtons() {
        // Friend actions apply only to one-to-one DMs.
        if (directMessage == null || directMessage.isGroup) {
            View container = findViewById(R.id.dm_overview_friend_buttons);
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            return;
        }
        // Relationships are fetched once. onRelationshipsFetched sets the flag and calls this
        // method again on the UI thread.
        if (!s.relationshipsFetched) {
            s.api.aFetchRelationships(this::onRelationshipsFetched);
            return;
        }
        findViewById(R.id.dm_overview_friend_buttons).setVisibility(View.VISIBLE);
        ImageButton addBtn = (ImageButton) findViewById(R.id.dm_friend_add);
        ImageButton pendingBtn = (ImageButton) findViewById(R.id.dm_friend_pending);
        ImageButton deleteBtn = (ImageButton) findViewById(R.id.dm_friend_delete);

        addBtn.setVisibility(View.GONE);
        pendingBtn.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);

        // 1: Amigo, 4: Saliente
        Integer type = s.relationships.get(String.valueOf(directMessage.iconID));
        // A user missing from the map counts as 0, which shows the add button. Type 1 shows delete
        // and type 4 shows pending.
        int relationshipType = type != null ? type : 0;

        if (relationshipType == 1) {
            deleteBtn.setVisibility(View.VISIBLE);
        } else if (relationshipType == 4) {
            pendingBtn.setVisibility(View.VISIBLE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }

        // Listeners are reattached on every refresh. Add sends the request on this thread, records
        // type 4 locally and redraws, so the pending button appears at once.
        addBtn.setOnClickListener(v -> {
            try {
                s.api.sendFriendRequest(directMessage.iconID, null, null);
                s.relationships.put(String.valueOf(directMessage.iconID), 4);
                updateFriendButtons();
            } catch (Exception e) {
                s.error(e.getMessage());
            }
        });

        // Pending removes the outgoing request, then drops the local entry on the UI thread so the
        // add button returns.
        pendingBtn.setOnClickListener(v -> {
            s.api.aRemoveFriend(directMessage.iconID, () -> s.runOnUiThread(() -> {
                s.relationships.remove(String.valueOf(directMessage.iconID));
                updateFriendButtons();
            }));
        });

        deleteBtn.setOnClickListener(v -> showDeleteFriendConfirmation());
    }

    private void onRelationshipsFetched() {
        s.relationshipsFetched = true;
        s.runOnUiThread(this::updateFriendButtons);
    }
    
    /**
     * Deleting a friend asks for confirmation first, then updates the local map and the buttons in
     * the same way the pending button does.
     */
    private void showDeleteFriendConfirmation() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.friend_delete_confirm_title)
            .setMessage(R.string.friend_delete_confirm_msg)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                s.api.aRemoveFriend(directMessage.iconID, () -> s.runOnUiThread(() -> {
                    s.relationships.remove(String.valueOf(directMessage.iconID));
                    updateFriendButtons();
                }));
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    /**
     * Any status other than online, idle or dnd, including null, maps to the offline label.
     */
    private int resolvePresenceLabel(String presenceStatus) {
        if ("online".equals(presenceStatus)) {
            return R.string.dm_presence_online;
        }
        if ("idle".equals(presenceStatus)) {
            return R.string.dm_presence_idle;
        }
        if ("dnd".equals(presenceStatus)) {
            return R.string.dm_presence_dnd;
        }
        return R.string.dm_presence_offline;
    }

    private void fetchUserProfileData() {
        if (directMessage.isGroup) {
            return;
        }
        // Shows a loading text until one of the callbacks below replaces or hides it.
        runOnUiThread(() -> {
            if (overviewBioView != null) {
                overviewBioView.setText("Cargando biografía...");
                overviewBioView.setVisibility(View.VISIBLE);
            }
        });
        // Tries the profile endpoint first and falls back to plain user info. If both return null,
        // the bio view is hidden.
        s.api.aFetchUserProfile(directMessage.iconID, profile -> {
            if (profile != null) {
                parseAndShowBio(profile);
            } else {
                s.api.aFetchUserInfo(directMessage.iconID, userJson -> {
                    if (userJson != null) {
                        parseAndShowBio(userJson);
                    } else {
                        runOnUiThread(() -> {
                            if (overviewBioView != null) {
                                overviewBioView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Looks for the bio in the user object, then in user_profile, then at the top level, trying
     * bio, about_me and description in each. It stops at the first value that is not null.
     */
    private void parseAndShowBio(JSONObject json) {
        if (json == null) return;
        String bioText = null;
        if (json.has("user")) {
            JSONObject u = json.getObject("user");
            bioText = u.getString("bio", null);
            if (bioText == null) bioText = u.getString("about_me", null);
            if (bioText == null) bioText = u.getString("description", null);
        }
        if (bioText == null && json.has("user_profile")) {
            JSONObject up = json.getObject("user_profile");
            bioText = up.getString("bio", null);
            if (bioText == null) bioText = up.getString("about_me", null);
            if (bioText == null) bioText = up.getString("description", null);
        }
        if (bioText == null) {
            bioText = json.getString("bio", null);
            if (bioText == null) bioText = json.getString("about_me", null);
            if (bioText == null) bioText = json.getString("description", null);
        }
        final String finalBio = bioText;
        // The callbacks may run off the UI thread, so the DM field and the view are updated
        // through runOnUiThread.
        runOnUiThread(() -> {
            directMessage.bio = finalBio;
            updateOverviewBio();
        });
    }

    private void updateOverviewBio() {
        // A null or empty bio hides the view, including after a loaded profile that has no bio.
        if (overviewBioView == null || directMessage.bio == null || directMessage.bio.length() == 0) {
            if (overviewBioView != null) overviewBioView.setVisibility(View.GONE);
            return;
        }
        overviewBioView.setText(directMessage.bio);
        overviewBioView.setVisibility(View.VISIBLE);
    }

    private void openChat() {
        if (launchingChat || directMessage == null) {
            return;
        }
        launchingChat = true;
        s.isDM = true;
        s.selectedDm = directMessage;
        s.selectedGuild = null;
        s.selectedChannel = null;
        startActivity(new Intent(this, ChatActivity.class));
    }

    private void configureTabs(TabHost tabHost) {
        TabWidget tabWidget = tabHost.getTabWidget();
        // Pixel sizes follow screen density. At density 1.5, 64 dp is 96 px and 2 dp is 3 px. The
        // icon is TAB_ICON_REQUEST_SIZE dp.
        int tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, getResources().getDisplayMetrics());
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_ICON_REQUEST_SIZE, getResources().getDisplayMetrics());
        int iconOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        int titleSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
        // The TabWidget itself must be as tall as its tabs, or the taller tabs would be clipped.
        ViewGroup.LayoutParams widgetParams = tabWidget.getLayoutParams();
        widgetParams.height = tabHeight;
        tabWidget.setLayoutParams(widgetParams);
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View tab = tabWidget.getChildAt(i);
            ViewGroup.LayoutParams params = tab.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) params;
                tabParams.height = tabHeight;
                // A width of 0 with weight 1 splits the row evenly between the tabs.
                tabParams.width = 0;
                tabParams.weight = 1f;
                tab.setLayoutParams(tabParams);
            } else {
                params.height = tabHeight;
                tab.setLayoutParams(params);
            }
            ImageView iconView = findTabIconView(tab);
            if (iconView != null) {
                ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
                iconParams.width = iconSize;
                iconParams.height = iconSize;
                // Moves the icon up by 2 dp without letting the margin become negative. Example: a
                // 1 px margin at density 1.5 becomes max(0, 1 - 3) = 0.
                iconParams.topMargin = Math.max(0, iconParams.topMargin - iconOffset);
                iconView.setLayoutParams(iconParams);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            TextView titleView = findTabTitleView(tab);
            if (titleView != null) {
                ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                // Adds 4 dp above the title to keep it clear of the enlarged icon.
                titleParams.topMargin += titleSpacing;
                titleView.setLayoutParams(titleParams);
                titleView.setTextColor(Color.WHITE);
                configureMarquee(titleView);
            }
        }
    }

    /**
     * A marquee scrolls only in a single line, with horizontal scrolling and the view selected. A
     * repeat limit of -1 makes it loop forever.
     */
    private void configureMarquee(TextView textView) {
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontallyScrolling(true);
        textView.setMarqueeRepeatLimit(-1);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setSelected(true);
    }

    /**
     * Changing tabs can clear the title views' selected state, which stops the marquee, so every
     * title is selected again.
     */
    private void updateTabMarqueeState(TabWidget tabWidget) {
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View tab = tabWidget.getChildAt(i);
            TextView titleView = findTabTitleView(tab);
            if (titleView != null) {
                titleView.setSelected(true);
            }
        }
    }

    private void showOverviewTab(TabHost tabHost) {
        suppressChatLaunch = true;
        tabHost.setCurrentTabByTag(TAB_DIRECT_MESSAGE);
        updateTabMarqueeState(tabHost.getTabWidget());
        suppressChatLaunch = false;
    }

    /**
     * Uses the icon cache without loading anything, returning the fallback drawable when nothing
     * is cached at that size.
     */
    private Drawable resolveInitialIcon(HasIcon target, Drawable fallback, int size) {
        Bitmap cached = s.icons.get(target, size);
        if (cached != null) {
            return new BitmapDrawable(getResources(), cached);
        }
        return fallback;
    }

    /**
     * Looks for the app's custom indicator id first, then the platform's default tab icon id.
     */
    private ImageView findTabIconView(View tab) {
        if (tab == null) {
            return null;
        }
        ImageView iconView = (ImageView) tab.findViewById(R.id.tab_indicator_icon);
        if (iconView != null) {
            return iconView;
        }
        return (ImageView) tab.findViewById(android.R.id.icon);
    }

    /**
     * Same lookup order as findTabIconView, for the title text.
     */
    private TextView findTabTitleView(View tab) {
        if (tab == null) {
            return null;
        }
        TextView titleView = (TextView) tab.findViewById(R.id.tab_indicator_title);
        if (titleView != null) {
            return titleView;
        }
        return (TextView) tab.findViewById(android.R.id.title);
    }
}
