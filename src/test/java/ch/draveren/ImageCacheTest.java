/*
 * Checks the file cache that the tip and offer lists fill with row images. Each image is
 * downloaded once and then read back from disk, and a broken download leaves no file. A feed sync
 * removes cached files whose image URL changed or whose entry was deleted. Files are found through
 * Draveren.fileCache by URL and folder. cached lists a folder by asking for the path of a dummy
 * name and listing its parent.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import ch.draveren.db.HealthTipsDAO;
import ch.draveren.db.OffersDAO;
import ch.draveren.domain.HealthTip;
import ch.draveren.domain.Offer;
import ch.draveren.fragment.advantage.Active4LifeListFragment;
import ch.draveren.fragment.health.HealthtipsListFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;

/** Tip and offer images in the file cache. */
public class ImageCacheTest extends AppTest {

    /**
     * Base of the image URLs written into tips and offers in these tests.
     */
    private static final String HOST = "http://localhost:8765/";

    private ListView openList(Class<?> screen, String tag, int listId) throws Exception {
        // Opening a list through the tab manager starts its loader, so the test polls until the
        // list has an adapter.
        app.tabManager.navigateTo(screen, tag, new Bundle());
        waitFor(() -> current().getView() != null && ((ListView) view(listId)).getAdapter() != null);
        return view(listId);
    }

    /** Shows row 0 and waits until its image is the 120 x 90 picture from the server. */
    private void showFirstImage(ListView list, int imageId) throws Exception {
        // The row view is built straight from the adapter, which starts the image load for row 0.
        ImageView image = (ImageView) list.getAdapter().getView(0, null, list).findViewById(imageId);
        // Waiting for a 120-pixel-wide bitmap skips whatever drawable the row shows before the
        // download ends.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
        assertEquals(90, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    private File[] cached(String folder) {
        // getFile gives a path even for a name that was never saved, so its parent is that folder.
        return Draveren.fileCache.getFile("x", folder).getParentFile().listFiles();
    }

    private File cache(String url, String folder) {
        // Writes 2048 bytes under the URL's file name, which gives a cached file without any
        // download.
        Draveren.fileCache.saveStreamToFile(new ByteArrayInputStream(new byte[2048]), url, folder);
        return Draveren.fileCache.getFile(url, folder);
    }

    @Test
    public void imagesAreDownloadedOnceAndShown() throws Exception {
        // Tips sync in the background after start-up, so the test waits until the tip table has
        // rows.
        waitFor(() -> new HealthTipsDAO(app).getCount() > 0);
        Object[][] lists = { { HealthtipsListFragment.class, "healthtipslist_all", R.id.healthTipsListView, R.id.tip_image, "tips" },
                { Active4LifeListFragment.class, "active4life_list", R.id.listView, R.id.image, "offers" } };
        for (Object[] l : lists) {
            // Both folders start empty, so every file found later came from showing the list.
            assertEquals(0, cached((String) l[4]).length);
            ListView list = openList((Class<?>) l[0], (String) l[1], (Integer) l[2]);
            showFirstImage(list, (Integer) l[3]);
            // Each shown row's image is in the cache; showing a row again reads it from there.
            waitFor(() -> cached((String) l[4]).length == list.getChildCount()
                    && Arrays.stream(cached((String) l[4])).allMatch(f -> f.length() > 1024));
            // Stamping every file with 1000 ms makes a rewrite visible: showing row 0 again must
            // read the file and leave the stamp alone.
            for (File file : cached((String) l[4]))
                assertTrue(file.setLastModified(1000));
            showFirstImage(list, (Integer) l[3]);
            for (File file : cached((String) l[4]))
                assertEquals(1000, file.lastModified());
        }
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoFile() {
        // 2048 bytes arrive before the stream throws, so a partial file would exist if the cache
        // kept what it had written.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[2048]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        Draveren.fileCache.saveStreamToFile(broken, HOST + "images/tips/101.png", "tips");
        assertFalse(Draveren.fileCache.fileExists(HOST + "images/tips/101.png", "tips"));
    }

    @Test
    public void syncDropsChangedAndDeletedImages() throws Exception {
        HealthTipsDAO tips = new HealthTipsDAO(app);
        waitFor(() -> tips.getCount() > 0);
        idle();
        // Tip 101 is changed in place to point at an old image URL, then copied as a new tip 105,
        // which the later check expects the sync to delete.
        HealthTip tip = tips.getAll("en").stream().filter(t -> t.getId().equals("101")).findFirst().get();
        tip.setImage(HOST + "images/tips/old_101.png");
        tips.update(tip);
        tip.setId("105");
        tip.setImage(HOST + "images/tips/105.png");
        tip.setImageDetail(HOST + "images/tips/105_detail.png");
        tips.create(tip);
        // The first three files belong to the changed tip and the deleted tip. The last, 101's
        // detail image, still matches the feed and must survive.
        File[] tipFiles = { cache(HOST + "images/tips/old_101.png", "tips"), cache(HOST + "images/tips/105.png", "tips"),
                cache(HOST + "images/tips/105_detail.png", "tips"), cache(HOST + "images/tips/101_detail.png", "tips") };

        // Opening the offer list starts the offer sync, and the test waits for offer rows before
        // editing them.
        app.tabManager.navigateTo(Active4LifeListFragment.class, "active4life_list", null);
        OffersDAO offers = new OffersDAO(app);
        waitFor(() -> offers.getCount() > 0 && ((ListView) view(R.id.listView)).getAdapter() != null);
        Offer offer = offers.getAll("en").stream().filter(o -> o.getId().equals("201")).findFirst().get();
        offer.setImage(HOST + "images/offers/old_201.png");
        offers.update(offer);
        offer.setId("205");
        offer.setImage(HOST + "images/offers/205.png");
        offers.create(offer);
        File[] offerFiles = { cache(HOST + "images/offers/old_201.png", "offers"),
                cache(HOST + "images/offers/205.png", "offers"), cache(HOST + "images/offers/201_detail.png", "offers") };

        // Ask the feeds for everything again, as after version 0.
        app.getSharedPreferences("versions", Context.MODE_PRIVATE).edit().putString("tips_version", "0").putString("offers_version", "0").commit();
        // Opening both lists again starts the syncs against the reset versions.
        openList(HealthtipsListFragment.class, "healthtipslist_all", R.id.healthTipsListView);
        openList(Active4LifeListFragment.class, "active4life_list", R.id.listView);
        // In each array every file but the last must be gone, and the last must still be there.
        for (File[] files : new File[][] { tipFiles, offerFiles }) {
            for (int i = 0; i < files.length - 1; i++)
                assertFalse(files[i].getName(), files[i].exists());
            assertTrue(files[files.length - 1].exists());
        }
        assertNull(tips.getAll("en").stream().filter(t -> t.getId().equals("105")).findFirst().orElse(null));
        // Offer 201 is back on its feed image URL after the sync.
        assertEquals(HOST + "images/offers/201.png",
                offers.getAll("en").stream().filter(o -> o.getId().equals("201")).findFirst().get().getImage());
    }
}
