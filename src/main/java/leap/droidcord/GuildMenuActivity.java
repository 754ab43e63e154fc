/*
 * Shows one guild in three tabs (an overview with icon, name and counts, a channel list and a
 * member list) and opens the chat or direct-message screens when entries are tapped. Channels load
 * on creation, and again whenever the channels tab is chosen, from the guild's cached list or an
 * HTTP call on the shared executor. Members load only when the members tab is chosen, through the
 * gateway. That load is driven by a listener stored on the shared state plus handler callbacks: a
 * member request after 250 ms, a subscription fallback after 8 s, batch retries every 2 s and a 30
 * s timeout. Background work writes the guild's fields and posts UI updates back through the
 * shared state's runOnUiThread, and each path that ends member loading removes pending callbacks.
 */
package leap.droidcord;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cc.nnproject.json.JSON;
import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import leap.droidcord.data.FontCache;
import leap.droidcord.model.Channel;
import leap.droidcord.model.DirectMessage;
import leap.droidcord.model.Guild;
import leap.droidcord.model.GuildMember;
import leap.droidcord.model.HasIcon;
import leap.droidcord.model.Role;
import leap.droidcord.ui.GuildChannelsAdapter;
import leap.droidcord.ui.GuildMembersAdapter;

/** guild overview, channels and members tabs */
public class GuildMenuActivity extends TabActivity {
	
	/**
	 * Key for the guild id extra written by createIntent and read in onCreate, where a missing
	 * extra falls back to 0.
	 */
	private static final String EXTRA_GUILD_ID = "guildId";
	private static final String TAB_SERVER = "server";
	private static final String TAB_CHANNELS = "channels";
	private static final String TAB_MEMBERS = "members";
	/**
	 * Sizes passed to the icon loader; the tab size is also converted from dip to pixels in
	 * configureTabs for the tab icon view.
	 */
	private static final int TAB_ICON_REQUEST_SIZE = 32;
	private static final int OVERVIEW_ICON_REQUEST_SIZE = 64;
	
	/**
	 * Shared state taken from MainActivity in onCreate; it holds the guild list, HTTP client,
	 * gateway, handler, executor and the member-loading counters and listener.
	 */
	private State s;
	private Guild guild;
	private Drawable defaultAvatar;
	
	private ImageView overviewIconView;
	private TextView overviewNameView;
	private TextView overviewMetaView;
	private ListView channelsListView;
	private TextView channelsEmptyView;
	private ListView membersListView;
	private TextView membersEmptyView;
	
	private GuildChannelsAdapter channelsAdapter;
	private GuildMembersAdapter membersAdapter;
	/**
	 * Lists bound to the adapters, refilled by replaceChannels and replaceMembers rather than
	 * pointing at the guild's own vectors.
	 */
	private final Vector<Channel> channels = new Vector<Channel>();
	private final Vector<GuildMember> members = new Vector<GuildMember>();
	/**
	 * The two loading flags stop a second load from starting while one runs; membersRequestSent
	 * stops requestMembersViaGateway from sending its request twice.
	 */
	private boolean channelsLoading;
	private boolean membersLoading;
	private boolean membersRequestSent;
	
	/** Timeout for member loading - if no response in 30 seconds, show error. */
	private static final int MEMBERS_TIMEOUT_MS = 30000;
	/**
	 * Posted when a member load starts; the membersLoading check turns it into a no-op if a
	 * completion or failure path already ended loading.
	 */
	private final Runnable membersTimeoutRunnable = new Runnable() {
		public void run() {
			if (!membersLoading) return;
			membersLoading = false;
			showProgress(false);
			membersEmptyView.setText(R.string.guild_empty_members);
			updateOverviewMeta();
			clearGuildMembersListener();
			s.error(getString(R.string.error_loading_members));
		}
	};
	
