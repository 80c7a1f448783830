package com.pelratro.mmc.persistence;

import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.Playlist;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** GenericDAO against the app's own Database schema. */
public class GenericDAOTest extends AppTestBase {

	@Test
	public void savesAndFindsAPlaylist() {
		GenericDAO.getInstance().save(audio("11", "Night Roads", false, false));
		GenericDAO.getInstance().save(audio("12", "Headlights", false, false));
		Playlist playlist = new Playlist("7");
		playlist.setName("Drive");
		playlist.addAudio(new Audio("11"));
		playlist.addAudio(new Audio("12"));
		GenericDAO.getInstance().save(playlist);

		Playlist found = (Playlist) GenericDAO.getInstance().getById(new Playlist("7"), false);

		assertEquals("Drive", found.getName());
		assertEquals(2, found.getAudios().size());
		assertEquals("Headlights", found.getAudios().get(1).getName());
	}

	@Test
	public void savesAndReadsAnAudioInEachOfItsTables() {
		boolean[][] tables = { { false, false }, { true, false }, { false, true } };
		for (boolean[] flags : tables) {
			GenericDAO.getInstance().save(audio("21", flags[0] ? "tmp" : flags[1] ? "cloud" : "local", flags[0], flags[1]));
		}
		for (boolean[] flags : tables) {
			Audio probe = new Audio("21");
			probe.setTemporary(flags[0]);
			probe.setCloud(flags[1]);
			Audio read = (Audio) GenericDAO.getInstance().getById(probe, true);

			assertEquals(flags[0] ? "tmp" : flags[1] ? "cloud" : "local", read.getName());
			assertEquals("The Lanterns", read.getArtist().getName());
			assertEquals("800001", read.getAlbum().getId());
			assertEquals(214, read.getDuration());
			assertTrue(read.isDownloadable());
			assertFalse(read.isDownloaded());
			assertEquals(flags[0] ? "AUDIO_TMP" : flags[1] ? "AUDIO_CLOUD" : "AUDIO", read.getTable());
		}
		assertNull(GenericDAO.getInstance().getById(new Audio("22"), true));
	}

	private static Audio audio(String id, String name, boolean temporary, boolean cloud) {
		Audio audio = new Audio(id);
		audio.setName(name);
		audio.setTemporary(temporary);
		audio.setCloud(cloud);
		audio.setDuration(214);
		audio.setDownloadable(true);
		audio.setArtist(new Artist("700001", "The Lanterns"));
		audio.setAlbum(new Album("800001", "Night Roads"));
		return audio;
	}
}
