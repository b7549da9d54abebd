/*
 * Checks shuffled play order on six tracks whose files, titles and descriptions are the same
 * letters. The playlist starts at index 2 and is shuffled. Six manual advances must visit six
 * different tracks and come back to index 2. Six calls to previous must then retrace the visited
 * order backwards, ending on the first index visited.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The play order rules that the player's next and previous rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  @Test
  public void shuffledOrderVisitsEachTrackOnceAndStepsBack()
  {
    String[] files = {"a", "b", "c", "d", "e", "f"};
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
    builder.name = "Audio543911/playlist_0";
    builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Null track types are given; no track types are needed for this check.
    Playlist playlist = builder.addTracks(files, files, files, null).build();
    playlist.setCurrentIndex(2);
    playlist.shuffle();

    List<Integer> visited = new ArrayList<Integer>();
    for (int i = 0; i < files.length; i++)
    {
      visited.add(playlist.currentIndex());
      playlist.advance(Playlist.AdvanceMode.MANUAL);
    }
    assertEquals(files.length, new HashSet<Integer>(visited).size());
    // After one advance per track, the shuffled order wraps back to the index it started from.
    assertEquals(2, playlist.currentIndex());

    for (int i = files.length - 1; i >= 0; i--)
    {
      playlist.previous();
      // Walking backwards, each previous lands on the entry visited one step earlier, so the last
      // check expects index 2.
      assertEquals(visited.get(i), Integer.valueOf(playlist.currentIndex()));
    }
  }
}
