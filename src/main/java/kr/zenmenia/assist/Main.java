/*
 * Hosts a single-page assistant UI in a locked-down WebView and gives its script access to device
 * features through the Bridge object registered as App. Script calls arrive on the bridge. The
 * bridge posts UI work to the main thread and runs HTTPS requests on new threads. It reports back
 * by evaluating page functions such as receive, notice, draft and permit through js. The fields
 * all, voiceReady and picture are shared between bridge calls, dialog callbacks and activity
 * results, and picture is filled by save and consumed once after the document picker returns.
 */
package kr.zenmenia.assist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Main extends Activity {
	/**
	 * When true, action runs external work without a confirmation dialog, and phone passes the
	 * flag on to the accessibility session; only permission changes it, and it lasts for this
	 * activity instance.
	 */
	boolean all = false;
	WebView web;
	TextToSpeech voice;
	boolean voiceReady;
	/**
	 * Image bytes waiting for the create-document picker started by save; cleared on the next
	 * activity result.
	 */
	byte[] picture;

	/**
	 * Reads the stream fully and closes it, failing once more than 15,000,000 bytes are buffered;
	 * the check follows each write, so the last read can overshoot by up to one 16384-byte buffer
	 * before the IOException.
	 */
	static byte[] bytes(InputStream input) throws Exception {
		try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[16384];
			for (int count; (count = source.read(buffer)) != -1;) {
				output.write(buffer, 0, count);
				if (output.size() > 15000000) throw new IOException();
			}
			return output.toByteArray();
		}
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		Window window = getWindow();
		window.setStatusBarColor(0xfff8f9f5);
		window.setNavigationBarColor(0xfff8f9f5);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		// On API 35 and above the window draws edge to edge, so the listener below pads the root
		// by the system bar, keyboard and cutout insets; returning CONSUMED stops them reaching
		// the WebView again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) window.setDecorFitsSystemWindows(false);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xfff8f9f5);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((v, w) -> {
			Insets i = w.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime()
					| WindowInsets.Type.displayCutout());
			v.setPadding(i.left, i.top, i.right, i.bottom);
			return WindowInsets.CONSUMED;
		});
		web = new WebView(this);
		root.addView(web);
		setContentView(root);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		// The page gets no network, file or content access of its own; remote traffic goes through
		// Bridge.net and request.
		settings.setBlockNetworkLoads(true);
		web.setWebViewClient(new WebViewClient() {
			// Returning true cancels every navigation, so the page never leaves the loaded
			// document.
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return true;
			}
		});
		web.addJavascriptInterface(new Bridge(), "App");
		try {
			// The script is spliced into the HTML at the placeholder comment and loaded under a
			// fixed https base URL; a missing asset ends startup with a RuntimeException.
			String html = new String(bytes(getAssets().open("index.html")), "UTF-8");
			String code = new String(bytes(getAssets().open("app.js")), "UTF-8");
			web.loadDataWithBaseURL("https://mori.invalid/", html.replace("/*APP*/", code), "text/html", "UTF-8", null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * evaluateJavascript must run on the UI thread, and background threads call this too; the
	 * destroyed check skips work posted after onDestroy.
	 */
	void js(String command) {
		runOnUiThread(() -> {
			if (!isDestroyed()) web.evaluateJavascript(command, null);
		});
	}

	@Override public void onBackPressed() {
		// Back is handed to the page's back function instead of finishing the activity; the page
		// closes the app through Bridge.quit.
		js("back()");
	}

	@Override public void onDestroy() {
		if (voice != null) voice.shutdown();
		web.destroy();
		super.onDestroy();
	}

	/**
	 * Acts as a toggle: the first call only creates the engine, whose init callback calls speak
	 * again with the same text once the Korean voice is set, while later calls stop playback if
	 * speaking and otherwise start it.
	 */
	void speak(String text) {
		if (voice == null) voice = new TextToSpeech(this, status -> runOnUiThread(() -> {
			if (isDestroyed()) return;
			voiceReady = status == TextToSpeech.SUCCESS
					&& voice.setLanguage(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE;
			if (voiceReady) speak(text);
			else note("기기에서 한국어 음성 합성을 설정하세요.");
		}));
		else if (!voiceReady) note("한국어 음성 합성을 확인하세요.");
		else if (voice.isSpeaking()) voice.stop();
		else {
			// Text is split at the engine limit: with a limit of 4000 and 9000 characters, chunks
			// start at 0, 4000 and 8000, the first flushing the queue and the rest appending, with
			// ids mori0, mori4000 and mori8000.
			int size = TextToSpeech.getMaxSpeechInputLength();
			for (int i = 0; i < text.length(); i += size) voice.speak(
					text.substring(i, Math.min(i + size, text.length())),
					i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "mori" + i);
		}
	}

	/**
	 * Accepts only absolute https URLs with a host, no user info and no backslash anywhere in the
	 * raw string; URI parse errors propagate to the caller.
	 */
	static URL checked(String value) throws Exception {
		URL url = new URI(value).toURL();
		if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
				|| url.getHost().isEmpty() || value.contains("\\")) throw new IOException();
		return url;
	}

	static String request(String address, String key, String body, boolean longPoll) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) checked(address).openConnection();
		try {
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(longPoll ? 30000 : 95000);
			// Redirects are not followed, so a 3xx comes back as its status with no body.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Client-Agent", "Mori:1.0:android");
			// Non-longPoll calls to that host send the key in an apikey header, using a fixed
			// default when it is empty; other calls send a Bearer header only when a key is given.
			if (!longPoll && address.startsWith("https://aihorde.net/"))
				connection.setRequestProperty("apikey", key.isEmpty() ? "0000000000" : key);
			else if (!key.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + key);
			// An empty body means no output stream is opened, so the connection stays a GET;
			// writing output makes it a POST.
			if (!body.isEmpty()) {
				byte[] data = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(data.length);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream output = connection.getOutputStream()) {
					output.write(data);
				}
			}
			int status = connection.getResponseCode();
			JSONObject result = new JSONObject().put("status", status)
					.put("retry", connection.getHeaderField("Retry-After"));
			if (status >= 200 && status < 300 && !longPoll) {
				byte[] data = bytes(connection.getInputStream());
				String type = connection.getContentType();
				if (type != null && type.startsWith("image/"))
					result.put("image", Base64.encodeToString(data, Base64.NO_WRAP));
				else result.put("body", new String(data, "UTF-8"));
			}
			return result.toString();
		} finally {
			connection.disconnect();
		}
	}

	void note(String value) {
		// quote escapes the text into a JavaScript string literal so it cannot break the evaluated
		// call.
		js("notice(" + JSONObject.quote(value) + ")");
	}

	@Override protected void onActivityResult(int request, int code, Intent data) {
		super.onActivityResult(request, code, data);
		// Code 5 is the dictation result: the first recognized phrase is appended to the current
		// prompt value through draft.
		if (request == 5) {
			if (code == RESULT_OK && data != null) {
				ArrayList<String> values = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (values != null && !values.isEmpty())
					js("draft($('prompt').value+" + JSONObject.quote(values.get(0)) + ")");
			}
			return;
		}
		// picture is taken and cleared before any check, so a cancelled or failed picker never
		// leaves stale bytes for a later request.
		byte[] image = picture;
		picture = null;
		if (request != 4 || code != RESULT_OK || data == null || image == null) return;
		new Thread(() -> {
			try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
				output.write(image);
				note("이미지를 저장했어요.");
			} catch (Exception error) {
				note("저장 실패");
			}
		}).start();
	}

	/**
	 * JavascriptInterface methods run on a WebView background thread, hence the runOnUiThread
	 * wrapping around dialogs, activities and speech.
	 */
	public class Bridge {
		@JavascriptInterface public boolean linked() {
			return Phone.current != null;
		}

		@JavascriptInterface public void access() {
			runOnUiThread(() -> {
				try {
					startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
				} catch (Exception error) {
					note("설정에서 접근성을 열어 주세요.");
				}
			});
		}

		@JavascriptInterface public void net(int id, String address, String key, String body) {
			new Thread(() -> {
				try {
					// request returns a JSON object literal, spliced directly as the second
					// argument; any exception is reported as status 0 so the page can settle the
					// pending id.
					js("receive(" + id + "," + request(address, key, body, false) + ")");
				} catch (Exception error) {
					js("receive(" + id + ",{status:0})");
				}
			}).start();
		}

		@JavascriptInterface public void phone(String id, String address, String key, String goal) {
			runOnUiThread(() -> {
				// The service is captured here and compared again on confirm, so if it disconnects
				// or is replaced while the dialog is open, nothing starts.
				Phone accessibility = Phone.current;
				if (accessibility == null) {
					note("접근성에서 모리 폰 유즈를 켜 주세요.");
					return;
				}
				try {
					// checked validates the address and yields the host named in the consent text;
					// a bad address shows a note instead of the dialog.
					String host = checked(address).getHost();
					new AlertDialog.Builder(Main.this).setTitle("폰 유즈 시작").setMessage("대상 앱으로 이동한 뒤 ‘연결’을 누르세요. 작업 중 해당 앱의 화면 글자와 버튼 이름이 "
							+ host + " (" + key + ")에 전송됩니다. 개인 정보가 있는 앱에서는 사용하지 마세요.\n\n"
							+ (all ? "자동 탐색 중에는 스크롤과 일부 탐색 탭을 바로 실행합니다." : "동작마다 확인합니다."))
							.setNegativeButton("취소", null).setPositiveButton("동의하고 준비", (dialog, which) -> {
								if (Phone.current == accessibility) {
									accessibility.begin(id, address, key, goal, all);
									moveTaskToBack(true);
								}
							}).show();
				} catch (Exception error) {
					note("모델 주소를 확인하세요.");
				}
			});
		}

		@JavascriptInterface public void readAloud(String text) {
			runOnUiThread(() -> speak(text));
		}

		@JavascriptInterface public void dictation() {
			runOnUiThread(() -> {
				try {
					startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
							.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
							.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR"), 5);
				} catch (Exception error) {
					note("음성 인식 앱을 사용할 수 없어요.");
				}
			});
		}

		@JavascriptInterface public void copy(String text) {
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText("Mori", text));
			note("복사했어요.");
		}

		@JavascriptInterface public void quit() {
			runOnUiThread(() -> finish());
		}

		@JavascriptInterface public void save(String text) {
			try {
				// An empty decode makes picture[0] throw, which lands in the catch; request code 4
				// routes the picker result back to onActivityResult.
				picture = Base64.decode(text, Base64.DEFAULT);
				// First byte tells the format: 0x89 starts a PNG, 0xFF a JPEG, anything else is taken as WebP
				boolean png = picture[0] == -119, jpeg = picture[0] == -1;
				runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE).setType(png ? "image/png"
						: jpeg ? "image/jpeg" : "image/webp").putExtra(Intent.EXTRA_TITLE,
						"Mori-" + System.currentTimeMillis() + (png ? ".png" : jpeg ? ".jpg" : ".webp")), 4));
			} catch (Exception error) {
				note("이미지를 저장할 수 없어요.");
			}
		}

		@JavascriptInterface public void permission(boolean value) {
			runOnUiThread(() -> {
				// Turning the flag off takes effect at once, while turning it on waits for the
				// dialog's positive button; cancelling leaves all unchanged and sends no permit
				// call.
				if (!value) {
					all = false;
					js("permit(false)");
					return;
				}
				new AlertDialog.Builder(Main.this).setTitle("모두 허용할까요?")
						.setMessage("이 화면을 닫고 앱을 종료할 때까지 직접 실행한 외부 작업의 확인을 생략합니다. 연결한 서버에서 실제 결제와 예약이 발생할 수 있습니다. 설정에서 언제든 해제하세요.")
						.setNegativeButton("취소", null).setPositiveButton("모두 허용", (dialog, which) -> {
							all = true;
							js("permit(true)");
						}).show();
			});
		}

		@JavascriptInterface public void action(String kind, String value, String url, String key) {
			runOnUiThread(() -> {
				try {
					// Addresses are validated before any dialog, so a bad server or link address
					// fails with the HTTPS note instead of asking first.
					String message = kind + "\n\n" + value;
					if (kind.equals("자동화")) {
						checked(url);
						message += "\n\n전송 주소\n" + url + "\n실제 비용이 발생할 수 있어요.";
					}
					if (kind.equals("링크")) checked(value);
					Runnable run = () -> {
						try {
							if (kind.equals("자동화")) {
								// The server kind posts a random request_id with the instruction
								// as a long poll, so only the status is read; the first eight id
								// characters tag each note so a repeat can be checked against the
								// server.
								String id = UUID.randomUUID().toString();
								String body = new JSONObject().put("request_id", id)
										.put("instruction", value).toString();
								note("서버에 요청 중 · " + id.substring(0, 8));
								new Thread(() -> {
									try {
										int returned = new JSONObject(request(url, key, body, true))
												.getInt("status");
										note((returned >= 200 && returned < 300
												? "서버가 요청을 받았어요. 처리 결과는 서비스에서 확인하세요."
												: "HTTP " + returned + " · 재시도 전 처리 여부를 확인하세요.")
												+ " #" + id.substring(0, 8));
									} catch (Exception error) {
										note("수신 여부 불명 · 중복 결제 방지를 위해 서버에서 확인하세요. #"
												+ id.substring(0, 8));
									}
								}).start();
								return;
							}
							// Other kinds map to an intent, with the value URL-encoded into query
							// strings; an unknown kind returns without a note.
							String encoded = Uri.encode(value);
							Intent intent;
							switch (kind) {
							case "일정":
								intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
										.putExtra(CalendarContract.Events.TITLE, value);
								break;
							case "지도":
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + encoded));
								break;
							case "검색":
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.google.com/search?q=" + encoded));
								break;
							case "숙소":
								intent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("https://www.booking.com/searchresults.ko.html?ss=" + encoded));
								break;
							case "공유":
								intent = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
										.putExtra(Intent.EXTRA_TEXT, value), "공유");
								break;
							case "링크":
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
								break;
							default:
								return;
							}
							startActivity(intent);
							note(kind + " 화면을 열었어요.");
						} catch (Exception error) {
							note("연결할 앱이나 입력 내용을 확인하세요.");
						}
					};
					// With all set the work runs at once; otherwise only the dialog's positive
					// button runs it.
					if (all) run.run();
					else new AlertDialog.Builder(Main.this).setTitle("외부 작업을 허용할까요?")
							.setMessage(message).setNegativeButton("취소", null)
							.setPositiveButton("이번만 허용", (dialog, which) -> run.run()).show();
				} catch (Exception error) {
					note("올바른 HTTPS 주소를 입력하세요.");
				}
			});
		}
	}
}
