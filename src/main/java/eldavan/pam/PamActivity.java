/*
 * Runs a landscape, full-screen camera game. Menus, a timed mission drawn over the live preview, a
 * captured shot, score feedback, local high scores and an optional online gallery all share one
 * activity. A single `phase` value records which screen is active, and every touch, back-press,
 * pause and network callback checks it before acting. `onCreate` builds the views and sounds.
 * `onResume` opens the camera, and `onWindowFocusChanged` sizes the preview once the layout is
 * measured. A mission then runs `startMission`, `statement2Play`, `play2Feedback` and
 * `feedbackDone`, and ends either at the high-score or menu screens or in the upload steps.
 * Unlocked-mission progress and the gallery switch are kept in private preferences.
 */
package eldavan.pam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import eldavan.pam.MenuActionView.Action;
import eldavan.pamlite.R;

/**
 * Swaps screens by replacing the single child of `mainFrameLayout`. Game layers (preview,
 * statement, mission overlay, shot, feedback, gallery dialogs) are stacked inside `frameLayout`,
 * which itself becomes that child while a mission is shown.
 */
public class PamActivity extends Activity {
	
	/**
	 * Preference keys for the highest unlocked mission and for the global gallery switch.
	 */
	static final String OPEN_MISSION = "open_mission";
	static final String ENABLE_GLOBAL = "enable_global";
	/**
	 * `dispWidth` staying 0 marks that the preview has not been sized yet. `videoX` is the left
	 * and right margin that centres a preview narrower than the display, and `videoWidth` is that
	 * preview's on-screen width.
	 */
	int videoX, videoWidth, dispHeight, dispWidth = 0;
	/**
	 * Zero-based index of the highest unlocked mission; messages show it plus one, and it is never
	 * raised past 39.
	 */
	int openMission;
	int adHeaderHeight = 0;
	
	/**
	 * Opened in `onResume` and released and set to null in `onPause`, so it is null whenever the
	 * activity is paused.
	 */
	Camera camera = null;
	CameraView videoView = null;
	int screenHeight;
	protected int screenWidth;
	
	/**
	 * Holds the in-game layers; it only becomes visible when `startMission` makes it the main
	 * frame content.
	 */
	FrameLayout frameLayout = null;
	protected FrameLayout mainFrameLayout = null;
	View mainFrameContent = null;
	MenuMainView menuMainView = null;
	MenuMissionView menuMissionView = null;
	MenuActionView menuActionView = null;
	MissionStatement missionStatement = null;
	RelativeLayout playRelativeLayout = null;
	Mission mission = null;
	ShotView shotView = null;
	TextView time = null;
	TextView quality = null;
	TextView tapHint;
	Bitmap cupMap;
	MissionFeedbackView feedbackView = null;
	HiscoreView hiscoreView = null;
	/**
	 * Lets the anonymous listeners below reach the activity without qualifying `this`.
	 */
	PamActivity pThis = null;
	SoundPool soundPool = null;
	/**
	 * Sound IDs returned by `SoundPool.load`, passed back to `play` by the `play...Sound` helpers.
	 */
	int clickSound = 0;
	int shutterSound = 0;
	int cashSound = 0;
	int openedSound = 0;
	int fanfareSound = 0;
	/**
	 * Kept as fields so tap, back and pause handlers can remove them from `mHandler` before they
	 * fire.
	 */
	Runnable missionStatementTimeoutTask = null;
	Runnable missionStatementInTask = null;
	int hiscoreReset = 0;
	Button[] levelButts = new Button[8];
	
	GlobalGallery gallery = null;
	GlobalDetailsView globalDetailsView = null;
	GlobalUploadingView globalUploadingView = null;
	
	/**
	 * Screen and state the activity is in; handlers compare against it to decide what a tap,
	 * back-press or callback means.
	 */
	enum Phase {
		MENU_MAIN, MENU_MISSION, MENU_ACTION, HISCORE, HISCORE_MIX,
		HELP, TOSTORE, SETTINGS, MISSION_STATEMENT, MISSION_PLAY, MISSION_WAITING_SHOT,
		MISSION_FEEDBACK, GLOBAL_DETAILS, GLOBAL_UPLOADING, GLOBAL_UPLOADED
		}
	Phase phase = Phase.MENU_MAIN;
	
