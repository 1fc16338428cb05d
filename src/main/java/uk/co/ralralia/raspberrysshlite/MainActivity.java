package uk.co.ralralia.raspberrysshlite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.support.AesCipher;
import app.support.FirstUseTipsDialog;
import app.support.HelpDialog;
import app.support.MasterKeyHasher;
import app.support.OldSaveFileDialog;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

	SharedPreferences prefs;
	ArrayList<String> pingIps = new ArrayList<String>();
	ArrayList<String> ports = new ArrayList<String>();
	ArrayList<String> usernames = new ArrayList<String>();
	ArrayList<String> passwords = new ArrayList<String>();
	ArrayList<Boolean> useSshKeys = new ArrayList<Boolean>();
	ArrayList<String> rsaKeyPaths = new ArrayList<String>();
	ArrayList<String> buttonTexts = new ArrayList<String>();
	ArrayList<String> buttonCommands = new ArrayList<String>();
	ArrayList<Boolean> showOutputs = new ArrayList<Boolean>();
	ArrayList<String> buttonColors = new ArrayList<String>();
	Integer numberOfRows, numberOfButtons;
	Boolean showPing1, showPing2, showPing3, showPing4;
	Timer pingTimer;
	TimerTask pingTask;
	String saveFileName = "No Name Entered";// filename for save files
	Toast currentToast;
	Integer backgroundColor, textColor;
	Integer progressBarId;// id of the progress bar of the last pressed button
	static final Integer storagePermissionRequestCode = 4;// identifier for
															// requesting read
															// external storage
															// permission
	Boolean debugMode = true;
	Boolean overrideMode = false;
	String pingHost1 = "";
	String pingHost2 = "";
	String pingHost3 = "";
	String pingHost4 = "";
	String knownHostsFile = null;// file where the app stores host keys
	String lastHostName = null;// trapped host name
	HostKey hostKey = null;// trapped host key
	String hostFingerprint = null;// trapped fingerprint
	Boolean showNewKey = false;// if new key trapped, this is set to true and
								// used to decide whether to show new key button
	Boolean strictHostChecking = true;// is strict host checking enabled?
	ArrayList<Boolean> connectionInProgress = new ArrayList<Boolean>();// connecting
																		// status
																		// of
																		// each
																		// button,
																		// used
																		// to
																		// prevent
																		// a
																		// button
																		// starting
																		// multiple
																		// threads
																		// if
																		// pressed
																		// rapidly
	String masterPassword = null;// master password, persistent
	Integer sshTimeout = 10000;// default ssh timeout
	Boolean jvmThreadFix = false;// default jvm thread fix value

	/**
	 * Asks only when the permission is not already granted. The result comes back with
	 * storagePermissionRequestCode, which is 4.
	 */
	private void requestPermission(String permission, Integer permissionCode) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {

				ActivityCompat.requestPermissions(this, new String[] {
						permission }, permissionCode);

			} else {

				ActivityCompat.requestPermissions(this, new String[] {
						permission }, permissionCode);
			}
		}
	}

	/**
	 * Each call appends one line with three space-separated fields. An existing entry for the same
	 * host is left in place. A failure to write is thrown on to the caller, which shows a toast.
	 */
	public void saveHostKey(HostKey hostKey) {// save host key to app cache
		try {
			// If storage is not mounted, only a toast is shown and nothing is written.
			if (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {// check storage
															// available to use

				try {// try creating the file where the keys are stored
					File file = new File(knownHostsFile);

					if (!file.exists()) {
						file.createNewFile();
					}

					FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);// last
																					// argument
																					// is
																					// append
					BufferedWriter bw = new BufferedWriter(fw);

					bw.write(hostKey.getHost() + " ");// write host
					bw.write(hostKey.getType() + " ");// write host key type
					bw.write(hostKey.getKey());// write host key
					bw.newLine();
					bw.flush();
					bw.close();

					Toast toast = Toast.makeText(getApplicationContext(),
							"Host Added", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Error writing to known hosts", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
		} catch (Exception e) {// expected and unexpected errors go to the caller's toast
			throw new RuntimeException(e);
		}
	}

	final OnClickListener buttonClickListener = new OnClickListener() {// if
																		// pressed
		public void onClick(View v) {

			try {

				// Worked: id 1001 gives 0*2+1 = 1, id 2001 gives 0*2+2 = 2, id 1002 gives 1*2+1 =
				// 3 and id 2002 gives 1*2+2 = 4. Odd numbers are the left column and even numbers
				// the right, row by row.
				final Integer buttonNumber = (v.getId() - 1) % 1000 * 2 + v.getId()
						/ 1000;// left column ids start at 1001 and right
								// column ids at 2001, so this gives the
								// global button number

				Integer port = 22;

				// Only buttons 1 and 2 run commands. Any higher button number shows the thank-you
				// dialog instead.
				if (buttonNumber > 2) {
					showThankYouDialog();
				} else {
					try {
						if (overrideMode == true) {
							port = Integer
									.parseInt(ports.get(0));// override mode
															// uses the first
															// button's port
						} else {
							// A port that is not a number, including an empty string, throws
							// NumberFormatException and falls back to 22 below.
							port = Integer
									.parseInt(ports.get(buttonNumber - 1));// use
																			// button
																			// number
																			// -1
																			// to
																			// get
																			// port
						}
					} catch (NumberFormatException e) {// if number invalid
														// default to 22
						port = 22;
					}

					final Integer portValue = port;// set for thread passing

					// refreshButtons gives the progress bar in each custom_button layout the id
					// 3001+row (left) or 4001+row (right), which is exactly the button id plus
					// 2000. runSshCommand takes this offset off again to find the button.
					progressBarId = 2000 + v.getId();
					final Integer barId = progressBarId;// this press's bar, for its thread
					// Connecting and polling block, so the SSH work runs off the UI thread. Every
					// view change inside it goes through runOnUiThread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// In override mode every button connects with button 1's host, port,
							// user, password and key settings. It still sends its own command and
							// uses its own showOutput flag.
							if (overrideMode == true) {
								runSshCommand(pingIps.get(0), portValue,
										usernames.get(0), passwords.get(0),
										useSshKeys.get(0), rsaKeyPaths.get(0),
										buttonCommands.get(buttonNumber - 1),
										showOutputs.get(buttonNumber - 1),
										barId);
							} else {
								runSshCommand(pingIps.get(buttonNumber - 1),
										portValue,
										usernames.get(buttonNumber - 1),
										passwords.get(buttonNumber - 1),
										useSshKeys.get(buttonNumber - 1),
										rsaKeyPaths.get(buttonNumber - 1),
										buttonCommands.get(buttonNumber - 1),
										showOutputs.get(buttonNumber - 1),
										barId);
							}
						}
					}).start();// run command in a separate thread
				}
			} catch (Exception e) {
				showToast("Error 34263 " + e);
			}
		}
	};

	/**
	 * Passes the raw view id (1001+row or 2001+row), not the 1-based button number that the click
	 * listener works out.
	 */
	final OnLongClickListener buttonLongClickListener = new OnLongClickListener() {// if
																					// button
																					// long
																					// pressed
																					// start
																					// the
																					// button
																					// settings
																					// activity
																					// and
																					// pass
																					// it
																					// the
																					// button
																					// id
		public boolean onLongClick(View v) {

			try {

				Intent intent = new Intent(MainActivity.this,
						ButtonSettings.class);
				intent.putExtra("thebuttonnumber", v.getId());// pass button
																// id to
																// activity
				startActivity(intent);

			} catch (Exception e) {
			}
			return true;
		}
	};

	/**
	 * Only one custom toast is shown at a time. While the current one's window is visible, a new
	 * message is dropped rather than queued. On the first call currentToast is null, so creation
	 * happens in the catch.
	 */
	public void showToast(String result) {

		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout_id));// specifies
																														// where
																														// to
																														// inflate
																														// layout
		TextView text = layout.findViewById(R.id.text);
		text.setText(result);

		try {
			// stops toast multiples
			if (currentToast.getView().getWindowVisibility() != View.VISIBLE) {
				currentToast = Toast
						.makeText(getApplicationContext(), result, Toast.LENGTH_LONG);
				currentToast.setGravity(Gravity.CENTER, 0, 0);
				currentToast.setView(layout);
				currentToast.show();
			}
		} catch (Exception e) {
			// catch both initial startup error with current toast = null and
			// also if the visibility check fails
			currentToast = Toast.makeText(getApplicationContext(), result,
					Toast.LENGTH_LONG);
			currentToast.setGravity(Gravity.CENTER, 0, 0);
			currentToast.setView(layout);
			currentToast.show();
		}
	}

	/**
	 * Runs on a worker thread started by PingTask. buttonId is 1 to 4, and the status bar is the
	 * view with id 500000+buttonId. The bar turns green on "1 received", red on "0 received" and
	 * orange if reading the ping process fails. Any other output leaves the colour as it was.
	 */
	public void pingHost(String host, final Integer buttonId) {// method to ping
																// a host
		try {

			// An unresolvable host is passed on as the word noip, so ping itself fails instead of
			// this method returning early.
			String address = "noip";// if no ip address field is set to "noip"
			try {
				address = InetAddress.getByName(host).getHostAddress();// resolve
																		// the
																		// host
																		// to
																		// an
																		// ip
																		// address
			} catch (UnknownHostException e1) {
				// couldn't find address so leave as noip
			}

			String pingResult = "";// default no response (which will show orange
									// button)
			String pingExec = "ping -c 1 -W 2  " + address; // ping just one
															// packet with 2
															// second timeout

			Process process = Runtime.getRuntime().exec(pingExec);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String output;
			// readLine returns null only when ping closes its output, so this loop waits for the
			// process to finish.
			while ((output = bufferedReader.readLine()) != null) {
				pingResult = pingResult + output + "\n";
			}

			Boolean isReachableAndResponds = false;
			Boolean notReachable = false;

			// no reply received
			notReachable = pingResult.contains("0 received");

			// reply received
			isReachableAndResponds = pingResult.contains("1 received");

			if (pingResult == "") {// if returned string is empty set button to
									// orange
				runOnUiThread(new Runnable() {
					public void run() {
						TextView button = findViewById(buttonId + 500000);
						button.setBackgroundResource(R.drawable.btn_orangebutton);
					}
				});

			}

			if (notReachable == true) {// if not reachable, change button to red
				runOnUiThread(new Runnable() {
					public void run() {
						TextView button = findViewById(buttonId + 500000);
						button.setBackgroundResource(R.drawable.btn_redbutton);
					}
				});

			}

			if (isReachableAndResponds == true) {// if device is reachable and
													// responding change button
													// to green
				runOnUiThread(new Runnable() {
					public void run() {
						TextView button = findViewById(buttonId + 500000);
						button.setBackgroundResource(R.drawable.btn_greenbutton);
					}
				});

			}

			bufferedReader.close();
			process.destroy();

		} catch (IOException e) {// if any type of error result is no response
									// (orange)

			runOnUiThread(new Runnable() {
				public void run() {
					if (buttonId != null) {
						TextView button = findViewById(buttonId + 500000);
						button.setBackgroundResource(R.drawable.btn_orangebutton);
					}
				}
			});

		}

	}

	// use (class encapsulated) timer and timertask to ping
	public void startPingTimer() {
		// start ping and set timer to ping every 5 seconds
		if (pingTimer != null) {
			pingTimer.cancel();
		}
		pingTimer = new Timer();
		pingTask = new PingTask();// set callback
		pingTimer.schedule(pingTask, 1000, 5000);// run ping task every
													// 5 seconds
	}

	public void stopPingTimer() {
		// stop ping
		if (pingTimer != null) {
			pingTimer.cancel();
		}
	}

	/**
	 * Each enabled host gets its own thread per tick, so a slow ping does not delay the others or
	 * the timer thread. showPing1 to showPing4 must be set before the first tick, because
	 * comparing a null Boolean with true throws.
	 */
	class PingTask extends TimerTask {

		@Override
		public void run() {// start ping
			if (showPing1 == true) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						pingHost(pingHost1, 1);
					}
				}).start();
			}
			if (showPing2 == true) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						pingHost(pingHost2, 2);
					}
				}).start();
			}
			if (showPing3 == true) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						pingHost(pingHost3, 3);
					}
				}).start();
			}
			if (showPing4 == true) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						pingHost(pingHost4, 4);
					}
				}).start();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);// set main layout
		// Get the application settings.
		prefs = getSharedPreferences("natsappsettings", Context.MODE_PRIVATE); // private
																				// means
																				// only
																				// accessible
																				// by
																				// this
																				// app
	}

	// create the main menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.action_settings) {
			startActivity(new Intent(this, GlobalSettings.class)); // start
																	// settings
																	// activity
			return true;
		}
		if (itemId == R.id.action_addbutton) {

			// Capped at 200 buttons. Rows follow buttons: 1 and 2 share row 1, 3 opens row 2 and 5
			// opens row 3. Through this path, numberOfRows = (numberOfButtons+1)/2 in integer
			// division.
			if (numberOfButtons < 200) {// app supports up to 200 buttons per
										// instance
				numberOfButtons++;// increment number of buttons first
				if (numberOfButtons > 2 && numberOfButtons % 2 == 1) {// every
																		// odd
																		// button
																		// after
																		// the
																		// second
																		// starts
																		// a
																		// new
																		// row
					numberOfRows++;
				}

				try {

					// clear any previous data
					if (prefs.contains("PINGIP" + Integer.toString(numberOfButtons)) == true) {
						Editor editor = prefs.edit();
						editor.remove("PINGIP" + Integer.toString(numberOfButtons));
						editor.remove("PORT" + Integer.toString(numberOfButtons));
						editor.remove("USERNAME"
								+ Integer.toString(numberOfButtons));
						editor.remove("PASSWORD"
								+ Integer.toString(numberOfButtons));
						editor.remove("USERSAKEY"
								+ Integer.toString(numberOfButtons));
						editor.remove("RSAKEYPATH"
								+ Integer.toString(numberOfButtons));
						editor.remove("BTNTEXT" + Integer.toString(numberOfButtons));
						editor.remove("BTNCOLOR"
								+ Integer.toString(numberOfButtons));
						editor.remove("COMMANDONE"
								+ Integer.toString(numberOfButtons));
						editor.remove("SHOWOUTPUT"
								+ Integer.toString(numberOfButtons));
						editor.commit();
					}
				} catch (Exception e) {
					showToast("Error Adding Button - " + e);
				}
			} else {// if 200 buttons already set
				showToast("Max Number of 200 Buttons Reached");// show message
			}

			// Written and reloaded even when the cap was hit, which only rebuilds the same layout.
			Editor editor = prefs.edit();
			editor.putInt("NumberOfButtons", numberOfButtons);
			editor.putInt("NumberOfRows", numberOfRows);
			editor.commit();
			loadSettings();// reload settings and refresh buttons
			refreshButtons();
			return true;
		}
		if (itemId == R.id.action_appearance) {
			startActivity(new Intent(this, Appearance.class));
			return true;
		}
		if (itemId == R.id.action_resetall) {
			// show confirmation dialog (create from default builder with Alert
			// icon and yes/cancel answers)
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Reset Confirmation")
					.setMessage("Are you sure you want to reset all the buttons?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Reset returns to one button on one row. Only button 1's keys
									// are removed. Keys for higher numbers stay in prefs until the
									// add-button path reuses that index and clears them.
									numberOfButtons = 1;
									numberOfRows = 1;
									// set defaults
									Editor editor = prefs.edit();
									editor.putInt("NumberOfButtons",
											numberOfButtons);
									editor.putInt("NumberOfRows", numberOfRows);
									editor.commit();
									// The showPing flags are reset in memory only. The stored
									// showping keys are untouched, and onResume reads them back.
									showPing1 = false;
									showPing2 = false;
									showPing3 = false;
									showPing4 = false;

									// clear previous settings
									try {

										// clear any previous data
										if (prefs.contains("PINGIP"
												+ Integer.toString(1)) == true) {
											editor.remove("PINGIP"
													+ Integer.toString(1));
											editor.remove("PORT"
													+ Integer.toString(1));
											editor.remove("USERNAME"
													+ Integer.toString(1));
											editor.remove("PASSWORD"
													+ Integer.toString(1));
											editor.remove("USERSAKEY"
													+ Integer.toString(1));
											editor.remove("RSAKEYPATH"
													+ Integer.toString(1));
											editor.remove("BTNTEXT"
													+ Integer.toString(1));
											editor.remove("BTNCOLOR1");
											editor.remove("COMMANDONE"
													+ Integer.toString(1));
											editor.remove("SHOWOUTPUT"
													+ Integer.toString(1));
											editor.commit();
										}
									} catch (Exception e) {
										showToast("Error " + e);
									}

									loadSettings();// reload settings and refresh
													// buttons
									refreshButtons();
								}

							}).setNegativeButton("Cancel", null).show();
			return true;
		}
		if (itemId == R.id.action_showhelp) {
			HelpDialog helpDialog = new HelpDialog(this);
			helpDialog.showHelp();
			return true;
		}
		if (itemId == R.id.action_loadsettings) {
			startActivity(new Intent(this, LoadSettings.class));
			return true;
		}
		if (itemId == R.id.action_savesettings) {
			showSaveSettingsDialog();
			return true;
		}
		if (itemId == R.id.action_deletesettings) {
			startActivity(new Intent(this, DeleteSettings.class));
			return true;
		}
		if (itemId == R.id.action_security) {
			startActivity(new Intent(this, ChangeMasterPassword.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopPingTimer();// stop pinging while paused
	}

	/**
	 * Reads every global setting from prefs before loadSettings and refreshButtons. Those two
	 * depend on numberOfButtons, numberOfRows, textColor and the showPing flags.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// start pinging
		startPingTimer();
		// set the title appearance
		final ActionBar actionBar = getSupportActionBar();
		if (prefs.contains("CUSTOMTITLE") == true) {
			actionBar.setTitle(prefs.getString("CUSTOMTITLE", ""));
		} else {
			actionBar.setTitle("  Raspberry SSH Lite");
		}
		// The icon is hidden only when SHOWACTIONBARICON is stored as false. A missing key shows
		// it.
		if (prefs.contains("SHOWACTIONBARICON") == true
				&& prefs.getBoolean("SHOWACTIONBARICON", true) == false) {
			actionBar.setIcon((Drawable) null);
			actionBar.setDisplayShowHomeEnabled(false);
		} else {
			actionBar.setIcon(R.drawable.actionbaricon);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		actionBar.setDisplayShowTitleEnabled(true);
		// set up the action bar color
		if (prefs.contains("ACTIONBARCOLOR") == true) {
			Integer actionBarColor = prefs.getInt("ACTIONBARCOLOR",
					Color.parseColor("#A01928"));
			actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		} else {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A01928")));
		}

		RelativeLayout mainLayout = findViewById(R.id.relativeLayout);
		// set the background color or use a default image (wallpaper1)
		if (prefs.contains("BACKGROUNDCOLOR") == true) {
			backgroundColor = prefs.getInt("BACKGROUNDCOLOR",
					Color.parseColor("#E6E2DD"));
			mainLayout.setBackgroundColor(backgroundColor);
		} else {
			backgroundColor = Color.parseColor("#E6E2DD");
			mainLayout.setBackgroundResource(R.drawable.wallpaper1);
		}

		if (prefs.contains("TEXTCOLOR") == true) {
			textColor = prefs.getInt("TEXTCOLOR", Color.parseColor("#FFFFFF"));
		} else {
			textColor = Color.parseColor("#FFFFFF");
		}

		if (prefs.contains("MasterPassword") == true) {
			masterPassword = prefs.getString("MasterPassword", null);
		} else {
			masterPassword = null;
		}

		if (prefs.contains("sshtimeout") == true) {
			sshTimeout = prefs.getInt("sshtimeout", 10000);
		} else {
			sshTimeout = 10000;
		}

		if (prefs.contains("jvmthreadfix") == true) {
			jvmThreadFix = prefs.getBoolean("jvmthreadfix", false);
		} else {
			jvmThreadFix = false;
		}

		if (prefs.contains("showping1") == true) {
			showPing1 = prefs.getBoolean("showping1", false);
		} else {
			showPing1 = false;
		}

		if (prefs.contains("showping2") == true) {
			showPing2 = prefs.getBoolean("showping2", false);
		} else {
			showPing2 = false;
		}
		if (prefs.contains("showping3") == true) {
			showPing3 = prefs.getBoolean("showping3", false);
		} else {
			showPing3 = false;
		}
		if (prefs.contains("showping4") == true) {
			showPing4 = prefs.getBoolean("showping4", false);
		} else {
			showPing4 = false;
		}

		if (prefs.contains("debugmode") == true) {
			debugMode = prefs.getBoolean("debugmode", true);
		} else {
			debugMode = true;
		}
		if (prefs.contains("overridemode") == true) {
			overrideMode = prefs.getBoolean("overridemode", false);
		} else {
			overrideMode = false;
		}

		if (prefs.contains("NumberOfRows") == true) {
			numberOfRows = prefs.getInt("NumberOfRows", 1);
		} else {
			numberOfRows = 1;
		}

		if (prefs.contains("NumberOfButtons") == true) {
			numberOfButtons = prefs.getInt("NumberOfButtons", 1); // default 1
																	// button
		} else {
			numberOfButtons = 1;
		}

		// Unlike the settings above, the ping host names and strictHostChecking have no else
		// branch. A missing key keeps the value already in the field.
		if (prefs.contains("pinghost1") == true) {
			pingHost1 = prefs.getString("pinghost1", "");
		}

		if (prefs.contains("pinghost2") == true) {
			pingHost2 = prefs.getString("pinghost2", "");
		}

		if (prefs.contains("pinghost3") == true) {
			pingHost3 = prefs.getString("pinghost3", "");
		}

		if (prefs.contains("pinghost4") == true) {
			pingHost4 = prefs.getString("pinghost4", "");
		}

		if (prefs.contains("stricthostchecking") == true) {
			strictHostChecking = prefs.getBoolean("stricthostchecking", true);
		}

		// loadSettings needs numberOfButtons from above, and refreshButtons needs the lists it
		// builds. Both must stay in this order and after the reads.
		loadSettings();
		refreshButtons();
		// set up the known hosts file
		setupKnownHostsFile();

		// call a simple counter to trigger rate
		Editor ratingEditor = prefs.edit();
		// The editor is committed only at the end, so both checks read the stored count. Worked:
		// the resume that finds 24 stores 25. The next resume finds 25, shows the dialog once and
		// stores 26, which neither check matches again.
		if (prefs.contains("RateCount") == true) {

			// we'll only count if the count flag is under 25
			if (prefs.getInt("RateCount", 0) < 25) {
				ratingEditor.putInt("RateCount",
						prefs.getInt("RateCount", 0) + 1);
			}

			if (prefs.getInt("RateCount", 0) == 25) {

				AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
						.setTitle("Please Rate!")
						.setMessage(
								Html.fromHtml("<p>If you like this app and you haven't already done so please help me out by taking thirty seconds to rate it! Click the link to go directly to Google Play. <a href=\"https://play.google.com/store/apps/details?id=uk.co.ralralia.raspberrysshlite\">Raspberry SSH Lite on Google Play</a>.</p>"))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										// closes
										dialog.dismiss();
									}
								}).show();
				// Make the textview clickable. Must be called after show()
				((TextView) alert.findViewById(android.R.id.message))
						.setMovementMethod(LinkMovementMethod.getInstance());

				// set to 26 so we never see the message again but the rate
				// count still exists
				ratingEditor.putInt("RateCount", 26);
			}

		} else {
			ratingEditor.putInt("RateCount", 1);
		}

		ratingEditor.commit();

		// Only the presence of the key matters. The stored false value is never read.
		if (prefs.contains("ShowPlug") == false) {// if app never shown show the
													// plug
			showThankYouDialog();
			Editor plugEditor = prefs.edit();
			plugEditor.putBoolean("ShowPlug", false);
			plugEditor.commit();
		}

		if (prefs.contains("ShowTip") == false) {// if the tip was never shown
													// show it
			Editor tipEditor = prefs.edit();
			tipEditor.putBoolean("ShowTip", false);
			tipEditor.commit();
			FirstUseTipsDialog tipDialog = new FirstUseTipsDialog(this);
			tipDialog.showFirstUseTips();
			// The storage permission is requested together with the first-run tip, so it is asked
			// once and not on later resumes.
			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
					storagePermissionRequestCode);
		}

		// if an old format save file was just loaded
		if (prefs.contains("JUSTLOADEDOLDSAVEFILE") == true) {
			Editor oldVersionEditor = prefs.edit();
			oldVersionEditor.remove("JUSTLOADEDOLDSAVEFILE");
			oldVersionEditor.commit();
			new OldSaveFileDialog(this).showOldSaveWarning();
		}

		// Every resume ends with one of two screens: the Security activity while no master
		// password is stored, or the master password prompt otherwise.
		if (prefs.contains("MasterPassword") == false) {// if no master password
														// set, this should only
														// show the first time
														// the app runs
			Intent intent = new Intent(MainActivity.this, Security.class);
			intent.putExtra(
					"BLURB",
					"All SSH passwords stored by the app are encrypted with an AES 128 bit key derived from a master password set by you. Please create a password between 4 and 16 characters to protect your data.");
			intent.putExtra("RestoreDetected", false);
			startActivity(intent);
		} else {
			MasterPasswordPrompt masterPasswordPrompt = new MasterPasswordPrompt(
					this);
			masterPasswordPrompt.show();
		}
	}

	/**
	 * Reads the whole file into memory, then rewrites it from the start, dropping every line whose
	 * host field is host or [host]:port. Other lines keep their order. An IOException reaches the
	 * caller, which shows a toast.
	 */
	public void removeHostKey(String host) throws IOException {// removes a
																// failing key
																// from host
																// file
		File file = new File(knownHostsFile);
		List<String> lines = new LinkedList<String>();

		// load the host file
		Scanner s = new Scanner(new FileInputStream(file), "UTF-8");
		while (s.hasNextLine())
			lines.add(s.nextLine());
		s.close();

		// write out all but the desired host to the host file
		BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
		for (String l : lines) {
			String h = l.split(" ")[0];// host field, [host]:port off port 22
			if (!h.equals(host) && !h.startsWith("[" + host + "]:")) {
				bw.write(l);
				bw.newLine();
			}
		}
		bw.flush();
		bw.close();
	}

	/**
	 * Rebuilds the whole table from the lists. Ping bars come first in tableRow, then button rows
	 * reuse tableRow from index 0. buttonTexts and buttonColors need at least 2*numberOfRows-1
	 * entries, which loadSettings provides when numberOfRows = (numberOfButtons+1)/2. Any
	 * exception becomes a short toast and leaves the table partly built.
	 */
	public void refreshButtons() { // method to refresh buttons
		try {
			// Sized numberOfRows+4 so that all four ping rows fit even with a single button row.
			TableRow[] tableRow = new TableRow[numberOfRows + 4]; // room for
																	// the ping
																	// rows
			TableLayout tableLayout = null;
			ProgressBar[] progressBars = new ProgressBar[numberOfRows + 1];
			TextView[] hostButtons = null;
			// button layout params: match parent height with a weight of 3
			TableRow.LayoutParams trp = new TableRow.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 3);
			// row layout params: wrap content
			TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			Integer b = 0; // initialise row tracker

			tableLayout = findViewById(R.id.thetablelayout); // assign
																			// layout

			tableLayout.removeAllViews(); // remove any previous layout or
											// buttons
			// set the size etc of the ping bars
			if (showPing1 == true) {
				tableRow[b] = new TableRow(this);
				tableRow[b].setLayoutParams(tlp);

				// A new array each time. Only index b is used, and the views already live in the
				// table.
				hostButtons = new TextView[numberOfRows + 4];
				hostButtons[b] = new TextView(this);
				hostButtons[b].setTextSize(16);
				hostButtons[b].setText("  " + pingHost1);
				hostButtons[b].setTextColor(textColor);// set text color
				hostButtons[b].setBackgroundResource(R.drawable.btn_orangebutton);// orange
																					// until
																					// the
																					// first
																					// ping
																					// result
				hostButtons[b].setLayoutParams(trp);

				// pingHost looks up 500000+buttonId, so ping bar n must keep the id 500000+n.
				hostButtons[b].setId(500001);
				hostButtons[b].setPadding(5, 5, 5, 5);
				tableRow[b].addView(hostButtons[b]);

				tableLayout.addView(tableRow[b]);

				View spacer = new View(this);// create a spacer
				spacer.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, 25));
				spacer.setBackgroundColor(Color.TRANSPARENT);
				b++; // iterate b
				tableLayout.addView(spacer);
			}

			if (showPing2 == true) {
				tableRow[b] = new TableRow(this);
				tableRow[b].setLayoutParams(tlp);

				hostButtons = new TextView[numberOfRows + 4];
				hostButtons[b] = new TextView(this);
				hostButtons[b].setTextSize(16);
				hostButtons[b].setText("  " + pingHost2);
				hostButtons[b].setTextColor(textColor);// set text color
				hostButtons[b].setBackgroundResource(R.drawable.btn_orangebutton);// orange
																					// until
																					// the
																					// first
																					// ping
																					// result
				hostButtons[b].setLayoutParams(trp);

				hostButtons[b].setId(500002);
				hostButtons[b].setPadding(5, 5, 5, 5);
				tableRow[b].addView(hostButtons[b]);

				tableLayout.addView(tableRow[b]);

				View spacer = new View(this);// create a spacer
				spacer.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, 25));
				spacer.setBackgroundColor(Color.TRANSPARENT);
				b++; // iterate b
				tableLayout.addView(spacer);
			}

			if (showPing3 == true) {
				tableRow[b] = new TableRow(this);
				tableRow[b].setLayoutParams(tlp);

				hostButtons = new TextView[numberOfRows + 4];
				hostButtons[b] = new TextView(this);
				hostButtons[b].setTextSize(16);
				hostButtons[b].setText("  " + pingHost3);
				hostButtons[b].setTextColor(textColor);// set text color
				hostButtons[b].setBackgroundResource(R.drawable.btn_orangebutton);// orange
																					// until
																					// the
																					// first
																					// ping
																					// result
				hostButtons[b].setLayoutParams(trp);

				hostButtons[b].setId(500003);
				hostButtons[b].setPadding(5, 5, 5, 5);
				tableRow[b].addView(hostButtons[b]);

				tableLayout.addView(tableRow[b]);

				View spacer = new View(this);// create a spacer
				spacer.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, 25));
				spacer.setBackgroundColor(Color.TRANSPARENT);
				b++; // iterate b
				tableLayout.addView(spacer);
			}

			if (showPing4 == true) {
				tableRow[b] = new TableRow(this);
				tableRow[b].setLayoutParams(tlp);

				hostButtons = new TextView[numberOfRows + 4];
				hostButtons[b] = new TextView(this);
				hostButtons[b].setTextSize(16);
				hostButtons[b].setText("  " + pingHost4);
				hostButtons[b].setTextColor(textColor);// set text color
				hostButtons[b].setBackgroundResource(R.drawable.btn_orangebutton);// orange
																					// until
																					// the
																					// first
																					// ping
																					// result
				hostButtons[b].setLayoutParams(trp);

				hostButtons[b].setId(500004);
				hostButtons[b].setPadding(5, 5, 5, 5);
				tableRow[b].addView(hostButtons[b]);

				tableLayout.addView(tableRow[b]);

				View spacer = new View(this);// create a spacer
				spacer.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, 25));
				spacer.setBackgroundColor(Color.TRANSPARENT);
				b++; // iterate b
				tableLayout.addView(spacer);
			}

			// now add the proper buttons
			b = 0; // button rows are counted from zero

			String btnColourSelection = "#000000"; // initialise btnColorSelection
													// outside of loop

			while (b < numberOfRows) {

				tableRow[b] = new TableRow(this); // add a new row

				tableRow[b].setLayoutParams(tlp); // set with table layout
													// params (wrap)

				RelativeLayout view1 = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.custom_button, null);// takes custom button
											// layout from res
				RelativeLayout view2 = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.custom_button, null);// takes custom button
											// layout from res

				progressBars[b] = view1
						.findViewById(R.id.progressBar);

				// Progress bar ids are the button ids plus 2000: 3001+b against 1001+b, and 4001+b
				// against 2001+b. The click listener and runSshCommand rely on this offset.
				progressBars[b].setId(3001 + b);

				ProgressBar progressBar2 = view2
						.findViewById(R.id.progressBar);

				progressBar2.setId(4001 + b);

				view1.setLayoutParams(trp);
				view2.setLayoutParams(trp);

				Button hostButton1 = view1.findViewById(R.id.button);
				hostButton1.setId(1001 + b);

				Button hostButton2 = view2.findViewById(R.id.button);
				hostButton2.setId(2001 + b);

				// we can set onclicks up here
				hostButton1.setOnClickListener(buttonClickListener);
				hostButton1.setOnLongClickListener(buttonLongClickListener);

				// Row b holds buttons 2b+1 and 2b+2, at list indices b*2 and b*2+1.
				if (buttonTexts.get(b * 2).length() > 0) {
					hostButton1.setText(buttonTexts.get(b * 2));
				} else {
					if (buttonColors.get(b * 2).equals("Invisible") == true) {
						// invisible buttons get no text
						hostButton1.setText(null);
					} else {
						hostButton1.setText("Your Text Here");// otherwise use a
																// default button
																// text
					}
				}

				String custColor = buttonColors.get(b * 2);
				// A custom colour is stored as "Custom:" followed by a colour string; for example
				// "Custom:#336699" splits into "Custom" and "#336699". btnColourSelection is
				// shared across the loop and changes only when a Custom value is parsed.
				if (custColor.contains("Custom") == true) {// custom colours are
															// stored as
															// Custom:#colour
					String[] custColorSplit = custColor.split(":");
					custColor = custColorSplit[0];
					btnColourSelection = custColorSplit[1];
				}
				
				GradientDrawable gd;
				switch (custColor) {
				case "Raspberry":
					hostButton1
							.setBackgroundResource(R.drawable.btn_raspberrybutton);
					break;
				case "Grey":
					hostButton1.setBackgroundResource(R.drawable.btn_greybutton);
					break;
				case "Blue":
					hostButton1.setBackgroundResource(R.drawable.btn_bluebutton);
					break;
				case "Teal":
					hostButton1.setBackgroundResource(R.drawable.btn_tealbutton);
					break;
				case "Green":
					hostButton1
							.setBackgroundResource(R.drawable.btn_greenbutton);
					break;
				case "Purple":
					hostButton1
							.setBackgroundResource(R.drawable.btn_purplebutton);
					break;
				case "Orange":
					hostButton1
							.setBackgroundResource(R.drawable.btn_orangebutton);
					break;
				case "Red":
					hostButton1.setBackgroundResource(R.drawable.btn_redbutton);
					break;
				case "Translucent Blue":
					hostButton1
							.setBackgroundResource(R.drawable.btn_custombluebutton);
					break;
				case "Translucent White":
					hostButton1
							.setBackgroundResource(R.drawable.btn_customwhitebutton);
					break;
				case "Invisible":
					hostButton1
							.setBackgroundResource(R.drawable.btn_invisibutton);
					// An invisible button loses its click listener but keeps the long click, so
					// its settings can still be opened.
					hostButton1.setOnClickListener(null);
					break;
				case "Custom":
					gd = new GradientDrawable();
					gd.setCornerRadius(35);// sets drawables corner radius
					gd.setColor(Color.parseColor(btnColourSelection));
					hostButton1.setBackground(gd);
					break;
				default:// use raspberry if color not set or unknown
					hostButton1
							.setBackgroundResource(R.drawable.btn_raspberrybutton);
					break;
				}

				// set text color
				hostButton1.setTextColor(textColor);
				hostButton2.setTextColor(textColor);

				hostButton1.setTextSize(16);
				hostButton2.setTextSize(16);

				tableRow[b].addView(view1); // add button layout to table row

				View spacer1 = new View(this); // create a spacer
				spacer1.setLayoutParams(new TableRow.LayoutParams(20,
						LayoutParams.MATCH_PARENT));
				spacer1.setBackgroundColor(Color.TRANSPARENT); // set
																// transparent
				hostButton2.setOnClickListener(buttonClickListener);
				hostButton2.setOnLongClickListener(buttonLongClickListener);

				// Worked: with 3 buttons, row 0 tests 2 < 4 and gets a second button, and row 1
				// tests 4 < 4 and gets the placeholder. view2 is added either way, so both columns
				// keep the same width.
				if (((b + 1) * 2) < (numberOfButtons + 1)) { // does this row
																// have a
																// second
																// button?

					if (buttonTexts.get(b * 2 + 1).length() > 0) {
						hostButton2.setText(buttonTexts.get(b * 2 + 1));
					} else {
						if (buttonColors.get(b * 2 + 1).equals("Invisible") == true) {
							// invisible buttons get no text
							hostButton2.setText(null);
						} else {
							hostButton2.setText("Your Text Here");// otherwise
																	// use a
																	// default
																	// button
																	// text
						}
					}

					custColor = buttonColors.get(b * 2 + 1);
					if (custColor.contains("Custom") == true) {
						String[] custColorSplit = custColor.split(":");
						custColor = custColorSplit[0];
						btnColourSelection = custColorSplit[1];
					}
					
					switch (custColor) {
					case "Red":
						hostButton2.setBackgroundResource(R.drawable.btn_redbutton);
						break;
					case "Raspberry":
						hostButton2
								.setBackgroundResource(R.drawable.btn_raspberrybutton);
						break;
					case "Grey":
						hostButton2
								.setBackgroundResource(R.drawable.btn_greybutton);
						break;
					case "Blue":
						hostButton2.setBackgroundResource(R.drawable.btn_bluebutton);
						break;
					case "Teal":
						hostButton2.setBackgroundResource(R.drawable.btn_tealbutton);
						break;
					case "Green":
						hostButton2.setBackgroundResource(R.drawable.btn_greenbutton);
						break;
					case "Purple":
						hostButton2.setBackgroundResource(R.drawable.btn_purplebutton);
						break;
					case "Orange":
						hostButton2.setBackgroundResource(R.drawable.btn_orangebutton);
						break;
					case "Translucent Blue":
						hostButton2
								.setBackgroundResource(R.drawable.btn_custombluebutton);
						break;
					case "Translucent White":
						hostButton2
								.setBackgroundResource(R.drawable.btn_customwhitebutton);
						break;
					case "Invisible":
						hostButton2
								.setBackgroundResource(R.drawable.btn_invisibutton);
						hostButton2.setOnClickListener(null);
						break;
					case "Custom":
						gd = new GradientDrawable();
						gd.setCornerRadius(35);// sets drawables corner radius
						gd.setColor(Color.parseColor(btnColourSelection));
						hostButton2.setBackground(gd);
						break;
					default:// use raspberry if color not set or unknown
						hostButton2
								.setBackgroundResource(R.drawable.btn_raspberrybutton);
						break;
					}

					tableRow[b].addView(spacer1); // add spacer to table row
				} else { // no second button in this row, so show a
							// transparent placeholder
					tableRow[b].addView(spacer1);
					hostButton2.setBackgroundResource(android.R.color.transparent);
					hostButton2.setText(" ");
				}

				tableRow[b].addView(view2);

				View spacer = new View(this);// create a spacer
				spacer.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, 20));
				spacer.setBackgroundColor(Color.TRANSPARENT);

				tableLayout.addView(tableRow[b]);
				tableLayout.addView(spacer);
				b++; // iterate b (tableRows iterator)

			}

		} catch (Exception e) {
			Toast toast = Toast.makeText(getApplicationContext(),
					e.toString(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}

	}

	// method to show an add host key dialog
	public void showAddHostKeyDialog() {
		// Acts on the hostKey field captured by the last failed strict connection. Show Key closes
		// and reopens this dialog before showing the toast, so Add Key is still available after
		// the key has been viewed.
		AlertDialog.Builder addHostKeyDialogBuilder = new AlertDialog.Builder(
				this);

		addHostKeyDialogBuilder.setTitle("Add Host Key");
		addHostKeyDialogBuilder
				.setMessage("Strict Host Key Checking is enabled. Strict Host Key checking can be disabled via the app settings but your connection will be more secure with it turned on. An entry for this host does not exist in the app cache. Would you like to add it?");

		addHostKeyDialogBuilder.setPositiveButton("Add Key",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// add the host key
						try {
							saveHostKey(hostKey);
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								public void run() {
									showToast("Error - failed to write host key.");
								}
							});
						}
						dialog.dismiss();
					}
				});

		addHostKeyDialogBuilder.setNeutralButton("Show Key",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// show new host key
						dialog.dismiss();
						showAddHostKeyDialog();
						showToast("Host:" + lastHostName + "\n\nType:"
								+ hostKey.getType() + "\n\nFingerprint:"
								+ hostFingerprint + "\n\nKey:" + hostKey.getKey());

					}
				});

		addHostKeyDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		addHostKeyDialogBuilder.create().show();
	}

	public void runSshCommand(final String pingIp, final Integer port,
			final String username, final String sshPassword,
			final Boolean usesshkey, final String rsakeypath,
			final String buttonCommand, final Boolean showOutput,
			final Integer progressBarId) {// method to run ssh command in
											// background

		final String host = pingIp;// declare as final essential
		// Taking off 2000 gives back the button view id, and then the click listener's mapping
		// applies. Progress bar 3002 gives id 1002 and button 3; 4001 gives id 2001 and button 2.
		// The result indexes connectionInProgress, so it must fall within the list that
		// loadSettings built.
		final Integer buttonNumber = (progressBarId - 2000 - 1) % 1000 * 2
				+ (progressBarId - 2000) / 1000;// button number from the
													// progress bar id

		if (connectionInProgress.get(buttonNumber - 1) == true) {
			return;// a command for this button is already running
		}

		connectionInProgress.set(buttonNumber - 1, true);// set connection in
															// progress

		final String command = buttonCommand;

		String password = null;

		try {// derive the key from the master password and decrypt the
				// stored password
			String derivedSeed = MasterKeyHasher.decode(masterPassword);
			// SHA-1 gives 20 bytes, and the copyOf below keeps bytes 0 to 15 as the AES key.
			// Changing the hash, the charset or the length changes the key, and passwords already
			// stored under the old key will no longer decrypt.
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte hashedKey[] = derivedSeed.getBytes("UTF-8");
			hashedKey = sha.digest(hashedKey);
			hashedKey = Arrays.copyOf(hashedKey, 16);// only use the first 128
														// bits

			password = AesCipher.decrypt(sshPassword, hashedKey);// try to
																			// decrypt
																			// the
																			// stored
																			// password
		} catch (Exception e) {// decryption error or restore detected

			try {
				// If the alias is present, the decryption itself failed. If it is missing, the
				// keystore entry is gone, and that is taken as a restore.
				if (MasterKeyHasher.getKeyAliases().contains("RaspberrySSHKey") == true) {// the
																						// key
																						// exists
																						// but
																						// decryption
																						// failed
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("No password set or key/password decryption error");
						}
					});
				} else {// no key in the keystore indicates a restore, so the
						// user needs to create a new key and re-enter the
						// master password
					connectionInProgress.set(buttonNumber - 1, false);// release
																		// any
																		// other
																		// threads
					Intent intent = new Intent(MainActivity.this,
							Security.class);
					intent.putExtra(
							"BLURB",
							"No encryption key detected! We have detected that the app has been restored or its keys deleted. You must create a new key and re-enter your master password. The master password you choose must be the same as the one used previously if you want the app to be able to decrypt saved/restored SSH passwords.");
					intent.putExtra("RestoreDetected", true);
					startActivity(intent);
					return;
				}
			} catch (Exception e1) {
			}
		}

		// show the progress bar
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressBar progressBar = findViewById(progressBarId);
				progressBar.setVisibility(View.VISIBLE);
			}
		});

		String buffer = "";
		String bufferError = "";
		String bufferUnknown = "";// a 3rd stream will be used if some unknown
									// output is returned

		InputStream in;
		InputStream err;
		InputStream unknown;// a 3rd stream will be used if some unknown output
							// is returned

		JSch jsch = new JSch();// setup new jsch instance

		Session session = null;

		try {

			// Known hosts are loaded only in strict mode. knownHostsFile comes from
			// setupKnownHostsFile and stays null if external storage was not mounted at the first
			// resume.
			if (strictHostChecking == true) {
				jsch.setKnownHosts(new FileInputStream(knownHostsFile));// check
																	// with
																	// known
																	// hosts
																	// file
			}

			// With a key, the decrypted value is the key passphrase, and an empty one loads the
			// key without a passphrase. Without a key, the same value is the login password.
			if (usesshkey == true) {// add the ssh key, with its password if
									// one is set
				if (password.length() == 0) {
					jsch.addIdentity(rsakeypath);
				} else {
					jsch.addIdentity(rsakeypath, password);
				}
			}
			session = jsch.getSession(username, host, port);

			if (usesshkey == false) { // password only set if not using ssh key
				session.setPassword(password);// set the password for the session
			}

			// Set explicitly in both cases rather than left to the library default.
			if (strictHostChecking == true) {
				Properties hostKeyConfig = new Properties();
				hostKeyConfig.put("StrictHostKeyChecking", "yes");
				session.setConfig(hostKeyConfig);
			} else {
				// set to no manually
				Properties hostKeyConfig = new Properties();
				hostKeyConfig.put("StrictHostKeyChecking", "no");
				session.setConfig(hostKeyConfig);
			}

			// sshTimeout is in milliseconds, read from the "sshtimeout" pref in onResume, with a
			// default of 10000.
			session.connect(sshTimeout);// uses the SSH timeout

			ChannelExec channel = (ChannelExec) session.openChannel("exec");// set channel
																	// to execute
																	// a command
			channel.setCommand(command);// set the channel command
			channel.connect();

			// set up streams

			in = channel.getInputStream();
			err = channel.getErrStream();
			unknown = channel.getExtInputStream();

			// One 1024-byte buffer serves all three streams. Each read is copied into a String at
			// once, so reusing the buffer does not mix their contents.
			byte[] tmp = new byte[1024];

			while (true) {

				// available() does not block, so each pass drains only what has already arrived.
				// The outer loop keeps polling until the close check below passes.
				while (in.available() > 0) {
					int i = in.read(tmp, 0, 1024);
					if (i < 0)
						break;
					buffer = buffer + new String(tmp, 0, i);
				}

				while (err.available() > 0) {
					int i = err.read(tmp, 0, 1024);
					if (i < 0)
						break;
					bufferError = bufferError + (new String(tmp, 0, i));
				}

				while (unknown.available() > 0) {// if returns unknown stream
													// append contents to buffer
													// text
					int i = unknown.read(tmp, 0, 1024);
					if (i < 0)
						break;
					bufferUnknown = bufferUnknown + (new String(tmp, 0, i));
				}

				if (channel.isClosed()) {// channel closed check
					// Data can still arrive between the drain loops and the close check. Going
					// round again here keeps the tail of in from being lost before the streams are
					// closed.
					if (in.available() > 0) {
						continue;
					}

					in.close();// close the streams
					err.close();
					unknown.close();// close unknown stream

					// Output is always collected but only shown when debug mode or this button's
					// showOutput is on. When showOutput is on, the dialog replaces the debug
					// toast, so the two never appear together.
					if (debugMode == true || showOutput == true) {// if debug
																	// mode
																	// print
																	// results
						if (buffer == "" && bufferError == ""
								&& bufferUnknown == "") {
							buffer = "No Info Available";
						}

						final String text = buffer;// final copies to pass to
													// the ui thread
						final String errMsg = bufferError;
						final String unknownMsg = bufferUnknown;

						runOnUiThread(new Runnable() {// toasts and dialogs
														// must be shown on
														// the UI thread
							public void run() {
								if (debugMode == true && showOutput == false) {
									showToast(text + errMsg
											+ unknownMsg);// show text, error and
															// unknown message
															// to user in debug
															// mode
								}

								if (showOutput == true) {
									showOutputDialog(command, text + errMsg
											+ unknownMsg);// show output dialog
								}
							}
						});
					}

					break; // break runs the disconnect code

				}// if channel closed then exit

				// Without the fix the loop polls with no pause between passes. With it each pass
				// waits 500 ms, so output can appear up to half a second late.
				if (jvmThreadFix == true) {// delay 1/2s between polls (jvm
											// thread fix)
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
			} // end of while true loop

			channel.disconnect();// disconnect the channel
			session.disconnect(); // disconnect the session

			runOnUiThread(new Runnable() {
				public void run() {
					// hide the progress bars again
					ProgressBar progressBar = findViewById(progressBarId);
					progressBar.setVisibility(View.GONE);
				}
			});

			connectionInProgress.set(buttonNumber - 1, false);// release thread
																// for other uses

		} catch (final Exception e) {// catch any of the above triggered
										// exceptions
			if (session != null) {
				session.disconnect();
			}

			String errorString = e.toString();// obtain error for processing by
												// app

			lastHostName = host;

			runOnUiThread(new Runnable() {
				public void run() {
					// hide the progress bars again
					ProgressBar progressBar = findViewById(progressBarId);
					progressBar.setVisibility(View.GONE);
				}
			});

			connectionInProgress.set(buttonNumber - 1, false);// release thread
																// for other uses

			if (strictHostChecking == false) {// if strict host checking
												// disabled

				if (errorString.contains("No such file or directory") == true) {// RSA
																				// file
																				// wrong
																				// path
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("Error - cant seem"
									+ " to find the RSA key. No such file or directory");
						}
					});
				} else if (errorString.contains("invalid privatekey") == true) {// if
																				// RSA
																				// file
																				// is
																				// invalid
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("Error - could not connect."
									+ " The RSA key seems to be" + " invalid...");
						}
					});
				} else if (errorString.contains("failed to connect") == true) {// device
																				// offline
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("Error - could not connect."
									+ " Check host/ip address and that the"
									+ " device is on.");
						}
					});
				} else if (errorString.contains("Unable to resolve host") == true) {// if
																					// host
																					// cant
																					// be
																					// resolved
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("Error - unable to resolve host."
									+ " Check the host name.");
						}
					});
				} else if (errorString.contains("Auth fail") == true) {// authentication
																		// failed
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("Error - authentication failure."
									+ " Check user name and password.");
						}
					});
				} else if (errorString.contains("USERAUTH fail") == true) {// ssh
																			// key
																			// auth
																			// error
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("Error - an authentication failure has oc"
									+ "curred."
									+ " If you are using an SSH key protected"
									+ " with a password check it is correct.");
						}
					});
				} else {// if some other error occurs
					runOnUiThread(new Runnable() {
						public void run() {
							// print out actual error string
							showToast("Error - check your settings and that the device is on and"
									+ " connected! " + e);
						}
					});
				}

				return;// return
			}

			// strict host checking enabled, try to get host key
			try {
				// Stores the session's host key and fingerprint for the dialogs. Any failure here,
				// including a null session when the connection never got that far, leaves
				// showNewKey false, so the Show New Key button is not offered.
				hostKey = session.getHostKey();
				hostFingerprint = hostKey.getFingerPrint(jsch);
				showNewKey = true;
			} catch (Exception e1) {
				showNewKey = false;
			}

			// Errors are matched on the exception text, in this order. "reject HostKey" is tested
			// first, so a message containing it always leads to the add dialog rather than a
			// toast.
			if (errorString.contains("reject HostKey") == true) {// host not in
																// known hosts,
																// prompt to
																// add key

				runOnUiThread(new Runnable() {
					public void run() {
						showAddHostKeyDialog();
					}
				});

			} else if (errorString.contains("invalid privatekey") == true) {// if
																			// RSA
																			// file
																			// is
																			// invalid
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Error - could not connect."
								+ " The RSA key seems to be" + " invalid...");
					}
				});

			} else if (errorString.contains("No such file or directory") == true) {// RSA
																					// file
																					// wrong
																					// path
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Error - cant seem"
								+ " to find the RSA key. No such file or directory");
					}
				});

			} else if (errorString.contains("failed to connect") == true) {// device
																			// offline
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Error - could not connect."
								+ " Check host/ip address and that the"
								+ " device is on.");
					}
				});
			} else if (errorString.contains("invalid base64 data") == true
					|| errorString.contains("HostKey has been changed") == true) {// key
																					// no
																					// longer
																					// matches
																					// the
																					// saved
																					// host
																					// key,
																					// show
																					// warning
				runOnUiThread(new Runnable() {
					public void run() {
						showHostKeyMismatchDialog();
					}
				});

			} else if (errorString.contains("Unable to resolve host") == true) {// if
																				// host
																				// cant
																				// be
																				// resolved
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Error - unable to resolve host."
								+ " Check the host name.");
					}
				});
			} else if (errorString.contains("Auth fail") == true) {// authentication
																	// failed
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Error - authentication failure."
								+ " Check user name and password.");
					}
				});
			} else if (errorString.contains("USERAUTH fail") == true) {// ssh
																		// key
																		// auth
																		// error
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Error - an authentication failure has oc"
								+ "curred."
								+ " If you are using an SSH key protected"
								+ " with a password check it is correct.");
					}
				});
			} else {// else some other error, print out the error

				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Error - check your settings and that the device is on and"
								+ " connected! " + e);
					}
				});
			}
		}
	}

	/**
	 * A response over 20 characters uses the small text style. The text is black regardless of the
	 * app's textColor.
	 */
	public void showOutputDialog(String cmd, String response) {

		Integer responseLength = response.length();

		AlertDialog.Builder outputDialog = new AlertDialog.Builder(this);

		ScrollView sv = new ScrollView(getApplicationContext());

		TextView outputTextView = new TextView(getApplicationContext());
		outputTextView.setText("\n" + response);// add extra new line
		if (responseLength > 20) {// if string length greater than 20 chars
			// font size to small
			outputTextView.setTextAppearance(this,
					android.R.style.TextAppearance_Small);
		} else {
			// default to medium font size
			outputTextView.setTextAppearance(this,
					android.R.style.TextAppearance_Medium);
		}
		outputTextView.setTextColor(Color.BLACK);// set text color to
													// black
		outputTextView.setPadding(30, 30, 30, 20);// set padding

		sv.addView(outputTextView);

		outputDialog.setTitle("Command: " + cmd);

		outputDialog.setView(sv);

		outputDialog.setPositiveButton("DISMISS",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = outputDialog.create();
		alert.show();
	}

	// method to show a SSH host key mismatch on previous entry
	public void showHostKeyMismatchDialog() {// show warning about host
												// mismatch
		AlertDialog.Builder addHostKeyDialogBuilder = new AlertDialog.Builder(
				this);

		addHostKeyDialogBuilder.setTitle("WARNING Host Key Mismatch");
		addHostKeyDialogBuilder
				.setMessage("The Host Key does NOT match the host key already saved for this connection or the key is corrupt. If you are not expecting this you may be victim of a man in the middle attack. Proceed with caution. If you are expecting this click 'Delete Old Key' to delete the old key from the cache. You will be prompted to save the new key next time you try to connect. If you are not expecting this press 'Cancel' to return to the app. See app Help for more information.");

		addHostKeyDialogBuilder.setPositiveButton("Delete Old Key",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// delete the old host key
						try {
							// Only the old entry is deleted here, and the new key is not saved.
							// The next connection gets "reject HostKey" and offers Add Key.
							removeHostKey(lastHostName);
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								public void run() {
									showToast("Error - failed to delete old host key and add new host key.");
								}
							});
						}
						dialog.dismiss();

					}
				});

		// Offered only when a key was captured for the last failure.
		if (showNewKey == true) {
			addHostKeyDialogBuilder.setNeutralButton("Show New Key",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// show new host key
							dialog.dismiss();
							showHostKeyMismatchDialog();
							showToast("Host:" + lastHostName + "\n\nType:"
									+ hostKey.getType() + "\n\nFingerprint:"
									+ hostFingerprint + "\n\nKey:"
									+ hostKey.getKey());
						}
					});
		}

		addHostKeyDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		addHostKeyDialogBuilder.create().show();
	}

	// initialise the known hosts file
	public void setupKnownHostsFile() {
		try {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// check storage is
													// available to use

				knownHostsFile = getExternalFilesDir(null).getPath();

				knownHostsFile = knownHostsFile + "/known_hosts";
				try {

					File file = new File(knownHostsFile);

					if (!file.exists()) {// create the file if it doesn't exist
						file.createNewFile();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"No media available to create host file "
								+ "- enabling strict known hosts will not work.",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Rebuilds every per-button list in step, one entry per button: list index x holds button x+1,
	 * read from pref keys ending in x+1. connectionInProgress is rebuilt too, which clears every
	 * in-progress flag. Needs numberOfButtons set first.
	 */
	public void loadSettings() {

		pingIps.clear(); // clear any previous array data
		ports.clear();
		usernames.clear();
		passwords.clear();
		useSshKeys.clear();
		rsaKeyPaths.clear();
		buttonTexts.clear();
		buttonCommands.clear();
		showOutputs.clear();
		buttonColors.clear();
		connectionInProgress.clear();

		for (int x = 0; x < numberOfButtons; x++) {

			String tabIterator = Integer.toString(x + 1);

			connectionInProgress.add(false);// initial state is not in
											// progress

			if (prefs.contains("PINGIP" + tabIterator) == true) {
				pingIps.add(prefs.getString("PINGIP" + tabIterator, ""));
			} else {
				pingIps.add("");
			}

			if (prefs.contains("PORT" + tabIterator) == true) {
				ports.add(prefs.getString("PORT" + tabIterator, ""));
			} else {
				// A missing port defaults to the string "22", which is parsed only when the button
				// is clicked.
				ports.add("22");
			}

			if (prefs.contains("USERNAME" + tabIterator) == true) {
				usernames.add(prefs.getString("USERNAME" + tabIterator, ""));
			} else {
				usernames.add("");
			}

			if (prefs.contains("PASSWORD" + tabIterator) == true) {
				passwords.add(prefs.getString("PASSWORD" + tabIterator, ""));
			} else {
				passwords.add("");
			}

			if (prefs.contains("USERSAKEY" + tabIterator) == true) {
				useSshKeys.add(prefs.getBoolean("USERSAKEY" + tabIterator,
						false));
			} else {
				useSshKeys.add(false);
			}

			if (prefs.contains("RSAKEYPATH" + tabIterator) == true) {
				rsaKeyPaths.add(prefs.getString("RSAKEYPATH" + tabIterator,
						"null"));
			} else {
				// A missing key path is stored as the text "null", not as a null reference.
				rsaKeyPaths.add("null");
			}

			// use "Raspberry" as default or actual color if set
			String customizedOverrideColor = "Raspberry";
			// An empty stored colour counts as unset and becomes Raspberry.
			if (prefs.contains("BTNCOLOR" + tabIterator) == true
					&& prefs.getString("BTNCOLOR" + tabIterator, "").equals("") == false) {
				buttonColors.add(prefs.getString("BTNCOLOR" + tabIterator,
						""));
				customizedOverrideColor = prefs.getString("BTNCOLOR"
						+ tabIterator, "");
			} else {
				buttonColors.add("Raspberry");
			}

			// Blank text stays blank whatever the colour. refreshButtons decides between "Your
			// Text Here" and no text.
			if (prefs.contains("BTNTEXT" + tabIterator) == true) {
				if (prefs.getString("BTNTEXT" + tabIterator, "").equals("") == true) {
					if (customizedOverrideColor.equals("Invisible")) {
						buttonTexts.add(""); // add in as blank
					} else {
						buttonTexts.add(""); // add in as blank
					}
				} else {
					buttonTexts.add(prefs.getString("BTNTEXT" + tabIterator, ""));
				}

			} else {
				buttonTexts.add(""); // add in as blank
			}

			if (prefs.contains("COMMANDONE" + tabIterator) == true) {
				buttonCommands.add(prefs.getString("COMMANDONE" + tabIterator,
						""));
			} else {
				buttonCommands.add("Your Command Here");
			}

			if (prefs.contains("SHOWOUTPUT" + tabIterator) == true) {
				showOutputs.add(prefs.getBoolean("SHOWOUTPUT" + tabIterator,
						false));
			} else {
				showOutputs.add(false);
			}
		} // end of for loop
	}

	/**
	 * An empty name saves as "No Name Entered". Tapping outside does not close the dialog.
	 */
	public void showSaveSettingsDialog() {// show a dialog to take in a name for the
									// config file
		try {

			LayoutInflater li = LayoutInflater.from(this);
			View saveSettingsPromptView = li
					.inflate(R.layout.prompt, null);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			// set prompt.xml to alertdialog builder
			alertDialogBuilder.setView(saveSettingsPromptView);

			final EditText userInput = saveSettingsPromptView
					.findViewById(R.id.userInput);

			// set dialog message
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (userInput.getText().toString().isEmpty() == true) {
										saveFileName = "No Name Entered";
									} else {
										saveFileName = userInput.getText()
												.toString();
									}
									saveSettingsToFile();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();

		} catch (Exception e) {
		}

	}

	/**
	 * Shown on first run and whenever a button numbered above 2 is pressed.
	 */
	public void showThankYouDialog() { // show a dialog thanking user
		// create from default builder
		new AlertDialog.Builder(this)
				.setTitle("Thank You")
				.setMessage(
						"Hello and thank you for trying the Lite version of Raspberry SSH...\n\nThe Lite version gives you the chance to try and test the app but only the first two buttons work and you can't load saved config files. If you need more functionality and want to get rid of this splash screen please purchase the full version.\n\nHave an awesome day.\n")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();

	}

	public void saveSettingsToFile() {
		try {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// check storage is available
													// to use

				String dir = getExternalFilesDir(null).getPath();

				try {
					File file = new File(dir + "/" + saveFileName + ".txt"); // set
																				// save
																				// filename
																				// here

					if (!file.exists()) {
						file.createNewFile();
					}

					// Overwrites any existing file with the same name.
					FileWriter fw = new FileWriter(file.getAbsoluteFile()); // set
																			// the
																			// filewriter
																			// to
																			// write
																			// to
																			// file
					BufferedWriter bw = new BufferedWriter(fw);

					bw.write("Ver3-6");// save file format version
					bw.newLine();
					bw.flush();

					// write global app settings
					bw.write(Boolean.toString(debugMode));
					bw.newLine();
					bw.flush();
					bw.write(Boolean.toString(overrideMode));
					bw.newLine();
					bw.flush();

					bw.write("NumberOfTabs");
					bw.newLine();
					bw.flush();
					bw.write(Integer.toString(numberOfButtons));
					bw.newLine();
					bw.flush();
					bw.write(Integer.toString(numberOfRows));
					bw.newLine();
					bw.flush();
					// spare saves
					bw.write("No Of Buttons Tab 2");
					bw.newLine();
					bw.write("No Of Rows Tab 2");
					bw.newLine();
					bw.write("No Of Buttons Tab 3");
					bw.newLine();
					bw.write("No Of Rows Tab 3");
					bw.newLine();
					bw.write("No Of Buttons Tab 4");
					bw.newLine();
					bw.write("No Of Rows Tab 4");
					bw.newLine();
					bw.write("No Of Buttons Tab 5");
					bw.newLine();
					bw.write("No Of Rows Tab 5");
					bw.newLine();
					bw.flush();
					bw.write("Spare Global Setting 3");
					bw.newLine();
					bw.flush();
					bw.write("Spare Global Setting 4");
					bw.newLine();
					bw.flush();

					// write ping settings
					// write ping show state
					bw.write(Boolean.toString(showPing1));
					bw.newLine();
					bw.flush();
					bw.write(Boolean.toString(showPing2));
					bw.newLine();
					bw.flush();
					bw.write(Boolean.toString(showPing3));
					bw.newLine();
					bw.flush();
					bw.write(Boolean.toString(showPing4));
					bw.newLine();
					bw.flush();
					// write ping addresses
					bw.write(pingHost1);
					bw.newLine();
					bw.flush();
					bw.write(pingHost2);
					bw.newLine();
					bw.flush();
					bw.write(pingHost3);
					bw.newLine();
					bw.flush();
					bw.write(pingHost4);
					bw.newLine();
					bw.flush();

					// spare ping settings
					bw.write("Spare Ping Setting 1");
					bw.newLine();
					bw.write("Spare Ping Setting 2");
					bw.newLine();
					bw.write("Spare Ping Setting 3");
					bw.newLine();
					bw.write("Spare Ping Setting 4");
					bw.newLine();

					bw.write("Spare Ping Setting 5");
					bw.newLine();
					bw.write("Spare Ping Setting 6");
					bw.newLine();
					bw.write("Spare Ping Setting 7");
					bw.newLine();
					bw.write("Spare Ping Setting 8");
					bw.newLine();
					bw.flush();

					bw.write("Spare Ping Setting 9");
					bw.newLine();
					bw.write("Spare Ping Setting 10");
					bw.newLine();
					bw.write("Spare Ping Setting 11");
					bw.newLine();
					bw.write("Spare Ping Setting 12");
					bw.newLine();

					bw.write("Spare Ping Setting 13");
					bw.newLine();
					bw.write("Spare Ping Setting 14");
					bw.newLine();
					bw.write("Spare Ping Setting 15");
					bw.newLine();
					bw.write("Spare Ping Setting 16");
					bw.newLine();
					bw.flush();

					bw.write("Spare Ping Setting 17");
					bw.newLine();
					bw.write("Spare Ping Setting 18");
					bw.newLine();
					bw.write("Spare Ping Setting 19");
					bw.newLine();
					bw.write("Spare Ping Setting 20");
					bw.newLine();

					bw.write("Spare Ping Setting 21");
					bw.newLine();
					bw.write("Spare Ping Setting 22");
					bw.newLine();
					bw.write("Spare Ping Setting 23");
					bw.newLine();
					bw.write("Spare Ping Setting 24");
					bw.newLine();
					bw.flush();

					bw.write("Spare Ping Setting 25");
					bw.newLine();
					bw.write("Spare Ping Setting 26");
					bw.newLine();
					bw.write("Spare Ping Setting 27");
					bw.newLine();
					bw.write("Spare Ping Setting 28");
					bw.newLine();

					bw.write("Spare Ping Setting 29");
					bw.newLine();
					bw.write("Spare Ping Setting 30");
					bw.newLine();
					bw.write("Spare Ping Setting 31");
					bw.newLine();
					bw.write("Spare Ping Setting 32");
					bw.newLine();
					bw.flush();

					int x = 0;
					while (x < numberOfButtons) {
						int y = x + 1; // button numbers start at 1
						bw.write("Button " + Integer.toString(y) + " Setting");
						bw.newLine();
						bw.flush(); // flush
						// Each value falls back to a default if its list is shorter than
						// numberOfButtons, so every block still has 16 lines.
						try {
							bw.write(pingIps.get(x)); // add setting data from
														// respective data
														// variable here
						} catch (Exception e) {
							bw.write(""); // if reading fails use default
											// (blank)
						}
						bw.newLine(); // write a new line
						bw.flush(); // flush
						try {
							bw.write(ports.get(x));
						} catch (Exception e) {
							bw.write("22");
						}
						bw.newLine();
						bw.flush();
						try {
							bw.write(usernames.get(x));
						} catch (Exception e) {
							bw.write("");
						}
						bw.newLine();
						bw.flush();
						try {
							// Passwords are written in the form held in prefs, which runSshCommand
							// decrypts with the master-password key.
							bw.write(passwords.get(x));
							bw.newLine();
						} catch (Exception e) {
							bw.write("");
							bw.newLine();
						}
						bw.flush();
						try {
							bw.write(buttonTexts.get(x));
						} catch (Exception e) {
							bw.write("");
						}
						bw.newLine();
						bw.flush();
						try {
							bw.write(buttonCommands.get(x));
						} catch (Exception e) {
							bw.write("");
						}
						bw.newLine();
						bw.flush();
						try {
							bw.write(showOutputs.get(x).toString());
						} catch (Exception e) {
							bw.write("false");
						}
						bw.newLine();
						bw.flush();
						// A fixed filler line that keeps the later fields in position.
						bw.write("tmp1");
						bw.newLine();
						bw.flush();
						try {
							bw.write(useSshKeys.get(x).toString());
						} catch (Exception e) {
							bw.write("false");
						}
						bw.newLine();
						bw.flush();
						try {
							bw.write(rsaKeyPaths.get(x));
						} catch (Exception e) {
							bw.write("No Path");
						}
						bw.newLine();
						bw.flush();
						try {
							bw.write(buttonColors.get(x));
						} catch (Exception e) {
							bw.write("Raspberry");
						}
						bw.newLine();
						bw.flush();
						bw.write("Spare Button Setting 1");
						bw.newLine();
						bw.flush();
						bw.write("Spare Button Setting 2");
						bw.newLine();
						bw.flush();
						bw.write("Spare Button Setting 3");
						bw.newLine();
						bw.flush();
						bw.write("Spare Button Setting 4");
						bw.newLine();
						bw.flush();
						x++;
					}

					bw.close(); // then close and exit

					Toast toast = Toast.makeText(getApplicationContext(),
							"Settings Saved", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();

				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"No media available to save files", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}

		} catch (Exception e) {
		}

	}

}
