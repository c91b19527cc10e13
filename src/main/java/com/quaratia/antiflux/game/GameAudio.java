/*
 * Maps sound effect IDs to asset paths and loads them into the engine audio system, then tracks
 * the current music and ambience track so that repeated requests for the same one do nothing. load
 * must run first, because every other method uses the audioSystem it stores. step, given elapsed
 * time, counts down a randomized cool-off after a music track ends and lowers ambience volume
 * while music plays. All state is static and shared across the game.
 */
package com.quaratia.antiflux.game;

import com.quaratia.antiflux.engine.GLAudio;
import com.quaratia.antiflux.engine.GLUtil;

// __________________________________________________________________
//
// Class: GameAudio
//
// Description: Audio definition
// __________________________________________________________________
public class GameAudio {
	// Audio defs
	public static final int
		AUDIO_JUMP=0,
		AUDIO_DOUBLEJUMP=1,
		AUDIO_LANDING=2,
		AUDIO_RUNNING=3,
		AUDIO_DASH=4,
		AUDIO_DEATH=5,
		AUDIO_SMASH=6,
		AUDIO_TELEPORT=7,
		AUDIO_TELEPORT_MINI=8,
		AUDIO_GLAZER=9,
		AUDIO_RLAZER=10,
		AUDIO_BLINK=11,
		AUDIO_BOOST_ARROW=12,
		AUDIO_DASH_ARROW=13,
		AUDIO_JUMP_ARROW=14,
		AUDIO_BUTTON=15,
		AUDIO_CHECKPOINT=16,
		AUDIO_TOOLTIP=17,
		AUDIO_SMASH_CHARGE=18,
		AUDIO_SMASH_HAMMERFALL=19,
		AUDIO_THUMP=20,
		AUDIO_POWERUP=21,
		AUDIO_NEW_CHAPTER=22,
		AUDIO_ERROR=23,
		AUDIO_FREEZE=24,
		AUDIO_EMP_ON=25,
		AUDIO_EMP_OFF=26,
		AUDIO_ALIEN_TELEPORT=27,
		AUDIO_END_BLEEP=28,
		AUDIO_EXPLODE=29,
		AUDIO_SPACESHIP_LAND=30;
	public static final String audioFilesFormat=".ogg";
	/**
	 * Each entry's index must equal its AUDIO_ constant, because load registers each file under
	 * its array index.
	 */
	public static final String audioFiles[]={ 
			 "audio/jump",
			 "audio/doublejump",
			 "audio/landing",
			 "audio/running",
			 "audio/dash",
			 "audio/death",
			 "audio/smash",
			 "audio/teleport",
			 "audio/teleport_mini",
			 "audio/glazer",
			 "audio/rlazer",
			 "audio/blink",
			 "audio/boost_arrow",
			 "audio/dash_arrow",
			 "audio/jump_arrow",
			 "audio/button",
			 "audio/checkpoint",
			 "audio/tooltip",
			 "audio/smash_charge",
			 "audio/smash_hammerfall",
			 "audio/thump",
			 "audio/powerup",
			 "audio/newchapter",
			 "audio/error",
			 "audio/freeze",
			 "audio/emp_on",
			 "audio/emp_off",
			 "audio/alien_teleport",
			 "audio/end_bleep",
			 "audio/explode",
			 "audio/spaceship_land"
	};
	
	// Audio system instance
	public static GLAudio audioSystem = null;
	
	// Music cool off period
	public static float musicCoolDown=0f;
	/**
	 * The cool-off is drawn from [MIN, MIN+VAR), so from 45 up to but not including 130 in the
	 * units of step's t.
	 */
	public static final int
		AUDIO_MUSIC_REPEAT_DELAY_MIN=45,
		AUDIO_MUSIC_REPEAT_DELAY_VAR=85;
	