	/**
	 * Created with the activity on the UI thread, so posted tasks may touch views directly.
	 */
	Handler mHandler = new Handler();
	
	
	/**
	 * Builds every view, listener and sound once; camera setup is left to `onResume` and
	 * `onWindowFocusChanged`.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pThis = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        System.gc();
 
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        // ad header height chosen by screen width in dp
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density  = dm.density;
        // Example: 1280 px wide at density 2.0 is 640 dp, which falls in the middle band and gives
        // 60.
        float dpWidth  = dm.widthPixels / density;
        if (dpWidth > 750.0f)
        	adHeaderHeight = 90;
        else if (dpWidth > 500.0f)
        	adHeaderHeight = 60;
        else
        	adHeaderHeight = 50;
        
        
        menuMainView = new MenuMainView(this);
        menuActionView = new MenuActionView(this);

        menuMainView.setMenuListener(new MenuMainView.MenuListener() {
			
			// A fresh level menu is built for each base and stored in `menuMissionView`, which
			// later back and unlock handling reuse, so it must exist before any mission starts.
			@Override
			public void onLevels(int base) {
				menuMissionView = new MenuMissionView(pThis, base);
				menuMissionView.setMenuListener(new MenuMissionView.MenuListener() {
					
					@Override
					public void onMission(int mission) {
						menuActionView.setMission(mission);
						phase = Phase.MENU_ACTION;
						setMainFrameContent(menuActionView);
					}
					
					@Override
					public void onUp() {
						phase = Phase.MENU_MAIN;
						setMainFrameContent(menuMainView);
					}
				});
				phase = Phase.MENU_MISSION;
				setMainFrameContent(menuMissionView);
			}

			@Override
			public void onLocalMix() {
				hiscoreView.setMix();
				phase = Phase.HISCORE_MIX;
				setMainFrameContent(hiscoreView);
			}
			
			@Override
			public void onGlobalMix() {
				// Opens the gallery page in an external viewer; the phase is left unchanged.
				Intent vi = new Intent(Intent.ACTION_VIEW);
				String url = "http://gallery.example/pam/gallery.php";
				vi.setData(Uri.parse(url));
				startActivity(vi);
			}
			
			@Override
			public void onHelp() {
				HelpView help = new HelpView(PamActivity.this, screenWidth);
				phase = Phase.HELP;
				setMainFrameContent(help);
			}
        });
        
        menuActionView.setMenuListener(new MenuActionView.MenuListener() {
			
			@Override
			public void onAction(int mission, Action action) {
				// PLAY starts the statement countdown; NEXT only advances the mission shown and
				// stays in the action menu.
				switch (action) {
				case PLAY:
					startMission(mission);
					break;
				case LOCAL_GALLERY:
					hiscoreView.setMission(mission);
					phase = Phase.HISCORE;
					setMainFrameContent(hiscoreView);
					break;
				case GLOBAL_GALLERY:
					Intent vi = new Intent(
							Intent.ACTION_VIEW);
					// Same page as the main-menu gallery, filtered by appending the zero-based
					// mission index.
					String url = "http://gallery.example/pam/gallery.php?mission="
							+ mission;
					vi.setData(Uri.parse(url));
					startActivity(vi);
					break;
				case MENU:
					phase = Phase.MENU_MISSION;
					setMainFrameContent(menuMissionView);
					break;
				case NEXT:
					menuActionView.setMission(mission + 1);
					break;
				}			
			}
		});
        
        mainFrameLayout = new FrameLayout(this);
        // The main frame gets its first content before it becomes the activity's content view.
        setMainFrameContent(menuMainView);
        setContentView(mainFrameLayout);
        

        missionStatement = new MissionStatement(this);

        
        frameLayout = new FrameLayout(this);
        
        // Tapping during the statement cancels its pending show, timeout and countdown tasks
        // before starting play, so the 5 s timeout cannot start play a second time. Tapping during
        // play takes the shot.
        frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phase == Phase.MISSION_STATEMENT) {
					mHandler.removeCallbacks(missionStatementInTask);
					mHandler.removeCallbacks(missionStatementTimeoutTask);
					mHandler.removeCallbacks(missionStatement.countdown);
					statement2Play();
				} else if (phase == Phase.MISSION_PLAY) {
					playShutterSound();
					play2Feedback();
				}
			}
		});
                
        playRelativeLayout = new RelativeLayout(this);
        time = new TextView(this);
        time.setText("1:00");
        // Text size is 6% of screen height: with a 480 px high screen, `raty(6)` gives 28.
        time.setTextSize(raty(6));
        time.setShadowLayer(2, 2, 2, Color.BLACK);
        // An ID is needed so the quality label can be placed with a BELOW rule relative to this
        // view.
        time.setId(1);
        LayoutParams topLeft = new LayoutParams(LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT);
        topLeft.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        playRelativeLayout.addView(time, topLeft);
        quality = new TextView(this);
        quality.setText("100%");
        quality.setTextSize(raty(6));
        quality.setShadowLayer(2, 2, 2, Color.BLACK);
        LayoutParams belowTime = new LayoutParams(LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT);
        belowTime.addRule(RelativeLayout.BELOW, time.getId());
        playRelativeLayout.addView(quality, belowTime);
        tapHint = new TextView(this);
        tapHint.setText("Tap screen to shoot");
        tapHint.setTextSize(raty(6));
        tapHint.setShadowLayer(2, 2, 2, Color.BLACK);
        LayoutParams hintPar = new LayoutParams(LayoutParams.WRAP_CONTENT, 
        		LayoutParams.WRAP_CONTENT);
        hintPar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        hintPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hintPar.bottomMargin = 20;
        playRelativeLayout.addView(tapHint, hintPar);
        
        feedbackView = new MissionFeedbackView(this);
        
        hiscoreView = new HiscoreView(this);
        // Tapping the high-score view returns to the main menu whichever menu led to it.
        hiscoreView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				playClickSound();
				phase = Phase.MENU_MAIN;
				setMainFrameContent(menuMainView);
			}
		});
        
        // With a maximum of one stream, a new sound takes over from one still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        clickSound = soundPool.load(this, R.raw.click, 0);
        shutterSound = soundPool.load(this, R.raw.shutter, 0);
        cashSound = soundPool.load(this, R.raw.cash, 0);
        openedSound = soundPool.load(this, R.raw.opened, 0);
        fanfareSound = soundPool.load(this, R.raw.fanfare, 0);
        
        // Loaded before the menu refreshes so its unlocked missions reflect saved progress.
        openMission = loadOpenMission();
        menuMainView.refreshOpenMissions();
        
        // The preference defaults to true, so the gallery exists unless it was turned off in
        // settings.
        if (loadEnableGlobal())
        	gallery = new GlobalGallery(this);
        
        System.gc();		
	}
	
	/**
	 * Replaces the one view shown in the main frame. Only the three menu views ask the subclass
	 * hook to show its ad; every other screen hides it.
	 */
	void setMainFrameContent(View view) {
		mainFrameLayout.removeView(mainFrameContent);
		mainFrameContent = view;
		mainFrameLayout.addView(mainFrameContent, 0);

        if (view == menuMainView || view == menuMissionView || view == menuActionView)
        	adHook(true);
        else
        	adHook(false);
	}
	
	
	/**
	 * Reached from a tap or from the 5 s timeout. The mission view is centred with the same side
	 * margins as the preview so its drawing lines up with the video, and the text overlay goes on
	 * top of it.
	 */
	void statement2Play() {
		playClickSound();
		frameLayout.removeView(missionStatement);
		FrameLayout.LayoutParams center = 
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
		center.setMargins(videoX, 0, videoX, 0);
		frameLayout.addView(mission, center);
		frameLayout.addView(playRelativeLayout);
		mission.start();
		phase = Phase.MISSION_PLAY;

	}
	
