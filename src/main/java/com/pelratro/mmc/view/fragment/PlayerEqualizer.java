/*
 * An activity screen that shows and edits audio equalizer band levels and bass boost strength,
 * saving them as key/value settings through MyMusicCloud. onCreate takes the player's Equalizer
 * and BassBoost when SongPlayer has them, or otherwise creates its own. It then builds a spinner
 * of the built-in presets plus a trailing user entry and one seek bar per band, and restores the
 * saved preset. A built-in preset is applied with usePreset and then mirrored into the seek bars
 * by loadPresetInfo, while the user preset is pushed from the saved BAND_n_LEVEL values by
 * loadUserPresetInfo. The menu toggle flips EQUALIZER_ENABLED, and effects the player does not own
 * are released when the activity finishes.
 */
package com.pelratro.mmc.view.fragment;

import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.util.Utils;

public class PlayerEqualizer extends BaseFragmentActivity {

	private LinearLayout layout;
	private Spinner presets;
	private SeekBar[] levels;
	private SeekBar boostLevel;
	/**
	 * Equals the number of built-in presets, which is the spinner position of the user entry. It
	 * is set in onCreate before any listener reads it.
	 */
	private int USER_PRESET_IDX;

	private Equalizer equalizer;
	private BassBoost bassBoost;
	/**
	 * Band level bounds in millibels. Seek bar progress is the level minus minEQLevel, so it
	 * starts at 0; for a range of -1500..1500 the bar max is 3000 and a 0 mB level shows as
	 * progress 1500.
	 */
	private short minEQLevel, maxEQLevel;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_equalizer);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		layout = (LinearLayout) findViewById(R.id.equalizer);
		presets = (Spinner) layout.findViewById(R.id.presets);

		// GET EQUALIZER DATA
		final boolean isEqualizerOn = MyMusicCloud.getInstance().getBooleanValueByKey("EQUALIZER_ENABLED");
		if (SongPlayer.getInstance().getPlayer() != null && SongPlayer.getInstance().getPlayer().getEqualizer() != null) {
			equalizer = SongPlayer.getInstance().getPlayer().getEqualizer();
		} else {
			// Audio session 0 with the highest priority attaches to the output mix, so the screen
			// still has an effect to query and edit when the player offers none.
			equalizer = new Equalizer(Integer.MAX_VALUE, 0);
		}
		equalizer.setEnabled(isEqualizerOn);

		if (SongPlayer.getInstance().getPlayer() != null && SongPlayer.getInstance().getPlayer().getBassBoost() != null) {
			bassBoost = SongPlayer.getInstance().getPlayer().getBassBoost();
		} else {
			bassBoost = new BassBoost(Integer.MAX_VALUE, 0);
		}
		bassBoost.setEnabled(isEqualizerOn);

		// SET UP PRESET SPINNER
		short numPresets = equalizer.getNumberOfPresets();
		// One slot more than the built-in presets, for the user entry.
		String[] presetNames = new String[numPresets + 1];
		USER_PRESET_IDX = presetNames.length - 1;
		for (int i = 0; i < numPresets; i++) {
			presetNames[i] = equalizer.getPresetName((short) i);
		}
		presetNames[presetNames.length - 1] = Utils.getString(R.string.user);
		presets.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, presetNames));

		// SET UP BANDS
		short numBands = equalizer.getNumberOfBands();
		minEQLevel = equalizer.getBandLevelRange()[0];
		maxEQLevel = equalizer.getBandLevelRange()[1];

		levels = new SeekBar[numBands];

		for (short i = 0; i < numBands; i++) {
			final short band = i;
			LinearLayout bandLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.equalizer_band, null);

			// SET FREQUENCY
			TextView frequency = (TextView) bandLayout.findViewById(R.id.frequency);
			// getCenterFreq reports milliHertz, so dividing by 1000 gives whole Hz.
			frequency.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");

			// SET MIN VALUE
			TextView minLevel = (TextView) bandLayout.findViewById(R.id.minLevel);
			// Millibels divided by 100 give whole dB, truncated toward zero, so -1500 shows as -15
			// dB.
			minLevel.setText((minEQLevel / 100) + " dB");

			// SET MAX VALUE
			TextView maxLevel = (TextView) bandLayout.findViewById(R.id.maxLevel);
			maxLevel.setText((maxEQLevel / 100) + " dB");

			// SET CURRENT LEVEL
			SeekBar level = (SeekBar) bandLayout.findViewById(R.id.level);
			level.setMax(maxEQLevel - minEQLevel);
			level.setProgress(equalizer.getBandLevel(band) - minEQLevel);
			levels[i] = level;
			level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic setProgress calls from the load methods arrive with fromUser
					// false, so they neither switch to the user preset nor overwrite saved levels.
					if (fromUser) {
						// Leaving a built-in preset, the user preset starts from the levels it set,
						// which the spinner's switch to it then loads.
						for (short b = 0; presets.getSelectedItemPosition() != USER_PRESET_IDX && b < levels.length && b < 5; b++) {
							MyMusicCloud.getInstance().setLongValue("BAND_" + (b + 1) + "_LEVEL", equalizer.getBandLevel(b));
						}
						// The spinner reports this change later through onItemSelected. By then
						// the band level below is already set and saved, so loadUserPresetInfo
						// reads the new value.
						presets.setSelection(USER_PRESET_IDX);
						MyMusicCloud.getInstance().setLongValue("PRESET", presets.getSelectedItemPosition());
						// Progress maps back to millibels; with minEQLevel -1500, progress 2000
						// gives 500 mB.
						equalizer.setBandLevel(band, (short) (minEQLevel + progress));
						String key = null;
						switch (band) {
						case 0:
							key = "BAND_1_LEVEL";
							break;
						case 1:
							key = "BAND_2_LEVEL";
							break;
						case 2:
							key = "BAND_3_LEVEL";
							break;
						case 3:
							key = "BAND_4_LEVEL";
							break;
						case 4:
							key = "BAND_5_LEVEL";
							break;
						default:
							break;
						}

						MyMusicCloud.getInstance().setLongValue(key, equalizer.getBandLevel(band));
					}
				}
			});

			layout.addView(bandLayout);
		}

		// ADD BASS BOOST
		LinearLayout bassBoostLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.equalizer_bass_boost, null);
		boostLevel = (SeekBar) bassBoostLayout.findViewById(R.id.level);
		if (bassBoost != null) {
			boostLevel.setProgress(bassBoost.getRoundedStrength());
		} else {
			boostLevel.setProgress(0);
		}
		boostLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A strength of 0 disables the effect. Unlike the bands there is no fromUser
				// check, so setProgress calls in the load methods also save the value again.
				bassBoost.setEnabled(progress > 0 ? true : false);
				bassBoost.setStrength((short) (progress));
				MyMusicCloud.getInstance().setLongValue("BASS_BOOST_LEVEL", (short) progress);
			}
		});
		layout.addView(bassBoostLayout);

		presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any Throwable is swallowed, so PRESET is still saved below even when applying
				// the preset fails.
				try {
					// The user entry replays the stored levels. Any other position lets the
					// framework apply the preset and then copies its band levels into the seek
					// bars.
					if (position == USER_PRESET_IDX) {
						loadUserPresetInfo();
					} else {
						equalizer.usePreset((short) position);
						loadPresetInfo();
					}
				} catch (Throwable t) {
				}
				MyMusicCloud.getInstance().setLongValue("PRESET", position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		try {
			// An out-of-range saved index makes usePreset throw. The catch then leaves the spinner
			// on its default position.
			long p = MyMusicCloud.getInstance().getLongValueByKey("PRESET");
			if (p == USER_PRESET_IDX) {
				presets.setSelection(USER_PRESET_IDX);
				loadUserPresetInfo();
			} else {
				equalizer.usePreset((short) p);
				presets.setSelection((int) p);
				loadPresetInfo();
			}
		} catch (Throwable t) {
			// USER DOESN'T HAVE A PRESET
		}

		// Stores whatever position the spinner now shows, so the key exists after the first visit.
		MyMusicCloud.getInstance().setLongValue("PRESET", presets.getSelectedItemPosition());
	}

	@Override
	public void loadMiniPlayer() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.equalizer, menu);

		MenuItem menuItemEqualizer = menu.findItem(R.id.equalizer);
		final boolean isEqualizerOn = MyMusicCloud.getInstance().getBooleanValueByKey("EQUALIZER_ENABLED");
		if (isEqualizerOn) {
			menuItemEqualizer.setTitle(R.string.on);
		} else {
			menuItemEqualizer.setTitle(R.string.off);
		}
		// Building the menu also brings both effects in line with the stored on/off flag.
		equalizer.setEnabled(isEqualizerOn);
		bassBoost.setEnabled(isEqualizerOn);

		initChromecastMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.equalizer:
			boolean newEqualizerState = false;
			if (!MyMusicCloud.getInstance().getBooleanValueByKey("EQUALIZER_ENABLED")) {
				newEqualizerState = true;
			}
			MyMusicCloud.getInstance().setBooleanValue("EQUALIZER_ENABLED", newEqualizerState);
			if (newEqualizerState) {
				item.setTitle(R.string.on);
			} else {
				item.setTitle(R.string.off);
			}
			loadEqualizerToPlayer(newEqualizerState);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Turning on with a live MediaPlayer releases the player's effects and builds new ones on its
	 * audio session, then reapplies the saved preset. Turning off only disables the player's
	 * effects, so they stay attached. In every case the screen's own instances end with the
	 * requested enabled state.
	 */
	private void loadEqualizerToPlayer(boolean isEqualizerOn) {
		try {
			if (SongPlayer.getInstance().getPlayer() != null) {
				MediaPlayer sp = SongPlayer.getInstance().getPlayer().getMediaPlayer();
				if (isEqualizerOn && sp != null) {
					Equalizer eq = SongPlayer.getInstance().getPlayer().getEqualizer();
					BassBoost bb = SongPlayer.getInstance().getPlayer().getBassBoost();
					if (eq != null) {
						// The old instances are released before replacements are created on the
						// same session.
						eq.release();
					}

					if (bb != null) {
						bb.release();
					}

					// RE ENABLE
					equalizer = new Equalizer(Integer.MAX_VALUE, sp.getAudioSessionId());
					bassBoost = new BassBoost(Integer.MAX_VALUE, sp.getAudioSessionId());
					SongPlayer.getInstance().getPlayer().setEqualizer(equalizer);
					SongPlayer.getInstance().getPlayer().setBassBoost(bassBoost);
					// The new instances start without the saved settings, so the preset is applied
					// again, which also refreshes the seek bars.
					long p = MyMusicCloud.getInstance().getLongValueByKey("PRESET");
					if (p == USER_PRESET_IDX) {
						loadUserPresetInfo();
					} else {
						equalizer.usePreset((short) p);
						loadPresetInfo();
					}
				} else if (!isEqualizerOn && sp != null) {
					// TURN OFF
					if (SongPlayer.getInstance().getPlayer().getEqualizer() != null) {
						SongPlayer.getInstance().getPlayer().getEqualizer().setEnabled(false);
					}
					if (SongPlayer.getInstance().getPlayer().getBassBoost() != null) {
						SongPlayer.getInstance().getPlayer().getBassBoost().setEnabled(false);
					}
				}
			}

			// With no player, this applies the flag to the screen's own instances; any failure is
			// swallowed.
			equalizer.setEnabled(isEqualizerOn);
			bassBoost.setEnabled(isEqualizerOn);

		} catch (Throwable t) {
		}
	}

	/**
	 * Copies the equalizer's current band levels into the seek bars, for example after usePreset.
	 */
	private void loadPresetInfo() {
		try {
			short numBands = equalizer.getNumberOfBands();
			for (short i = 0; i < numBands; i++) {
				SeekBar level = levels[i];
				level.setProgress(equalizer.getBandLevel(i) - minEQLevel);
			}

			// Bass boost is not part of a preset, so both load paths restore it from its own key.
			short progress = (short) MyMusicCloud.getInstance().getLongValueByKey("BASS_BOOST_LEVEL");
			bassBoost.setEnabled(progress > 0 ? true : false);
			bassBoost.setStrength(progress);
			boostLevel.setProgress(progress);
		} catch (Throwable t) {
		}
	}

	/**
	 * Reads five stored millibel levels and applies each one to both its seek bar and its
	 * equalizer band.
	 */
	private void loadUserPresetInfo() {
		try {
			long[] userLevels = new long[] { MyMusicCloud.getInstance().getLongValueByKey("BAND_1_LEVEL"),
					MyMusicCloud.getInstance().getLongValueByKey("BAND_2_LEVEL"), MyMusicCloud.getInstance().getLongValueByKey("BAND_3_LEVEL"),
					MyMusicCloud.getInstance().getLongValueByKey("BAND_4_LEVEL"), MyMusicCloud.getInstance().getLongValueByKey("BAND_5_LEVEL") };

			for (short i = 0; i < userLevels.length; i++) {
				SeekBar level = levels[i];
				// The stored millibels are turned into progress the same way as in onCreate, by
				// subtracting minEQLevel.
				level.setProgress((int) (userLevels[i] - minEQLevel));
				equalizer.setBandLevel(i, (short) (userLevels[i]));
			}

			short progress = (short) MyMusicCloud.getInstance().getLongValueByKey("BASS_BOOST_LEVEL");
			bassBoost.setEnabled(progress > 0 ? true : false);
			bassBoost.setStrength(progress);
			boostLevel.setProgress(progress);
		} catch (Throwable t) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Effects are released only when leaving, and only those that are not the player's own
		// instances, which it still uses.
		if (isFinishing()) {
			// Instances are compared by reference, so only effects the player is not holding get
			// released.
			if (SongPlayer.getInstance().getPlayer() == null || SongPlayer.getInstance().getPlayer().getEqualizer() != equalizer) {
				equalizer.release();
			}
			if (SongPlayer.getInstance().getPlayer() == null || SongPlayer.getInstance().getPlayer().getBassBoost() != bassBoost) {
				bassBoost.release();
			}
		}
	}
}
