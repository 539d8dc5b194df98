/*
 * Drives the file picker screen under Robolectric. It fills the emulated public pictures folder
 * with files, opens the picker for an image type and checks which rows are listed, how entering a
 * folder and pressing back move through it, and that tapping a file returns its path. It also
 * checks that a type string the picker does not accept makes it finish with a toast. The two
 * helpers read and tap rows by the text each adapter view shows.
 */
package mobi.evvato.voice;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AcFmanager: browse the storage and pick a file of a type. */
public class FileManagerTest extends AppTestBase {

    /**
     * Builds each row's view through the adapter and sorts the texts, so the assertions do not
     * depend on the order in which the picker lists files.
     */
    private List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        Collections.sort(names);
        return names;
    }

    /**
     * Clicks every row whose text matches. With no match nothing happens, so a misspelled name
     * only shows up in the next assertion.
     */
    private void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(name))
                list.performItemClick(null, i, i);
    }

    @Test
    public void pickAnImageListsOnlyImagesAndFolders() throws Exception {
        // Storage is marked mounted before any file is created, so the public pictures directory
        // can be written in the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        new File(pics, "Trip").mkdirs();
        // Mixes an image, a text file, a hidden dot-file, an upper-case extension and a sound
        // file, so the filter is checked for extension case, hidden names and non-images. Folder
        // rows are listed with a trailing slash.
        for (String f : new String[]{"a.png", "b.txt", ".hidden.jpg", "Trip/c.JPG", "Trip/d.mp3"})
            new File(pics, f).createNewFile();
        // The type extra with a leading tilde is the form accepted here; the second test shows
        // that the same word without it is rejected.
        AcFmanager a = open(AcFmanager.class, new Intent(app, AcFmanager.class).putExtra("type", "~image")).get();
        ListView list = a.findViewById(R.id.list);
        assertEquals(pics.getPath(), ((TextView) a.findViewById(R.id.path_txt)).getText().toString());
        assertEquals(List.of("Trip/", "a.png"), rows(list));
        tapRow(list, "Trip/");
        assertEquals(List.of("c.JPG"), rows(list));
        // Back inside a subfolder goes up one level instead of closing the screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(List.of("Trip/", "a.png"), rows(list));
        tapRow(list, "a.png");
        assertTrue(a.isFinishing());
        assertEquals(new File(pics, "a.png").getPath(), shadowOf(a).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void unknownTypeClosesWithItsToast() {
        // Built by hand and only created, since the picker finishes during create.
        ActivityController<AcFmanager> c = Robolectric.buildActivity(AcFmanager.class,
                new Intent(app, AcFmanager.class).putExtra("type", "image"));
        activities.add(c);
        c.create();
        assertEquals("invalid file type", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
    }
}