	void play2Feedback() {
		// The mission records its shot first; the screen only changes once the camera delivers a
		// frame to `shotView`.
		mission.shoot();
		
		shotView.setListener(new ShotView.ShotViewListener() {
			@Override
			public void gotShot() {
				// The frame must arrive while still waiting for it; any other phase is treated as
				// a broken state.
				if (phase != Phase.MISSION_WAITING_SHOT)
					throw new IllegalStateException("Phase not MISSION_WAITING_SHOT");
				
				frameLayout.removeView(playRelativeLayout);
				frameLayout.removeView(mission);
				FrameLayout.LayoutParams center = 
						new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
				center.setMargins(videoX, 0, videoX, 0);
				frameLayout.addView(shotView, center);
				frameLayout.addView(feedbackView);
				phase = Phase.MISSION_FEEDBACK;
				
				// A qualifying score shows feedback with -1 while the rank is fetched in the
				// background, and `gotRank` fills it in later. A non-qualifying score is shown
				// against the mission's limit instead.
				if (gallery != null) {
					if (gallery.qualifies(mission.missionNr, mission.getScore())) {
						gallery.fetchRank(mission.missionNr, mission.getScore());
						feedbackView.configure(mission, -1);
					} else {
						feedbackView.configure(mission, gallery.limitOf(mission.missionNr));
					}
				} else {
					feedbackView.configure(mission);
				}
			}
		});
		// Set before requesting the frame so the listener's phase check passes when the callback
		// runs.
		phase = Phase.MISSION_WAITING_SHOT;
		camera.setOneShotPreviewCallback(shotView);
		mission.stop();
	}
	
