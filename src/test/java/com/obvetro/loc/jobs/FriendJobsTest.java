/*
 * Robolectric tests drive the app's friend screens against the TestServers backend and check both
 * the screens and what the server then holds. The first test logs in an account and tries invalid
 * numbers on AddFriendActivity. It then picks an area code through the picker dialog and
 * SearchActivity and a number from the Contacts provider below, and sends a request. It checks
 * that the other account sees the request and that its ChatPeer receives the invite over IM. The
 * second test seeds the HTTP server with accounts, relationships and a trace, then checks the
 * friend list, memo names, opening a friend's path and deleting friends. FriendJobsKit helpers
 * (click, next, waitFor, dialog, toast) step between activities and wait on the app's background
 * work, and setUp and tearDown bracket each test.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.TestServers.account;
import static com.obvetro.loc.jobs.FriendJobsKit.as;
import static com.obvetro.loc.jobs.FriendJobsKit.click;
import static com.obvetro.loc.jobs.FriendJobsKit.dialog;
import static com.obvetro.loc.jobs.FriendJobsKit.dialogWith;
import static com.obvetro.loc.jobs.FriendJobsKit.next;
import static com.obvetro.loc.jobs.FriendJobsKit.row;
import static com.obvetro.loc.jobs.FriendJobsKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.ui.AddFriendActivity;
import com.obvetro.loc.ui.ChatDetailActivity;
import com.obvetro.loc.ui.DeleteFriActivity;
import com.obvetro.loc.ui.FamilyActivity;
import com.obvetro.loc.ui.LocShareActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MemberActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.PathActivity;
import com.obvetro.loc.ui.SearchActivity;
import com.obvetro.loc.ui.SearchContactActivity;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.widget.LLPullToRefresh;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Add friend and the friend list with memo names and deleting, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class FriendJobsTest {
	@Before
	public void setUp() {
		// Runs before every test, so each test starts from the kit's reset state rather than what
		// the previous test left.
		FriendJobsKit.reset();
		// Robolectric's MediaPlayer shadow rejects a data source it has no MediaInfo for;
		// answering every source with an empty one keeps the app's sound playback from failing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void tearDown() throws Exception {
		// @After runs even when a test fails, so the IM peers opened by a test are closed either
		// way.
		ChatPeer.closeAll();
	}

	/**
	 * The phone's contacts as the contacts provider serves them (a test stand-in): phone rows, which its filter URI
	 * finds by the name, its pinyin or its initials (each from any character on) or by digits of the number; the
	 * data table answers the app's SQL.
	 */
	public static final class Contacts extends ContentProvider {
		/**
		 * Created in onCreate, which Robolectric.setupContentProvider calls before the test calls
		 * add.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so the contacts live only as long as this
			// provider.
			db = SQLiteDatabase.create(null);
			// keys and digits are extra columns that only the filter branch of query reads; the
			// rest follow the names the app asks for.
			db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text, data1 text, data2 integer,"
					+ " data3 text, data5 integer, data6 text, display_name text, sort_key text, photo_id integer, lookup text, keys text, digits text)");
			return true;
		}

		/**
		 * For each start position i, keys gets the lowercased rest of the name, its full pinyin
		 * and its initials, each after a space. For example, 张三 gives " 张三 zhangsan zs 三 san s".
		 * Characters with no pinyin reading, such as Latin letters, go in unchanged.
		 */
		void add(String name, String number) throws Exception {
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			StringBuilder keys = new StringBuilder();
			for (int i = 0; i < name.length(); i++) {
				StringBuilder full = new StringBuilder(), initials = new StringBuilder();
				for (char c : name.substring(i).toLowerCase().toCharArray()) {
					String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
					// A character with several readings contributes only its first one.
					full.append(py == null ? String.valueOf(c) : py[0]);
					initials.append(py == null ? c : py[0].charAt(0));
				}
				keys.append(' ').append(name.substring(i).toLowerCase()).append(' ').append(full).append(' ').append(initials);
			}
			ContentValues row = new ContentValues();
			row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			row.put("data1", number);
			row.put("data2", Phone.TYPE_MOBILE);
			row.put("display_name", name);
			row.put("sort_key", name);
			row.put("keys", keys.toString());
			// Only the digits are kept: "+86 131-4000-0002" becomes "8613140000002", which a typed
			// "0002" finds as a substring.
			row.put("digits", number.replaceAll("\\D", ""));
			long id = db.insert("data", null, row);
			// The id is known only after the insert, so each row then becomes its own contact,
			// with contact_id equal to _id and lookup "k" plus the id.
			db.execSQL("update data set contact_id = ?, lookup = ? where _id = ?", new Object[] {id, "k" + id, id});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The app's order may carry "COLLATE LOCALIZED"; dropping it makes the query sort with
			// the database's plain collation.
			order = order == null ? null : order.replace("COLLATE LOCALIZED", "");
			List<String> path = uri.getPathSegments();
			// Matches phone filter URIs of the form .../data/phones/filter/<text>, whose last
			// segment is the typed text.
			if (path.size() == 4 && path.get(1).equals("phones") && path.get(2).equals("filter")) {
				String f = path.get(3).toLowerCase();
				// All-digit text is matched anywhere in digits. Other text must start right after
				// a space in keys, so "zs" matches through "% zs%". The app's selection and args
				// are ignored on this path.
				return db.query("data", projection, "mimetype = ? and " + (f.matches("\\d+") ? "digits like ?" : "keys like ?"),
						new String[] {Phone.CONTENT_ITEM_TYPE, f.matches("\\d+") ? "%" + f + "%" : "% " + f + "%"}, null, null, order);
			}
			// Any other URI queries the same table with the app's own selection, whatever the URI
			// names.
			return db.query("data", projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not stored: insert returns null, and delete and update report no rows
			// changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Typed into the field (which so has the activity's focus, which Robolectric keeps apart). */
	private static void type(Activity a, int id, String text) {
		EditText field = a.findViewById(id);
		// Focus is set before setText because the field's text watchers run inside setText.
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	private static String sendAndToast(AddFriendActivity add, String number) {
		// Clearing the toasts first keeps an earlier message from being returned as this send's
		// result.
		ShadowToast.reset();
		type(add, R.id.et_phone, number);
		click(add.getWindow().getDecorView(), R.id.tv_send);
		return FriendJobsKit.toast();
	}

	/** The characters of the text the app marks in colour. */
	private static String marked(TextView view) {
		// The cast needs styled text; a view holding a plain String would throw
		// ClassCastException. For example, "13<span>8</span>-" yields "8".
		Spanned text = (Spanned) view.getText();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			b.append(text.getSpans(i, i + 1, ForegroundColorSpan.class).length > 0 ? text.charAt(i) : "");
		}
		return b.toString();
	}

	/** The row of the list whose view of that id shows the text; clicked as a tap on it. */
	private static void pick(ListView list, int id, String text) throws Exception {
		// Lists fill on background work, so rows are read only once the adapter has at least one.
		waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built anew from the adapter, not taken from the screen, so its text
			// reflects the adapter's current data.
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(id)).getText().toString().equals(text)) {
				// performItemClick returns false when the list has no item-click listener; the
				// row's own click listener then takes the tap.
				if (!list.performItemClick(row, i, i)) {
					row.performClick();
				}
				// Lets the work posted by the click run before the caller checks its effects.
				FriendJobsKit.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void addFriendByTypedOrPickedNumberSendsARequestTheOtherAccountSees() throws Exception {
		// The friend's number, with a +86 prefix and separators, is also stored as a contact, so
		// it can be picked from the contacts.
		String me = TestServers.login("13140000001");
		String friend = account("13140000002");
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		contacts.add("张三", "+86 131-4000-0002");
		contacts.add("Li Lan", "13140000009");
		// Granted before SearchContactActivity starts, whose contact search waits on this
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// MapActivity's first started service is the IM service; handing it to ChatPeer lets the
		// friend's peer receive chats.
		ChatPeer.startIm(shadowOf(map).getNextStartedService());
		ChatPeer friendPhone = new ChatPeer(friend);
		click(map.getWindow().getDecorView(), R.id.iv_add);
		AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class, next(map, AddFriendActivity.class)).setup().get();

		// nothing typed, not a mobile number, one's own number: the code's messages, nothing sent
		assertEquals(add.getString(R.string.customtoast_phone_number_should_not_be_null), sendAndToast(add, " "));
		assertEquals(add.getString(R.string.customtoast_phone_number_wrong), sendAndToast(add, "1314000"));
		assertEquals(add.getString(R.string.addfri_hint_no_input_self_num), sendAndToast(add, "131 4000 0001"));
		// An empty following list shows that none of the three attempts reached the server.
		assertEquals(0, LocateApi.getInstance().getFollowingList().size());

		// a code searched in SearchActivity by its digits goes with the number; the server knows no such user
		String area = add.getString(R.string.search_title_area);
		// The code dialog, titled by search_title_area, loads its list in the background; tapping
		// its title opens SearchActivity.
		click(add.getWindow().getDecorView(), R.id.tv_code);
		ListView codes = dialog(area).findViewById(R.id.lv_menu);
		waitFor("the codes", () -> codes.getAdapter() != null);
		click(dialog(area).getWindow().getDecorView(), R.id.tv_title);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next(add, SearchActivity.class)).setup().get();
		// a search typed while codes are shown leaves those rows marking what they were found by
		ListView results = search.findViewById(R.id.lv_searchResult);
		type(search, R.id.et_search, "8");
		waitFor("the codes for 8", () -> results.getAdapter() != null);
		type(search, R.id.et_search, "85");
		// Polls all live threads until none has a class named SearchThread, so the searches for
		// both "8" and "85" have finished before the rows are read.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals("SearchThread"))) {
			Thread.sleep(20);
		}
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			assertEquals("8", marked(results.getAdapter().getView(i, null, results).findViewById(R.id.tv_code)));
		}
		type(search, R.id.et_search, "+852");
		pick(search.findViewById(R.id.lv_searchResult), R.id.tv_code, "+852");
		assertEquals("+852", ((TextView) add.findViewById(R.id.tv_code)).getText().toString());
		type(add, R.id.et_phone, "61234567");
		click(add.getWindow().getDecorView(), R.id.tv_send);
		// The number is sent with +852, and the server's reply appears as this dialog.
		dialog("no user with this number");

		// +86 again, from the picker's list, which loads anew each time it opens
		click(add.getWindow().getDecorView(), R.id.tv_code);
		// The list is fetched again on each opening, so pick waits for it before looking for +86.
		pick(dialog(area).findViewById(R.id.lv_menu), R.id.tv_code, "+86");
		assertEquals("+86", ((TextView) add.findViewById(R.id.tv_code)).getText().toString());

		// the friend picked from the contacts: found by name, pinyin initials, full pinyin and digits, the match marked
		click(add.getWindow().getDecorView(), R.id.tv_contact);
		Intent toContacts = next(add, SearchContactActivity.class);
		SearchContactActivity pickContact = Robolectric.buildActivity(SearchContactActivity.class, toContacts).setup().get();
		ListView found = pickContact.findViewById(R.id.lv_searchContact);
		// the search starts with the contacts permission, on a thread of its own
		waitFor("the search", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("getAllContactsLIst")));
		// Each pair holds the typed key and the expected marked characters as name|number. Only
		// 张三's keys and digits match these, which is why exactly one row is awaited.
		String[][] marks = {{"张", "张|"}, {"zs", "张三|"}, {"san", "三|"}, {"0002", "|0002"}};
		for (String[] key : marks) {
			type(pickContact, R.id.edit_input_number, key[0]);
			waitFor("contacts for " + key[0], () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
			View row = found.getAdapter().getView(0, null, found);
			assertEquals(key[0], key[1], marked(row.findViewById(R.id.mtv_name)) + "|" + marked(row.findViewById(R.id.mtv_number)));
		}
		pick(found, R.id.mtv_name, "张三");
		// Robolectric does not deliver results between activities by itself, so the picker's
		// result is handed to the add form along with the intent that started the picker.
		assertEquals(Activity.RESULT_OK, shadowOf(pickContact).getResultCode());
		shadowOf(add).receiveResult(toContacts, Activity.RESULT_OK, shadowOf(pickContact).getResultIntent());
		// The field ends up with the bare mobile number: the +86 prefix and the dashes of the
		// contact's number are gone.
		assertEquals("13140000002", ((EditText) add.findViewById(R.id.et_phone)).getText().toString());

		click(add.getWindow().getDecorView(), R.id.tv_send);
		dialog(add.getString(R.string.success_msg_add_fri_request_suc));
		// Runs the call as the friend's account, so the follower list is the one the asked user
		// sees.
		List<ContactInfo> asked = as(friend, () -> LocateApi.getInstance().getFollowerList());
		assertEquals(1, asked.size());
		assertEquals(me, asked.get(0).userId);
		assertEquals(1, asked.get(0).relationshipType);

		// the asked phone gets the invite over IM; the asker's chat with them shows it sent, a tap opens the sent requests
		JSONObject invite = friendPhone.nextChat();
		assertEquals(34, invite.getInt("msgType"));
		assertEquals(me, invite.getString("from"));
		assertEquals(add.getString(R.string.chatdetail_receive_invite_loc), invite.getString("content"));
		// The chat screen is opened directly with the extras it reads, as the friend's chat with
		// the nick shown.
		ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, new Intent(add, ChatDetailActivity.class)
				.putExtra(ChatDetailActivity.EXTRA_FRIEND_ID, friend).putExtra(ChatDetailActivity.EXTRA_FRIEND_NICK, "13140000002")).setup().get();
		RecyclerView rows = chat.findViewById(R.id.rcvPullToRefresh);
		// Messages load after setup, so the test waits until adapter position 1, which holds the
		// sent invite, has a view.
		waitFor("the invite row", () -> rows.findViewHolderForAdapterPosition(1) != null);
		TextView sent = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_selfTXT);
		assertEquals(add.getString(R.string.chatdetail_send_invite_loc), sent.getText().toString());
		sent.performClick();
		// A missing tab extra would read as -1, so a 1 here shows that the tap set the tab id.
		assertEquals(1, next(chat, LocShareActivity.class).getIntExtra("EXTRA_INT_TABID", -1));
	}

	/** Stores the file on the server as the app's uploads do; its URL. */
	private static String upload(String key, byte[] data) throws Exception {
		// PUTs the raw bytes to /files/<key> on the test HTTP server; the reply is JSON whose url
		// field is returned.
		HttpURLConnection put = (HttpURLConnection) new URL(TestServers.http().getBaseUrl() + "/files/" + key).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(data);
		// getInputStream sends the request and waits for the reply; try-with-resources closes the
		// stream.
		try (InputStream in = put.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
		}
	}

	@Test
	public void friendListShowsFriendsTakesMemoNamesOpensTracksAndDeletesTheSelected() throws Exception {
		String me = TestServers.login("13140000011");
		String bob = account("13140000012"), carl = account("13140000013");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40 by 30 PNG is enough to serve as Bob's avatar.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		String avatar = upload("head/h14-bob.png", png.toByteArray());
		// Only Bob has a nick and an avatar. Both Bob and Carl are friends of the logged-in
		// account, and only Bob has a trace, whose place text the list shows.
		TestServers.http().load("{\"accounts\": [{\"id\": " + bob + ", \"phoneNumber\": \"13140000012\", \"nickName\": \"Bob\", \"headImgUrl\": \"" + avatar
				+ "\"}], \"relationships\": [{\"userId\": " + me + ", \"relatedUserId\": " + bob + "}, {\"userId\": " + me + ", \"relatedUserId\": " + carl
				+ "}], \"traces\": [{\"userId\": " + bob + ", \"traceTime\": -60000, \"gis\": \"116.4 39.9\", \"locationDesc\": \"Garden Road\"}]}");

		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		click(map.getWindow().getDecorView(), R.id.iv_more);
		FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class, next(map, FamilyActivity.class)).setup().get();
		RecyclerView friends = ((LLPullToRefresh) family.findViewById(R.id.llPullToRefresh)).getRecyclerView();
		// Waits for the two friend rows, each as its texts joined by "|": Bob by nick with his
		// trace place, and Carl by his number.
		List<String> shown = FriendJobsKit.rows(friends, 2);
		assertTrue(shown.toString(), shown.get(0).startsWith("Bob|") && shown.get(0).contains("Garden Road"));
		assertTrue(shown.toString(), shown.get(1).startsWith("13140000013|"));
		// Bob's avatar from the server in place of the stand-in picture Carl, who has none, keeps
		ImageView bobs = row(friends, "Bob").findViewById(R.id.iv_portrait), carls = row(friends, "13140000013").findViewById(R.id.iv_portrait);
		waitFor("Bob's avatar", () -> bobs.getDrawable() != carls.getDrawable());

		// the memo name: on the server, and shown in place of the nick
		click(row(friends, "Bob"), R.id.tv_name);
		// The memo editor is the dialog that holds an et_input field.
		Dialog memo = dialogWith(R.id.et_input);
		((EditText) memo.findViewById(R.id.et_input)).setText("Dad");
		click(memo.getWindow().getDecorView(), R.id.tv_confirm);
		// The row changes only once the server confirms the memo, so the test waits for "Dad|"
		// before checking the toast and the stored memoName.
		waitFor("the memo name", () -> FriendJobsKit.texts(friends).startsWith("Dad|"));
		assertEquals(family.getString(R.string.customtoast_modify_suc), FriendJobsKit.toast());
		assertEquals("Dad", LocateApi.getInstance().getFriendList().get(0).memoName);

		// the track of a friend: PathActivity for that user, which sends a user without VIP to MemberActivity
		click(row(friends, "13140000013"), R.id.iv_path);
		Intent path = next(family, PathActivity.class);
		assertEquals(carl, path.getStringExtra("EXTRA_STR_USERID"));
		// Setting up PathActivity leads on to MemberActivity, and next fails if that activity was
		// not started.
		next(Robolectric.buildActivity(PathActivity.class, path).setup().get(), MemberActivity.class);

		// deleting: none selected gets the code's toast; the selected friend goes, here and in the friend list
		DeleteFriActivity delete = Robolectric.buildActivity(DeleteFriActivity.class).setup().get();
		RecyclerView selectable = delete.findViewById(R.id.rcv);
		FriendJobsKit.rows(selectable, 2);
		click(delete.getWindow().getDecorView(), R.id.tv_subTitle);
		click(delete.getWindow().getDecorView(), R.id.tv_del);
		// tv_del with no row selected only shows this toast and deletes nothing, as the later row
		// counts confirm.
		assertEquals(delete.getString(R.string.customtoast_select_friend_for_delete), FriendJobsKit.toast());
		assertTrue(row(selectable, "Dad").performClick());
		click(delete.getWindow().getDecorView(), R.id.tv_del);
		// After the delete, both this list and the friend list from FamilyActivity keep only Carl,
		// and the server's list agrees.
		assertTrue(FriendJobsKit.rows(selectable, 1).get(0).startsWith("13140000013|"));
		assertTrue(FriendJobsKit.rows(friends, 1).get(0).startsWith("13140000013|"));
		assertEquals(carl, String.valueOf(LocateApi.getInstance().getFriendList().get(0).relatedUserId));
		assertEquals(1, LocateApi.getInstance().getFriendList().size());
	}
}
