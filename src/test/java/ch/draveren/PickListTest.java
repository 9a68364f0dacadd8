/*
 * Saves one health tip and one offer through their own screens, then checks the profile tab's pick
 * list of saved items. Opening each saved item leads to its share actions: mail, tweet and post
 * for the tip, and mail with the page link for the offer. The second test removes both items
 * through the context menu. The helpers reopen the list through the profile tab and read rows from
 * fresh adapter views.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.db.HealthTipsDAO;
import ch.draveren.domain.HealthTip;
import ch.draveren.fragment.advantage.Active4LifeListFragment;
import ch.draveren.fragment.health.TipDetailsFragment;
import ch.draveren.fragment.health.TipPreviewFragment;
import ch.draveren.fragment.profile.PickListFragment;
import ch.draveren.fragment.profile.PickedOfferFragment;
import ch.draveren.fragment.profile.PickedTipFragment;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The pick list of saved tips and offers. */
public class PickListTest extends AppTest {

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Waits only for the adapter to be set, not for rows, so it also serves an empty list.
     */
    private ListView openPickList() throws Exception {
        touchTab(3);
        CustomerServiceTest.clickRow(view(R.id.profileListView), 1);
        waitFor(() -> ((ListView) view(R.id.pickListView)).getAdapter() != null);
        return view(R.id.pickListView);
    }

    private String rowTitle(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Saves an English tip and the first offer of the offers list with their save buttons; returns
     * the tip's title.
     */
    private String saveTipAndOffer() throws Exception {
        // The tips arrive in the database after start-up, so the count is polled before the first
        // English tip is taken.
        HealthTipsDAO tips = new HealthTipsDAO(app);
        waitFor(() -> tips.getCount() > 0);
        HealthTip tip = tips.getAll("en").get(0);
        String title = tip.getTitle();
        Bundle args = new Bundle();
        args.putSerializable("tip", tip);
        app.tabManager.navigateTo(TipPreviewFragment.class, "healthtip_preview", args);
        view(R.id.saveTipBtn).performClick();

        // The same tip in another language is not listed.
        tip.setLang("de");
        tip.setTitle("Nimm die Treppe");
        tips.create(tip);

        app.tabManager.navigateTo(Active4LifeListFragment.class, "active4life_list", null);
        waitFor(() -> ((ListView) view(R.id.listView)).getAdapter() != null);
        // Opens the first offer of the offers list and saves it from its details screen.
        CustomerServiceTest.clickRow(view(R.id.listView), 0);
        view(R.id.saveBtn).performClick();
        return title;
    }

    @Test
    public void savedTipAndOfferOpenWithTheirActions() throws Exception {
        String tipTitle = saveTipAndOffer();
        ListView list = openPickList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, view(R.id.no_items).getVisibility());
        // The order of the two rows is not fixed, so the tip row is found by its title and the
        // offer is the other row, 1 - tipRow.
        int tipRow = rowTitle(list, 0).equals(tipTitle) ? 0 : 1;
        String offerTitle = rowTitle(list, 1 - tipRow);

        CustomerServiceTest.clickRow(list, tipRow);
        assertTrue(current() instanceof PickedTipFragment);
        assertEquals(tipTitle, text(R.id.tip_preview_title));
        assertTrue(text(R.id.tipTitle).endsWith(": " + tipTitle));
        view(R.id.sendTipBtn).performClick();
        // The started activity is a chooser whose EXTRA_INTENT carries the mail, and the mail's
        // subject must equal the tip title.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(tipTitle, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        view(R.id.tweetTipBtn).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        // The post count is taken before sharing, so the new post is the one at index posts.
        int posts = Facebook.getPosts().size();
        view(R.id.shareTipBtn).performClick();
        idle();
        assertEquals(posts + 1, Facebook.getPosts().size());
        assertTrue(Facebook.getPosts().get(posts).getString("message").startsWith(tipTitle));
        view(R.id.tip_read).performClick();
        assertTrue(current() instanceof TipDetailsFragment);

        // Reopening through tab 3 resets the stack to Home and the profile menu before the list is
        // shown again.
        list = openPickList();
        CustomerServiceTest.clickRow(list, 1 - tipRow);
        assertTrue(current() instanceof PickedOfferFragment);
        String page = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
        // The offer screen loads the English page of the offer from the test server.
        assertTrue(page.startsWith("http://localhost:8765/pages/offers/") && page.endsWith("_en.html"));
        view(R.id.sendBtn).performClick();
        mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(offerTitle, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The offer mail's body ends with the same page address that the web view loaded.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(page));
    }

    @Test
    public void contextMenuRemovesAnItem() throws Exception {
        saveTipAndOffer();
        ListView list = openPickList();
        // Row 1 is read before any deletion. After the first deletion it must have moved to row 0.
        String kept = rowTitle(list, 1);
        // Two rounds, left = 1 then 0, each deleting the first row. left is copied into a final
        // for the lambda.
        for (int left = 1; left >= 0; left--) {
            final int count = left;
            // The reset makes getLatestDialog return this round's context menu instead of the
            // previous one.
            ShadowDialog.reset();
            list.showContextMenuForChild(list.getChildAt(0));
            idle();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            waitFor(() -> list.getAdapter().getCount() == count);
            if (count == 1)
                assertEquals(kept, rowTitle(list, 0));
        }
        assertEquals(View.VISIBLE, view(R.id.no_items).getVisibility());
        // Besides the adapter and the empty text, the pick list table must also be empty.
        assertEquals(0, new ch.draveren.db.PickListDAO(app).fetchAll().getCount());
    }
}
