package com.pelratro.mmc.jobs;

import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.synchronize.request.json.AddToPlaylistRequest;
import com.pelratro.mmc.synchronize.request.json.CreateNewPlaylistRequest;
import com.pelratro.mmc.synchronize.request.json.PurchaseContentRequest;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.synchronize.request.json.UploadRequest;
import com.pelratro.mmc.view.adapter.StoreElement;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The server replacement answers the app's own request classes: a new user registers and logs in,
 * uploads a track file, syncs it back, puts it in a new playlist, reads the store's Top 25; buying
 * from it ends unpaid.
 */
public class ServerRoundTripTest extends AppTestBase {

	@Test
	public void registerUploadSyncPlaylistTop25AndBuyEndsUnpaid() throws Exception {
		User user = app().getLoggedUser();
		user.setUsername("bo@example.com");
		user.setFirstName("Bo Diaz");
		user.setPassword("pass1");
		user.setTrial(false);
		app().setRegistrationProcess(true);
		assertTrue(Synchronize.getInstance().register(user));
		assertTrue(app().getLoggedUser().isAuthenticated());

		File file = new File(app().getFilesDir(), "Night Drive.mp3");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[4096]);
		out.close();
		Audio local = new Audio();
		local.setPath(file.getPath());
		local.setName("Night Drive");
		Artist artist = new Artist();
		artist.setName("The Lanes");
		local.setArtist(artist);
		Album album = new Album();
		album.setName("Roads");
		local.setAlbum(album);
		UploadRequest upload = new UploadRequest(local);
		NetworkManager.getInstance().doRequestAndWait(upload);
		Audio uploaded = upload.mergeObjects();
		assertNotNull("upload answered", uploaded);

		Synchronize.getInstance().sync();
		Audio synced = (Audio) GenericDAO.getInstance().getById(new Audio(uploaded.getId()), true);
		assertEquals("Night Drive", synced.getName());
		assertEquals("The Lanes", synced.getArtist().getName());

		CreateNewPlaylistRequest create = new CreateNewPlaylistRequest("Road trip");
		NetworkManager.getInstance().doRequestAndWait(create);
		assertNotNull(create.getId());
		AddToPlaylistRequest add = new AddToPlaylistRequest(new Playlist(create.getId()), Arrays.<ListModel>asList(synced));
		NetworkManager.getInstance().doRequestAndWait(add);
		Synchronize.getInstance().sync();
		Playlist playlist = (Playlist) GenericDAO.getInstance().getById(new Playlist(create.getId()), false);
		assertEquals("Road trip", playlist.getName());
		assertEquals(uploaded.getId(), playlist.getAudios().get(0).getId());

		StoreRequest top25 = new StoreRequest("getTop25Medias", null, 1, (String[]) null);
		NetworkManager.getInstance().doRequestAndWait(top25);
		List<StoreElement> chart = top25.getElements();
		assertFalse(chart.isEmpty());

		// Told to buy the first track with a payment nonce: the purchase is refused, nothing is added.
		int tracks = GenericDAO.getInstance().getAll(Audio.class).size();
		NetworkManager.getInstance().doRequestAndWait(new PurchaseContentRequest(chart.get(0), "nonce-1", false));
		assertNotEquals("SUCCESS", app().getSyncStatus());
		Synchronize.getInstance().sync();
		assertEquals(tracks, GenericDAO.getInstance().getAll(Audio.class).size());
		assertFalse(app().getLoggedUser().isUnlimited());
	}
}