	/**
	 * Takes `rank` as a zero-based global rank, or a negative value when there is none.
	 */
	void feedbackDone(int rank) {
		frameLayout.removeView(feedbackView);

		boolean localHigh = false;
		
		// Elapsed time is 60 minus the seconds left: with `tLeft` at 42 it passes 18.
		if (hiscoreView.assimilate(mission.missionNr, mission.getScore(),
				mission.quality, 60 - mission.tLeft)) {
			localHigh = true;
			playCashSound();
		} else {
			playClickSound();
		}
		
		// Only playing the frontier mission at 75% quality or more unlocks the next one. Example:
		// `openMission` 3 played at 80% becomes 4, is saved, and the toast reads "Mission 5
		// opened."
		if (mission.missionNr == openMission
				&& mission.quality >= 75 && openMission < 39) {
			openMission++;
			saveOpenMission(openMission);
			menuMissionView.refreshOpenMissions();
			menuMainView.refreshOpenMissions();
			playOpenedSound();
			Toast.makeText(pThis, "Mission " + (openMission + 1) + " opened.", Toast.LENGTH_LONG).show();
			menuActionView.setMission(mission.missionNr);
		}
		
		if (rank >= 0) {
			if (globalDetailsView == null)
				globalDetailsView = new GlobalDetailsView(this);
			// Converts the zero-based rank to the one-based number shown to the player.
			globalDetailsView.configure(rank + 1);
			phase = Phase.GLOBAL_DETAILS;
			// The shot stays underneath the details form; it is removed later by `dontUpload`,
			// `uploadingGoon`, an upload give-up or back.
			frameLayout.addView(globalDetailsView);
		} else if (localHigh) {
			phase = Phase.HISCORE;
			frameLayout.removeView(shotView);
			setMainFrameContent(hiscoreView);
		} else {
			phase = Phase.MENU_ACTION;
			frameLayout.removeView(shotView);
			setMainFrameContent(menuActionView);
		}
	}
	
