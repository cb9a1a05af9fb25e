/*
 * Checks how Playlist moves its current track with next and previous under each repeat and shuffle
 * mode, how two playlists compare by name, content and order, and how the builder expands an M3U
 * entry fetched from a local HttpServer into separate tracks. The M3U test also cancels a second
 * build from inside the HTTP handler and sends a third to a path with no page, expecting null from
 * both and a cancelled state only for the second.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Moving through a playlist, comparing playlists, and expanding an M3U fetched over HTTP. */
public class PlaylistTest {
	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

	/**
	 * Passes each file name in all three text arrays, so its uri is that name, and marks every
	 * track asset.
	 */
	private static Playlist assets(String name, String... files) {
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, "asset");
		return new Playlist.Builder(name, name).addTracks(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffleModes() {
		Playlist playlist = assets("x", "a", "b", "c");
		assertEquals("a", playlist.next(MANUAL).uri);
		assertEquals("b", playlist.next(MANUAL).uri);
		assertEquals("c", playlist.next(MANUAL).uri);
		// In the default repeat mode, next after the last track gives null, yet the current track
		// stays c: previous then gives b.
		assertNull(playlist.next(MANUAL));
		assertEquals("b", playlist.previous().uri);
		// ONE_TRACK does not hold a manual next: from b it still moves to c.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals("c", playlist.next(MANUAL).uri);
		assertEquals("b", playlist.previous().uri);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from c gives a, previous from a gives c.
		playlist.setCurrentIndex(2);
		assertEquals("a", playlist.next(MANUAL).uri);
		assertEquals("c", playlist.previous().uri);

		// SHUFFLE walks each track once, in a new order at each shuffle().
		Playlist six = assets("x", "a", "b", "c", "d", "e", "f");
		six.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean reordered = false;
		for (int round = 0; round < 20; round++) {
			six.shuffle();
			// Index -1 puts the walk before the first track, so the first next gives the first
			// track in the shuffled order.
			six.setCurrentIndex(-1);
			StringBuilder walk = new StringBuilder();
			for (AudioItem item; (item = six.next(MANUAL)) != null; ) {
				walk.append(item.uri);
			}
			// Six distinct letters show that every track came up.
			assertEquals(6, walk.chars().distinct().count());
			reordered |= !"abcdef".contentEquals(walk);
		}
		// A fair shuffle keeps abcdef with chance 1/720 per round, so all 20 rounds keeping it
		// would be a near-impossible failure.
		assertTrue(reordered);
	}

	@Test
	public void comparisonsAndLookups() {
		Playlist playlist = assets("x", "a", "b", "c");
		Playlist reversed = assets("x", "c", "b", "a");
		// Same name and tracks match in any order; only isSameOrder sees the reversal.
		assertTrue(playlist.matches(reversed) && playlist.isSameContent(reversed) && !playlist.isSameOrder(reversed));
		assertFalse(playlist.matches(assets("y", "a", "b", "c")) || playlist.matches(null));
		assertFalse(playlist.isSameContent(assets("x", "a", "b", "d")));
		// Item a taken from the other playlist is found at index 2 of reversed; indexOf also takes
		// a uri, and c sits at 0.
		assertEquals(2, reversed.indexOf(playlist.getItem(0)));
		assertEquals(0, reversed.indexOf("c"));
	}

	@Test
	public void expandsAnM3uOverHttpAndStopsWhenCancelled() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A one-element array lets the handler see a builder that is assigned later.
		Playlist.Builder[] cancelling = new Playlist.Builder[1];
		server.createContext("/list.m3u", exchange -> {
			if (cancelling[0] != null) {
				cancelling[0].cancel();
			}
			byte[] body = ("#EXTM3U\n#EXTINF:-1,Live radio\n" + base + "/live\n#EXTINF:42,A song\n" + base + "/song.mp3\nclip3.wav\n")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String[] files = {"clip1.wav", base + "/list.m3u"}, types = {"asset", "playlist"};
			Playlist playlist = new Playlist.Builder("id", "Audio551121/key").addTracks(files, files, files, types).build();
			// clip1 plus the three M3U entries; the playlist entry itself gives way to them.
			assertEquals(4, playlist.size());
			assertTrue(playlist.getItem(0).isAsset() && "Audio551121".equals(playlist.folder));
			AudioItem live = playlist.getItem(1), song = playlist.getItem(2), asset = playlist.getItem(3);
			// The entry with length -1 becomes a live stream, the one with length 42 a
			// downloadable track.
			assertTrue("Live radio".equals(live.title) && live.type.isLiveStream() && live.hasLink());
			assertTrue("A song".equals(song.title) && song.isDownloadable() && song.hasLink());
			// A bare relative line in the M3U stays an asset with no link.
			assertTrue("clip3.wav".equals(asset.uri) && asset.isAsset() && !asset.hasLink());

			cancelling[0] = new Playlist.Builder("id", "Audio551121/key").addTracks(files, files, files, types);
			// The handler cancels this builder while it waits for the response, so build returns
			// null.
			assertNull(cancelling[0].build());
			assertTrue(cancelling[0].isCancelled());

			String[] missing = {base + "/missing.m3u"};
			Playlist.Builder failing = new Playlist.Builder("id", "Audio551121/key").addTracks(missing, missing, missing, new String[] {"playlist"});
			// HttpServer answers 404 for a path with no context; this failure also gives null but
			// leaves the builder uncancelled.
			assertNull(failing.build());
			assertFalse(failing.isCancelled());
		} finally {
			server.stop(0);
		}
	}
}