	// Music and ambience definitions
	public static final String musicFiles[]={ 
		"audio/music/00_main_theme.mp3",
		"audio/music/01_unfamiliar.mp3",
		"audio/music/02_unexpected_discovery.mp3",
		"audio/music/03_transcend.mp3",
		"audio/music/04_vast_emptiness.mp3",
		"audio/music/05_digital_highway.mp3",
		"audio/music/06_majority_report.mp3",
		"audio/music/07_long_lost.mp3",
		"audio/music/08_day_after_storm.mp3",
		"audio/music/09_credits.mp3",
		"audio/music/10_beyond_science.mp3",
		"audio/music/11_price_of_progress.mp3",
		"audio/music/12_incremental_findings.mp3",
		"audio/music/13_terminal_velocity.mp3",
		"audio/music/14_another_age.mp3"
	};
	public static final String ambienceFiles[]={
		"audio/ambience/cave.ogg",
		"audio/ambience/bunker.ogg",
		"audio/ambience/wind.ogg",
		"audio/ambience/desert.ogg",
		"audio/ambience/space.ogg"
	};
	/**
	 * -1 means nothing is playing. The IDs index musicFiles and ambienceFiles.
	 */
	static int musicCurrent=-1,ambienceCurrent=-1;

	// Load system
	public static void load(GLAudio aSystem) {
		audioSystem=aSystem;
		for(int i=0;i<audioFiles.length;i++) {
			GLUtil.dlog("    Loading "+audioFiles[i]+audioFilesFormat);
			// The sound ID is the loop index, so AUDIO_JUMP (0) loads audio/jump.ogg.
			audioSystem.load(i,audioFiles[i]+audioFilesFormat);
		}
	}
	
	// Play music
	public static void playMusic(int musicID) {
		// -1 is a valid argument and means stop the music.
		GLUtil._assert((musicID>=-1) && (musicID<musicFiles.length));
		if(musicCurrent!=musicID) {
			// Because the IDs differ, this branch runs whenever musicID is a real track, and the
			// else branch runs only to stop a playing track.
			if((musicCurrent==-1) || (musicID!=-1)) {
				audioSystem.playMusic(musicFiles[musicID]);
				musicCurrent=musicID;
				// A random factor of 0.5 gives 45+0.5*85 = 87.5.
				musicCoolDown=AUDIO_MUSIC_REPEAT_DELAY_MIN+(float)Math.random()*AUDIO_MUSIC_REPEAT_DELAY_VAR;	// Don't play music right away again
			} else {
				// Passing null stops music in the engine.
				audioSystem.playMusic(null);
				musicCurrent=-1;
			}
		}
	}

	// Play ambience
	public static void playAmbience(int ambienceID) {
		GLUtil._assert((ambienceID>=-1) && (ambienceID<ambienceFiles.length));
		if(ambienceCurrent!=ambienceID) {
			// Uses the same switch or stop logic as playMusic, but with no cool-off.
			if((ambienceCurrent==-1) || (ambienceID!=-1)) {
				audioSystem.playAmbience(ambienceFiles[ambienceID]);
				ambienceCurrent=ambienceID;
			} else {
				audioSystem.playAmbience(null);
				ambienceCurrent=-1;
			}
		}
	}
	
	// Update
	public static void step(float t) {
		// Music cool off
		if((!audioSystem.musicStillPlaying()) && (musicCurrent!=-1)) {
			// The countdown runs only after the engine reports the track finished while an ID is
			// still recorded.
			musicCoolDown-=t;
			if(musicCoolDown<0f) {
				// Clearing musicCurrent first makes the playMusic(-1) call below do nothing. The
				// net effect is to forget the finished track, so a later request for the same ID
				// starts it again.
				musicCurrent=-1;
				playMusic(musicCurrent);
			}
		}
		// Update mixing
		if(audioSystem.musicStillPlaying()) {
			// Ambience is lowered to 36% while music plays and restored to full volume otherwise.
			audioSystem.setAmbienceVolumeFactor(0.36f);
		} else {
			audioSystem.setAmbienceVolumeFactor(1f);
		}
	}
	
	// Update system volume
	public static void updateVolumeAdjust() {
		// Sets the same ducked ambience level that step uses during music, whether or not music is
		// playing.
		audioSystem.setAmbienceVolumeFactor(0.36f);
		audioSystem.setMusicVolumeFactor(1f);
	}
}