	/**
	 * Works only once: on the first focus after the layout is measured with a camera open.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && dispWidth == 0 && camera != null) {
			// The main menu fills the main frame, so its size is the usable display area.
			dispWidth = menuMainView.getWidth();
			dispHeight = menuMainView.getHeight();
						
			if (videoView == null) {
				videoView = new CameraView(this, null);
				FrameLayout.LayoutParams center = 
						new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
				
				// On an exact aspect match the preview fills the display. Otherwise its width
				// follows the preview aspect at full display height and it is centred. Example: a
				// display of 800x480 with a 640x480 preview gives `videoWidth` 640 and `videoX`
				// 80.
				if ((double) dispWidth / (double) dispHeight == 
						(double) camera.getParameters().getPreviewSize().width /
						(double) camera.getParameters().getPreviewSize().height) {
					frameLayout.addView(videoView);
					videoWidth = dispWidth;
					videoX = 0;
				} else {
					videoWidth = (int) ((double) camera.getParameters().getPreviewSize().width /
							(double) camera.getParameters().getPreviewSize().height * (double) dispHeight);
					videoX = (dispWidth - videoWidth) / 2;
					center.setMargins(videoX, 0, videoX, 0);
					frameLayout.addView(videoView, center);
				}			
				
				videoView.setCamera(camera);
			}
			
			if (shotView == null) { 
				// The shot view receives both the on-screen size and the camera's preview size,
				// read after `onResume` set them.
				shotView = new ShotView(this, videoWidth, dispHeight,
						camera.getParameters().getPreviewSize().width,
						camera.getParameters().getPreviewSize().height);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Opens the first back-facing camera; a failure, or a null result, ends the activity
			// with a message.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Toast.makeText(this, "Failed to open back-facing camera.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		if (camera != null) {			
			Camera.Parameters params = camera.getParameters();
			List<Size> sizes = params.getSupportedPreviewSizes();
			
			boolean setSize = false;
			// An exact match with the screen size is preferred. Failing that, the loop picks a
			// size with the same width-to-height ratio, the last match winning. If nothing
			// matches, the camera's current size stays.
			for (Size s: sizes) {
				if (s.width == screenWidth && s.height == screenHeight) {
					params.setPreviewSize(screenWidth, screenHeight);
					setSize = true;
				}
			}
			if (!setSize) {
				double aspectRatio = (double) screenWidth / (double) screenHeight;
				for (Size s: sizes) {
					if ((double) s.width / (double) s.height == aspectRatio)
						params.setPreviewSize(s.width, s.height);
				}
			}
		
			camera.setParameters(params);

			// The previous camera was released on pause, so an existing preview view must be bound
			// to the newly opened one.
			if (videoView != null) {
				videoView.setCamera(camera);
			}
		} else {
			Toast.makeText(this, "Failed to open back-facing camera.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mission != null)
			mission.stop();
		
        // Releasing lets other apps open the camera. Setting the field to null keeps
        // `onWindowFocusChanged` from using it until the next resume.
        if (camera != null) {
        	camera.release();
        	camera = null;
        }
        
        // A statement or a running mission, also one still waiting for its shot's frame, is
        // abandoned on pause. Feedback and gallery screens are kept as they are.
        if (phase == Phase.MISSION_STATEMENT) {
			mHandler.removeCallbacks(missionStatementInTask);
			mHandler.removeCallbacks(missionStatementTimeoutTask);
			mHandler.removeCallbacks(missionStatement.countdown);
			frameLayout.removeView(missionStatement);
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
        } else if (phase == Phase.MISSION_PLAY || phase == Phase.MISSION_WAITING_SHOT) {
			frameLayout.removeView(playRelativeLayout);
			frameLayout.removeView(mission);
			mission.stop();
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
        }

	}
	
	@Override
	public void onDestroy() {
		// Frees the loaded sounds; no sound may be played after this.
		soundPool.release();
		super.onDestroy();
	}
	
	void startMission(final int m) {
		// The game frame is shown before the check, so it is visible even when no mission is
		// built.
		setMainFrameContent(frameLayout);
		tapHint.setVisibility(View.INVISIBLE);
		// A mission is only built when coming from the action menu. It is sized from `videoWidth`
		// and `dispHeight`, which `onWindowFocusChanged` must already have set.
		if (phase == Phase.MENU_ACTION) {
			mission = Mission.factory(m, this, videoWidth, dispHeight, this);
			missionStatement.configure(m, mission.desc);
			missionStatementInTask = new Runnable() {
			    public void run() {
			    	FrameLayout.LayoutParams center = 
							new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);
					frameLayout.addView(missionStatement, center);
					phase = Phase.MISSION_STATEMENT;
			    }
			};
	        // The statement is added after 10 ms, and play begins after 5000 ms unless a tap comes
	        // first.
	        mHandler.postDelayed(missionStatementInTask, 10);
			
			missionStatementTimeoutTask = new Runnable() {
			    public void run() {
					statement2Play();
			    }
			};
	        mHandler.postDelayed(missionStatementTimeoutTask, 5000);
	        // Set right away so a tap or back within the 10 ms before the statement appears still
	        // cancels both tasks.
	        phase = Phase.MISSION_STATEMENT;
		}
	}
	
	@Override
	public void onBackPressed() {
		playClickSound();
		
		if (phase == Phase.MISSION_STATEMENT) {
			mHandler.removeCallbacks(missionStatementInTask);
			mHandler.removeCallbacks(missionStatementTimeoutTask);
			mHandler.removeCallbacks(missionStatement.countdown);
			frameLayout.removeView(missionStatement);
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		} else if (phase == Phase.MISSION_PLAY) {
			frameLayout.removeView(playRelativeLayout);
			frameLayout.removeView(mission);
			mission.stop();
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);

		} else if (phase == Phase.MISSION_FEEDBACK) {
			// Leaving feedback this way skips `feedbackDone`, so the score is not offered to the
			// high-score view and no mission unlocks.
			frameLayout.removeView(shotView);
			frameLayout.removeView(feedbackView);
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		} else if (phase == Phase.MENU_MISSION) {
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		} else if (phase == Phase.MENU_ACTION) {
			phase = Phase.MENU_MISSION;
			setMainFrameContent(menuMissionView);
		} else if (phase == Phase.HISCORE) {
			phase = Phase.MENU_ACTION;
			setMainFrameContent(menuActionView);
		} else if (phase == Phase.HISCORE_MIX) {
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		} else if (phase == Phase.HELP) {
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		} else if (phase == Phase.TOSTORE) {
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		} else if (phase == Phase.SETTINGS) {
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		} else if (phase == Phase.GLOBAL_DETAILS || phase == Phase.GLOBAL_UPLOADING
				 || phase == Phase.GLOBAL_UPLOADED) {
			frameLayout.removeView(shotView);
			if (phase == Phase.GLOBAL_DETAILS)
				frameLayout.removeView(globalDetailsView);
			else
				frameLayout.removeView(globalUploadingView);
			// Stops the pending gallery request before returning to the high scores.
			gallery.cancel();
			phase = Phase.HISCORE;
			setMainFrameContent(hiscoreView);
			
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Returning false outside the three menu screens keeps the options menu from opening
		// during play or other screens.
		return phase == Phase.MENU_MAIN || phase == Phase.MENU_MISSION || phase == Phase.MENU_ACTION;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.settings) {
			toSettingsView();
		} else if (itemId == R.id.video) {
	    	playClickSound();
			Intent vi = new Intent(Intent.ACTION_VIEW);
			// Opens an external video page; the phase is not changed.
			vi.setData(Uri.parse("http://www.youtube.com/watch?v=4qJ6JzHiWQw"));
			startActivity(vi);	    	
	    }
	    return true;
	    
	}
	
	void toSettingsView() {
		playClickSound();
		SettingsView settingsView = new SettingsView(this);
		phase = Phase.SETTINGS;
		setMainFrameContent(settingsView);
	}
	
	/**
	 * Receives the result of `fetchRank`. It is ignored unless the feedback screen is still
	 * showing, for example when back was pressed meanwhile. A non-negative rank earns a fanfare. A
	 * failure offers a retry of the same fetch, or giving up, which finishes feedback with no rank
	 * and lands on the high scores.
	 */
	void gotRank(boolean success, int rank, int limit) {
		if (phase == Phase.MISSION_FEEDBACK && feedbackView != null) {
			if (success) {
				if (rank >= 0)
					playFanfareSound();
				feedbackView.gotRank(rank, limit);
			} else {
				OnClickListener retry = new OnClickListener() {
		        	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gallery.fetchRank(mission.missionNr, mission.getScore());
					}
				};
				OnClickListener giveup = new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						feedbackDone(-1);
						phase = Phase.HISCORE;
						setMainFrameContent(hiscoreView);						
					}
				}; 
				new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("Failed to check from server")
					.setPositiveButton("Retry", retry)
					.setNegativeButton("Give up", giveup)
					.show();
			}
		}
	}

	/**
	 * Replaces the details form with the progress view and sends the mission's quality, time,
	 * score and colours along with the player's text. The result comes back through
	 * `uploadCompleted`.
	 */
	void upload(String name, String location, String comment, int rank) {
		if (globalUploadingView == null)
			globalUploadingView = new GlobalUploadingView(this);
		globalUploadingView.configure(mission.missionNr, rank);
		phase = Phase.GLOBAL_UPLOADING;
		frameLayout.removeView(globalDetailsView);
		frameLayout.addView(globalUploadingView);
		gallery.upload(mission.missionNr, mission.getQuality(),
				mission.getTime(), mission.getScore(), mission.colorsCode(),
				name, location, comment);
	}
	
	void dontUpload() {
		phase = Phase.HISCORE;
		frameLayout.removeView(shotView);
		frameLayout.removeView(globalDetailsView);
		setMainFrameContent(hiscoreView);
	}
	
	void uploadCompleted(int error) {
		// Zero means success: the progress view shows done and the high-score view is told of the
		// award. Any other value offers a retry, or giving up back to the high scores.
		if (error == 0) {
			globalUploadingView.setOk();
			phase = Phase.GLOBAL_UPLOADED;
			hiscoreView.award();
		} else {
			OnClickListener retry = new OnClickListener() {
	        	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The retry reads the text back from the details view, which is kept after
					// being removed from the layout.
					gallery.upload(mission.missionNr, mission.getQuality(),
							mission.getTime(), mission.getScore(),
							mission.colorsCode(),
							globalDetailsView.getNameStr(),
							globalDetailsView.getLocationStr(),
							globalDetailsView.getCommentStr());
				}
			};

			OnClickListener giveup = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					phase = Phase.HISCORE;
					frameLayout.removeView(shotView);
					frameLayout.removeView(globalUploadingView);
					setMainFrameContent(hiscoreView);
				}
			}; 
			
			new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("Failed to upload to server")
				.setPositiveButton("Retry", retry)
				.setNegativeButton("Give up", giveup)
				.show();
		}
	}
	
	void uploadingGoon() {
		// Acts only after a successful upload; while uploading or after a failure it does nothing.
		if (phase == Phase.GLOBAL_UPLOADED) {
			phase = Phase.HISCORE;
			frameLayout.removeView(shotView);
			frameLayout.removeView(globalUploadingView);
			setMainFrameContent(hiscoreView);
		}
	}

	void highscoreDone() {
		// Local high scores were opened from the action menu, and the mix view from the main menu,
		// so each returns to its own menu.
		if (phase == Phase.HISCORE) {
			phase = Phase.MENU_ACTION;
			setMainFrameContent(menuActionView);
		} else {
			phase = Phase.MENU_MAIN;
			setMainFrameContent(menuMainView);
		}
	}
	
	/**
	 * The shot is scaled to the given width with its aspect kept. Example: 640x480 at width 320
	 * gives height 240 and text size 20, with two text lines at the bottom. For ranked shots, rank
	 * 1 or more, a cup at 75% size with the rank goes in the top-right corner.
	 */
	Bitmap getDecoratedBitmap(int width, int rank) {
		System.gc();
		Bitmap bitmap = getShotView().getBitmap();
		// Keeps the shot's aspect at the requested width; text height is one twelfth of that
		// height.
		int height = (int) (((double) bitmap.getHeight() / bitmap.getWidth()) * width);
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize((float) height / 12.0f);
		canvas.drawText("#" + (mission.missionNr + 1) + " " + mission.getQuality() + "% (0:" +
				mission.getTime() + ") " + mission.getScore()
				+ " Photo Art Maniac",
				10, bitmap.getHeight() - (float) height / 12.0f - 10, paint);
		canvas.drawText(mission.desc,
				10, bitmap.getHeight() - 10, paint);
		if (rank > 0) {
			// The cup image is decoded once and kept for later calls.
			if (cupMap == null) {
				cupMap = BitmapFactory.decodeResource(getResources(),
						R.drawable.cup);
			}
			// Drawn at 75% of its size flush with the top-right corner.
			canvas.drawBitmap(cupMap, null, 
					new Rect(width - (int) (cupMap.getWidth() * 0.75),
							0,
							width - 1,
							(int) (cupMap.getHeight() * 0.75)
							),
						null);
			paint.setColor(Color.BLACK);
			paint.setTextSize(cupMap.getHeight() / 4);
			float x = width - (int) (cupMap.getWidth() * 0.44);
			// Two-digit ranks start further left so the number stays on the cup.
			if (rank >= 10)
				x = width - (int) (cupMap.getWidth() * 0.51);
			float y = (float) (cupMap.getHeight() * 0.36);
			canvas.drawText(rank + ".", x, y, paint);
		}
		return bitmap;
	}
	
	void setSettings(boolean global) {
		// The preference is written only when the setting actually changes. Turning it off drops
		// the gallery object, so no later shot is checked for a global rank.
		if (global && gallery == null) {
			saveEnableGlobal(global);
			gallery = new GlobalGallery(this);
		} else if (!global && gallery != null) {
			saveEnableGlobal(global);
			gallery = null;
		}
		phase = Phase.MENU_MAIN;
		setMainFrameContent(menuMainView);		
	}
	
	void resetData() {
		// Back to only the first mission unlocked, with local high scores cleared.
		openMission = 0;
		saveOpenMission(openMission);
		menuMainView.refreshOpenMissions();
		hiscoreView.reset();
		phase = Phase.MENU_MAIN;
		setMainFrameContent(menuMainView);
	}
	
	int loadOpenMission() {
		// Zero, only the first mission, when nothing is saved yet.
		return getPreferences(Context.MODE_PRIVATE)
				.getInt(OPEN_MISSION, 0);
	}
	
	void saveOpenMission(int m) {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(OPEN_MISSION, m);
		// `commit` writes synchronously, so the value is on disk before the method returns.
		editor.commit();		
	}
	
	boolean loadEnableGlobal() {
		// Defaults to enabled when no choice has been saved.
		return getPreferences(Context.MODE_PRIVATE)
				.getBoolean(ENABLE_GLOBAL, true);
	}
	
	void saveEnableGlobal(boolean enable) {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(ENABLE_GLOBAL, enable);
		editor.commit();
	}

	void playClickSound() {
		// Arguments are left and right volume, priority 1, no loop and normal rate; only the
		// volume differs between these helpers.
		soundPool.play(clickSound, 0.1f, 0.1f, 1, 0, 1.0f);
	}
	
	void playShutterSound() {
		soundPool.play(shutterSound, 0.4f, 0.4f, 1, 0, 1.0f);
	}
	
	void playCashSound() {
		soundPool.play(cashSound, 0.2f, 0.2f, 1, 0, 1.0f);
	}
	
	void playOpenedSound() {
		soundPool.play(openedSound, 0.4f, 0.4f, 1, 0, 1.0f);
	}
	
	void playFanfareSound() {
		soundPool.play(fanfareSound, 0.2f, 0.2f, 1, 0, 1.0f);
	}
	
	// ratio of percent of screen width
	int ratx(int r) {
		// Example: with a screen 800 px wide, `ratx(10)` returns 80.
		return (int) ((double) r / 100.0 * screenWidth);
	}

	// ratio of percent of screen height
	int raty(int r) {
		return (int) ((double) r / 100.0 * screenHeight);
	}
	
	ShotView getShotView() {
		return shotView; 
	}
	
	Camera getCamera() {
		// Null while the activity is paused.
		return camera;
	}
	
	TextView getTimeView() {
		return time;
	}
	
	TextView getQualityView() {
		return quality;
	}
	
	// hook for subclasses to show or hide an ad
	protected void adHook(boolean show) {
	}
	
		
}