	/**
	 * The id must match a guild in the shared guild list, or onCreate reports an error and
	 * finishes.
	 */
	public static Intent createIntent(Context context, long guildId) {
		Intent intent = new Intent(context, GuildMenuActivity.class);
		intent.putExtra(EXTRA_GUILD_ID, guildId);
		return intent;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before any content is added, as window features require; showProgress depends
		// on it.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		s = MainActivity.s;
		if (s == null) { finish(); return; }
		
		guild = findGuildById(getIntent().getLongExtra(EXTRA_GUILD_ID, 0));
		if (guild == null) {
			s.error(getString(R.string.error_guild_not_found));
			finish();
			return;
		}
		
		// Marks this guild as the current selection on the shared state, clearing any DM
		// selection.
		s.isDM = false;
		s.selectedDm = null;
		s.selectedGuild = guild;
		setTitle(guild.name);
		defaultAvatar = getResources().getDrawable(R.drawable.ic_launcher);
		
		TabHost tabs = getTabHost();
		LayoutInflater inflater = LayoutInflater.from(this);
		// All three tab bodies come from this one inflated layout, attached to the tab content
		// view, so the setContent calls below can refer to its child ids.
		inflater.inflate(R.layout.activity_guild_menu, tabs.getTabContentView(), true);
		
		// The server tab starts with a cached bitmap if one exists, else the launcher icon; the
		// tab's icon view is handed to the loader just after.
		tabs.addTab(tabs.newTabSpec(TAB_SERVER)
				.setIndicator(guild.name, resolveInitialIcon(guild, defaultAvatar, TAB_ICON_REQUEST_SIZE))
				.setContent(R.id.guild_overview_tab));
		tabs.addTab(tabs.newTabSpec(TAB_CHANNELS)
				.setIndicator(getString(R.string.guild_tab_channels), getResources().getDrawable(R.drawable.ic_action_channel))
				.setContent(R.id.guild_channels_tab));
		tabs.addTab(tabs.newTabSpec(TAB_MEMBERS)
				.setIndicator(getString(R.string.guild_tab_members), getResources().getDrawable(R.drawable.members))
				.setContent(R.id.guild_members_tab));
		
		configureTabs(tabs);
		
		// Child 0 is the server tab because it was added first.
		ImageView serverTabIcon = findTabIconView(tabs.getTabWidget().getChildAt(0));
		if (serverTabIcon != null) {
			s.icons.load(serverTabIcon, defaultAvatar, guild, TAB_ICON_REQUEST_SIZE);
		}
		
		overviewIconView = (ImageView) findViewById(R.id.guild_overview_icon);
		overviewNameView = (TextView) findViewById(R.id.guild_overview_name);
		overviewMetaView = (TextView) findViewById(R.id.guild_overview_meta);
		channelsListView = (ListView) findViewById(R.id.guild_channels);
		channelsEmptyView = (TextView) findViewById(R.id.guild_channels_empty);
		membersListView = (ListView) findViewById(R.id.guild_members);
		membersEmptyView = (TextView) findViewById(R.id.guild_members_empty);
		overviewNameView.setTypeface(FontCache.getStoropia(this));
		overviewNameView.getPaint().setFakeBoldText(true);
		overviewMetaView.setTypeface(FontCache.getStoropia(this));
		overviewMetaView.getPaint().setFakeBoldText(true);
		configureMarquee(overviewNameView);
		
		overviewNameView.setText(guild.name);
		overviewMetaView.setText(R.string.guild_overview_hint);
		s.icons.load(overviewIconView, defaultAvatar, guild, OVERVIEW_ICON_REQUEST_SIZE);
		
		channelsAdapter = new GuildChannelsAdapter(this, channels);
		membersAdapter = new GuildMembersAdapter(this, s, members);
		channelsListView.setAdapter(channelsAdapter);
		membersListView.setAdapter(membersAdapter);
		// While a list is empty its TextView is shown instead; the load code switches that text
		// between the loading and empty strings.
		channelsListView.setEmptyView(channelsEmptyView);
		membersListView.setEmptyView(membersEmptyView);
		
		membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final GuildMember member = (GuildMember) membersAdapter.getItem(position);
				if (member == null || member.id == s.myUserId) return; // Don't open DM with self

				// Check if DM already exists
				DirectMessage existingDm = null;
				// An existing one-to-one DM is found by comparing its icon id with the member id;
				// group DMs are skipped.
				if (s.directMessages != null) {
					for (int i = 0; i < s.directMessages.size(); i++) {
						DirectMessage dm = s.directMessages.get(i);
						if (dm != null && !dm.isGroup && dm.getIconID().longValue() == member.id) {
							existingDm = dm;
							break;
						}
					}
				}

				if (existingDm != null) {
					// Open existing DM
					startActivity(DirectMessageMenuActivity.createIntent(
							GuildMenuActivity.this, existingDm.id));
				} else {
					// Need to create DM first (must be async!)
					showProgress(true);
					// The callback moves to the UI thread before it touches the progress bar or
					// starts an activity.
					s.api.aCreateDirectMessage(member.id, createdDm ->
							s.runOnUiThread(new Runnable() { public void run() {
								showProgress(false);
								if (createdDm != null) {
									startActivity(DirectMessageMenuActivity.createIntent(
											GuildMenuActivity.this, createdDm.id));
								} else {
									// Try by userId as fallback
									Intent intent = new Intent(GuildMenuActivity.this, DirectMessageMenuActivity.class);
									// If no DM object came back, the DM screen is started with a
									// userId extra instead of a DM id.
									intent.putExtra("userId", member.id);
									startActivity(intent);
								}
							}}));
				}
			}
		});
		channelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Channel channel = (Channel) channelsAdapter.getItem(position);
				if (channel == null) return;
				
				// The selection is written again at tap time so the shared state names this guild
				// and channel when ChatActivity starts.
				s.isDM = false;
				s.selectedDm = null;
				s.selectedGuild = guild;
				s.selectedChannel = channel;
				startActivity(new Intent(GuildMenuActivity.this, ChatActivity.class));
			}
		});
		
		// Each tab change re-selects every title so all marquees keep scrolling and triggers the
		// lazy loads; members load only from here.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				updateTabMarqueeState(tabs.getTabWidget());
				if (TAB_CHANNELS.equals(tabId)) {
					loadChannelsIfNeeded();
				} else if (TAB_MEMBERS.equals(tabId)) {
					loadMembersIfNeeded();
				}
			}
		});
		updateTabMarqueeState(tabs.getTabWidget());
		
		loadChannelsIfNeeded();
	}
	
	protected void onDestroy() {
		// Clean up timeout callback; with loading over, the pending retries stop too
		if (s != null && guild != null) {
			// The retry runnables posted anonymously by the request methods cannot be removed by
			// reference; they stop because they check membersLoading.
			membersLoading = false;
			s.handler.removeCallbacks(membersTimeoutRunnable);
			s.handler.removeCallbacks(membersSubscriptionFallbackRunnable);
			s.handler.removeCallbacks(membersSubscriptionRetryRunnable);
			clearGuildMembersListener();
		}
		super.onDestroy();
	}
	
	/**
	 * Linear search of the shared guild list; returns null when the id, including the default 0,
	 * is absent.
	 */
	private Guild findGuildById(long guildId) {
		for (int i = 0; i < s.guilds.size(); i++) {
			Guild candidate = s.guilds.get(i);
			if (candidate.id == guildId) return candidate;
		}
		return null;
	}
	
	/**
	 * Sets the tab bar to 64 dip; tabs in a LinearLayout get width 0 and weight 1 so they share
	 * the width equally, others get height only. Icons become 32 dip and move up 2 dip, but not
	 * past a top margin of 0; titles get 4 dip more top margin, white text and a marquee. Example
	 * at density 2.0: tab height 128 px, icon 64 px, offset 4 px, so a top margin of 3 becomes 0.
	 */
	private void configureTabs(TabHost tabs) {
		TabWidget tabWidget = tabs.getTabWidget();
		int tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
				getResources().getDisplayMetrics());
		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_ICON_REQUEST_SIZE,
				getResources().getDisplayMetrics());
		int iconOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics());
		int titleSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics());
		
		android.view.ViewGroup.LayoutParams widgetParams = tabWidget.getLayoutParams();
		widgetParams.height = tabHeight;
		tabWidget.setLayoutParams(widgetParams);
		
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View tabView = tabWidget.getChildAt(i);
			android.view.ViewGroup.LayoutParams params = tabView.getLayoutParams();
			if (params instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
				linearParams.height = tabHeight;
				linearParams.width = 0;
				linearParams.weight = 1;
				tabView.setLayoutParams(linearParams);
			} else {
				params.height = tabHeight;
				tabView.setLayoutParams(params);
			}
			
			ImageView iconView = findTabIconView(tabView);
			if (iconView != null) {
				// The casts assume the indicator layouts give icon and title margin layout params.
				android.view.ViewGroup.MarginLayoutParams iconParams =
						(android.view.ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
				iconParams.width = iconSize;
				iconParams.height = iconSize;
				iconParams.topMargin = Math.max(0, iconParams.topMargin - iconOffset);
				iconView.setLayoutParams(iconParams);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			TextView titleView = findTabTitleView(tabView);
			if (titleView != null) {
				android.view.ViewGroup.MarginLayoutParams titleParams =
						(android.view.ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
				titleParams.topMargin += titleSpacing;
				titleView.setLayoutParams(titleParams);
				titleView.setTextColor(Color.WHITE);
				
				configureMarquee(titleView);
			}
		}
	}
	
	/**
	 * A marquee scrolls only on a single-line view that is selected; a repeat limit of -1 repeats
	 * it forever.
	 */
	private void configureMarquee(TextView titleView) {
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleView.setHorizontallyScrolling(true);
		titleView.setMarqueeRepeatLimit(-1);
		titleView.setFocusable(true);
		titleView.setFocusableInTouchMode(true);
		titleView.setSelected(true);
	}
	
	private void updateTabMarqueeState(TabWidget tabWidget) {
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View tabView = tabWidget.getChildAt(i);
			TextView titleView = findTabTitleView(tabView);
			if (titleView != null) {
				titleView.setSelected(true);
			}
		}
	}
	
	/**
	 * Only checks the icon cache at this size and returns the fallback on a miss; nothing is
	 * loaded here.
	 */
	private Drawable resolveInitialIcon(HasIcon hasIcon, Drawable fallback, int size) {
		Bitmap cached = s.icons.get(hasIcon, size);
		if (cached != null) {
			return new android.graphics.drawable.BitmapDrawable(getResources(), cached);
		}
		return fallback;
	}
	
	/**
	 * Prefers the custom indicator id and falls back to the platform id, so both indicator layouts
	 * are handled; findTabTitleView does the same for titles.
	 */
	private ImageView findTabIconView(View tabView) {
		if (tabView == null) return null;
		ImageView customIcon = (ImageView) tabView.findViewById(R.id.tab_indicator_icon);
		if (customIcon != null) return customIcon;
		return (ImageView) tabView.findViewById(android.R.id.icon);
	}
	
	private TextView findTabTitleView(View tabView) {
		if (tabView == null) return null;
		TextView customTitle = (TextView) tabView.findViewById(R.id.tab_indicator_title);
		if (customTitle != null) return customTitle;
		return (TextView) tabView.findViewById(android.R.id.title);
	}
	
	/**
	 * One flag drives both calls, so the bar is either an indeterminate spinner or hidden.
	 */
	private void showProgress(boolean visible) {
		setProgressBarVisibility(visible);
		setProgressBarIndeterminate(visible);
	}
	
	/**
	 * Cached channels are shown at once. Otherwise a background fetch stores the parsed list on
	 * the guild, so later calls reuse it.
	 */
	private void loadChannelsIfNeeded() {
		if (guild.channels != null) {
			replaceChannels(guild.channels);
			return;
		}
		if (channelsLoading) return;
		
		channelsLoading = true;
		channelsEmptyView.setText(R.string.guild_loading_channels);
		showProgress(true);
		
		s.executor.execute(new Runnable() { public void run() {
			try {
				ensureGuildReady();
				// ensureGuildReady runs first, so roles and guild.me are set before the channels
				// are fetched and parsed.
				guild.channels = Channel.parseChannels(s, guild, JSON.getArray(
						unwrapResponse(s.http.get("/guilds/" + guild.id + "/channels"))));
				s.runOnUiThread(new Runnable() { public void run() {
					channelsLoading = false;
					showProgress(false);
					replaceChannels(guild.channels);
				}});
			} catch (final Exception e) {
				e.printStackTrace();
				s.runOnUiThread(new Runnable() { public void run() {
					// On failure guild.channels is left as it was, null here, so the next call
					// tries again; the empty text replaces the loading text.
					channelsLoading = false;
					showProgress(false);
					channelsEmptyView.setText(R.string.guild_empty_channels);
					updateOverviewMeta();
					s.error(getString(R.string.error_loading_channels) + ": " + e.getMessage());
				}});
			}
		}});
	}
	
	/**
	 * A non-empty cached member list is reused, but an empty one triggers a fresh load; request
	 * and subscription flags from an earlier attempt are reset first.
	 */
	private void loadMembersIfNeeded() {
		if (guild.members != null && guild.members.size() > 0) {
			replaceMembers(guild.members);
			return;
		}
		if (membersLoading) return;
		
		membersLoading = true;
		membersRequestSent = false;
		membersUsingSubscription = false;
		membersSubscriptionRequested = false;
		membersSubscriptionChannelOffset = 0;
		membersEmptyView.setText(R.string.guild_loading_members);
		showProgress(true);
		
		s.executor.execute(new Runnable() { public void run() {
			try {
				ensureGuildReady();
				// With no running gateway and no way to start one, loading ends at once with an
				// error and no timers are posted.
				if (!ensureGatewayForMembers()) {
					s.runOnUiThread(new Runnable() { public void run() {
						membersLoading = false;
						showProgress(false);
						membersEmptyView.setText(R.string.guild_empty_members);
						updateOverviewMeta();
						s.error(getString(R.string.error_loading_members));
					}});
					return;
				}
				
				// A fresh vector replaces any cached empty list, and the observed id ties the
				// shared counters and listener to this guild.
				guild.members = new Vector<GuildMember>();
				s.observedGuildMembersId = guild.id;
				s.guildMemberChunkCount = 1; // Initialize to avoid premature completion
				s.guildMemberChunksLoaded = 0;
				s.guildMembersComplete = false;
				// Sorts and republishes the whole list on each change. In subscription mode the
				// first non-empty list ends loading but keeps the listener for later updates;
				// otherwise loading ends only once the shared complete flag is set, and the
				// listener is then cleared.
				s.onGuildMembersChanged = new Runnable() { public void run() {
					sortMembers(guild.members);
					replaceMembers(guild.members);
					if (membersUsingSubscription && guild.members.size() > 0) {
						membersLoading = false;
						showProgress(false);
						s.handler.removeCallbacks(membersTimeoutRunnable);
						s.handler.removeCallbacks(membersSubscriptionFallbackRunnable);
						s.handler.removeCallbacks(membersSubscriptionRetryRunnable);
						return;
					}
					if (s.guildMembersComplete) {
						membersLoading = false;
						showProgress(false);
						s.handler.removeCallbacks(membersTimeoutRunnable);
						s.handler.removeCallbacks(membersSubscriptionFallbackRunnable);
						s.handler.removeCallbacks(membersSubscriptionRetryRunnable);
						clearGuildMembersListener();
					}
				}};
				
				// Old timers are removed before posting so an earlier attempt cannot leave
				// duplicates; the order is request at 250 ms, fallback at 8 s, timeout at 30 s.
				s.handler.removeCallbacks(membersTimeoutRunnable);
				s.handler.removeCallbacks(membersSubscriptionFallbackRunnable);
				s.handler.removeCallbacks(membersSubscriptionRetryRunnable);
				s.handler.postDelayed(membersTimeoutRunnable, MEMBERS_TIMEOUT_MS);
				s.handler.postDelayed(membersSubscriptionFallbackRunnable, MEMBERS_SUBSCRIPTION_FALLBACK_MS);
				// Posted from the executor thread onto the handler, so the gateway request runs on
				// the handler's thread like the other member callbacks.
				s.handler.postDelayed(new Runnable() { public void run() { requestMembersViaGateway(); }}, 250);
			} catch (final Exception e) {
				// The timeout stays posted here; it does nothing because membersLoading is set to
				// false below.
				e.printStackTrace();
				s.runOnUiThread(new Runnable() { public void run() {
					membersLoading = false;
					showProgress(false);
					membersEmptyView.setText(R.string.guild_empty_members);
					updateOverviewMeta();
					s.handler.removeCallbacks(membersSubscriptionFallbackRunnable);
					s.handler.removeCallbacks(membersSubscriptionRetryRunnable);
					clearGuildMembersListener();
					s.error(getString(R.string.error_loading_members) + ": " + e.getMessage());
				}});
			}
		}});
	}
	
	/**
	 * Fetches roles and the user's own member record, each only while its field is null. It does
	 * network I/O, so it runs on the executor. Any HTTP or parse error is thrown to the caller,
	 * which shows an error message.
	 */
	private void ensureGuildReady() throws Exception {
		if (guild.roles == null) {
			guild.roles = Role.parseRoles(JSON.getArray(
					unwrapResponse(s.http.get("/guilds/" + guild.id + "/roles?droidcord=1"))));
		}
		if (guild.me == null) {
			guild.me = new GuildMember(s, guild, JSON.getObject(
					unwrapResponse(s.http.get("/guilds/" + guild.id + "/members/" + s.myUserId))));
		}
	}
	
	/**
	 * Refills the adapter list, switches the empty text from loading to empty, and refreshes the
	 * counts.
	 */
	private void replaceChannels(Vector<Channel> loadedChannels) {
		channels.removeAllElements();
		if (loadedChannels != null) {
			channels.addAll(loadedChannels);
		}
		channelsAdapter.notifyDataSetChanged();
		channelsEmptyView.setText(R.string.guild_empty_channels);
		updateOverviewMeta();
	}
	
	private void replaceMembers(Vector<GuildMember> loadedMembers) {
		members.removeAllElements();
		if (loadedMembers != null) {
			members.addAll(loadedMembers);
		}
		membersAdapter.notifyDataSetChanged();
		membersEmptyView.setText(R.string.guild_empty_members);
		updateOverviewMeta();
	}
	
	/**
	 * Picks the text by which guild lists are known; a known empty list counts as 0. Example: 12
	 * channels and no member list gives the channels-only string with 12.
	 */
	private void updateOverviewMeta() {
		if (guild.channels != null && guild.members != null) {
			overviewMetaView.setText(getString(R.string.guild_overview_counts,
					Integer.valueOf(guild.channels.size()), Integer.valueOf(guild.members.size())));
		} else if (guild.channels != null) {
			overviewMetaView.setText(getString(R.string.guild_overview_channels_only, Integer.valueOf(guild.channels.size())));
		} else if (guild.members != null) {
			overviewMetaView.setText(getString(R.string.guild_overview_members_only, Integer.valueOf(guild.members.size())));
		} else {
			overviewMetaView.setText(R.string.guild_overview_hint);
		}
	}
	
	/**
	 * Sorts in place: members with an activity first, then active ones, then by display name
	 * ignoring case. Example: A (activity), B (active), c, D (neither) sorts as A, B, c, D.
	 */
	private void sortMembers(final Vector<GuildMember> loadedMembers) {
		Collections.sort(loadedMembers, new Comparator<GuildMember>() {
			public int compare(GuildMember left, GuildMember right) {
				if (left.hasActivity() != right.hasActivity()) {
					return left.hasActivity() ? -1 : 1;
				}
				if (left.isActive() != right.isActive()) {
					return left.isActive() ? -1 : 1;
				}
				return left.getDisplayName().compareToIgnoreCase(right.getDisplayName());
			}
		});
	}
	
	/**
	 * Whether a subscription batch is outstanding, the next index into guild.channels to
	 * subscribe, and whether subscription mode has started.
	 */
	private boolean membersSubscriptionRequested;
	private int membersSubscriptionChannelOffset;
	private boolean membersUsingSubscription;
	private static final int MEMBERS_SUBSCRIPTION_FALLBACK_MS = 8000;
	private static final int MEMBER_SUBSCRIPTION_BATCH_SIZE = 5;
	/**
	 * Runs 8 s after the member load starts; if no members have arrived yet, it switches to
	 * channel subscriptions.
	 */
	private final Runnable membersSubscriptionFallbackRunnable = new Runnable() {
		public void run() {
			if (!membersLoading || (guild.members != null && guild.members.size() > 0)) return;
			requestMembersViaSubscription();
		}
	};
	/**
	 * Clears the requested flag so the next channel batch can go out; it is posted 2 s after each
	 * batch while channels remain.
	 */
	private final Runnable membersSubscriptionRetryRunnable = new Runnable() {
		public void run() {
			if (!membersLoading || (guild.members != null && guild.members.size() > 0)) return;
			membersSubscriptionRequested = false;
			requestMembersViaSubscription();
		}
	};
	
	/**
	 * True if the gateway is running, or if one was just started from the stored gateway
	 * preference and the HTTP token; false if either is missing. A started gateway may not be
	 * ready yet, so the request methods also check the ready flag.
	 */
	private boolean ensureGatewayForMembers() {
		if (s.gatewayActive()) return true;
		String gatewayUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("gateway", null);
		if (TextUtils.isEmpty(gatewayUrl) || s.http == null || TextUtils.isEmpty(s.http.token)) {
			return false;
		}
		s.gateway = new GatewayThread(s, gatewayUrl, s.http.token);
		s.gateway.start();
		return true;
	}

	
	/**
	 * Checks every 500 ms until the gateway is active and ready; the checking stops once
	 * membersLoading becomes false.
	 */
	private void requestMembersViaGateway() {
		if (!membersLoading || membersRequestSent) return;
		if (s.gateway != null && s.gatewayActive() && s.gatewayReady) {
			JSONObject reqData = new JSONObject();
			reqData.put("guild_id", String.valueOf(guild.id));
			reqData.put("query", "");
			reqData.put("limit", 0); // 0 means no limit (fetch all)
			reqData.put("presences", true);
			JSONObject msg = new JSONObject();
			msg.put("op", 8); // Request Guild Members
			msg.put("d", reqData);
			s.gateway.send(msg);
			android.util.Log.d("GuildMenuActivity", "Requested members chunk for guild " + guild.id);
			membersRequestSent = true;
		} else {
			// Gateway not ready yet - retry after delay
			s.handler.postDelayed(new Runnable() { public void run() { requestMembersViaGateway(); }}, 500);
		}
	}
	
	/**
	 * Waits in 500 ms steps for a ready gateway and a non-empty channel list, then subscribes
	 * channels in batches of five, each asking for the range 0 to 99. Example: with 12 channels it
	 * sends indices 0 to 4, then 5 to 9 after 2 s, then 10 and 11; at offset 12 no retry is
	 * posted. Null channels are skipped but still advance the offset.
	 */
	private void requestMembersViaSubscription() {
		if (!membersLoading || membersSubscriptionRequested) return;
		if (s.gateway == null || !s.gatewayActive() || !s.gatewayReady) {
			s.handler.postDelayed(new Runnable() { public void run() { requestMembersViaSubscription(); }}, 500);
			return;
		}
		if (guild.channels == null || guild.channels.size() == 0) {
			s.handler.postDelayed(new Runnable() { public void run() { requestMembersViaSubscription(); }}, 500);
			return;
		}
		JSONObject channelsMap = new JSONObject();
		int addedChannels = 0;
		while (membersSubscriptionChannelOffset < guild.channels.size()
				&& addedChannels < MEMBER_SUBSCRIPTION_BATCH_SIZE) {
			Channel channel = guild.channels.get(membersSubscriptionChannelOffset++);
			if (channel == null) continue;
			JSONArray range = new JSONArray();
			range.add(0);
			range.add(99);
			JSONArray ranges = new JSONArray();
			ranges.add(range);
			channelsMap.put(String.valueOf(channel.id), ranges);
			addedChannels++;
		}
		// If every remaining channel was null, nothing is sent, no flag changes and no retry is
		// posted.
		if (addedChannels == 0) return;
		JSONObject reqData = new JSONObject();
		reqData.put("guild_id", String.valueOf(guild.id));
		reqData.put("channels", channelsMap);
		reqData.put("typing", true);
		reqData.put("threads", false);
		reqData.put("activities", true);
		JSONObject msg = new JSONObject();
		msg.put("op", 14); // Guild Subscriptions
		msg.put("d", reqData);
		s.gateway.send(msg);
		membersUsingSubscription = true;
		membersSubscriptionRequested = true;
		android.util.Log.d("GuildMenuActivity", "Requested member subscription for guild " + guild.id
				+ " using " + addedChannels + " channels");
		s.handler.removeCallbacks(membersSubscriptionRetryRunnable);
		if (membersSubscriptionChannelOffset < guild.channels.size()) {
			s.handler.postDelayed(membersSubscriptionRetryRunnable, 2000);
		}
	}
	
	/**
	 * Does nothing once the shared fields point at another guild. Otherwise it resets the shared
	 * counters and listener and this screen's request flags, so the next load starts fresh.
	 */
	private void clearGuildMembersListener() {
		if (s.observedGuildMembersId != guild.id) return;
		s.handler.removeCallbacks(membersSubscriptionFallbackRunnable);
		s.handler.removeCallbacks(membersSubscriptionRetryRunnable);
		s.onGuildMembersChanged = null;
		s.observedGuildMembersId = 0;
		s.guildMemberChunkCount = 0;
		s.guildMemberChunksLoaded = 0;
		s.guildMembersComplete = false;
		membersRequestSent = false;
		membersUsingSubscription = false;
		membersSubscriptionRequested = false;
		membersSubscriptionChannelOffset = 0;
	}
	
	/**
	 * If the body is wrapped as a JSON array whose first element is a string, returns that string;
	 * otherwise, or if parsing fails, returns the trimmed input. Null passes through.
	 */
	private String unwrapResponse(String response) {
		if (response == null) return null;
		String trimmed = response.trim();
		if (trimmed.startsWith("[[") && trimmed.endsWith("]]")) {
			try {
				return JSON.getArray(trimmed).getString(0);
			} catch (Exception e) {
				/* ignore */
			}
		}
		return trimmed;
	}

}
